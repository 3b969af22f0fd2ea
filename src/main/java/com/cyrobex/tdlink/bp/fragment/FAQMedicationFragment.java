package com.cyrobex.tdlink.bp.fragment;

import com.cyrobex.tdlink.bp.R;

import app.demo.ContentUpdater;
import app.date.ViewUtils;
import meter.MeterUtils;
import app.meter.MeterUtil;
import app.ui.FaqWebViewClient;
import app.ui.WebViewTouchBlocker;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.util.ByteArrayBuffer;

import z0.e_2;
import z0.f_2;
import z0.g_2;

/**
 * FAQ list for the medication tab. Rows come from a text index that is downloaded or read from
 * stored content. Icons load through the z0 image loader set up in z.
 */
public class FAQMedicationFragment extends FAQMedicationContentFragmentBase {
    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Position 0 is the header row, so list positions are one ahead of the adapter's
            // pageUrls, titles and visibilityFlags.
            if (position <= 0) {
                return;
            }
            FAQMedicationFragment fragment = FAQMedicationFragment.this;
            String pageUrl = (String) fragment.adapter.pageUrls.get(position - 1);
            if (ContentUpdater.isKnowledgeReady() && !pageUrl.startsWith("file:///") && !pageUrl.startsWith("http://")) {
                pageUrl = "file:///".concat(pageUrl);
            }
            fragment.webView.getSettings().setJavaScriptEnabled(true);
            fragment.hostActivity.getWindow().setSoftInputMode(16);
            fragment.hostActivity.tabHost.getTabWidget().getChildAt(3).setFocusable(false);
            fragment.webView.requestFocus(130);
            fragment.webView.setOnTouchListener(new WebViewTouchBlocker());
            fragment.webView.setWebViewClient(new FaqWebViewClient(2, fragment));
            fragment.webView.getSettings().setAllowContentAccess(true);
            fragment.webView.getSettings().setAllowFileAccess(true);
            fragment.webView.loadUrl(pageUrl);
        }
    };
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
            // Filtering only runs while the network is connected. Offline, typing changes nothing
            // and the last filter result stays.
            if (MeterUtil.isNetworkConnected(fragment.h())) {
                String query = charSequence == null ? "" : charSequence.toString().toLowerCase(fragment.mLocale);
                // An empty query, or one that is just a newline, makes every row visible again
                // instead of matching against "".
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
                    // Plain case-insensitive substring match in mLocale. For example, the query
                    // "dose" keeps any title that contains "Dose". visibilityFlags must be exactly
                    // as long as titles, which resetSelections guarantees.
                    if (((String) it.next()).toLowerCase(fragment.mLocale).indexOf(query) != -1) {
                        flags.set(index, true);
                    } else {
                        flags.set(index, false);
                    }
                    index++;
                }
                fragment.adapter.visibilityFlags = flags;
                fragment.adapter.notifyDataSetChanged();
            }
        }
    };
    public FaqAdapter adapter;
    public z0.d_2 imageLoader;
    public z0.b_2 displayOptions;
    public ContentUpdater contentUpdater;

    @Override
    public final View A(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The header is filled in after super.A and initViews. With downloadable content, the
        // loader configuration's c is cleared and d.d() is called before the list reloads, but
        // only once a configuration has been installed.
        View view = super.A(layoutInflater, viewGroup, bundle);
        initViews();
        this.headerIcon.setImageResource(R.drawable.faq_med);
        this.headerTitle.setText(R.string.tab5_title);
        if (this.useBuiltInContent) {
            loadBuiltInContent();
        } else {
            e_2 configuration = this.imageLoader.a;
            if (configuration != null) {
                configuration.c.clear();
            }
            e_2 currentConfiguration = this.imageLoader.a;
            if (currentConfiguration != null) {
                currentConfiguration.d.d();
            }
            loadFaqList();
        }
        return view;
    }

    @Override
    public final void I() {
        // Starts medicine and knowledge updates, then rebuilds the list the same way A does. The
        // list uses whatever content is ready at that moment.
        this.C = true;
        Log.e("FAQMedication ", "do mDownloadFAQProc");
        this.contentUpdater = new ContentUpdater(o());
        this.contentUpdater.updateMedicine();
        this.contentUpdater.updateKnowledge();
        if (this.useBuiltInContent) {
            loadBuiltInContent();
        } else {
            e_2 configuration = this.imageLoader.a;
            if (configuration != null) {
                configuration.c.clear();
            }
            e_2 currentConfiguration = this.imageLoader.a;
            if (currentConfiguration != null) {
                currentConfiguration.d.d();
            }
            loadFaqList();
        }
    }

    @Override
    public final void J() {
        // Both loader executors are shut down here. getView recreates either one when it finds it
        // shut down, so rows drawn later still load icons.
        super.J();
        z0.d_2 loader = this.imageLoader;
        ExecutorService taskExecutor = loader.b;
        if (taskExecutor != null) {
            taskExecutor.shutdown();
        }
        ExecutorService cachedTaskExecutor = loader.c;
        if (cachedTaskExecutor != null) {
            cachedTaskExecutor.shutdown();
        }
        ViewUtils.dismissDialogFragment(m(), "FRAGMENT_ALERT_DIALOG");
    }

    @Override
    public final void initViews() {
        super.initViews();
        this.faqList.setOnItemClickListener(this.itemClickListener);
        this.searchEdit.addTextChangedListener(this.searchWatcher);
    }

    public final void loadFaqList() {
        try {
            Log.e("FAQ med ", " mLocale " + this.mLocale);
            this.mLang = MeterUtils.getLanguageCode(this.mLocale);
            Log.e("FAQ med ", " mLang " + this.mLang);
            // urls[0] is the index in the device language and urls[1] is the US-English one. For a
            // language code "de", urls[0] is .../faq_bp/de/medicine_de.txt.
            URL[] urls = {new URL(String.format("https://www.meterapp.example/app/content/faq_bp/%1$s/%2$s.txt", this.mLang, String.format("medicine_%1$s", this.mLang))), new URL(String.format("https://www.meterapp.example/app/content/faq_bp/%1$s/%2$s.txt", Locale.US.getLanguage(), String.format("medicine_%1$s", Locale.US.getLanguage())))};
            // With no stored medicine content, the index is fetched asynchronously. Parsing then
            // happens in DownloadFaqTask.onPostExecute, not here.
            if (!ContentUpdater.isMedicineReady()) {
                new DownloadFaqTask(h()).execute(urls);
                return;
            }
            ByteArrayBuffer content = ContentUpdater.readFile(ContentUpdater.getContentFile(h(), urls[ContentUpdater.medicineIndex].toString(), false));
            if (content == null) {
                // Fall back to the English list
                content = ContentUpdater.readFile(ContentUpdater.getContentFile(h(), urls[1].toString(), false));
                this.mLocale = Locale.US;
                this.mLang = MeterUtils.getLanguageCode(Locale.US);
            }
            if (content == null) {
                return;
            }
            // medicineIndex names which URL was stored. Whenever it is not 0, locale and language
            // switch to US so that page and image paths built during parsing point at the English
            // files.
            if (ContentUpdater.medicineIndex != 0) {
                this.mLocale = Locale.US;
                this.mLang = MeterUtils.getLanguageCode(Locale.US);
            }
            parseFaqContent(content);
        } catch (IOException e) {
            Log.e("Medication", "URL error", e);
        }
    }

    /**
     * Each line must be code_question_answer. Lines with codes of the form h plus three digits
     * become rows, and the page, title and image lists grow together so they stay index-aligned.
     * Other lines are dropped, except under fr_FR.
     */
    public final void parseFaqContent(ByteArrayBuffer byteArrayBuffer) {
        if (byteArrayBuffer == null) {
            return;
        }
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> pageUrls = new ArrayList<>();
        ArrayList<String> imageUrls = new ArrayList<>();
        if (byteArrayBuffer.length() > 0) {
            // Carriage returns are stripped before splitting on the platform line separator, so
            // CRLF and LF files split the same way.
            String[] lines = new String(byteArrayBuffer.toByteArray()).replace("\r", "").split(System.getProperty("line.separator"));
            ArrayList parsedPageUrls = new ArrayList();
            ArrayList parsedTitles = new ArrayList();
            ArrayList parsedImageUrls = new ArrayList();
            String pageUrl = null;
            for (String line : lines) {
                String[] fields = line.split("_");
                // One malformed line aborts the whole parse and keeps the old adapter. loadFailed
                // is only ever set here, never cleared.
                if (fields.length < 3) {
                    this.loadFailed = true;
                    break;
                }
                String code = fields[0].trim();
                if (code.toLowerCase(this.mLocale).matches("h[0-9]{3}")) {
                    pageUrl = String.format("https://www.meterapp.example/app/content/faq_bp/%1$s/%2$s/%3$s.html", this.mLang, "medicine", code.toLowerCase(this.mLocale));
                    if (ContentUpdater.isMedicineReady()) {
                        pageUrl = ContentUpdater.getContentFile(h(), pageUrl, false).getAbsolutePath();
                    }
                    parsedPageUrls.add(pageUrl);
                    // Anything after a third underscore is dropped. getView splits the title on
                    // "_" again and only shows text when there are exactly two parts.
                    parsedTitles.add(fields[1] + "_" + fields[2]);
                    String imageUrl = String.format("https://www.meterapp.example/app/content/faq_bp/%1$s/%2$s/%3$s_pic.png", this.mLang, "medicine", code.toLowerCase(this.mLocale));
                    if (ContentUpdater.isMedicineReady()) {
                        imageUrl = ContentUpdater.getContentFile(h(), imageUrl, false).getAbsolutePath();
                    }
                    parsedImageUrls.add(imageUrl);
                } else if (this.mLocale.toString().equals("fr_FR")) {
                    // In fr_FR, pageUrl keeps the previous line's value unless the line contains
                    // h001. Every such line shows the h001 image.
                    if (line.contains("h001")) {
                        pageUrl = "https://meterapp.example/app/content/faq_bp/fr/medicine/h001.html";
                    }
                    if (ContentUpdater.isMedicineReady()) {
                        pageUrl = ContentUpdater.getContentFile(h(), pageUrl, false).getAbsolutePath();
                    }
                    parsedPageUrls.add(pageUrl);
                    parsedTitles.add(fields[1] + "_" + fields[2]);
                    String imageUrl = "https://www.meterapp.example/app/content/faq_bp/fr/medicine/h001_pic.png";
                    if (ContentUpdater.isMedicineReady()) {
                        imageUrl = ContentUpdater.getContentFile(h(), "https://www.meterapp.example/app/content/faq_bp/fr/medicine/h001_pic.png", false).getAbsolutePath();
                    }
                    parsedImageUrls.add(imageUrl);
                }
            }
            pageUrls.addAll(parsedPageUrls);
            titles.addAll(parsedTitles);
            imageUrls.addAll(parsedImageUrls);
            if (!this.loadFailed) {
                this.adapter = new FaqAdapter(titles, pageUrls, imageUrls);
                this.faqList.setAdapter(this.adapter);
            }
        } else {
            this.loadFailed = true;
        }
        if (this.loadFailed) {
            this.u.m().Y();
        }
    }

    /**
     * Saves a downloaded index under the external cache dir, mirroring the URL path after
     * "faq_bp/", then parses whatever arrived.
     */
    public final class DownloadFaqTask extends FAQFragmentBase.ContentLoadTask {
        public final androidx.fragment.app.e_2 activity;

        public DownloadFaqTask(androidx.fragment.app.e_2 activity) {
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
                    // Adding 7 skips the length of "faq_bp/". For example,
                    // .../faq_bp/de/medicine_de.txt becomes de/medicine_de.txt.
                    urlPath.delete(0, indexOf + 7);
                }
                String relativePath = urlPath.toString();
                File file = null;
                try {
                    // Directories are only prepared when storage state is not "removed".
                    if (!Environment.getExternalStorageState().equals("removed")) {
                        file = fragment.h().getExternalCacheDir();
                        ArrayList pathParts = new ArrayList(Arrays.asList(relativePath.split("/")));
                        // The hidden folder "." + app_name_lower is placed first, so the path
                        // becomes <external cache>/.<app>/de/medicine_de.txt.
                        pathParts.add(0, "." + this.activity.getString(R.string.app_name_lower));
                        // The last path part is the file name, so it is not created as a
                        // directory.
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
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                    fileOutputStream.write(byteArrayBuffer.toByteArray());
                    fileOutputStream.close();
                    // medicineLoaded is set only after the write succeeds. A failed write leaves
                    // it unchanged, and the list is still parsed from memory.
                    ContentUpdater.medicineLoaded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ViewUtils.dismissDialogFragment(fragment.m(), "FRAGMENT_PROCESS_DIALOG");
            // Runs for empty or null downloads too. A null buffer returns early, and an empty one
            // marks loadFailed.
            fragment.parseFaqContent(byteArrayBuffer);
        }
    }

    @Override
    public final void z(Bundle bundle) {
        super.z(bundle);
        this.imageLoader = z0.d_2.b();
        Context applicationContext = h().getApplicationContext();
        e_2.b_2 configBuilder = new e_2.b_2();
        configBuilder.a = 0;
        configBuilder.b = 0;
        File externalCacheDir = null;
        configBuilder.f = null;
        configBuilder.g = null;
        configBuilder.h = null;
        configBuilder.i = null;
        configBuilder.j = null;
        configBuilder.k = false;
        // The memory cache limit is 5242880 bytes, which is 5 × 1024 × 1024 (5 MiB).
        configBuilder.c = 3;
        configBuilder.e = 5242880;
        configBuilder.d = true;
        configBuilder.h = new MeterUtils();
        configBuilder.k = true;
        if (configBuilder.g == null) {
            // The disk cache goes in Android/data/<package>/cache on mounted external storage if
            // it exists or can be created. Otherwise the app's internal cache dir is used.
            if (Environment.getExternalStorageState().equals("mounted")) {
                File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
                File appCacheDir = new File(new File(dataDir, applicationContext.getPackageName()), "cache");
                if (!appCacheDir.exists()) {
                    try {
                        new File(dataDir, ".nomedia").createNewFile();
                    } catch (IOException e) {
                        Log.w("d", "Can't create \".nomedia\" file in application external cache directory", e);
                    }
                    if (!appCacheDir.mkdirs()) {
                        Log.w("d", "Unable to create external cache directory");
                    } else {
                        externalCacheDir = appCacheDir;
                    }
                } else {
                    externalCacheDir = appCacheDir;
                }
            }
            File cacheDir = externalCacheDir == null ? applicationContext.getCacheDir() : externalCacheDir;
            MeterUtils fileNameGenerator = configBuilder.h;
            M.b_2 diskCache = new M.b_2();
            diskCache.a = cacheDir;
            diskCache.b = fileNameGenerator;
            configBuilder.g = diskCache;
        }
        if (configBuilder.f == null) {
            int memoryCacheSize = configBuilder.e;
            configBuilder.f = (x0.b_2<String, Bitmap>) (x0.b_2) new y0.b_2(memoryCacheSize);
        }
        // Because d is true, the memory cache is wrapped with an A0.e_2 key comparator.
        if (configBuilder.d) {
            x0.b_2 memoryCache = configBuilder.f;
            A0.e_2 keyComparator = new A0.e_2(0);
            configBuilder.f = new y0.a_2<>(memoryCache, keyComparator);
        }
        if (configBuilder.i == null) {
            configBuilder.i = new MeterUtil();
        }
        if (configBuilder.j == null) {
            z0.b_2.a_2 defaultOptionsBuilder = new z0.b_2.a_2();
            configBuilder.j = new z0.b_2(defaultOptionsBuilder);
        }
        DisplayMetrics displayMetrics = applicationContext.getResources().getDisplayMetrics();
        // Zero means unset, so the maximum image size falls back to the screen size in pixels.
        if (configBuilder.a == 0) {
            configBuilder.a = displayMetrics.widthPixels;
        }
        if (configBuilder.b == 0) {
            configBuilder.b = displayMetrics.heightPixels;
        }
        e_2 configuration = new e_2(configBuilder);
        z0.d_2 loader = z0.d_2.b();
        synchronized (loader) {
            // Only the first configuration is installed on the shared loader. Later calls build
            // one that is then dropped.
            if (loader.a == null) {
                loader.a = configuration;
                loader.d = new MeterUtils();
            }
        }
        z0.b_2.a_2 optionsBuilder = new z0.b_2.a_2();
        optionsBuilder.a = true;
        optionsBuilder.b = true;
        this.displayOptions = new z0.b_2(optionsBuilder);
    }

    /**
     * Adapter with one header row in front of the titles. Filtered-out rows are hidden rather than
     * removed, so positions keep matching the lists.
     */
    public final class FaqAdapter extends BaseAdapter {
        public final ArrayList imageUrls;
        public final LayoutInflater inflater;
        public ArrayList pageUrls = new ArrayList();
        public ArrayList titles = new ArrayList();
        public ArrayList visibilityFlags;

        public FaqAdapter(ArrayList titles, ArrayList pageUrls, ArrayList imageUrls) {
            new ArrayList<>();
            this.titles = titles;
            this.pageUrls = pageUrls;
            this.imageUrls = imageUrls;
            this.inflater = LayoutInflater.from(FAQMedicationFragment.this.h());
            resetSelections();
        }

        /**
         * After clear() the list is empty, so each title gets a fresh true flag, meaning every row
         * starts visible.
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
            // The extra item is the header at position 0.
            return this.titles.size() + 1;
        }

        @Override
        public final Object getItem(int position) {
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
            // Views are recycled, so every row's visibility and icon are set again on each call
            // below.
            if (view == null) {
                view = this.inflater.inflate(R.layout.faq_item, (ViewGroup) null);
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
                String[] parts = String.valueOf(getItem(position)).split("_");
                String question = "";
                String answer = "";
                if (parts.length == 2) {
                    question = parts[0];
                    answer = parts[1];
                }
                viewHolder.questionText.setText(question);
                viewHolder.answerText.setText(answer);
                // Clearing first stops a recycled row from showing the previous row's icon while
                // the new one loads.
                viewHolder.iconView.setImageBitmap(null);
                String imageUrl = (String) this.imageUrls.get(position - 1);
                if (ContentUpdater.isKnowledgeReady() && !imageUrl.startsWith("file:///") && !imageUrl.startsWith("http://")) {
                    imageUrl = "file:///".concat(imageUrl);
                }
                FAQMedicationFragment fragment = FAQMedicationFragment.this;
                z0.d_2 loader = fragment.imageLoader;
                ImageView imageView = viewHolder.iconView;
                z0.b_2 options = fragment.displayOptions;
                e_2 configuration = loader.a;
                // The loader must be configured in z before any row is drawn.
                if (configuration == null) {
                    throw new RuntimeException("ImageLoader must be init with configuration before using");
                }
                if (imageView == null) {
                    Log.w("d", "Wrong arguments were passed to displayImage() method (ImageView reference are required)");
                } else {
                    MeterUtils listener = loader.d;
                    z0.b_2 usedOptions = options == null ? configuration.e : options;
                    Map<ImageView, String> cacheKeys = loader.e;
                    if (imageUrl != null && imageUrl.length() != 0) {
                        // Target size: layout size, then the view's max size, then the configured maximum
                        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                        int width = layoutParams.width;
                        if (width <= 0) {
                            width = z0.d_2.a(imageView, "mMaxWidth");
                        }
                        if (width <= 0) {
                            width = loader.a.a;
                        }
                        int height = layoutParams.height;
                        if (height <= 0) {
                            height = z0.d_2.a(imageView, "mMaxHeight");
                        }
                        if (height <= 0) {
                            height = loader.a.b;
                        }
                        int orientation = imageView.getContext().getResources().getConfiguration().orientation;
                        // Orientation 1 is portrait and 2 is landscape. The target size is turned
                        // to match, so 1080×600 in portrait becomes 600×1080.
                        if (orientation == 1 && width > height || orientation == 2 && width < height) {
                            int swap = width;
                            width = height;
                            height = swap;
                        }
                        A0.d_2 targetSize = new A0.d_2(width, height, 0);
                        String cacheKey = MeterUtil.buildCacheKey(imageUrl, targetSize);
                        // The view's latest cache key is recorded against the view.
                        cacheKeys.put(imageView, cacheKey);
                        Bitmap bitmap = (Bitmap) loader.a.c.b(cacheKey);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            if (loader.a.g) {
                                Log.i("d", "Load image from memory cache [" + cacheKey + "]");
                            }
                            imageView.setImageBitmap(bitmap);
                        } else {
                            ExecutorService taskExecutor = loader.b;
                            // Executors are created lazily and recreated after J shuts them down.
                            // The network pool has 3 threads.
                            if (taskExecutor == null || taskExecutor.isShutdown()) {
                                loader.b = Executors.newFixedThreadPool(3, loader.a.f);
                            }
                            ExecutorService cachedTaskExecutor = loader.c;
                            if (cachedTaskExecutor == null || cachedTaskExecutor.isShutdown()) {
                                loader.c = Executors.newSingleThreadExecutor(loader.a.f);
                            }
                            f_2 loadingInfo = new f_2(imageUrl, imageView, targetSize, usedOptions, listener);
                            g_2 loadTask = new g_2(loader.a, loadingInfo, new Handler());
                            // Images already on disk use the single cached-image executor
                            if (loader.a.d.l(imageUrl).exists()) {
                                loader.c.submit(loadTask);
                            } else {
                                loader.b.submit(loadTask);
                            }
                        }
                    } else {
                        // With no URL, the view's key is dropped and the icon stays empty.
                        cacheKeys.remove(imageView);
                        imageView.setImageBitmap(null);
                    }
                }
            }
            if (position == 0) {
                // 0 is VISIBLE and 8 is GONE. Only the header row shows at position 0.
                viewHolder.headerRow.setVisibility(0);
                viewHolder.headerDivider.setVisibility(0);
                viewHolder.answerRow.setVisibility(8);
                viewHolder.answerDivider.setVisibility(8);
            } else {
                // A filtered-out row hides all of its parts but stays in the list, so its height
                // collapses.
                if (((Boolean) this.visibilityFlags.get(position - 1)).booleanValue()) {
                    viewHolder.headerRow.setVisibility(8);
                    viewHolder.headerDivider.setVisibility(8);
                    viewHolder.answerRow.setVisibility(0);
                    viewHolder.answerDivider.setVisibility(0);
                } else {
                    viewHolder.headerRow.setVisibility(8);
                    viewHolder.headerDivider.setVisibility(8);
                    viewHolder.answerRow.setVisibility(8);
                    viewHolder.answerDivider.setVisibility(8);
                }
            }
            return view;
        }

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
