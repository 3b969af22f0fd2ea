/*
 * Shows the tutorial manual for the user's locale once the fragment starts. Unless the page is
 * offline, a task posted half a second later picks a language and file name, then does one of
 * three things: downloads the French PDF and shows it in the WebView through the bundled pdf.js
 * viewer, streams other non-English manuals into the WebView with ContentLoadTask, or hands
 * English manuals to Chrome and leaves the page. The loading dialog is shared between onStart and
 * PdfDownloadTask, which dismisses it when the download ends. The activity reference is taken in
 * onStart and cleared in onStop.
 */
package com.cyrobex.tdlink.bp.fragment;

import app.date.ViewUtils;

import app.ui.ContentLoadTask;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.TDLinkActivity;
import com.cyrobex.tdlink.bp.view.Loading;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FAQTutorialPdfFragment extends FAQFragmentBase {


    /**
     * Bound in onCreateView and used later by the delayed runnable and by PdfDownloadTask, so the
     * view must exist before onStart posts its task.
     */
    public WebView webView;
    /**
     * Non-null only while a French download is in progress; it is set back to null on dismiss so a
     * later start can show a new one.
     */
    public Loading loadingDialog;
    public TDLinkActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.faq_tutorial_pdf_fragment, container, false /* attachToRoot */);
        webView =  (WebView) rootView.findViewById(R.id.tutorial_webview);


        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();


        // offline, showAlertDialog and userLocale come from FAQFragmentBase; when offline nothing
        // is loaded, but the orientation below is still set.
        if (offline) {
            showAlertDialog();
        } else {
            // The no-argument Handler uses the looper of the thread calling onStart, so the
            // runnable runs on the main thread where the WebView and fragment managers can be
            // touched.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The page was left before the delay ran out.
                    if (!isAdded()) {
                        return;
                    }
                    // The language is usually the bare code, so zh_CN gives "zh"; only zh_TW keeps
                    // its region, and its manual folder and file name use "zh_TW".
                    String language = userLocale.getLanguage();

                    if (userLocale.toString().equals("zh_TW")) {

                        language = userLocale.toString();
                    }

                    WebSettings webSettings = webView.getSettings();

                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setPluginState(WebSettings.PluginState.ON);
                    // The local viewer page only links to the downloaded file: its script reads no
                    // other file or content and reaches no other origin.
                    webSettings.setAllowContentAccess(false);
                    webSettings.setAllowFileAccess(true);
                    webSettings.setAllowFileAccessFromFileURLs(false);
                    webSettings.setAllowUniversalAccessFromFileURLs(false);
                    webSettings.setBuiltInZoomControls(true);

                    String pdfUrl = "https://www.vendor.example/app/content/faq_bp/" + language + "/tutorial/android/iforabp_usermanual_" + language + ".pdf";
                    String pdfFileName = "iforabp_usermanual_" + language + ".pdf";

                    // US and Canadian English share one file; for en_CA the language is still
                    // "en", so the path uses folder en and file iforabp_testngo_us.pdf.
                    if (userLocale.toString().equals("en_US") || userLocale.toString().equals("en_CA")) {
                        pdfFileName = "iforabp_testngo_us.pdf";

                        pdfUrl = "https://www.vendor.example/app/content/faq_bp/" + language + "/tutorial/android/" + pdfFileName;
                    }

                    // Any English locale goes to Chrome, a language containing "fr" is downloaded
                    // and shown through pdf.js, and every other language is passed to
                    // ContentLoadTask with the URL.
                    if (!language.equals("en")) {

                        if (language.contains("fr")) {
                            // A dialog is created only when none exists, so a repeated start does
                            // not stack a second loader.
                            if (loadingDialog == null) {
                                loadingDialog = new Loading();
                                loadingDialog.show(getActivity().getSupportFragmentManager(), "FRAGMENT_LOADING");

                            }
                            new PdfDownloadTask().execute(pdfUrl);
                        } else {
                            if (pdfUrl != null && !pdfUrl.equals("")) {
                                app.ui.ContentLoadTask task = new app.ui.ContentLoadTask(webView, pdfUrl);
                                task.execute(pdfUrl);
                            }

                        }
                        
                    } else {
                        // The PDF opens in Chrome only if Chrome can handle the intent, but the
                        // fragment pops itself off the back stack either way, so English users
                        // never stay on this page.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(pdfUrl));
                        browserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        browserIntent.setPackage("com.android.chrome");
                        FragmentActivity m_activity = getActivity();
                        if (browserIntent.resolveActivity(m_activity.getPackageManager()) != null) {
                            m_activity.startActivity(browserIntent);
                        }

                        getParentFragmentManager().popBackStack();
                    }


                }
            }, 500);
        }
        // This runs at once, not after the delay, so onStop always has an activity to reset.
        this.activity = (TDLinkActivity) this.getActivity();
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Closes any alert left open under this tag before the page goes away.
        ViewUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");

        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // Cleared here and set again in the next onStart, so the activity is not held while the
        // fragment is stopped.
        this.activity = null;
    }


    // Downloads the French manual into the external documents folder and shows it in the pdf.js viewer.
    public final class PdfDownloadTask extends AsyncTask<String, Void, String> {

        public PdfDownloadTask() {
            super();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns an empty string on success and null on any exception; onPostExecute looks only
         * at that null check.
         */
        @Override
        public String doInBackground(String... urls) {
            String result;
            try {
                File file_dir = new File(String.valueOf(getContext().getFilesDir()));
                if (!file_dir.exists()) {
                    file_dir.mkdirs();
                }

                URL url = new URL(urls[0]);
                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();

                urlConnection.getContentLength();
                InputStream input =  new BufferedInputStream(url.openStream(), 80192);

                File directory = getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);

                // The file name is always the French manual's, written to the app-specific
                // external Documents folder; FileOutputStream replaces any earlier copy each time.
                FileOutputStream output = new FileOutputStream(directory + "/" + "iforabp_usermanual_fr.pdf");

                byte data[] = new byte[1024];

                int count;

                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                return "";
            } catch (Exception e) {
                result = null;
                Log.e("Error: ", e.getMessage());
            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            Log.e("PDF", "+++ finish --");

            if(result != null) {
                File directory = getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                File file = new File(directory + "/" + "iforabp_usermanual_fr.pdf");

                String url = "file:///android_asset/pdfjs/web/viewer.html?file=" + file.getAbsolutePath()+"#zoom=page-width";

                webView.loadUrl(url);
            } else {
                if(loadingDialog != null && !loadingDialog.isHidden()) {
                    loadingDialog.dismiss();

                    loadingDialog = null;
                }

                getParentFragment().getChildFragmentManager().popBackStack();
            }


            // Reached on both paths; after a failure the dialog is already null, so this does
            // nothing. On success it closes as soon as loadUrl is called, not when the page
            // finishes rendering.
            if(loadingDialog != null && !loadingDialog.isHidden()) {
                loadingDialog.dismiss();

                loadingDialog = null;
            }
        }
    }
}
