package com.cyrobex.tdlink.bp.fragment;

import app.date.ViewUtils;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.TDLinkActivity;
import com.cyrobex.tdlink.bp.view.KeyboardAwareRelativeLayout;

/**
 * Supports faq activity fragment, includes faq list and faq content web view.
 */
public class FAQContentFragmentBase extends FAQFragmentBase {

  // Faq list supports.
  public ExpandableListView faqList;

  // Search function.
  public EditText searchInput;

  // Back button.
  public ImageButton backButton;

  // Help button.
  public ImageButton helpButton;

  // Close search button.
  public ImageButton closeSearchButton;

  // Faq image header.
  public ImageView headerImage;

  // Faq title text.
  public TextView titleText;

  // Content bar contains back button, title label and help button.
  public RelativeLayout contentBar;

  // Search edit input container.
  public RelativeLayout toolbar;

  // Place the entire inner input container - the search field and the back button.
  public KeyboardAwareRelativeLayout keyboardLayout;

  // Display faq contents.
  public WebView webView;

  // The activity holder.
  public TDLinkActivity activity;

  /**
   * Bottom edge of the web view from the first layout change; 0 means no baseline recorded yet.
   */
  public int lastBottom;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    View faqView = inflater.inflate(R.layout.fragment_faq_content, container, false);

    faqList = (ExpandableListView) faqView.findViewById(R.id.fragment_faq_expandableListView);
    searchInput = (EditText) faqView.findViewById(R.id.search_edittext);
    backButton = (ImageButton) faqView.findViewById(R.id.header_backbutton);
    helpButton = (ImageButton) faqView.findViewById(R.id.header_helpbutton);
    headerImage = (ImageView) faqView.findViewById(R.id.FAQ_head_imageivew);
    titleText = (TextView) faqView.findViewById(R.id.head_text);
    contentBar = (RelativeLayout) faqView.findViewById(R.id.header);
    toolbar = (RelativeLayout) faqView.findViewById(R.id.toolbar);
    keyboardLayout = (KeyboardAwareRelativeLayout) faqView.findViewById(R.id.outer_input_layout);
    closeSearchButton = (ImageButton) faqView.findViewById(R.id.header_closebutton);
    webView = (WebView) faqView.findViewById(R.id.fragment_faq_webview);
    
    // Must follow the lookups above, since the listeners are attached to those views.
    setupListeners();

	activity = (TDLinkActivity) getActivity();
	return faqView;
  }

  @Override
  public void onStop() {
    super.onStop();
    // Dismisses the help tips dialog.
    ViewUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_HELP_DIALOG");
    // Show UI toolbar.
    activity.setTabBarVisibility(View.VISIBLE);
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    // Index 3 is a fixed position in the tab widget and must match the tab order.
    activity.tabHost.getTabWidget().getChildAt(3).setFocusable(true);
  }

  public void setupListeners() {
    keyboardLayout.setOnLayoutChangedListener(layoutListener);
    backButton.setOnClickListener(backListener);
    helpButton.setOnClickListener(helpListener);
    closeSearchButton.setOnClickListener(closeSearchListener);
  }

  // Shows or hides the tab bar when the keyboard changes the web view's bottom edge.
  public final KeyboardAwareRelativeLayout.OnLayoutChangedListener layoutListener =
      new KeyboardAwareRelativeLayout.OnLayoutChangedListener() {
    @Override
    public void onLayoutChanged() {
      // The first callback only records the baseline. Later, a bottom at or below the baseline
      // shows the tab bar, and a higher bottom hides it: a baseline of 1200 and a bottom of 800
      // hide it.
      if (lastBottom == 0) {
        lastBottom = webView.getBottom();
      } else if (lastBottom <= webView.getBottom()) {
        activity.setTabBarVisibility(View.VISIBLE);
      } else {
        activity.setTabBarVisibility(View.INVISIBLE);
      }
    }
  };

  // Handles the back button.
  public final View.OnClickListener backListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      getParentFragment().getChildFragmentManager().popBackStack();
    }

  };

  // Close search function and close soft input keyboard.
  public final View.OnClickListener closeSearchListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // Restores the same header, tab bar, input mode and tab focus state that onStop() restores.
      keyboardLayout.setVisibility(View.INVISIBLE);
      contentBar.setVisibility(View.VISIBLE);
      toolbar.setVisibility(View.VISIBLE);
      backButton.setVisibility(View.VISIBLE);
      helpButton.setVisibility(View.VISIBLE);
      activity.setTabBarVisibility(View.VISIBLE);
      activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      activity.tabHost.getTabWidget().getChildAt(3).setFocusable(true);
      InputMethodManager imm =
          (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      // Any view in this window carries the same token; the web view is used for it.
      imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
    }

  };

  // Click icon to show help tips.
  public final View.OnClickListener helpListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      HelpDialogFragment fragment = HelpDialogFragment.newInstance(R.layout.fragment_faq_tips);
      // This tag must match the one onStop() dismisses.
      fragment.show(getChildFragmentManager(), "FRAGMENT_HELP_DIALOG");
    }

  };

}
