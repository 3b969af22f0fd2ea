/*
 * Shows a searchable FAQ list for the medication tab and opens the chosen answer page in the
 * inherited webView. onCreate sets up the shared ImageLoader singleton. onCreateView and onStart
 * both call loadFaqList, which either starts DownloadFaqTask or reads a stored index; both paths
 * end in parseFaqContent, which builds a FaqAdapter from three index-aligned lists of titles, page
 * URLs and icon URLs. The search watcher and getView share the adapter's visibilityFlags, and
 * adapter position 0 is a header, so every list lookup uses position - 1. A failed parse pops the
 * parent fragment's child back stack.
 */
package com.cyrobex.tdlink.bp.fragment;

import com.cyrobex.tdlink.bp.R;

import app.demo.ContentUpdater;
import app.date.ViewUtils;
import meter.MeterUtils;
import app.meter.MeterUtil;
import app.ui.FaqWebViewClient;
import app.ui.WebViewTouchBlocker;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.util.ByteArrayBuffer;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * FAQ list for the medication tab. Rows come from a text index that is downloaded or read from
 * stored content. Icons load through Universal Image Loader, set up in onCreate.
 */
public class FAQMedicationFragment extends FAQMedicationContentFragmentBase {
    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (position <= 0) {
                return;
            }
            FAQMedicationFragment fragment = FAQMedicationFragment.this;
            String pageUrl = (String) fragment.adapter.pageUrls.get(position - 1);
            if (ContentUpdater.isMedicineReady() && !pageUrl.startsWith("file:///") && !pageUrl.startsWith("http")) {
                pageUrl = "file:///".concat(pageUrl);
            }
            // JavaScript and file and content access are switched on before loadUrl, so a stored
            // page and the files it links to can load. Tab 3 is made non-focusable so the webView
            // can take focus.
            fragment.webView.getSettings().setJavaScriptEnabled(true);
            fragment.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            fragment.activity.tabHost.getTabWidget().getChildAt(3).setFocusable(false);
            fragment.webView.requestFocus(View.FOCUS_DOWN);
            fragment.webView.setOnTouchListener(new WebViewTouchBlocker());
            fragment.webView.setWebViewClient(new FaqWebViewClient(2, fragment));
            fragment.webView.getSettings().setAllowContentAccess(true);
            fragment.webView.getSettings().setAllowFileAccess(true);
            fragment.webView.loadUrl(pageUrl);
        }
    };
    /**
     * Only onTextChanged does any work; the other two callbacks are empty.
     */
    public final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public final void afterTextChanged(Editable editable) {
        }

        @Override
        public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            FAQMedicationFragment fragment = FAQMedicationFragment.this;
            // Nothing is listed yet while the index loads, or after a failed load.
            if (fragment.adapter == null) {
                return;
            }
            // Filtering runs only while a network is connected; offline, typing leaves the flags
            // as they were.
            if (MeterUtil.isNetworkConnected(fragment.getActivity())) {
                String query = charSequence == null ? "" : charSequence.toString().toLowerCase(fragment.userLocale);
                // An empty query or a lone newline shows every row again.
                if (query.equals("") || query.equals("\n")) {
                    fragment.adapter.resetSelections();
                    fragment.adapter.notifyDataSetChanged();
                    return;
                }
                int index = 0;
                ArrayList titles = fragment.adapter.titles;
                ArrayList flags = fragment.adapter.visibilityFlags;
                Iterator it = titles.iterator();
                while (it.hasNext()) {
                    // Plain case-insensitive substring match in userLocale. For example, the query
                    // "dose" keeps any title that contains "Dose". visibilityFlags must be exactly
                    // as long as titles, which resetSelections guarantees.
                    if (((String) it.next()).toLowerCase(fragment.userLocale).indexOf(query) != -1) {
                        flags.set(index, true);
                    } else {
                        flags.set(index, false);
                    }
                    index++;
                }
                // flags is the adapter's own list, so this assignment changes nothing;
                // notifyDataSetChanged makes getView apply the new flags.
                fragment.adapter.visibilityFlags = flags;
                fragment.adapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Null until parseFaqContent succeeds; the search watcher checks for this.
     */
    public FaqAdapter adapter;
    public ImageLoader imageLoader;
    /**
     * Built in onCreate and passed to every displayImage call in getView.
     */
    public DisplayImageOptions displayOptions;
    public ContentUpdater contentUpdater;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The header is filled in after super.onCreateView and initViews. With downloadable
        // content, the loader's memory and disk caches are cleared before the list reloads, but
        // only once a configuration has been installed.
        View view = super.onCreateView(layoutInflater, viewGroup, bundle);
        initViews();
        this.imageView.setImageResource(R.drawable.faq_med);
        this.titleView.setText(R.string.tab5_title);
        if (this.imageLoader.isInited()) {
            this.imageLoader.clearMemoryCache();
            this.imageLoader.clearDiskCache();
        }
        loadFaqList();
        return view;
    }

    @Override
    public final void onStart() {
        // Starts medicine and knowledge updates, then rebuilds the list the same way onCreateView does. The
        // list uses whatever content is ready at that moment.
        super.onStart();
        Log.e("FAQMedication ", "do mDownloadFAQProc");
        this.contentUpdater = new ContentUpdater(getContext());
        this.contentUpdater.updateMedicine();
        this.contentUpdater.updateKnowledge();
        if (this.imageLoader.isInited()) {
            this.imageLoader.clearMemoryCache();
            this.imageLoader.clearDiskCache();
        }
        loadFaqList();
    }

    @Override
    public final void onStop() {
        // Both loader executors are shut down here. The loader recreates them on the next
        // display, so rows drawn later still load icons.
        super.onStop();
        this.imageLoader.stop();
        // Closes the child dialog tagged FRAGMENT_ALERT_DIALOG, if one is shown, when the fragment
        // stops.
        ViewUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }

    /**
     * listView and editText are used right after super.initViews, so they must be set by then.
     */
    @Override
    public final void initViews() {
        super.initViews();
        this.listView.setOnItemClickListener(this.itemClickListener);
        this.editText.addTextChangedListener(this.searchWatcher);
    }

    /**
     * Builds two index URLs: the user's language at urls[0] and English at urls[1]. For a language
     * code L, the path is faq_bp/L/medicine_L.txt. Any IOException, including a malformed URL, is
     * only logged and leaves the list unchanged.
     */
    public final void loadFaqList() {
        try {
            Log.e("FAQ med ", " mLocale " + this.userLocale);
            this.language = MeterUtils.getLanguageCode(this.userLocale);
            Log.e("FAQ med ", " mLang " + this.language);
            URL[] urls = {new URL(String.format("https://www.meterapp.example/app/content/faq_bp/%1$s/%2$s.txt", this.language, String.format("medicine_%1$s", this.language))), new URL(String.format("https://www.meterapp.example/app/content/faq_bp/%1$s/%2$s.txt", Locale.US.getLanguage(), String.format("medicine_%1$s", Locale.US.getLanguage())))};
            // Without ready content, the index is downloaded instead, and the task's onPostExecute
            // does the parsing; this call returns before anything is read.
            if (!ContentUpdater.isMedicineReady()) {
                new DownloadFaqTask(getActivity()).execute(urls);
                return;
            }
            // ContentUpdater.medicineIndex chooses which of the two stored indexes to read.
            ByteArrayBuffer content = ContentUpdater.readFile(ContentUpdater.getContentFile(getActivity(), urls[ContentUpdater.medicineIndex].toString(), false));
            // The English fallback also switches userLocale and language, so the page and icon
            // paths built in parseFaqContent point into the English folder.
            if (content == null) {
                // Fall back to the English list
                content = ContentUpdater.readFile(ContentUpdater.getContentFile(getActivity(), urls[1].toString(), false));
                this.userLocale = Locale.US;
                this.language = MeterUtils.getLanguageCode(Locale.US);
            }
            // With neither file stored, the current adapter, if any, stays in place.
            if (content == null) {
                return;
            }
            // A nonzero medicineIndex means the English index was read, so the locale is switched
            // to match it.
            if (ContentUpdater.medicineIndex != 0) {
                this.userLocale = Locale.US;
                this.language = MeterUtils.getLanguageCode(Locale.US);
            }
            parseFaqContent(content);
        } catch (IOException e) {
            Log.e("Medication", "URL error", e);
        }
    }

    /**
     * Each line has the form code_question_answer. For example, "H012_Why?_Because" gives the code
     * "h012", the page .../medicine/h012.html, the icon .../medicine/h012_pic.png and the title
     * "Why?_Because". Only fields 1 and 2 are kept, so text after a third underscore is dropped. A
     * null buffer returns at once without marking a failure.
     */
    public final void parseFaqContent(ByteArrayBuffer byteArrayBuffer) {
        if (byteArrayBuffer == null) {
            return;
        }
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> pageUrls = new ArrayList<>();
        ArrayList<String> imageUrls = new ArrayList<>();
        if (byteArrayBuffer.length() > 0) {
            // Carriage returns are removed first, so CRLF and LF files both split into one string
            // per line.
            String[] lines = new String(byteArrayBuffer.toByteArray()).replace("\r", "").split(System.getProperty("line.separator"));
            ArrayList parsedPageUrls = new ArrayList();
            ArrayList parsedTitles = new ArrayList();
            ArrayList parsedImageUrls = new ArrayList();
            String pageUrl = null;
            for (String line : lines) {
                String[] fields = line.split("_");
                // One line with fewer than three fields stops the parse and marks it failed, so no
                // adapter is built from the rows read before it.
                if (fields.length < 3) {
                    this.loadFailed = true;
                    break;
                }
                String code = fields[0].trim();
                // Lines whose code is not h plus three digits are skipped, unless the locale is
                // fr_FR.
                if (code.toLowerCase(this.userLocale).matches("h[0-9]{3}")) {
                    pageUrl = String.format("https://www.meterapp.example/app/content/faq_bp/%1$s/%2$s/%3$s.html", this.language, "medicine", code.toLowerCase(this.userLocale));
                    // With stored content, the web URL is mapped to its local copy, and the
                    // adapter gets that file's absolute path.
                    if (ContentUpdater.isMedicineReady()) {
                        pageUrl = ContentUpdater.getContentFile(getActivity(), pageUrl, false).getAbsolutePath();
                    }
                    parsedPageUrls.add(pageUrl);
                    parsedTitles.add(fields[1] + "_" + fields[2]);
                    String imageUrl = String.format("https://www.meterapp.example/app/content/faq_bp/%1$s/%2$s/%3$s_pic.png", this.language, "medicine", code.toLowerCase(this.userLocale));
                    if (ContentUpdater.isMedicineReady()) {
                        imageUrl = ContentUpdater.getContentFile(getActivity(), imageUrl, false).getAbsolutePath();
                    }
                    parsedImageUrls.add(imageUrl);
                } else if (this.userLocale.toString().equals("fr_FR")) {
                    if (line.contains("h001")) {
                        pageUrl = "https://meterapp.example/app/content/faq_bp/fr/medicine/h001.html";
                    }
                    if (ContentUpdater.isMedicineReady()) {
                        pageUrl = ContentUpdater.getContentFile(getActivity(), pageUrl, false).getAbsolutePath();
                    }
                    parsedPageUrls.add(pageUrl);
                    parsedTitles.add(fields[1] + "_" + fields[2]);
                    String imageUrl = "https://www.meterapp.example/app/content/faq_bp/fr/medicine/h001_pic.png";
                    if (ContentUpdater.isMedicineReady()) {
                        imageUrl = ContentUpdater.getContentFile(getActivity(), "https://www.meterapp.example/app/content/faq_bp/fr/medicine/h001_pic.png", false).getAbsolutePath();
                    }
                    parsedImageUrls.add(imageUrl);
                }
            }
            pageUrls.addAll(parsedPageUrls);
            titles.addAll(parsedTitles);
            imageUrls.addAll(parsedImageUrls);
            // The adapter and listView are replaced only when loadFailed is false.
            if (!this.loadFailed) {
                this.adapter = new FaqAdapter(titles, pageUrls, imageUrls);
                this.listView.setAdapter(this.adapter);
            }
        } else {
            // An empty buffer, such as an empty download, counts as a failure.
            this.loadFailed = true;
        }
        if (this.loadFailed) {
            // On failure, the top entry of the parent's child back stack is popped to leave this
            // page.
            this.getParentFragment().getChildFragmentManager().popBackStack();
        }
    }

    /**
     * Saves a downloaded index to the external cache before parsing it. The part of loadedUrl
     * after "faq_bp/" (7 characters) becomes a relative path under a hidden app-named folder. For
     * example, .../faq_bp/en/medicine_en.txt creates the folder .<app_name_lower>/en and writes
     * medicine_en.txt into it.
     */
    public final class DownloadFaqTask extends FAQFragmentBase.ContentLoadTask {
        public final androidx.fragment.app.FragmentActivity activity;

        public DownloadFaqTask(androidx.fragment.app.FragmentActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public final void onPostExecute(ByteArrayBuffer byteArrayBuffer) {
            super.onPostExecute(byteArrayBuffer);
            FAQMedicationFragment fragment = FAQMedicationFragment.this;
            if (byteArrayBuffer != null && byteArrayBuffer.length() > 0) {
                StringBuffer urlPath = new StringBuffer(this.loadedUrl.toString());
                int indexOf = urlPath.indexOf("faq_bp/");
                if (indexOf != -1) {
                    urlPath.delete(0, indexOf + 7);
                }
                String relativePath = urlPath.toString();
                File file = null;
                try {
                    // When storage reports "removed", file stays null and the output below is
                    // named by the bare file name alone.
                    if (!Environment.getExternalStorageState().equals("removed")) {
                        file = fragment.getActivity().getExternalCacheDir();
                        ArrayList pathParts = new ArrayList(Arrays.asList(relativePath.split("/")));
                        pathParts.add(0, "." + this.activity.getString(R.string.app_name_lower));
                        // The loop stops before the last part, because that part is the file name,
                        // not a folder.
                        for (int i = 0; i < pathParts.size() - 1; i++) {
                            file = new File(file, (String) pathParts.get(i));
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    ArrayList pathParts = new ArrayList(Arrays.asList(relativePath.split("/")));
                    File outputFile = new File(file, (String) pathParts.get(pathParts.size() - 1));
                    // Any old copy is deleted, so the index file is always fully rewritten.
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                    fileOutputStream.write(byteArrayBuffer.toByteArray());
                    fileOutputStream.close();
                    // medicineLoaded is set only after the write has finished without an
                    // exception.
                    ContentUpdater.medicineLoaded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ViewUtils.dismissDialogFragment(fragment.getChildFragmentManager(), "FRAGMENT_PROCESS_DIALOG");
            // Runs even for a null or empty buffer: null returns at once, and empty marks the load
            // failed and pops the page.
            fragment.parseFaqContent(byteArrayBuffer);
        }
    }

    /**
     * ImageLoader is a process-wide singleton, and init runs only if it is not yet set up, so
     * later instances keep the first configuration. The settings are three loader threads and a 5
     * MB memory cache (5242880 = 5 × 1024 × 1024), with one cached size per image. Display options
     * cache every icon in memory and on disk.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.imageLoader = ImageLoader.getInstance();
        Context applicationContext = getActivity().getApplicationContext();
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(applicationContext);
        configBuilder.threadPoolSize(3);
        configBuilder.memoryCacheSize(5242880);
        configBuilder.denyCacheImageMultipleSizesInMemory();
        configBuilder.diskCacheFileNameGenerator(new HashCodeFileNameGenerator());
        configBuilder.writeDebugLogs();
        // The disk cache goes in Android/data/<package>/cache on mounted external storage, else
        // in the app's internal cache dir. The maximum image size is the screen size in pixels.
        ImageLoaderConfiguration configuration = configBuilder.build();
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(configuration);
        }
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        this.displayOptions = optionsBuilder.build();
    }

    /**
     * titles, pageUrls, imageUrls and visibilityFlags must stay the same length and index-aligned.
     * Row 0 is the header, so getCount is titles.size() + 1; for example, 4 titles give 5 rows.
     */
    public final class FaqAdapter extends BaseAdapter {
        public final ArrayList imageUrls;
        public final LayoutInflater inflater;
        public ArrayList pageUrls = new ArrayList();
        public ArrayList titles = new ArrayList();
        public ArrayList visibilityFlags;

        public FaqAdapter(ArrayList titles, ArrayList pageUrls, ArrayList imageUrls) {
            this.titles = titles;
            this.pageUrls = pageUrls;
            this.imageUrls = imageUrls;
            this.inflater = LayoutInflater.from(FAQMedicationFragment.this.getActivity());
            resetSelections();
        }

        /**
         * Leaves one true flag for each title, so every row shows. It keeps the same list object
         * the search watcher writes into.
         */
        public final void resetSelections() {
            if (this.visibilityFlags == null) {
                this.visibilityFlags = new ArrayList();
            } else {
                this.visibilityFlags.clear();
            }
            int size = this.titles.size();
            for (int i = 0; i < size; i++) {
                if (this.visibilityFlags.size() > i) {
                    this.visibilityFlags.set(i, true);
                } else {
                    this.visibilityFlags.add(i, true);
                }
            }
        }

        @Override
        public final int getCount() {
            return this.titles.size() + 1;
        }

        @Override
        public final Object getItem(int position) {
            // The header row has no item, so position 0 returns null.
            int index = position - 1;
            if (index < 0) {
                return null;
            }
            return this.titles.get(index);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A new row is inflated only when there is no view to recycle; its child views are
            // looked up once and kept in the tag.
            if (view == null) {
                view = this.inflater.inflate(R.layout.faq_item, null);
                ViewHolder newHolder = new ViewHolder();
                newHolder.headerRow = (TableRow) view.findViewById(R.id.header_row);
                newHolder.headerText = (TextView) view.findViewById(R.id.text_header);
                newHolder.headerDivider = view.findViewById(R.id.header_divider);
                newHolder.answerRow = (TableRow) view.findViewById(R.id.question_row);
                newHolder.questionText = (TextView) view.findViewById(R.id.question_text);
                newHolder.answerText = (TextView) view.findViewById(R.id.answer_text);
                newHolder.iconView = (ImageView) view.findViewById(R.id.icon);
                newHolder.answerDivider = view.findViewById(R.id.question_divider);
                view.setTag(newHolder);
                viewHolder = newHolder;
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            if (position == 0) {
                viewHolder.headerText.setText(R.string.faq_separation_head_med);
            } else {
                // The title must split into exactly two parts; otherwise both texts are blank. For
                // example, "Why?_Because" gives the question "Why?" and the answer "Because".
                String[] parts = String.valueOf(getItem(position)).split("_");
                String question = "";
                String answer = "";
                if (parts.length == 2) {
                    question = parts[0];
                    answer = parts[1];
                }
                viewHolder.questionText.setText(question);
                viewHolder.answerText.setText(answer);
                // The recycled view's old icon is cleared before the new image loads
                // asynchronously.
                viewHolder.iconView.setImageBitmap(null);
                String imageUrl = (String) this.imageUrls.get(position - 1);
                if (ContentUpdater.isMedicineReady() && !imageUrl.startsWith("file:///") && !imageUrl.startsWith("http")) {
                    imageUrl = "file:///".concat(imageUrl);
                }
                FAQMedicationFragment fragment = FAQMedicationFragment.this;
                // The loader must be configured in onCreate before any row is drawn. It sizes the
                // target from the view, takes a cached bitmap or loads the image on its executors,
                // and leaves the icon empty when there is no URL.
                fragment.imageLoader.displayImage(imageUrl, viewHolder.iconView, fragment.displayOptions);
            }
            if (position == 0) {
                // Only the header row shows at position 0.
                viewHolder.headerRow.setVisibility(View.VISIBLE);
                viewHolder.headerDivider.setVisibility(View.VISIBLE);
                viewHolder.answerRow.setVisibility(View.GONE);
                viewHolder.answerDivider.setVisibility(View.GONE);
            } else {
                // A filtered-out row hides all four parts, so it collapses and takes no height.
                if (((Boolean) this.visibilityFlags.get(position - 1)).booleanValue()) {
                    viewHolder.headerRow.setVisibility(View.GONE);
                    viewHolder.headerDivider.setVisibility(View.GONE);
                    viewHolder.answerRow.setVisibility(View.VISIBLE);
                    viewHolder.answerDivider.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.headerRow.setVisibility(View.GONE);
                    viewHolder.headerDivider.setVisibility(View.GONE);
                    viewHolder.answerRow.setVisibility(View.GONE);
                    viewHolder.answerDivider.setVisibility(View.GONE);
                }
            }
            return view;
        }

        /**
         * Holds a row's child views so getView does not look them up again on each recycle.
         */
        public final class ViewHolder {
            public TableRow answerRow;
            public TextView answerText;
            public View answerDivider;
            public TableRow headerRow;
            public View headerDivider;
            public TextView headerText;
            public ImageView iconView;
            public TextView questionText;

            public ViewHolder() {
            }
        }
    }
}
