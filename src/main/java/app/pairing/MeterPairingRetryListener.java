/*
 * Click handler that closes the meter preference's dialog without saving any slot and then shows
 * the user the not-saved message.
 */
package app.pairing;

import android.content.DialogInterface;

import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.preference.MeterPreference;

public final class MeterPairingRetryListener implements DialogInterface.OnClickListener {

    public final MeterPreference preference;

    public MeterPairingRetryListener(MeterPreference meterPreference) {
        this.preference = meterPreference;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        MeterPreference meterPreference = this.preference;
        meterPreference.closeDialog();
        // The message is shown after closeDialog, so it appears once the dialog is gone.
        meterPreference.showMessage(R.string.dont_save);
    }
}
