/*
 * Lets NewAccountFragment leave itself: onReturn pops the parent's child back stack back to the
 * register screen and, if the network is down, also asks the main callback to leave settings.
 */
package com.cyrobex.tdlink.bp.fragment;

import androidx.fragment.app.FragmentManager;

import app.meter.MeterUtil;

public final class ReturnHandler {
    private final RegisterFragment fragment;

    public ReturnHandler(RegisterFragment fragment) {
        this.fragment = fragment;
    }

    public void onReturn() {
        FragmentManager fragmentManager = fragment.getParentFragment().getChildFragmentManager();
        //this mean we return from NewAccountFragment to parent.
        fragmentManager.popBackStack();
        if (!MeterUtil.isNetworkConnected(fragment.getActivity())) {
            //then return to main setting page.
            fragment.m_iMainFragmentCallback.popBackStack();
        }
    }
}
