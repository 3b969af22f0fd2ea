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

/**
 * FAQ screen for the diabetes and tutorial content. Questions sit in an expandable list that the
 * search field filters, and answers open in the web view.
 */
public class FAQGeneralFragment extends FAQContentFragmentBase
{
    public String contentId;
    public FaqExpandableAdapter adapter;
    public final android.widget.ExpandableListView.OnChildClickListener childClickListener = new android.widget.ExpandableListView.OnChildClickListener()
    {

        @Override
        public final boolean onChildClick(ExpandableListView arg0, View arg1, int groupPos, int childPostion, long arg4)
        {
            // childAnswers holds the answer locations per group title, indexed like the questions
            // shown, so the clicked child picks its own page.
            FaqExpandableAdapter faqadapter = adapter;
            String as[] = faqadapter.groupTitles;
            String s = ((String[])faqadapter.childAnswers.get(as[groupPos]))[childPostion];
            Object obj;
            if(ContentUpdater.isKnowledgeReady() && !s.startsWith("file:///") && !s.startsWith("http"))
                obj = (new StringBuilder("file:///")).append(s).toString();
            else
                obj = s;
            webView.getSettings().setJavaScriptEnabled(true);
            // The window resizes for the keyboard while the page is shown.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Requires at least four tabs in the tab widget.
            activity.tabHost.getTabWidget().getChildAt(3).setFocusable(false);
            webView.requestFocus(View.FOCUS_DOWN);
            webView.setOnTouchListener(new WebViewTouchListener());
            webView.setWebViewClient(new FaqWebViewClient(1, FAQGeneralFragment.this));
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.loadUrl(((String) (obj)));
            // Returning true reports the click as handled.
            return true;
        }

    };

    public final android.text.TextWatcher searchWatcher = new android.text.TextWatcher()
    {

        @Override
        public final void afterTextChanged(Editable editable)
        {
        }

        @Override
        public final void beforeTextChanged(CharSequence charsequence, int i, int k, int l)
        {
        }

        @Override
        public final void onTextChanged(CharSequence charsequence, int i, int j, int k)
        {
            // Without a network connection, typing changes nothing and the list keeps its last
            // filter.
            if(!MeterUtil.isNetworkConnected(getActivity()))
                return;
            // Nothing is listed yet while the content loads, or after a failed load.
            if(adapter == null)
                return;
            String query;
            if(charsequence == null)
                query = "";
            else
                query = charsequence.toString().toLowerCase(userLocale);
            // An empty query or a lone newline restores the full list.
            if(!query.equals("") && !query.equals("\n"))
            {
                HashMap childrenByGroup = adapter.childrenByGroup;
                HashMap childVisibility = adapter.childVisibility;
                HashMap groupExpanded = adapter.groupExpanded;
                groupExpanded.clear();
                // Mark each question as visible when it contains the query; hide groups without matches
                for(String group : (Set<String>) childrenByGroup.keySet())
                {
                    String as[] = (String[])childrenByGroup.get(group);
                    int hidden = 0;
                    int index = 0;
                    for(String child : as)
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
                    // A group is collapsed only when every question is hidden. A group with no
                    // questions is always collapsed while a query is active.
                    if(hidden == as.length)
                        groupExpanded.put(group, Boolean.FALSE);
                    else
                        groupExpanded.put(group, Boolean.TRUE);
                }

                // Each group name is matched to its position in groupTitles. Names missing from
                // the titles are skipped, and expand or collapse errors are ignored.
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
                            break;
                        }
                        position++;
                    }
                }

                adapter.childVisibility = childVisibility;
                adapter.groupExpanded = groupExpanded;
                adapter.notifyDataSetChanged();
            } else
            {
                // Clearing the query collapses every group in the view, while resetState marks all
                // questions visible again for when a group is reopened.
                int i1 = 0;
                for(int length = adapter.groupTitles.length; i1 < length; i1++)
                    try
                    {
                        faqList.collapseGroup(i1);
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
        View view = super.onCreateView(layoutinflater, viewgroup, bundle);
        setupListeners();
        if(userLocale.getLanguage().equals("fr"))
            titleText.setTextSize(16F);
        int imageId;
        int textId;
        // An unknown contentId passes 0 for both image and text.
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
        // While offline, only the alert is shown and nothing is loaded here.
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
        // Content is loaded on every start, offline too, in addition to the load in onCreateView.
        loadContent();
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        ViewUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }

    @Override
    public final void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // contentId must be set before onCreateView, loadContent and showContent, which all call
        // equals on it.
        contentId = getTag();
    }

    @Override
    public final void setupListeners()
    {
        super.setupListeners();
        faqList.setOnChildClickListener(childClickListener);
        searchInput.addTextChangedListener(searchWatcher);
    }

    /**
     * Builds two URLs: index 0 in the current language and index 1 in English. For language L with
     * the diabetes content, they are .../faq_bp/L/knowledge_L.txt and
     * .../faq_bp/en/knowledge_en.txt.
     */
    public final void loadContent()
    {
        String s;
        String obj1;
        String obj;
        URL ourl[];
        try
        {
            language = MeterUtils.getLanguageCode(userLocale);
            if(contentId.equals("FRAGMENT_FAQ_DIABETES_101"))
            {
                s = String.format("knowledge_%1$s", new Object[] {
                    language
                });
                obj1 = String.format("knowledge_%1$s", new Object[] {
                    Locale.US.getLanguage()
                });
            } else
            if(contentId.equals("FRAGMENT_FAQ_TUTORIAL"))
            {
                s = String.format("tutorial_android_%1$s", new Object[] {
                    language
                });
                obj1 = String.format("tutorial_android_%1$s", new Object[] {
                    Locale.US.getLanguage()
                });
            } else
            {
                s = "";
                obj1 = "";
            }
            obj = String.format("https://www.meter-vendor.example/app/content/faq_bp/%1$s/%2$s.txt", new Object[] {
                language, s
            });
            ourl = new URL[2];
            ourl[0] = new URL(obj);
            obj = String.format("https://www.meter-vendor.example/app/content/faq_bp/%1$s/%2$s.txt", new Object[] {
                Locale.US.getLanguage(), obj1
            });
            ourl[1] = new URL(obj);
            // Without downloaded content, both URLs go to the background task, whose onPostExecute
            // shows the result. Otherwise the cached file for knowledgeIndex is read now.
            if(!ContentUpdater.isKnowledgeReady())
            {
                new FaqDownloadTask(getActivity()).execute(ourl);
            } else
            {
                ByteArrayBuffer buffer = ContentUpdater.readFile(ContentUpdater.getContentFile(getActivity(), ourl[ContentUpdater.knowledgeIndex].toString(), false));
                // If that file is missing, the English file is read and the locale switched to
                // English. The answer paths built in showContent then use the same language as the
                // questions.
                if(buffer == null)
                {
                    Log.e("FAQ", "baf = nulll");
                    // Fall back to the English content
                    buffer = ContentUpdater.readFile(ContentUpdater.getContentFile(getActivity(), ourl[1].toString(), false));
                    userLocale = Locale.US;
                    language = MeterUtils.getLanguageCode(Locale.US);
                }
                if(buffer != null)
                {
                    // A nonzero knowledgeIndex means the English file was cached, so the locale is
                    // switched to match.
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
            // MalformedURLException is an IOException, so a bad URL is only logged and nothing is
            // shown.
            Log.e(contentId, "URL error", ioexception);
        }
    }

    /**
     * Parses one entry per line, code then question, into question lists and answer locations
     * keyed by the group titles from the string array resource.
     */
    public final void showContent(ByteArrayBuffer bytearraybuffer)
    {
        HashMap hashmap = new HashMap();
        HashMap hashmap1 = new HashMap();
        String s;
        String as[];
        String as1[];
        String s1;
        if(contentId.equals("FRAGMENT_FAQ_DIABETES_101"))
        {
            as = getResources().getStringArray(R.array.faq_knowledge_groups);
            s = "knowledge";
        } else
        if(contentId.equals("FRAGMENT_FAQ_TUTORIAL"))
        {
            as = getResources().getStringArray(R.array.faq_tutorial_groups);
            s = "tutorial/android";
        } else
        {
            as = null;
            s = "";
        }
        if(bytearraybuffer != null && bytearraybuffer.length() > 0)
        {
            // Carriage returns are removed before splitting on the line separator, so CRLF files
            // split the same way.
            as1 = (new String(bytearraybuffer.toByteArray())).replace("\r", "").split(System.getProperty("line.separator"));
            int l = as.length;
            // Every group scans all lines again, picking out the codes its pattern accepts.
            for(int j = 0; j < l; j++)
            {
                // Pattern of the entry codes that belong to group j
                if(contentId.equals("FRAGMENT_FAQ_DIABETES_101"))
                {
                    // Each group takes entry codes with its own prefix: diabetes groups 0 to 4
                    // take m, d, e, p and o plus three digits, and tutorial groups 0 to 3 take t1,
                    // t3, t4 and t5 plus two digits. For example, the line "d012_..." lands in
                    // group 1. matches() needs the whole code, so "d0123" fits no group, and a
                    // group past the list gets "", which only an empty code matches.
                    if(j == 0)
                        s1 = "m[0-9]{3}";
                    else
                    if(j == 1)
                        s1 = "d[0-9]{3}";
                    else
                    if(j == 2)
                        s1 = "e[0-9]{3}";
                    else
                    if(j == 3)
                        s1 = "p[0-9]{3}";
                    else
                    if(j == 4)
                        s1 = "o[0-9]{3}";
                    else
                        s1 = "";
                } else
                if(contentId.equals("FRAGMENT_FAQ_TUTORIAL"))
                {
                    if(j == 0)
                        s1 = "t1[0-9]{2}";
                    else
                    if(j == 1)
                        s1 = "t3[0-9]{2}";
                    else
                    if(j == 2)
                        s1 = "t4[0-9]{2}";
                    else
                    if(j == 3)
                        s1 = "t5[0-9]{2}";
                    else
                        s1 = "";
                } else
                {
                    s1 = "";
                }
                ArrayList arraylist1 = new ArrayList();
                ArrayList arraylist = new ArrayList();
                String s2;
                int k;
                int i1;
                // Arabic lines put "_Q:" between code and question, others "_". split treats it as
                // a pattern, and the question text only runs to the next separator.
                if(language.contains("ar"))
                    s2 = "_Q:";
                else
                    s2 = "_";
                k = 0;
                for(i1 = as1.length; k < i1; k++)
                {
                    String as2[] = as1[k].split(s2);
                    // A line without the separator, such as a blank line, marks the load failed
                    // and ends the scan for this group.
                    if(as2.length < 2)
                    {
                        loadFailed = true;
                        break;
                    }
                    // The code is trimmed and lowercased before matching, so " D012" matches the d
                    // group.
                    String s3 = as2[0].trim().toLowerCase(userLocale);
                    String s4 = as2[1];
                    if(s3.matches(s1))
                    {
                        // Answer page URL, for example .../faq_bp/L/knowledge/d012.html. With
                        // downloaded content, the local file path for that URL is stored instead.
                        s3 = String.format("https://www.meter-vendor.example/app/content/faq_bp/%1$s/%2$s/%3$s.html", new Object[] {
                            language, s, s3
                        });
                        s3 = ContentUpdater.isKnowledgeReady() ? ContentUpdater.getContentFile(getActivity(), s3, false).getAbsolutePath() : s3;
                        arraylist1.add(s3);
                        arraylist.add(s4);
                    } else
                    if(userLocale.toString().equals("fr_FR") && as1[k].contains("d001"))
                    {
                        s3 = ContentUpdater.isKnowledgeReady() ? ContentUpdater.getContentFile(getActivity(), "https://www.meter-vendor.example/app/content/faq_bp/fr/knowledge/d001.html", false).getAbsolutePath() : "https://www.meter-vendor.example/app/content/faq_bp/fr/knowledge/d001.html";
                        arraylist1.add(s3);
                        arraylist.add(s4);
                    }
                }

                // Both arrays are filled in the same order, so question i of a group and answer
                // location i belong together. A repeated group title overwrites the earlier entry.
                hashmap1.put(as[j], (String[])arraylist1.toArray(new String[0]));
                hashmap.put(as[j], (String[])arraylist.toArray(new String[0]));
            }

            // On failure the previous adapter stays in place.
            if(!loadFailed)
            {
                FaqExpandableAdapter faqadapter = new FaqExpandableAdapter();
                faqadapter.childAnswers = new HashMap();
                faqadapter.groupExpanded = new HashMap();
                faqadapter.groupTitles = as;
                faqadapter.childrenByGroup = hashmap;
                faqadapter.childAnswers = hashmap1;
                faqadapter.mInflater = LayoutInflater.from(getActivity());
                // resetState walks childrenByGroup, so that map must be set first.
                faqadapter.resetState();
                adapter = faqadapter;
                faqList.setAdapter(faqadapter);
                // Only the last group starts expanded.
                faqList.expandGroup(as.length - 1);
            }
        } else
        {
            loadFailed = true;
        }
        if(loadFailed)
            getParentFragment().getChildFragmentManager().popBackStack();
    }

    /**
     * Groups appear in groupTitles order. childrenByGroup and childAnswers map each title to
     * arrays of equal length, while childVisibility and groupExpanded hold the search filter.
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
            // Existing maps are cleared in place, so the search listener, which reads them from
            // the adapter on each change, sees the reset.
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
            // Each flag array is as long as its question array, keeping indexes aligned with
            // childrenByGroup.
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

        /**
         * Child ids are unique only within a group, and hasStableIds returns false.
         */
        @Override
        public final long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }

        /**
         * Filtered questions are hidden with GONE rather than dropped from the count. This keeps
         * child positions equal to the indexes into childAnswers that the click listener uses.
         */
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
            String s = String.valueOf(getChild(groupPosition, childPosition));
            holder.text.setText(s);
            HashMap expanded = groupExpanded;
            String titles[] = groupTitles;
            // A child shows only when its group is flagged expanded and the child itself is
            // visible.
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
            String s = groupTitles[groupPosition];
            holder.title.setText(s);
            // The indicator follows the list view's own expanded state, not groupExpanded.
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

    /**
     * Saves downloaded content under the app files directory, then shows it.
     */
    public final class FaqDownloadTask extends FAQFragmentBase.ContentLoadTask
    {

        public final FragmentActivity activity;

        public FaqDownloadTask(FragmentActivity activity1)
        {
            super();
            activity = activity1;
        }

        @Override
        public final void onPostExecute(ByteArrayBuffer obj)
        {
            ByteArrayBuffer bytearraybuffer = (ByteArrayBuffer)obj;
            super.onPostExecute(bytearraybuffer);
            // A null or empty result skips saving but still dismisses the progress dialog and
            // calls showContent, which then marks the load failed.
            if(bytearraybuffer != null && bytearraybuffer.length() > 0)
            {
                // Store the downloaded content under the path that follows "faq_bp/" in its URL
                StringBuffer stringbuffer = new StringBuffer(loadedUrl.toString());
                // 7 is the length of "faq_bp/". For example, ".../faq_bp/en/knowledge_en.txt"
                // becomes "en/knowledge_en.txt".
                int i = stringbuffer.indexOf("faq_bp/");
                if(i != -1)
                    stringbuffer.delete(0, i + 7);
                String s = stringbuffer.toString();
                File file = null;
                try
                {
                    if(!Environment.getExternalStorageState().equals("removed"))
                    {
                        file = FAQGeneralFragment.this.getContext().getFilesDir();
                        ArrayList arraylist = new ArrayList(Arrays.asList(s.split("/")));
                        // A dot-prefixed directory named by a string resource comes first. All
                        // segments but the last become directories, so the example lands in
                        // filesDir/.<name>/en/knowledge_en.txt.
                        arraylist.add(0, (new StringBuilder(".")).append(activity.getString(R.string.app_name_lower)).toString());
                        for(int j = 0; j < arraylist.size() - 1; j++)
                        {
                            file = new File(file, (String)arraylist.get(j));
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
                    ArrayList arraylist1 = new ArrayList(Arrays.asList(s.split("/")));
                    File file1 = new File(file, (String)arraylist1.get(arraylist1.size() - 1));
                    // An existing file is replaced.
                    if(file1.exists())
                        file1.delete();
                    FileOutputStream stream = new FileOutputStream(file1);
                    stream.write(bytearraybuffer.toByteArray());
                    stream.close();
                    // knowledgeLoaded is set only once the write completes.
                    ContentUpdater.knowledgeLoaded = true;
                }
                catch(Exception exception1)
                {
                    exception1.printStackTrace();
                }
            }
            ViewUtils.dismissDialogFragment(FAQGeneralFragment.this.getChildFragmentManager(), "FRAGMENT_PROCESS_DIALOG");
            showContent(bytearraybuffer);
        }
    }

}
