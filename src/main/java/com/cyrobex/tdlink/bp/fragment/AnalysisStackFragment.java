package com.cyrobex.tdlink.bp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.a_2;
import androidx.fragment.app.i_2;

import com.cyrobex.tdlink.bp.R;

public class AnalysisStackFragment extends DataFragmentBase {

    @Override
    public final View A(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_analysis_stack, container, false);
    }

    /**
     * Every z call adds a new pager fragment under the tag "FRAGMENT_ANALYSIS_VIEW_PAGER" into
     * R.id.container, using the fragment manager from m().
     */
    @Override
    public final void z(Bundle savedInstanceState) {
        super.z(savedInstanceState);
        AnalysisViewPagerFragment fragment = new AnalysisViewPagerFragment();
        i_2 fragmentManager = m();
        a_2 ft = new a_2(fragmentManager);
        ft.e(R.id.container, fragment, "FRAGMENT_ANALYSIS_VIEW_PAGER", 1);
        ft.f = 4099;
        ft.h(false);
    }
}
