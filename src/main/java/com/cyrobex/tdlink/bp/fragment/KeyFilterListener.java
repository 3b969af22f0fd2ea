/*
 * Key listener that lets the power and home keys pass and reports every other key as handled.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.annotation.SuppressLint;
import android.view.KeyEvent;
import android.view.View;

public final class KeyFilterListener implements View.OnKeyListener {

    @SuppressLint("LongLogTag")
    @Override
    public boolean onKey(View view, final int keyCode, final KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_HOME:
                result = false;
                break;
            default:
                // Returning true consumes the event, so keys such as KEYCODE_BACK stop at the view
                // this listener is set on.
                result = true;
                break;
        }
        return result;
    }
}
