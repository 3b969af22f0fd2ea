package com.cyrobex.tdlink.bp.fragment;

import com.cyrobex.tdlink.bp.view.KeyboardAwareRelativeLayout;

/**
 * Receives keyboard state changes from the layout and ignores every state.
 */
public final  class RecordSymbolFragment$KeyboardStateListener implements KeyboardAwareRelativeLayout.KeyboardStateListener
{

    @Override
    public void onKeyboardStateChanged(int state)
    {
    }
}
