/*
 * Hosts a RecordViewPagerFragment. On first creation it adds the pager to record_stack_container
 * through the child fragment manager with a fade transition, and on recreation it leaves restoring
 * the pager to the framework.
 */
package com.cyrobex.tdlink.bp.fragment;

import com.cyrobex.tdlink.bp.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

// 记录集合View 之下自动层叠记录详情View
public class RecordStackFragment extends DataFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_record_stack, container, false);

        return contentView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // a recreated stack has its pager restored
        if (savedInstanceState != null) return;

        // A new pager fragment is created and added when the stack is first created.
        RecordViewPagerFragment fragment = new RecordViewPagerFragment();

        // The child manager ties the pager's lifecycle and state restore to this fragment, which
        // is why a recreated instance does not add a second pager.
        FragmentManager fm = getChildFragmentManager();

        androidx.fragment.app.FragmentTransaction fragmentTransaction = fm.beginTransaction();

        // The tag lets the pager be found later with findFragmentByTag.
        fragmentTransaction.add(R.id.record_stack_container, fragment, "FRAGMENT_RECORD_VIEW_PAGER");

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();

    }

}
