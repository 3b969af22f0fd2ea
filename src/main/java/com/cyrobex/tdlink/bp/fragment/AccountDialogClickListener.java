/*
 * Handles clicks on the confirm dialog that AccountDialogHelper shows. It reaches the new-account
 * screen through the setting fragment's register fragment and runs that screen's back handler, as
 * if its back button had been tapped.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.content.DialogInterface;

public final class AccountDialogClickListener implements DialogInterface.OnClickListener {
    public final AccountDialogHelper accountDialogHelper;

    public AccountDialogClickListener(final AccountDialogHelper aHelper) {
        super();
        this.accountDialogHelper = aHelper;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        NewAccountFragment newAccountFragment = this.accountDialogHelper.settingFragment.
                registerFragment.newAccountFragment;
        // When the register fragment holds no new-account fragment, the click has no effect.
        if (newAccountFragment != null) {
            newAccountFragment.backListener.onClick(newAccountFragment.backButton);
        }
    }
}
