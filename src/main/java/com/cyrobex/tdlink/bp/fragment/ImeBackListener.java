/*
 * When the keyboard's back key is reported for an AEditText, that field gives up its focus.
 */
package com.cyrobex.tdlink.bp.fragment;

import com.cyrobex.tdlink.bp.widget.edittext.AEditText;

public final class ImeBackListener implements AEditText.ImeBackCallback {
    @Override
    public final void onImeBack(AEditText editText) {
        editText.clearFocus();
    }
}
