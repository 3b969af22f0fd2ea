/*
 * Gives FAQ fragments shared locale and network state, plus helpers for loading FAQ pages over
 * HTTP. onCreate records the device locale, resets the language to US English and marks the
 * fragment offline when no network is connected. ContentLoadTask shows a non-cancelable progress
 * dialog, tries its URLs in order until one is not answered with 404, reads that page into a byte
 * buffer and records which URL succeeded. As side effects it sets loadFailed and the language
 * field. AlertDialogFragment is a plain OK alert for a failed load.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.bp.R;

import app.date.ViewUtils;

import app.meter.MeterUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Base class for FAQ pages. This class provides inner classes that load faq
 * contents and show the alert and progress dialogs.
 */
public class FAQFragmentBase extends Fragment {

  public Locale userLocale;

  public String language;

  public boolean loadFailed;

  public boolean offline;

  @Override
  public void onStart() {
    super.onStart();
  }

  public void showAlertDialog() {
    AlertDialogFragment alertFragment = new AlertDialogFragment();
    alertFragment.show(getChildFragmentManager(),
            "FRAGMENT_ALERT_DIALOG");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    loadFailed = false;
    userLocale = getResources().getConfiguration().locale;
    language = Locale.US.getLanguage();
    // loadFailed was just set to false, so at this point offline depends only on network
    // connectivity.
    offline = !MeterUtil.isNetworkConnected(getActivity()) || loadFailed;
  }

  public static class AlertDialogFragment extends DialogFragment {
    /**
     * The OK button uses a listener that does nothing, so pressing it only dismisses the alert.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder =
          new AlertDialog.Builder(getActivity());
      builder
              .setTitle(R.string.faq_load_alert_title)
              .setMessage(R.string.faq_load_alert_message)
              .setPositiveButton(R.string.button_OK,
                new NoOpClickListener());
      return builder.create();
    }

  }

  /**
   * Loads the faq content in the background.
   */
  public class ContentLoadTask extends AsyncTask<URL, Void, ByteArrayBuffer> {
    /**
     * Set to the first URL not answered with 404, which tells a caller whether the preferred
     * address or a later one supplied the content.
     */
    public URL loadedUrl;

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      ProcessDialogFragment processFragment = new ProcessDialogFragment();
      processFragment.show(getChildFragmentManager(),
              "FRAGMENT_PROCESS_DIALOG");
    }

    @Override
    public void onCancelled() {
      super.onCancelled();
      // Uses the same tag as onPreExecute, so the progress dialog shown there is the one
      // dismissed.
      ViewUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_PROCESS_DIALOG");
    }

    @Override
    public ByteArrayBuffer doInBackground(URL... urls) {
      ByteArrayBuffer baf = null;
      try {
        loadFailed = false;
        if (!isCancelled()) {
          BufferedInputStream bis = null;
          // Each URL is first requested with a GET. A 404 resets language to US English and moves
          // on to the next URL. Any other status opens a second connection with 15-second timeouts
          // and stops the search. If every URL returns 404, bis stays null and null is returned.
          for (URL url : urls) {
            HttpGet httpGet = new HttpGet(url.toURI());
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpGet);
            httpClient.getConnectionManager().shutdown();
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
              language = Locale.US.getLanguage();
            } else {
              loadedUrl = url;
              URLConnection ucon = url.openConnection();
              ucon.setConnectTimeout(15000);
              ucon.setReadTimeout(15000);
              InputStream is = ucon.getInputStream();
              bis = new BufferedInputStream(is);
              if (isCancelled()) {
                bis.close();
                return baf;
              }
              break;
            }
          }
          if (bis == null) {
            return baf;
          }
          ByteArrayBuffer content = new ByteArrayBuffer(5000);
          int current = 0;
          // Reads one byte, blocking until data arrives or the stream ends, then drains whatever
          // is already buffered in one array read; this repeats until read returns -1.
          while ((current = bis.read()) != -1) {
            content.append((byte) current);
            // On cancellation the loop stops, and the partly read content is still returned once
            // the stream is closed.
            if (isCancelled()) {
              break;
            } else {
              while (true) {
                int available = bis.available();
                if (available <= 0) {
                  break;
                }
                byte[] buffer = new byte[available];
                int read = bis.read(buffer, 0, available);
                content.append(buffer, 0, read);
                if (isCancelled())
                  break;
              }
            }
          }
          bis.close();
          return content;
        }
      } catch (IOException e) {
        // Network or stream failures set loadFailed and fall through to return null.
        loadFailed = true;
        Log.e(ContentLoadTask.class.getName(), "get faq content error", e);
      } catch (URISyntaxException e) {
        loadFailed = true;
        Log.e(ContentLoadTask.class.getName(), "get faq content error", e);
      }
      return baf;
    }
  }

  public static class ProcessDialogFragment extends NoFrameDialogFragmetBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
      View processView = inflater.inflate(R.layout.fragment_progressbar, container, false);
      ProgressBar progressBar = (ProgressBar) processView.findViewById(R.id.progressbar);
      progressBar.setIndeterminate(false);
      progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.gradient_warmgrey));
      progressBar.setIndeterminateDrawable(getResources()
              .getDrawable(R.drawable.gradient_warmgrey));
      progressBar.setMinimumHeight(20);
      return processView;
    }

    @Override
    public void onCreate(Bundle state) {
      super.onCreate(state);
      // Back presses and outside touches cannot dismiss the progress dialog; it stays until it is
      // dismissed by its tag.
      setCancelable(false);
    }

  }

}
