/*
 * Click handler that saves the meter slots held by the meter preference. For every slot index it
 * builds a name key and an address key, writes both values to preferences and gathers them into a
 * map for the pairing store. It then closes the dialog and shows the saved message.
 */
package app.pairing;

import android.content.DialogInterface;
import android.text.TextUtils;

import app.date.PrefsStore;
import app.demo.ConvertUtils;
import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.preference.MeterPreference;

import java.util.HashMap;

public final class MeterPairingSaveListener implements DialogInterface.OnClickListener {

    public final MeterPreference preference;

    public MeterPairingSaveListener(MeterPreference meterPreference) {
        this.preference = meterPreference;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        MeterPreference meterPreference = this.preference;
        HashMap hashMap = new HashMap();
        // The slot count comes from pairedNames only; each address is read under the same index as
        // its name.
        for (int i = 0; i < meterPreference.pairedNames.size(); i++) {
            String nameKey = ConvertUtils.appendInt(i, new StringBuilder("BLE_PAIRED_METER_NAME_"));
            String addrKey = ConvertUtils.appendInt(i, new StringBuilder("BLE_PAIRED_METER_ADDR_"));
            String displayName = (String) meterPreference.pairedNames.get(nameKey);
            String address = (String) meterPreference.pairedAddresses.get(addrKey);
            if (!TextUtils.isEmpty(displayName)) {
                // Ends as one past the highest slot with a non-empty name, e.g. a name only at
                // slot 1 gives 2; with no names it keeps its earlier value.
                meterPreference.lastPairedIndex = i + 1;
            }
            PrefsStore.save(meterPreference.getActivity(), nameKey, displayName);
            PrefsStore.save(meterPreference.getActivity(), addrKey, address);
            hashMap.put(nameKey, displayName);
            hashMap.put(addrKey, address);
        }
        meterPreference.pairingStore.saveAll(hashMap);
        meterPreference.closeDialog();
        meterPreference.closeDialog();
        meterPreference.showMessage(R.string.save);
    }
}
