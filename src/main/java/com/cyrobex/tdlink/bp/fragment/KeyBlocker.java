package com.cyrobex.tdlink.bp.fragment;

import android.view.KeyEvent;
import android.view.View;

/**
 * Returning true consumes a key. Only HOME and POWER reach the system; every other key is
 * swallowed.
 */
public final class KeyBlocker implements View.OnKeyListener
{
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        switch (keyCode) {
            // let the home button through
            case KeyEvent.KEYCODE_HOME:
            // let the power button through
            case KeyEvent.KEYCODE_POWER:
                return false;
            // consume every other key
            default:
                return true;
        }
    }
}
