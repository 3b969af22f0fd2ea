/*
 * Base for dialogs that fill the screen: every subclass gets a frameless dialog with the
 * FullScreenDialog style before its view is built.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.bp.R;

public class FullScreenDialogFragmentBase extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialog);
    }
}
