package com.cyrobex.tdlink.bp.fragment;

import androidx.fragment.app.i_2;

import app.meter.MeterUtil;

public final class ReturnHandler {
    private final RegisterFragment fragment;

    public ReturnHandler(RegisterFragment fragment) {
        this.fragment = fragment;
    }

    public void onReturn() {
        i_2 fragmentManager = fragment.u.m();
        //this mean we return from NewAccountFragment to parent.
        fragmentManager.Y();
        if (!MeterUtil.isNetworkConnected(fragment.h())) {
            //then return to main setting page.
            fragment.m_iMainFragmentCallback.popBackStack();
        }
    }
}
