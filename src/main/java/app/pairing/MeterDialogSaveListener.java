/*
 * Click handler that persists the meter slots edited in the preference dialog. For each slot index
 * it builds a name key and an address key, writes both values to preferences one by one, and
 * collects them into a map. The map goes to the pairing store in one call, and only after that are
 * the search ended and the dialog closed.
 */
package app.pairing;

import android.content.DialogInterface;
import android.text.TextUtils;

import app.date.PrefsStore;
import app.demo.ConvertUtils;
import com.cyrobex.tdlink.bp.preference.MeterPreferenceDialog;

import java.util.HashMap;

/**
 * Saves every paired slot to preferences and the pairing store, then stops the search and
 * dismisses the dialog.
 */
public final class MeterDialogSaveListener implements DialogInterface.OnClickListener {

    public final MeterPreferenceDialog dialog;

    public MeterDialogSaveListener(MeterPreferenceDialog meterPreferenceDialog) {
        this.dialog = meterPreferenceDialog;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        MeterPreferenceDialog meterPreferenceDialog = this.dialog;
        HashMap hashMap = new HashMap();
        // The slot count comes from pairedNames alone; with three names, indexes 0, 1 and 2 are
        // read, and an entry stored under a higher index is not saved.
        for (int i = 0; i < meterPreferenceDialog.pairedNames.size(); i++) {
            String nameKey = ConvertUtils.appendInt(i, new StringBuilder("BLE_PAIRED_METER_NAME_"));
            String addrKey = ConvertUtils.appendInt(i, new StringBuilder("BLE_PAIRED_METER_ADDR_"));
            String displayName = (String) meterPreferenceDialog.pairedNames.get(nameKey);
            String address = (String) meterPreferenceDialog.pairedAddresses.get(addrKey);
            if (!TextUtils.isEmpty(displayName)) {
                // Ends as one past the highest slot with a non-empty name, e.g. names at slots 0
                // and 2 give 3; with no names it keeps its earlier value.
                meterPreferenceDialog.lastPairedIndex = i + 1;
            }
            // Slots with an empty or null name are written too, not skipped.
            PrefsStore.save(meterPreferenceDialog.getActivity(), nameKey, displayName);
            PrefsStore.save(meterPreferenceDialog.getActivity(), addrKey, address);
            hashMap.put(nameKey, displayName);
            hashMap.put(addrKey, address);
        }
        meterPreferenceDialog.pairingStore.saveAll(hashMap);
        meterPreferenceDialog.stopSearch();
        meterPreferenceDialog.stopSearch();
        meterPreferenceDialog.dismiss();
    }
}
