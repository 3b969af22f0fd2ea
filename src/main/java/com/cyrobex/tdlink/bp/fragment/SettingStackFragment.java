package com.cyrobex.tdlink.bp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.a_2;
import androidx.fragment.app.d_2;
import androidx.fragment.app.i_2;

import com.cyrobex.tdlink.bp.R;

public class SettingStackFragment extends d_2 {
    @Override
    public void z(Bundle savedInstanceState) {
        super.z(savedInstanceState);
        SettingFragment settingFragment = new SettingFragment();
        i_2 fragmentManager = m();
        a_2 fragmentTransaction = new a_2(fragmentManager);
        fragmentTransaction.e(R.id.fragment_container, settingFragment, "FRAGMENT_SETTING", 1);
        fragmentTransaction.f = 4099;
        fragmentTransaction.h(false);
    }

    @Override
    public View A(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setting_stack_fragment, container, false);
        return v;
    }
}
