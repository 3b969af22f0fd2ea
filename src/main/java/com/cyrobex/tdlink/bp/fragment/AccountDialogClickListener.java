package com.cyrobex.tdlink.bp.fragment;

import android.content.DialogInterface;

public final class AccountDialogClickListener implements DialogInterface.OnClickListener {
    public final AccountDialogHelper accountDialogHelper;

    public AccountDialogClickListener(final AccountDialogHelper aHelper) {
        super();
        this.accountDialogHelper = aHelper;
    }

    /**
     * On click, triggers the new-account screen's back button. registerFragment must be set, and a
     * null newAccountFragment makes this a no-op.
     */
    @Override
    public final void onClick(final DialogInterface view, final int i) {
        NewAccountFragment view1 = this.accountDialogHelper.settingFragment.
                registerFragment.newAccountFragment;
        if (view1 != null) {
            view1.backListener.onClick(view1.backButton);
        }
    }
}
