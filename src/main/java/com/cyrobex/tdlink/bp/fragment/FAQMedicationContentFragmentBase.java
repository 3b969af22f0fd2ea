/*
 * Base screen for medication content. It inflates a layout with a list, search field, web view and
 * keyboard-aware layout, and initViews wires the back, help and search buttons plus a keyboard
 * listener. The keyboard listener compares the web view's bottom with its first recorded value to
 * hide or show the host activity's tab bar. The search button and onPause both restore the tab
 * bar, pan soft-input mode and focusability of the fourth tab.
 */
package com.cyrobex.tdlink.bp.fragment;

import app.date.ViewUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.TDLinkActivity;
import com.cyrobex.tdlink.bp.view.KeyboardAwareRelativeLayout;

public class FAQMedicationContentFragmentBase extends FAQFragmentBase {

    /**
     * Baseline bottom of webView. A value of 0 means not yet recorded, and the first layout pass
     * fills it.
     */
    public int previousBottom;
    /**
     * Host activity, cast in onCreateView. The keyboard listener, the search listener and onPause
     * all call into it.
     */
    public TDLinkActivity activity;

    public ListView listView;
    public EditText editText;
    public ImageButton backButton;
    public ImageButton helpButton;
    public ImageView imageView;
    public TextView titleView;
    public RelativeLayout firstLayout;
    public RelativeLayout secondLayout;

    public KeyboardAwareRelativeLayout keyboardLayout;
    public ImageButton searchButton;
    public WebView webView;

    public final KeyboardAwareRelativeLayout.OnLayoutChangedListener keyboardListener =
        new KeyboardAwareRelativeLayout.OnLayoutChangedListener() {
            @Override
            public void onLayoutChanged() {
                // The first pass only records the bottom. Later passes compare against it: a
                // bottom of 700 against a recorded 1200 means the keyboard is up, so the tab bar
                // is hidden. Otherwise it is shown.
                if (previousBottom == 0)
                    previousBottom = webView.getBottom();
                else if (previousBottom <= webView.getBottom())
                    activity.setTabBarVisibility(View.VISIBLE);
                else
                    activity.setTabBarVisibility(View.INVISIBLE);
            }
        };

    public final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            FragmentManager fm = getParentFragment().getChildFragmentManager();
            fm.popBackStack();
        }
    };
    /**
     * Leaves search mode. It hides the keyboard layout, shows the regular layouts and header
     * buttons, and restores the tab bar, pan mode and focusability of tab child index 3.
     */
    public final View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            keyboardLayout.setVisibility(View.INVISIBLE);
            firstLayout.setVisibility(View.VISIBLE);
            secondLayout.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            helpButton.setVisibility(View.VISIBLE);
            activity.setTabBarVisibility(View.VISIBLE);
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            activity.tabHost.getTabWidget().getChildAt(3).setFocusable(true);
        }
    };
    /**
     * Shows the medication how-to layout under FRAGMENT_HELP_DIALOG, the tag onPause dismisses.
     */
    public final View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            HelpDialogFragment fragment = HelpDialogFragment
                    .newInstance(R.layout.faq_medications_howto_text);
            fragment.show(getFragmentManager(), "FRAGMENT_HELP_DIALOG");
        }
    };

    // host hook
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Subclasses may override onCreateView, but this layout supplies every view that initViews
        // wires.
        final View view = inflater.inflate(R.layout.frag_faq_scrn_08_medication_search,
                container, false);
        // bind UI members
        listView = (ListView)view.findViewById(R.id.medication_listview);
        editText = (EditText)view.findViewById(R.id.edittext_search);
        backButton = (ImageButton) view.findViewById(R.id.button_back);
        helpButton = (ImageButton) view.findViewById(R.id.button_help);
        imageView = (ImageView)view.findViewById(R.id.image_view);
        titleView = (TextView)view.findViewById(R.id.tv_headline);
        firstLayout = (RelativeLayout) view.findViewById(R.id.first_layout);
        secondLayout = (RelativeLayout) view.findViewById(R.id.second_layout);
        keyboardLayout = (KeyboardAwareRelativeLayout) view.findViewById(R.id.keyboard_layout);
        searchButton = (ImageButton)view.findViewById(R.id.search_button);
        webView = (WebView)view.findViewById(R.id.webView);

        // set UI
        initViews();
        // initViews has already registered the listeners. They read activity only when they run,
        // after this assignment.
        activity = (TDLinkActivity)getActivity();
        return view;
    }

    // support lifecycle
    @Override
    public void onPause() {
        // Dismisses the help dialog and restores the tab bar, pan mode and tab focus, so that
        // leaving while the keyboard layout hid the tab bar does not leave it hidden.
        super.onPause();
        ViewUtils.dismissDialogFragment(getFragmentManager(), "FRAGMENT_HELP_DIALOG");
        activity.setTabBarVisibility(View.VISIBLE);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        activity.tabHost.getTabWidget().getChildAt(3).setFocusable(true);
    }

    /**
     * Registers the keyboard listener and the three click listeners. It reads the bound fields, so
     * it must run after the findViewById calls in onCreateView.
     */
    public void initViews(){
        keyboardLayout.setOnLayoutChangedListener(keyboardListener);
        backButton.setOnClickListener(backClickListener);
        helpButton.setOnClickListener(helpClickListener);
        searchButton.setOnClickListener(searchClickListener);
    }
}
