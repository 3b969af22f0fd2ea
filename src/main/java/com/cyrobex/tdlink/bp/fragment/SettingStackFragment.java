/*
 * Container fragment for the settings screens: its layout supplies fragment_container and, on
 * first creation, its child manager adds SettingFragment there with tag FRAGMENT_SETTING.
 * RegisterFragment and ReturnHandler work through getParentFragment().getChildFragmentManager()
 * and the same container id, so screens replaced there stack on a child manager and pop back
 * within it rather than in the activity's.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyrobex.tdlink.bp.R;

public class SettingStackFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a recreated stack has its settings screen restored
        if (savedInstanceState != null) return;
        SettingFragment settingFragment = new SettingFragment();
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // add, not replace, since the container is empty on first creation; no back stack entry is
        // made, so the settings screen stays as the bottom of this stack.
        fragmentTransaction.add(R.id.fragment_container, settingFragment, "FRAGMENT_SETTING");
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setting_stack_fragment, container, false);
    }
}
