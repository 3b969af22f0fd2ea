/*
 * Click handler that saves the settings before switching screens: it persists them, takes a
 * snapshot, goes to the chosen target with the saved message, and clears the tab-switch flag.
 */
package app.ui;

import android.content.DialogInterface;

import app.data.SettingNavTarget;
import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.fragment.SettingFragment;

public final class SettingSaveClickListener implements DialogInterface.OnClickListener {

    public final SettingFragment settingFragment;
    public final SettingNavTarget entry;
    public final String key;

    public SettingSaveClickListener(SettingFragment settingFragment, SettingNavTarget entry, String key) {
        this.settingFragment = settingFragment;
        this.entry = entry;
        this.key = key;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // This persist call and the message string are the only differences from the retry
        // handler's steps.
        SettingFragment.persistSettings(this.settingFragment);
        this.settingFragment.snapshotSettings();
        this.settingFragment.navigateToScreen(this.entry, R.string.save, this.key);
        this.settingFragment.tabSwitching = false;
    }
}
