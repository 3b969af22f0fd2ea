/*
 * Opens a one-choice sheet on each tap and reports the target chosen. showSheet builds parallel
 * arrays of targets and labels and shows the labels as a list dialog. On a pick, it sends the
 * target at the same position to resultListener. The dialog is kept in shareDialog so that dismiss
 * can close it later. Cancel, or closing the sheet without a pick, sends no result.
 */
package com.cyrobex.tdlink.bp.widget.actionsheet;

import app.data.ShareTarget;

import com.cyrobex.tdlink.bp.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * Share button: a tap opens a sheet of share targets and the target chosen goes to the listener.
 * Only E-mail is offered, since no caller shares to Facebook (they only set a flag for it).
 */
public class ShareButton2 extends ImageButton {

    public interface ShareResultCallback {
        void onResult(ShareTarget target);
    }

    public ShareResultCallback resultListener;
    public Dialog shareDialog;

    public ShareButton2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSheet();
            }
        });
    }

    public void setOnResultListener(ShareResultCallback listener) {
        resultListener = listener;
    }

    public void showSheet() {
        // targets and labels must keep the same length and order, because the list position that
        // comes back indexes targets directly.
        final ShareTarget[] targets = { ShareTarget.Email };
        String[] labels = { getContext().getString(R.string.share_email) };
        shareDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.share_title)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (resultListener != null) {
                            // which is the tapped row; a list item click also closes the dialog by
                            // itself.
                            resultListener.onResult(targets[which]);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // Closes the sheet if it is open
    public void dismiss() {
        // shareDialog is null until the first tap, and the isShowing check skips a dialog that is
        // already closed.
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }
    }
}
