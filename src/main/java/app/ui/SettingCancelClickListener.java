/*
 * Click handler that abandons a pending tab switch in the settings fragment by clearing its
 * tabSwitching flag, without saving or navigating.
 */
package app.ui;

import android.content.DialogInterface;

import com.cyrobex.tdlink.bp.fragment.SettingFragment;

public final class SettingCancelClickListener implements DialogInterface.OnClickListener {

    public final SettingFragment settingFragment;

    public SettingCancelClickListener(SettingFragment settingFragment) {
        this.settingFragment = settingFragment;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        this.settingFragment.tabSwitching = false;
    }
}
