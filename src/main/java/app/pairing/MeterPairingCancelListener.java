/*
 * Click handler for a meter preference button whose press changes nothing: no dialog is closed and
 * no pairing data is written; getClass only reads the stored reference.
 */
package app.pairing;

import android.content.DialogInterface;

import com.cyrobex.tdlink.bp.preference.MeterPreference;

public final class MeterPairingCancelListener implements DialogInterface.OnClickListener {

    public final MeterPreference preference;

    public MeterPairingCancelListener(MeterPreference meterPreference) {
        this.preference = meterPreference;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        this.preference.getClass();
    }
}
