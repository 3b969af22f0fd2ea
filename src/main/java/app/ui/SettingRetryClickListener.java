/*
 * Click handler that moves on from the current settings screen without saving: it snapshots the
 * settings, goes to the chosen target with the not-saved message, then clears the tab-switch flag.
 */
package app.ui;

import android.content.DialogInterface;

import app.data.SettingNavTarget;
import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.fragment.SettingFragment;

public final class SettingRetryClickListener implements DialogInterface.OnClickListener {

    public final SettingFragment settingFragment;
    public final SettingNavTarget entry;
    public final String key;

    public SettingRetryClickListener(SettingFragment settingFragment, SettingNavTarget entry, String key) {
        this.settingFragment = settingFragment;
        this.entry = entry;
        this.key = key;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        this.settingFragment.snapshotSettings();
        this.settingFragment.navigateToScreen(this.entry, R.string.dont_save, this.key);
        // The flag is cleared only after navigateToScreen returns, so it stays set while
        // navigation runs.
        this.settingFragment.tabSwitching = false;
    }
}
