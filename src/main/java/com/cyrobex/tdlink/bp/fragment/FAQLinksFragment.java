/*
 * Shows a static links screen whose only behavior is its back button, which returns to the FAQ
 * home screen that pushed it.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyrobex.tdlink.bp.R;

public class FAQLinksFragment extends Fragment {

    /**
     * Pops the parent fragment's child back stack, the same manager FAQHomeFragment commits to, so
     * this undoes that replace. It needs this fragment to have a parent fragment.
     */
    public final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            FragmentManager fm = getParentFragment().getChildFragmentManager();
            fm.popBackStack();
        }
    };

    // host hook
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // The layout holds the links content; only the back button is wired in code.
        final View view = inflater.inflate(R.layout.frag_faq_scrn04_links, container, false);

        // bind UI members
        ImageButton backButton = (ImageButton) view.findViewById(R.id.button_back);

        // set UI
        backButton.setOnClickListener(backClickListener);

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
}
