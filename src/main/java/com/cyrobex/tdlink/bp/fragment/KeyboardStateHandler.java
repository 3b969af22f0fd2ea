/*
 * Implements KeyboardAwareRelativeLayout's keyboard state callback with an empty body, so every
 * state change is ignored.
 */
package com.cyrobex.tdlink.bp.fragment;

import com.cyrobex.tdlink.bp.view.KeyboardAwareRelativeLayout;

public final class KeyboardStateHandler implements KeyboardAwareRelativeLayout.KeyboardStateListener {
    public KeyboardStateHandler() {
    }
    @Override
    public final void onKeyboardStateChanged(int state) {
    }
}
