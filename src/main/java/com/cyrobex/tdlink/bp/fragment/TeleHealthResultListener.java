package com.cyrobex.tdlink.bp.fragment;

import com.cyrobex.tdlink.bp.widget.actionsheet.TeleHealthWheelButton;

/**
 * Set as the telehealth picker's result callback; it declares no methods of its own.
 */
public final class TeleHealthResultListener implements TeleHealthWheelButton.ResultCallback {
    public final SettingFragment settingFragment;

    public TeleHealthResultListener(final SettingFragment aFragment) {
        super();
        this.settingFragment = aFragment;
    }

}
