/*
 * Shows a confirm dialog with the account_server_unreachable message on the setting fragment's
 * activity, with AccountDialogClickListener handling its clicks.
 */
package com.cyrobex.tdlink.bp.fragment;

import app.date.ViewUtils;

import com.cyrobex.tdlink.bp.R;

public final class AccountDialogHelper {
    public final SettingFragment settingFragment;

    public AccountDialogHelper(final SettingFragment aFragment) {
        super();
        this.settingFragment = aFragment;
    }

    public final void showAccountDialog() {
        ViewUtils.showConfirmDialog(this.settingFragment.getActivity(),
                R.string.account_server_unreachable, new AccountDialogClickListener(this));
    }

}
