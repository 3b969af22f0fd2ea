/*
 * Key listener that consumes key events so the view it is attached to cannot be left by keys such
 * as back.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.view.KeyEvent;
import android.view.View;

public final class KeyFilter implements View.OnKeyListener {
    // Consumes every key except home and power.
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;

        if ((keyCode == KeyEvent.KEYCODE_HOME) || (keyCode == KeyEvent.KEYCODE_POWER)) {
            handled = true;
        }

        // Returning true marks the event as consumed.
        return !handled;
    }
}
