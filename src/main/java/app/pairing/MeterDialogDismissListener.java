/*
 * Click handler that leaves the meter preference dialog by ending its device search and closing
 * it, without writing any pairing data.
 */
package app.pairing;

import android.content.DialogInterface;

import com.cyrobex.tdlink.bp.preference.MeterPreferenceDialog;

public final class MeterDialogDismissListener implements DialogInterface.OnClickListener {

    public final MeterPreferenceDialog dialog;

    public MeterDialogDismissListener(MeterPreferenceDialog meterPreferenceDialog) {
        this.dialog = meterPreferenceDialog;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Stops the device search first, then dismisses the dialog; nothing is saved here.
        MeterPreferenceDialog meterPreferenceDialog = this.dialog;
        // The search is ended while the dialog is still attached, before dismiss tears it down.
        meterPreferenceDialog.stopSearch();
        meterPreferenceDialog.dismiss();
    }
}
