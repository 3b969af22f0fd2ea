/*
 * Shows a dialog with no frame, using the FullScreenDialog style, that a tap outside can cancel.
 * onCreate sets the style before the dialog is built, and onCreateDialog then makes the created
 * dialog cancelable.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.bp.R;

public class NoFrameDialogFragmetBase extends DialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = super.onCreateDialog(savedInstanceState);
        result.setCanceledOnTouchOutside(true);
        result.setCancelable(true);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialog);
    }
}
