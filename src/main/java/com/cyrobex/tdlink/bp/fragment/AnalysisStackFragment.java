package com.cyrobex.tdlink.bp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.cyrobex.tdlink.bp.R;

public class AnalysisStackFragment extends DataFragmentBase {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_analysis_stack, container, false);
    }

    /**
     * The first onCreate adds a new pager fragment under the tag "FRAGMENT_ANALYSIS_VIEW_PAGER" into
     * R.id.container, using the fragment manager from getChildFragmentManager(); a recreated one
     * finds it restored there.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        AnalysisViewPagerFragment fragment = new AnalysisViewPagerFragment();
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.container, fragment, "FRAGMENT_ANALYSIS_VIEW_PAGER");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }
}
