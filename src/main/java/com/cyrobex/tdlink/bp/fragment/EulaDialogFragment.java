/*
 * Shows the end-user licence agreement in a full-screen dialog and reports acceptance to the
 * activity holder. When the view is created, it builds an asset URL for the device language and
 * another for English. pickUrl keeps the first only if its file exists in the assets, and the
 * chosen page loads into a JavaScript-enabled web view. activityHolder must be set before the
 * confirm button is pressed with the box ticked.
 */
package com.cyrobex.tdlink.bp.fragment;

import app.ui.FaqWebViewClient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.TDLinkActivity.ActivityHolder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import meter.MeterUtils;

/**
 * diaplays eula.
 */
public class EulaDialogFragment extends FullScreenDialogFragmentBase {

  // Eula url.
  public String eulaUrl;

  // Checkbox to select eula.
  public CheckBox agreeBox;

  // Eula dialog confirm button.
  public Button confirmButton;

  // Eula web view.
  public WebView eulaView;

  // Activity holder.
  public ActivityHolder activityHolder;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    View view = inflater.inflate(R.layout.dialog_fragment_eula, container, false);
    agreeBox = (CheckBox) view.findViewById(R.id.fragment_eula_checkbox);
    confirmButton = (Button) view.findViewById(R.id.fragment_eula_comfirmbutton);
    this.eulaView = (WebView) view.findViewById(R.id.fragment_eula_webview);
    confirmButton.setOnClickListener(clickListener);
    // Sets eula URL.
    URL[] urls = new URL[2];
    try {
      String userLanguage =
          MeterUtils.getLanguageCode(getResources().getConfiguration().locale);
      urls[0] =
          new URL(String
              .format("file:///android_asset/EULA/%1$s/eula.html", userLanguage));
      urls[1] =
          new URL(String
              .format("file:///android_asset/EULA/%1$s/eula.html", MeterUtils
                  .getLanguageCode(Locale.ENGLISH)));
      // Choices eula url according to asset EULA directory structure.
      eulaUrl = pickUrl(urls);
      EulaDialogFragment.this.eulaView.getSettings().setJavaScriptEnabled(true);
      EulaDialogFragment.this.eulaView.setWebViewClient(new FaqWebViewClient(0, this));
      EulaDialogFragment.this.eulaView.loadUrl(eulaUrl);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    return view;
  }

  // On click for the ok button.
  public final View.OnClickListener clickListener = new View.OnClickListener() {

    @Override
    public void onClick(View view) {
      if (view.getId() == R.id.fragment_eula_comfirmbutton) {
        if (agreeBox.isChecked()) {
          // Runs only when the box is ticked, so the flag passed is always true; an unticked press
          // does nothing here.
          activityHolder.updateEulaPrefs(EulaDialogFragment.this, agreeBox.isChecked());
        }
      }
    }
  };

  public String pickUrl(URL[] urls) {
    try {
      String url = urls[0].toString();
      String file = url.substring(url.indexOf("android_asset/") + 14);
      String base = file.substring(file.lastIndexOf("/") + 1);
      String directory = file.substring(0, file.length() - base.length() - 1);
      List<String> children = Arrays.asList(getResources().getAssets().list(directory));
      if (!children.contains(base)) {
        url = urls[1].toString();
      }
      return url;
    } catch (Exception e) {

    }
    return "";
  }

}
