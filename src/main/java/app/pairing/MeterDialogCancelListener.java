/*
 * Click handler for a meter preference dialog button whose press leaves the dialog, its search and
 * all pairing data untouched; getClass only reads the stored reference.
 */
package app.pairing;

import android.content.DialogInterface;

import com.cyrobex.tdlink.bp.preference.MeterPreferenceDialog;

public final class MeterDialogCancelListener implements DialogInterface.OnClickListener {

    public final MeterPreferenceDialog dialog;

    public MeterDialogCancelListener(MeterPreferenceDialog meterPreferenceDialog) {
        this.dialog = meterPreferenceDialog;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.dialog.getClass();
    }
}
