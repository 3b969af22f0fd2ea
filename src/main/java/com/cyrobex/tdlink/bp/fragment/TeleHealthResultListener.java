package com.cyrobex.tdlink.bp.fragment;

import app.data.GatewayConfig;
import app.storage.SettingRecord;

import android.view.View;

import com.cyrobex.tdlink.bp.widget.actionsheet.TeleHealthWheelButton;

/**
 * Set as the telehealth picker's result callback: offers the site names of siteList and applies
 * the picked site to the working settings.
 */
public final class TeleHealthResultListener implements TeleHealthWheelButton.ResultCallback {
    public final SettingFragment settingFragment;

    public TeleHealthResultListener(final SettingFragment aFragment) {
        super();
        this.settingFragment = aFragment;
    }

    @Override
    public void onShow(TeleHealthWheelButton button) {
        String[] names = new String[settingFragment.siteList.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((SettingRecord) settingFragment.siteList.get(i)).key;
        }
        button.values = names;
    }

    // A picked site is not custom: its URL and name are kept and the name is shown.
    @Override
    public void onValueChanged(TeleHealthWheelButton button, int index) {
        if (index == -1) {
            return;
        }
        SettingRecord record = (SettingRecord) settingFragment.siteList.get(index);
        settingFragment.settingValues.put("TELEHEALTH_URL", record.value);
        settingFragment.settingValues.put("TELEHEALTH_SITE_NAME", record.key);
        settingFragment.settingValues.put("IS_CUSTOM_TELEHEALTH_URL", "0");
        button.setText(record.key);
        settingFragment.autoUploadSwitch.setEnabled(true);

        boolean isGateway = record.value.equalsIgnoreCase(GatewayConfig.gatewayUrls[6])
                || record.value.equalsIgnoreCase(GatewayConfig.gatewayUrls[3])
                || record.key.equalsIgnoreCase(GatewayConfig.siteNames[6])
                || record.key.equalsIgnoreCase(GatewayConfig.siteNames[3]);
        settingFragment.registerButton.setVisibility(isGateway ? View.VISIBLE : View.INVISIBLE);
        settingFragment.registerHint.setVisibility(isGateway ? View.VISIBLE : View.INVISIBLE);
    }
}
