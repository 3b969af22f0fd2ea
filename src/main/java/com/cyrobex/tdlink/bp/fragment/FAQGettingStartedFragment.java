/*
 * Shows a getting-started screen with five topic entries and one body image that changes with the
 * selected entry. Each entry can be picked through its text button or its icon. One click listener
 * handles all eleven clickable views: picking an entry updates the headline, the body image and
 * the button backgrounds, while tapping the body image opens a dialog whose HTML asset path
 * depends on the current selection. onCreateView selects entry 1 by replaying a click, so
 * selectedId and selectedView are set before any body-image tap, and onActivityResult re-applies
 * the last selection.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyrobex.tdlink.bp.R;

public class FAQGettingStartedFragment extends Fragment {

    /**
     * Tag under which the animation dialog is shown in showFAQAnimDialog.
     */
    private static final String FRAGMENT_FAQ_DIALOG = "FRAGMENT_FAQ_DIALOG";

    public ImageButton backButton, helpButton;
    public TextView titleView;
    public ImageView bodyImage;
    public ImageView icon1, icon2, icon3, icon4, icon5;
    public Button item1Button, item2Button, item3Button, item4Button, item5Button;
    /**
     * Id of the text button of the current entry (tv_item1 to tv_item5), never an icon id, so icon
     * and button clicks compare against the same value. It is 0 until the first replayed click,
     * and onActivityResult sets it to -1 to force the next click to redraw.
     */
    public int selectedId;
    /**
     * The button that currently has the selected background; it is the one switched back to the
     * deselected style when another entry is picked.
     */
    public Button selectedView;

    /**
     * Pops the parent fragment's child back stack, undoing the transaction with which
     * FAQHomeFragment replaced layout_main and added it to the back stack.
     */
    public final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            FragmentManager fm = getParentFragment().getChildFragmentManager();
            fm.popBackStack();
        }
    };
    /**
     * Opens the help dialog with the getting-started how-to layout on the activity's support
     * fragment manager.
     */
    public final View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            HelpDialogFragment fragment = HelpDialogFragment
                    .newInstance(R.layout.faq_howto_text);
            fragment.show(getActivity()
                    .getSupportFragmentManager(), "FRAGMENT_HELP_DIALOG");
        }
    };
    /**
     * Each entry has two cases, its text button and its icon, so both views run the same branch.
     * The selectedId guard makes a second tap on the current entry a no-op.
     */
    public final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @SuppressLint("LongLogTag")
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_item5:
                case R.id.img_button_5:
                    // Example: entry 1 is selected and icon 5 is tapped. The headline takes
                    // item5's text, item5 gets the selected style, the body image changes,
                    // selectedId becomes tv_item5 and item1Button is reset to deselected. Tapping
                    // icon 5 again does nothing.
                    if (selectedId != R.id.tv_item5) {
                        titleView.setText(item5Button.getText());
                        item5Button.setBackgroundResource(R.drawable.set_selectet_btn_style);
                        bodyImage.setImageResource(R.drawable.bird_4_training_log);
                        selectedId = R.id.tv_item5;
                        if (selectedView != null) {
                            // This check keeps the new button from being deselected when
                            // selectedView already is that button. That happens when
                            // onActivityResult resets selectedId and replays the same view.
                            if (selectedView.getId() != R.id.tv_item5) {
                                selectedView.setBackgroundResource(R.drawable.set_deselectet_btn_style);
                            }
                        }
                        selectedView = item5Button;
                    }
                    break;

                case R.id.tv_item4:
                case R.id.img_button_4:
                    if (selectedId != R.id.tv_item4) {
                        titleView.setText(item4Button.getText());
                        item4Button.setBackgroundResource(R.drawable.set_selectet_btn_style);
                        bodyImage.setImageResource(R.drawable.bird_3_goal_attainment);
                        selectedId = R.id.tv_item4;
                        if (selectedView != null) {
                            if (selectedView.getId() != R.id.tv_item4) {
                                selectedView.setBackgroundResource(R.drawable.set_deselectet_btn_style);
                            }
                        }
                        selectedView = item4Button;
                    }
                    break;

                case R.id.tv_item3:
                case R.id.img_button_3:
                    if (selectedId != R.id.tv_item3) {
                        titleView.setText(item3Button.getText());
                        item3Button.setBackgroundResource(R.drawable.set_selectet_btn_style);
                        bodyImage.setImageResource(R.drawable.bird_2_step_tracking);
                        selectedId = R.id.tv_item3;
                        if (selectedView != null) {
                            if (selectedView.getId() != R.id.tv_item3) {
                                selectedView.setBackgroundResource(R.drawable.set_deselectet_btn_style);
                            }
                        }
                        selectedView = item3Button;
                    }
                    break;

                case R.id.tv_item2:
                case R.id.img_button_2:
                    if (selectedId != R.id.tv_item2) {
                        titleView.setText(item2Button.getText());
                        item2Button.setBackgroundResource(R.drawable.set_selectet_btn_style);
                        bodyImage.setImageResource(R.drawable.bird_1_calories);
                        selectedId = R.id.tv_item2;
                        if (selectedView != null) {
                            if (selectedView.getId() != R.id.tv_item2) {
                                selectedView.setBackgroundResource(R.drawable.set_deselectet_btn_style);
                            }
                        }
                        selectedView = item2Button;
                    }
                    break;

                case R.id.tv_item1:
                case R.id.img_button_1:
                    if (selectedId != R.id.tv_item1) {
                        titleView.setText(item1Button.getText());
                        item1Button.setBackgroundResource(R.drawable.set_selectet_btn_style);
                        bodyImage.setImageResource(R.drawable.bird_landing);
                        selectedId = R.id.tv_item1;
                        if (selectedView != null) {
                            if (selectedView.getId() != R.id.tv_item1) {
                                selectedView.setBackgroundResource(R.drawable.set_deselectet_btn_style);
                            }
                        }
                        selectedView = item1Button;
                    }
                    break;
                // The body image does not change the selection; it opens the animation for
                // whichever entry is currently selected.
                case R.id.img_body_gettingStart:
                    Log.d("FAQGettingStartedFragment", "onClick : img_body_gettingStart ");
                    showFAQAnimDialog();
                    break;
            }
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // to the container.
        final View view = inflater.inflate(R.layout.frag_faq_scrn01_gettingstarted_set,
                container, false);
        // bind UI members
        backButton = (ImageButton) view.findViewById(R.id.button_back);
        helpButton = (ImageButton) view.findViewById(R.id.button_help);
        titleView = (TextView) view.findViewById(R.id.tv_headline);
        bodyImage = (ImageView) view.findViewById(R.id.img_body_gettingStart);
        icon1 = (ImageView) view.findViewById(R.id.img_button_1);
        item1Button = (Button) view.findViewById(R.id.tv_item1);
        icon2 = (ImageView) view.findViewById(R.id.img_button_2);
        item2Button = (Button) view.findViewById(R.id.tv_item2);
        icon3 = (ImageView) view.findViewById(R.id.img_button_3);
        item3Button = (Button) view.findViewById(R.id.tv_item3);
        icon4 = (ImageView) view.findViewById(R.id.img_button_4);
        item4Button = (Button) view.findViewById(R.id.tv_item4);
        icon5 = (ImageView) view.findViewById(R.id.img_button_5);
        item5Button = (Button) view.findViewById(R.id.tv_item5);

        // set UI
        backButton.setOnClickListener(backClickListener);
        helpButton.setOnClickListener(helpClickListener);

        // The body image shares the entry listener and is handled by its own img_body_gettingStart
        // case.
        bodyImage.setOnClickListener(itemClickListener);
        icon1.setOnClickListener(itemClickListener);
        item1Button.setOnClickListener(itemClickListener);
        icon2.setOnClickListener(itemClickListener);
        item2Button.setOnClickListener(itemClickListener);
        icon3.setOnClickListener(itemClickListener);
        item3Button.setOnClickListener(itemClickListener);
        icon4.setOnClickListener(itemClickListener);
        item4Button.setOnClickListener(itemClickListener);
        icon5.setOnClickListener(itemClickListener);
        item5Button.setOnClickListener(itemClickListener);

        // simulate user click #1
        itemClickListener.onClick(item1Button);

        // By this point the replayed click on item1Button has selected entry 1, so the screen
        // opens with its headline and image, and selectedView is non-null.
        return view;
    }

    // support lifecycle
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Setting -1 defeats the same-entry guard, so replaying the click on selectedView
        // re-applies its headline, image and selected background. Because selectedView is the
        // replayed button, the inner id check leaves it selected.
        selectedId = -1;
        itemClickListener.onClick(selectedView);
    }

    private void showFAQAnimDialog() {
        Log.d("FAQGettingStartedFragment", "showFAQAnimDialog : prev_selected_id " + selectedId);
        String url_html = "";
        switch(selectedId) {
            case R.id.tv_item1:
                Log.d("FAQGettingStartedFragment", "id :tv_item1");
                url_html = "file:///android_asset/ifora_bp_1_pairing/ifora_bp_1_pairing.html";
                break;
            case R.id.tv_item2:
                Log.d("FAQGettingStartedFragment", "id :tv_item2");
                url_html = "file:///android_asset/ifora_bp_2_measuring/ifora_bp_2_measuring.html";
                break;
            case R.id.tv_item3:
                Log.d("FAQGettingStartedFragment", "id :tv_item3");
                url_html = "file:///android_asset/ifora_bp_3_measuring_with_app/ifora_bp_3_measuring_with_app.html";
                break;
            case R.id.tv_item4:
                Log.d("FAQGettingStartedFragment", "id :tv_item4");
                url_html = "file:///android_asset/ifora_bp_4_app_enabled_measuring/ifora_bp_4_app_enabled_measuring.html";
                break;
            case R.id.tv_item5:
                Log.d("FAQGettingStartedFragment", "id :tv_item5");
                url_html = "file:///android_asset/ifora_bp_5_data_transmission/ifora_bp_5_data_transmission.html";
                break;
            // With no matching entry, url_html keeps its initial value and the dialog is still
            // shown.
            default :
                Log.d("FAQGettingStartedFragment", "id :default");
                break;
        }
        FAQGetStartAnimFragmet fragment = new FAQGetStartAnimFragmet();
        Bundle args = new Bundle();
        args.putString("URL", url_html);
        fragment.setArguments(args);
        // Registers this fragment as the dialog's target with request code 1, the route by which a
        // result can reach onActivityResult above.
        fragment.setTargetFragment(this, 1);
        // Shown on the manager that holds this fragment, under the FRAGMENT_FAQ_DIALOG tag.
        fragment.show(getFragmentManager(), FRAGMENT_FAQ_DIALOG);

    }
}
