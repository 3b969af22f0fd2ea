/*
 * Shows a searchable expandable list of FAQ questions for one of two content sets, chosen by the
 * fragment's tag, and opens the chosen answer page in the inherited web view. loadContent builds
 * two index-file URLs, one in the user's language and one in English. When ContentUpdater reports
 * the knowledge content ready, it reads a stored copy; otherwise FaqDownloadTask fetches the file,
 * writes it under the app's files directory and passes it on. showContent splits the index text
 * into groups by entry code and installs a FaqExpandableAdapter. The search watcher then rewrites
 * that adapter's visibility and expansion maps in place, and a failed parse pops the parent's back
 * stack.
 */
package com.cyrobex.tdlink.bp.fragment;

import app.demo.ContentUpdater;
import app.date.ViewUtils;
import app.meter.MeterUtil;
import app.ui.FaqWebViewClient;
import app.ui.WebViewTouchListener;
import meter.MeterUtils;

import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cyrobex.tdlink.bp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.apache.http.util.ByteArrayBuffer;

public class FAQGeneralFragment extends FAQContentFragmentBase
{
    /**
     * Taken from the fragment tag in onCreate, before onCreateView and loadContent branch on it; a
     * tag other than the two known ids leaves the header resources at 0 and the file names empty.
     */
    public String contentId;
    /**
     * Stays null until showContent installs an adapter; the search watcher checks for null, while
     * the child click listener can only fire once a list is shown.
     */
    public FaqExpandableAdapter adapter;
    public final ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener()
    {

        @Override
        public final boolean onChildClick(ExpandableListView parent, View v, int groupPos, int childPosition, long id)
        {
            FaqExpandableAdapter faqAdapter = adapter;
            String titles[] = faqAdapter.groupTitles;
            // childAnswers and childrenByGroup hold arrays in the same order under the same group
            // title, so the clicked question's position also indexes its answer path.
            String page = ((String[])faqAdapter.childAnswers.get(titles[groupPos]))[childPosition];
            String url;
            if(ContentUpdater.isKnowledgeReady() && !page.startsWith("file:///") && !page.startsWith("http"))
                url = (new StringBuilder("file:///")).append(page).toString();
            else
                url = page;
            webView.getSettings().setJavaScriptEnabled(true);
            // The window resizes for the keyboard while the page is shown.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // The tab widget's fourth child is made unfocusable so that the focus request that
            // follows lands on the web view.
            activity.tabHost.getTabWidget().getChildAt(3).setFocusable(false);
            webView.requestFocus(View.FOCUS_DOWN);
            webView.setOnTouchListener(new WebViewTouchListener());
            webView.setWebViewClient(new FaqWebViewClient(1, FAQGeneralFragment.this));
            // Content and file access are turned on because answers may be local file paths rather
            // than web addresses.
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.loadUrl(url);
            // Returning true marks the click as handled, so the list applies no default handling.
            return true;
        }

    };

    public final TextWatcher searchWatcher = new TextWatcher()
    {

        @Override
        public final void afterTextChanged(Editable editable)
        {
        }

        @Override
        public final void beforeTextChanged(CharSequence text, int start, int count, int after)
        {
        }

        @Override
        public final void onTextChanged(CharSequence text, int start, int before, int count)
        {
            // Filtering is skipped while the device reports no network connection, and the list
            // keeps its current state.
            if(!MeterUtil.isNetworkConnected(getActivity()))
                return;
            // Nothing is listed yet while the content loads, or after a failed load.
            if(adapter == null)
                return;
            String query;
            if(text == null)
                query = "";
            else
                query = text.toString().toLowerCase(userLocale);
            // An empty query or a lone newline takes the reset branch instead of filtering.
            if(!query.equals("") && !query.equals("\n"))
            {
                HashMap childrenByGroup = adapter.childrenByGroup;
                HashMap childVisibility = adapter.childVisibility;
                HashMap groupExpanded = adapter.groupExpanded;
                // This is the adapter's own map, cleared and refilled here, so getChildView sees
                // the new flags without any copy being made.
                groupExpanded.clear();
                // Mark each question as visible when it contains the query; hide groups without matches
                for(String group : (Set<String>) childrenByGroup.keySet())
                {
                    String children[] = (String[])childrenByGroup.get(group);
                    int hidden = 0;
                    int index = 0;
                    for(String child : children)
                    {
                        if(child.toLowerCase(userLocale).indexOf(query) != -1)
                        {
                            ((Boolean[])childVisibility.get(group))[index] = Boolean.TRUE;
                        } else
                        {
                            ((Boolean[])childVisibility.get(group))[index] = Boolean.FALSE;
                            hidden++;
                        }
                        index++;
                    }
                    // A group whose questions are all hidden is marked collapsed. With 3 questions
                    // and no match, hidden reaches 3, which equals the length, so the group gets
                    // FALSE. A group with no questions gets FALSE too, since 0 equals 0.
                    if(hidden == children.length)
                        groupExpanded.put(group, Boolean.FALSE);
                    else
                        groupExpanded.put(group, Boolean.TRUE);
                }

                // The maps are keyed by title, so each group's list position is found by scanning
                // groupTitles; the index of the first equal title is the position passed to expand
                // or collapse.
                for(String group : (Set<String>) groupExpanded.keySet())
                {
                    String titles[] = adapter.groupTitles;
                    int position = 0;
                    for(String title : titles)
                    {
                        if(group.equals(title))
                        {
                            boolean expand = (Boolean)groupExpanded.get(group);
                            try
                            {
                                if(expand)
                                    faqList.expandGroup(position);
                                else
                                    faqList.collapseGroup(position);
                            }
                            catch(Exception exception) { }
                            // Titles are treated as unique, so the scan stops at the first match.
                            break;
                        }
                        position++;
                    }
                }

                adapter.childVisibility = childVisibility;
                adapter.groupExpanded = groupExpanded;
                // Redraws the rows so getChildView applies the new visibility flags to rows that
                // are already on screen.
                adapter.notifyDataSetChanged();
            } else
            {
                // On reset, every group is first collapsed in the list. resetState then sets all
                // visibility and expansion flags back to TRUE, so every question shows again once
                // the user expands a group.
                int i = 0;
                for(int length = adapter.groupTitles.length; i < length; i++)
                    try
                    {
                        faqList.collapseGroup(i);
                    }
                     catch(Exception exception) { }

                adapter.resetState();
                adapter.notifyDataSetChanged();
            }
        }

    };

    @Override
    public final View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        // setupListeners touches faqList and searchInput, so it runs only after the base class has
        // built and returned the view.
        View view = super.onCreateView(layoutinflater, viewgroup, bundle);
        setupListeners();
        // Titles get a 16sp text size when the interface language is French.
        if(userLocale.getLanguage().equals("fr"))
            titleText.setTextSize(16F);
        int imageId;
        int textId;
        if(contentId.equals("FRAGMENT_FAQ_DIABETES_101"))
        {
            imageId = R.drawable.faq_header_general;
            textId = R.string.faq_general_title;
        } else
        if(contentId.equals("FRAGMENT_FAQ_TUTORIAL"))
        {
            imageId = R.drawable.faq_header_tutorial;
            textId = R.string.faq_tutorial_title;
        } else
        {
            imageId = 0;
            textId = 0;
        }
        headerImage.setImageResource(imageId);
        titleText.setText(textId);
        // When the base class reports being offline, an alert is shown in place of the content;
        // onStart below still calls loadContent.
        if(offline)
            showAlertDialog();
        else
            loadContent();
        return view;
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        // Content is also loaded on every start, so returning to this fragment rebuilds the list
        // from whatever content is stored at that moment.
        loadContent();
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        // Any alert shown while offline is dismissed by its tag when the fragment resumes.
        ViewUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }

    @Override
    public final void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // onCreate runs before onCreateView in the fragment lifecycle, so contentId is set before
        // any branch reads it.
        contentId = getTag();
    }

    @Override
    public final void setupListeners()
    {
        super.setupListeners();
        // The click listener opens answers; the text watcher filters the list as the user types.
        faqList.setOnChildClickListener(childClickListener);
        searchInput.addTextChangedListener(searchWatcher);
    }

    public final void loadContent()
    {
        String fileName;
        String englishFileName;
        String url;
        URL urls[];
        try
        {
            // The language code feeds the file names, the URL path segment and later the answer
            // URLs in showContent.
            language = MeterUtils.getLanguageCode(userLocale);
            if(contentId.equals("FRAGMENT_FAQ_DIABETES_101"))
            {
                // If the language code were fr, this gives "knowledge_fr", with "knowledge_en" as
                // the English fallback; the tutorial branch likewise gives "tutorial_android_fr"
                // and "tutorial_android_en".
                fileName = String.format("knowledge_%1$s", new Object[] {
                    language
                });
                englishFileName = String.format("knowledge_%1$s", new Object[] {
                    Locale.US.getLanguage()
                });
            } else
            if(contentId.equals("FRAGMENT_FAQ_TUTORIAL"))
            {
                fileName = String.format("tutorial_android_%1$s", new Object[] {
                    language
                });
                englishFileName = String.format("tutorial_android_%1$s", new Object[] {
                    Locale.US.getLanguage()
                });
            } else
            {
                fileName = "";
                englishFileName = "";
            }
            // The index path is language/fileName.txt, for example fr/knowledge_fr.txt. urls[0] is
            // the localized file and urls[1] the English one, and that order is what later index
            // checks rely on.
            url = String.format("https://www.meter-vendor.example/app/content/faq_bp/%1$s/%2$s.txt", new Object[] {
                language, fileName
            });
            urls = new URL[2];
            urls[0] = new URL(url);
            url = String.format("https://www.meter-vendor.example/app/content/faq_bp/%1$s/%2$s.txt", new Object[] {
                Locale.US.getLanguage(), englishFileName
            });
            urls[1] = new URL(url);
            // Without ready content, both URLs go to the download task, whose onPostExecute saves
            // the result and calls showContent; the path taken here is asynchronous.
            if(!ContentUpdater.isKnowledgeReady())
            {
                new FaqDownloadTask(getActivity()).execute(urls);
            } else
            {
                // ContentUpdater.knowledgeIndex chooses which of the two URLs names the stored
                // file to read; urls has only the indices 0 and 1.
                ByteArrayBuffer buffer = ContentUpdater.readFile(ContentUpdater.getContentFile(getActivity(), urls[ContentUpdater.knowledgeIndex].toString(), false));
                // If the chosen file can't be read, the English copy is read instead, and the
                // locale and language switch to English so that matching and answer URLs follow
                // the English text.
                if(buffer == null)
                {
                    Log.e("FAQ", "baf = nulll");
                    // Fall back to the English content
                    buffer = ContentUpdater.readFile(ContentUpdater.getContentFile(getActivity(), urls[1].toString(), false));
                    userLocale = Locale.US;
                    language = MeterUtils.getLanguageCode(Locale.US);
                }
                if(buffer != null)
                {
                    // A non-zero index means the English entry was read, so the locale and
                    // language are switched to English to match it.
                    if(ContentUpdater.knowledgeIndex != 0)
                    {
                        userLocale = Locale.US;
                        language = MeterUtils.getLanguageCode(Locale.US);
                    }
                    showContent(buffer);
                }
            }
        }
        catch(IOException ioexception)
        {
            // A malformed URL is an IOException and is logged under the content id; no content is
            // shown in that case.
            Log.e(contentId, "URL error", ioexception);
        }
    }

    /**
     * Each index line has the form code_question, using "_Q:" as the separator when the language
     * code contains "ar". Each group keeps the lines whose code matches its pattern, and every
     * question gets an answer URL or a stored file path built from the code.
     */
    public final void showContent(ByteArrayBuffer content)
    {
        HashMap questionsByGroup = new HashMap();
        HashMap answersByGroup = new HashMap();
        String contentPath;
        String titles[];
        String lines[];
        String codePattern;
        if(contentId.equals("FRAGMENT_FAQ_DIABETES_101"))
        {
            titles = getResources().getStringArray(R.array.faq_knowledge_groups);
            contentPath = "knowledge";
        } else
        if(contentId.equals("FRAGMENT_FAQ_TUTORIAL"))
        {
            titles = getResources().getStringArray(R.array.faq_tutorial_groups);
            contentPath = "tutorial/android";
        } else
        {
            titles = null;
            contentPath = "";
        }
        if(content != null && content.length() > 0)
        {
            // Removing carriage returns first lets files with CRLF line endings split the same way
            // as LF files.
            lines = (new String(content.toByteArray())).replace("\r", "").split(System.getProperty("line.separator"));
            int groupCount = titles.length;
            for(int j = 0; j < groupCount; j++)
            {
                // Pattern of the entry codes that belong to group j
                if(contentId.equals("FRAGMENT_FAQ_DIABETES_101"))
                {
                    // Knowledge groups 0 to 4 take a letter and three digits, so "d012" belongs to
                    // group 1. Tutorial groups take a t, a digit and two more digits, so "t305"
                    // belongs to group 1. A group with no pattern gets "", which matches only an
                    // empty code.
                    if(j == 0)
                        codePattern = "m[0-9]{3}";
                    else
                    if(j == 1)
                        codePattern = "d[0-9]{3}";
                    else
                    if(j == 2)
                        codePattern = "e[0-9]{3}";
                    else
                    if(j == 3)
                        codePattern = "p[0-9]{3}";
                    else
                    if(j == 4)
                        codePattern = "o[0-9]{3}";
                    else
                        codePattern = "";
                } else
                if(contentId.equals("FRAGMENT_FAQ_TUTORIAL"))
                {
                    if(j == 0)
                        codePattern = "t1[0-9]{2}";
                    else
                    if(j == 1)
                        codePattern = "t3[0-9]{2}";
                    else
                    if(j == 2)
                        codePattern = "t4[0-9]{2}";
                    else
                    if(j == 3)
                        codePattern = "t5[0-9]{2}";
                    else
                        codePattern = "";
                } else
                {
                    codePattern = "";
                }
                ArrayList answers = new ArrayList();
                ArrayList questions = new ArrayList();
                String separator;
                int k;
                int lineCount;
                if(language.contains("ar"))
                    separator = "_Q:";
                else
                    separator = "_";
                k = 0;
                for(lineCount = lines.length; k < lineCount; k++)
                {
                    // Split takes a regular expression, and only parts[1] is kept, so text after a
                    // second separator in the same line is dropped. For example "d012_What is a
                    // reading?" gives the code d012.
                    String parts[] = lines[k].split(separator);
                    // Any line without the separator, including an empty line, sets loadFailed and
                    // stops this group's scan; later groups are still scanned, but no adapter is
                    // installed.
                    if(parts.length < 2)
                    {
                        loadFailed = true;
                        break;
                    }
                    String entry = parts[0].trim().toLowerCase(userLocale);
                    String question = parts[1];
                    if(entry.matches(codePattern))
                    {
                        // The answer page lives at language/contentPath/code.html, for example
                        // fr/knowledge/d012.html; with ready content, the local file for that URL
                        // is used instead.
                        entry = String.format("https://www.meter-vendor.example/app/content/faq_bp/%1$s/%2$s/%3$s.html", new Object[] {
                            language, contentPath, entry
                        });
                        entry = ContentUpdater.isKnowledgeReady() ? ContentUpdater.getContentFile(getActivity(), entry, false).getAbsolutePath() : entry;
                        answers.add(entry);
                        questions.add(question);
                    } else
                    if(userLocale.toString().equals("fr_FR") && lines[k].contains("d001"))
                    {
                        entry = ContentUpdater.isKnowledgeReady() ? ContentUpdater.getContentFile(getActivity(), "https://www.meter-vendor.example/app/content/faq_bp/fr/knowledge/d001.html", false).getAbsolutePath() : "https://www.meter-vendor.example/app/content/faq_bp/fr/knowledge/d001.html";
                        answers.add(entry);
                        questions.add(question);
                    }
                }

                // Both arrays are stored under the same title in the same order, which the click
                // listener relies on to pair questions with answers.
                answersByGroup.put(titles[j], (String[])answers.toArray(new String[0]));
                questionsByGroup.put(titles[j], (String[])questions.toArray(new String[0]));
            }

            if(!loadFailed)
            {
                FaqExpandableAdapter faqAdapter = new FaqExpandableAdapter();
                faqAdapter.childAnswers = new HashMap();
                faqAdapter.groupExpanded = new HashMap();
                faqAdapter.groupTitles = titles;
                faqAdapter.childrenByGroup = questionsByGroup;
                faqAdapter.childAnswers = answersByGroup;
                faqAdapter.mInflater = LayoutInflater.from(getActivity());
                // resetState walks childrenByGroup, so it can run only after that map is assigned;
                // it fills the flags that getChildView reads.
                faqAdapter.resetState();
                adapter = faqAdapter;
                faqList.setAdapter(faqAdapter);
                // Only the last group starts expanded.
                faqList.expandGroup(titles.length - 1);
            }
        } else
        {
            loadFailed = true;
        }
        // Any failure, including empty or null content, pops the parent fragment's child back
        // stack and leaves this screen.
        if(loadFailed)
            getParentFragment().getChildFragmentManager().popBackStack();
    }

    /**
     * Rows follow the order of groupTitles, while all four maps are keyed by title; the Boolean
     * arrays in childVisibility line up index by index with the question arrays in
     * childrenByGroup.
     */
    public final class FaqExpandableAdapter extends BaseExpandableListAdapter
    {
        public LayoutInflater mInflater;
        public String groupTitles[];
        public HashMap childrenByGroup;
        public HashMap childVisibility;
        public HashMap childAnswers;
        public HashMap groupExpanded;

        // Makes every question visible and every group expanded
        public final void resetState()
        {
            // Existing maps are cleared rather than replaced, so their references stay the same
            // objects.
            HashMap visibility = childVisibility;
            if(visibility == null)
                childVisibility = new HashMap();
            else
                visibility.clear();
            HashMap expanded = groupExpanded;
            if(expanded == null)
                groupExpanded = new HashMap();
            else
                expanded.clear();
            for(String group : (Set<String>) childrenByGroup.keySet())
            {
                int length = ((String[])childrenByGroup.get(group)).length;
                Boolean flags[] = new Boolean[length];
                for(int i = 0; i < length; i++)
                    flags[i] = Boolean.TRUE;
                childVisibility.put(group, flags);
                groupExpanded.put(group, Boolean.TRUE);
            }
        }

        @Override
        public final Object getChild(int groupPosition, int childPosition)
        {
            String group = groupTitles[groupPosition];
            return ((String[])childrenByGroup.get(group))[childPosition];
        }

        @Override
        public final long getChildId(int groupPosition, int childPosition)
        {
            // Ids are just positions, which is consistent with hasStableIds returning false.
            return childPosition;
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent)
        {
            ChildViewHolder holder;
            if(view == null)
            {
                view = mInflater.inflate(R.layout.faq_list_child, null);
                holder = new ChildViewHolder();
                holder.text = (TextView)view.findViewById(R.id.faq_child_text);
                view.setTag(holder);
            } else
            {
                holder = (ChildViewHolder)view.getTag();
            }
            String question = String.valueOf(getChild(groupPosition, childPosition));
            holder.text.setText(question);
            HashMap expanded = groupExpanded;
            String titles[] = groupTitles;
            // Filtering hides only the text of a row: getChildrenCount still reports the full
            // array length, so 5 questions with 2 matches give 5 rows, 3 of them with GONE text.
            if((Boolean)expanded.get(titles[groupPosition]))
            {
                if(((Boolean[])childVisibility.get(titles[groupPosition]))[childPosition])
                    holder.text.setVisibility(View.VISIBLE);
                else
                    holder.text.setVisibility(View.GONE);
            } else
            {
                holder.text.setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        public final int getChildrenCount(int groupPosition)
        {
            String group = groupTitles[groupPosition];
            // The count ignores the filter flags; hidden questions are handled in getChildView.
            return ((String[])childrenByGroup.get(group)).length;
        }

        @Override
        public final Object getGroup(int groupPosition)
        {
            return groupTitles[groupPosition];
        }

        @Override
        public final int getGroupCount()
        {
            return groupTitles.length;
        }

        @Override
        public final long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public final View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent)
        {
            GroupViewHolder holder;
            if(view == null)
            {
                view = mInflater.inflate(R.layout.faq_list_group, null);
                holder = new GroupViewHolder();
                holder.title = (TextView)view.findViewById(R.id.faq_group_title);
                holder.indicator = (ImageView)view.findViewById(R.id.faq_group_indicator);
                view.setTag(holder);
            } else
            {
                holder = (GroupViewHolder)view.getTag();
            }
            String title = groupTitles[groupPosition];
            holder.title.setText(title);
            // The indicator follows the list's actual expansion state, not the adapter's
            // groupExpanded flags.
            holder.indicator.setImageResource(isExpanded ? R.drawable.faq_group_expanded : R.drawable.faq_group_collapsed);
            return view;
        }

        @Override
        public final boolean hasStableIds()
        {
            return false;
        }

        @Override
        public final boolean isChildSelectable(int groupPosition, int childPosition)
        {
            // Children must be selectable for the fragment's child click listener to receive
            // clicks.
            return true;
        }

        public final class ChildViewHolder
        {
            public TextView text;
        }

        public final class GroupViewHolder
        {
            public TextView title;
            public ImageView indicator;
        }
    }

    public final class FaqDownloadTask extends FAQFragmentBase.ContentLoadTask
    {

        /**
         * Used to look up the app name that forms the top storage folder.
         */
        public final FragmentActivity activity;

        public FaqDownloadTask(FragmentActivity host)
        {
            super();
            activity = host;
        }

        @Override
        public final void onPostExecute(ByteArrayBuffer content)
        {
            super.onPostExecute(content);
            if(content != null && content.length() > 0)
            {
                // Store the downloaded content under the path that follows "faq_bp/" in its URL
                StringBuffer urlPath = new StringBuffer(loadedUrl.toString());
                // With a URL ending in faq_bp/fr/knowledge_fr.txt, everything up to and including
                // "faq_bp/" (7 characters) is removed, leaving "fr/knowledge_fr.txt".
                int i = urlPath.indexOf("faq_bp/");
                if(i != -1)
                    urlPath.delete(0, i + 7);
                String relativePath = urlPath.toString();
                File file = null;
                try
                {
                    // Folders are created only when the external storage state is not "removed",
                    // even though the target is the internal files directory.
                    if(!Environment.getExternalStorageState().equals("removed"))
                    {
                        file = FAQGeneralFragment.this.getContext().getFilesDir();
                        ArrayList pathParts = new ArrayList(Arrays.asList(relativePath.split("/")));
                        pathParts.add(0, (new StringBuilder(".")).append(activity.getString(R.string.app_name_lower)).toString());
                        // The parts become [".appname", "fr", "knowledge_fr.txt"], and every part
                        // but the last is created as a folder, giving filesDir/.appname/fr.
                        for(int j = 0; j < pathParts.size() - 1; j++)
                        {
                            file = new File(file, (String)pathParts.get(j));
                            if(!file.exists())
                                file.mkdirs();
                        }
                    }
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
                try
                {
                    ArrayList pathParts = new ArrayList(Arrays.asList(relativePath.split("/")));
                    // The last path part is the file name; an existing copy is deleted so the new
                    // bytes replace it.
                    File outputFile = new File(file, (String)pathParts.get(pathParts.size() - 1));
                    if(outputFile.exists())
                        outputFile.delete();
                    FileOutputStream stream = new FileOutputStream(outputFile);
                    stream.write(content.toByteArray());
                    stream.close();
                    // Set only after the write succeeds.
                    ContentUpdater.knowledgeLoaded = true;
                }
                catch(Exception exception1)
                {
                    exception1.printStackTrace();
                }
            }
            // The progress dialog is dismissed and showContent runs even for null or empty
            // content, which in that case marks the load as failed and leaves the screen.
            ViewUtils.dismissDialogFragment(FAQGeneralFragment.this.getChildFragmentManager(), "FRAGMENT_PROCESS_DIALOG");
            showContent(content);
        }
    }

}
