/*
 * Shows the FAQ home menu. Tapping a row either opens a sub-screen in the parent fragment's
 * layout_main container or, for the website row, starts a view intent with a URL chosen by the
 * locale's country. When the device is offline, every row except getting started is gated:
 * medication and general content may open if ContentUpdater reports them ready, and the rest show
 * an alert. onResume hides the general and medication rows for some locales, and onPause dismisses
 * the alert dialog. userLocale and showAlertDialog are inherited from FAQFragmentBase.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyrobex.tdlink.bp.R;

import app.date.ViewUtils;
import app.meter.MeterUtil;
import app.demo.ContentUpdater;

import java.util.Locale;

public class FAQHomeFragment extends FAQFragmentBase {

    public RelativeLayout gettingStartedLayout;
    public RelativeLayout websiteLayout;
    public RelativeLayout diabetesLayout;
    public RelativeLayout tutorialLayout;
    public RelativeLayout medicationLayout;
    /**
     * Runs the offline gate first, then picks the destination. A non-empty tag means a fragment
     * transaction follows.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment fragment = null;
            String tag = "";
            // Offline example: tapping links or tutorial always shows the alert and returns.
            // Tapping medications proceeds only if isMedicineReady. Tapping the general row
            // proceeds only if isKnowledgeReady. Getting started skips the gate entirely.
            if(v.getId() != gettingStartedLayout.getId() && !MeterUtil.isNetworkConnected(getActivity())) {
                if(v.getId() == R.id.layout_medications){
                    if(!ContentUpdater.isMedicineReady()) {
                        showAlertDialog();
                        return;
                    }

                }else if(v.getId()!= R.id.layout_gerenalView){
                    showAlertDialog();
                    return;
                }else{
                    if(!ContentUpdater.isKnowledgeReady()){
                        showAlertDialog();
                        return;
                    }
                }
            }
            switch(v.getId()) {
                case R.id.layout_gettingStarted:
                case R.id.img_body_gettingStart:
                    fragment = new FAQGettingStartedFragment();
                    tag = "FRAGMENT_FAQ_GETTINGSTARTED";
                    break;
                case  R.id.layout_tutorial:
                    fragment = new FAQTutorialPdfFragment();
                    tag = "FRAGMENT_FAQ_TUTORIAL";
                    break;
                case R.id.layout_medications:
                    fragment = new FAQMedicationFragment();
                    tag = "FRAGMENT_FAQ_MEDICATION";
                    break;
                case R.id.layout_gerenalView:
                    fragment = new FAQGeneralFragment();
                    tag = "FRAGMENT_FAQ_DIABETES_101";
                    break;
                case R.id.layout_links:
                    fragment = new FAQLinksFragment();
                    tag = "FRAGMENT_FAQ_LINKS";
                    break;
                case R.id.layout_website :
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The US picks its own URL, and every other country falls back to the second
                    // one. The next two lines override that for CA and DE; since the country codes
                    // are distinct, at most one override applies.
                    String url = userLocale.getCountry().equals("US") ? "https://www.us-site.example" : "https://www.ch-site.example";
                    url = userLocale.getCountry().equals("CA") ? "https://www.ca-site.example/" : url;
                    // Lower-casing means the DE match does not depend on the case of the country
                    // code.
                    url = userLocale.getCountry().toLowerCase().equals("de") ? "https://www.de-site.example/" : url;
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    break;

            }
            // Only the website case leaves the tag empty, so it makes no transaction. Every other
            // case sets both the fragment and the tag.
            if(!TextUtils.isEmpty(tag)) {
                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // The replace goes into the parent's child manager and is added to the back stack.
                // That is the stack the sub-screens' back buttons pop to return here.
                ft.replace(R.id.layout_main, fragment, tag);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.addToBackStack(null);
                ft.commit();
            }
        }
    };

    // host hook
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.frag_faq_scrn00_home_set, container,
                false);
        // bind UI members
        gettingStartedLayout = (RelativeLayout)view.findViewById(R.id.layout_gettingStarted);
        websiteLayout = (RelativeLayout)view.findViewById(R.id.layout_website);
        medicationLayout = (RelativeLayout)view.findViewById(R.id.layout_medications);
        diabetesLayout = (RelativeLayout)view.findViewById(R.id.layout_gerenalView);
        tutorialLayout = (RelativeLayout)view.findViewById(R.id.layout_tutorial);
        TextView medicationText = (TextView)view.findViewById(R.id.txtview_medications);
        TextView gerenalText = (TextView)view.findViewById(R.id.txtview_gerenalView);
        TextView gettingStartText = (TextView)view.findViewById(R.id.txtview_gettingStarted);
        TextView tutorialText = (TextView)view.findViewById(R.id.txtview_tutorial);
        TextView websiteText = (TextView)view.findViewById(R.id.txtview_website);

        // set UI
        gettingStartedLayout.setOnClickListener(clickListener);
        websiteLayout.setOnClickListener(clickListener);
        medicationLayout.setOnClickListener(clickListener);
        diabetesLayout.setOnClickListener(clickListener);
        tutorialLayout.setOnClickListener(clickListener);
        // The links row has no field; its listener is set straight on the looked-up view.
        view.findViewById(R.id.layout_links).setOnClickListener(clickListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hide the general and medication sections for these locales
        String lang = getResources().getConfiguration().locale.getLanguage();
        // Both rows are hidden when the language is Italian, Hebrew (under either "he" or "iw") or
        // Greek, or when the full locale is en_US or en_CA. For example, en_GB keeps both rows
        // visible. Because this runs in onResume, visibility is checked again each time the screen
        // returns.
        if (lang.equals(Locale.ITALY.getLanguage()) || lang.equals("he") || lang.equals("iw") ||
                getResources().getConfiguration().locale.toString().equals("en_US") ||
                getResources().getConfiguration().locale.toString().equals("en_CA") ||
                getResources().getConfiguration().locale.getLanguage().equals("el")) {
            diabetesLayout.setVisibility(View.GONE);
            medicationLayout.setVisibility(View.GONE);
        } else {
            diabetesLayout.setVisibility(View.VISIBLE);
            medicationLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses any dialog tagged FRAGMENT_ALERT_DIALOG in the child manager when the screen
        // leaves the foreground.
        ViewUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }
}
