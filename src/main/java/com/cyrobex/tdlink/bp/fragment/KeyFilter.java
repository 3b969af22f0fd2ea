package com.cyrobex.tdlink.bp.fragment;

import android.view.KeyEvent;
import android.view.View;

public final class KeyFilter implements View.OnKeyListener {
    // Consumes every key except home and power.
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;

        if ((keyCode == 3) || (keyCode == 26)) {
            handled = true;
        }

        return !handled;
    }
}
