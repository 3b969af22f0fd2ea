package com.cyrobex.tdlink.bp.fragment;

import com.cyrobex.tdlink.bp.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.i_2;

// 记录集合View 之下自动层叠记录详情View
public class RecordStackFragment extends DataFragmentBase {

    @Override
    public View A(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_record_stack, container, false);

        return contentView;

    }

    @Override
    public void z(Bundle savedInstanceState) {

        super.z(savedInstanceState);

        // A new pager fragment is created and added every time z() runs.
        RecordViewPagerFragment fragment = new RecordViewPagerFragment();

        i_2 fm = m();

        androidx.fragment.app.a_2 fragmentTransaction = new androidx.fragment.app.a_2(fm);

        // The pager is added under the tag FRAGMENT_RECORD_VIEW_PAGER, so it can be looked up by
        // that tag later.
        fragmentTransaction.e(R.id.record_stack_container, fragment, "FRAGMENT_RECORD_VIEW_PAGER", 1);

        fragmentTransaction.f = 4099;
        fragmentTransaction.h(false);

    }

}
