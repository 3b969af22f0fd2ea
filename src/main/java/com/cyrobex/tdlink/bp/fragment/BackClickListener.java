/*
 * Click listener for the account form's back button: every click is handed to the fragment's
 * returnHandler through onReturn.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.view.View;

public final class BackClickListener implements View.OnClickListener {
    public final NewAccountFragment fragment;

    public BackClickListener(NewAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.returnHandler.onReturn();
    }
}
