/*
 * Keyboard listener for the trend fragment's root layout; its only callback has an empty body.
 */
package com.cyrobex.tdlink.bp.fragment;

import com.cyrobex.tdlink.bp.view.KeyboardAwareRelativeLayout;

public final class KeyboardStateListener  implements KeyboardAwareRelativeLayout.KeyboardStateListener {

    public KeyboardStateListener() { }
    
    // Keyboard state changes are ignored.
    @Override
    public final void onKeyboardStateChanged(int state)
    {
    }
    
}
