/*
 * A confirmation dialog fragment that offers to save, not save or cancel meter pairings. The pair
 * maps, the last index and the store are filled in by whoever shows it. onCreateDialog gives each
 * button a listener that holds this fragment, so those listeners can read the public fields and
 * call closeDialog and showMessage.
 */
package com.cyrobex.tdlink.bp.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.pairing.MeterPairingCancelListener;
import app.pairing.MeterPairingRetryListener;
import app.pairing.MeterPairingSaveListener;

import com.cyrobex.tdlink.bp.R;

import java.util.HashMap;

/**
 * The meter pairing store as a question: the host fills the paired slots (pairedNames keyed
 * BLE_PAIRED_METER_NAME_i, pairedAddresses keyed BLE_PAIRED_METER_ADDR_i) and the store, and the
 * user saves them (MeterPairingSaveListener), drops them (MeterPairingRetryListener) or goes back
 * (MeterPairingCancelListener).
 */
public class MeterPreference extends DialogFragment {
    public HashMap pairedNames = new HashMap();
    public HashMap pairedAddresses = new HashMap();
    public int lastPairedIndex;
    public PairingStore pairingStore;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A store set before the dialog is created is kept as it is; a new one is built from the
        // activity only when none was given.
        if (pairingStore == null) {
            pairingStore = new PairingStore(getActivity());
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.meter_dialog_title)
                .setMessage(R.string.meter_save_question)
                .setPositiveButton(R.string.save, new MeterPairingSaveListener(this))
                .setNeutralButton(R.string.dont_save, new MeterPairingRetryListener(this))
                .setNegativeButton(R.string.cancel, new MeterPairingCancelListener(this))
                .create();
    }

    public void closeDialog() {
        // closeDialog does nothing unless the dialog exists and is showing, so it can be called
        // more than once or before the dialog is created.
        if (getDialog() != null && getDialog().isShowing()) {
            dismiss();
        }
    }

    public void showMessage(int stringResId) {
        Toast.makeText(getActivity(), stringResId, Toast.LENGTH_SHORT).show();
    }
}
