/*
 * Edits the ordered list of paired meters kept in the preference slots. reloadMeterSettings copies
 * the filled slots into pairedNames and pairedAddresses, startSearch fills foundDevices from the
 * bonded devices and from scan results, and onDeviceFound appends the chosen device to the maps.
 * The maps are the working copy that the button listeners reach through this fragment; nothing is
 * written to the preferences here. onStart sets the static isPairing flag and onDismiss clears it,
 * and stopSearch ends every search before another starts, when a device is picked, and on dismiss.
 */
package com.cyrobex.tdlink.bp.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.ble.ScanController;
import app.callbacks.DeviceListener;
import app.date.PrefsStore;
import app.meter.MeterUtil;
import app.pairing.LocationResolutionCallback;
import app.pairing.MeterDialogCancelListener;
import app.pairing.MeterDialogDismissListener;
import app.pairing.MeterDialogSaveListener;
import app.pairing.SearchMeterDialogRunnable;
import app.widget.DeviceListDialog;

import com.cyrobex.tdlink.bp.R;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import meter.bluetooth.BluetoothDeviceCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The meter pairing dialog of the settings. It lists the paired meters (preference slots
 * BLE_PAIRED_METER_NAME_i / BLE_PAIRED_METER_ADDR_i, 0-9, filled without gaps); Search looks for
 * meters (the bonded devices and an LE scan) and shows them in a DeviceListDialog, whose Connect
 * adds the device to the next slot; Save writes the slots and hands them to the meter monitor
 * (MeterDialogSaveListener), Cancel drops the changes (MeterDialogDismissListener).
 */
public class MeterPreferenceDialog extends DialogFragment implements DeviceListener {
    /**
     * Slots run from 0 to MAX_SLOTS - 1: getMeterCount stops counting at this limit, and
     * onDeviceFound refuses an eleventh meter.
     */
    public static final int MAX_SLOTS = 10;
    // True while the dialog is shown; the meter monitor does not start listening meanwhile
    public static boolean isPairing;

    public Fragment hostFragment;
    public boolean openedByUser;
    public HashMap pairedNames = new HashMap();
    public HashMap pairedAddresses = new HashMap();
    public int lastPairedIndex;
    public PairingStore pairingStore;
    public DeviceListDialog searchDialog;
    public ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();
    public ScanController scanner;
    public TextView meterList;
    /**
     * Scan results arrive on the scanner's callback, so they are posted to this main-thread
     * handler before foundDevices is touched.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    // Number of paired meters: the filled BLE_PAIRED_METER_ADDR_i slots from slot 0 on
    public static int getMeterCount(Context context) {
        int count = 0;
        // Counting stops at the first empty address slot, so the slots must be filled without
        // gaps. With addresses in slots 0, 1 and 3 the count is 2, and slot 3 is never read.
        while (count < MAX_SLOTS && !TextUtils.isEmpty(String.valueOf(
                PrefsStore.restore(context, "BLE_PAIRED_METER_ADDR_" + count, "")))) {
            count++;
        }
        return count;
    }

    // Number of meters among the devices bonded with this phone (0 while Bluetooth is off)
    public static int getPairedDeviceCount() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return 0;
        }
        int count = 0;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            // The name is lowercased before MeterUtil.isKnownDevice checks it; bonded devices that
            // have no name are skipped, not counted.
            if (device.getName() != null && MeterUtil.isKnownDevice(device.getName().toLowerCase())) {
                count++;
            }
        }
        return count;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fresh store and text view are made on each creation. The padding is 16dp in pixels,
        // for example 32 px at density 2.
        pairingStore = new PairingStore(getActivity());
        meterList = new TextView(getActivity());
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        meterList.setPadding(padding, padding, padding, padding);
        // The slots are read before the builder runs, so the view already lists them when the
        // dialog appears.
        reloadMeterSettings();
        // The Search button keeps the dialog open: its real click is set in onStart.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.meter_dialog_title)
                .setView(meterList)
                .setPositiveButton(R.string.save, new MeterDialogSaveListener(this))
                .setNegativeButton(R.string.cancel, new MeterDialogDismissListener(this))
                .setNeutralButton(R.string.meter_search, new MeterDialogCancelListener(this))
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is set on every start, so it becomes true again if the fragment is restarted
        // without being recreated.
        isPairing = true;
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // Replacing the neutral button's click listener after the dialog is shown stops
            // AlertDialog from dismissing on that click, so Search runs while the dialog stays
            // open. The listener given to the builder for that button is then no longer called.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSearch();
                }
            });
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stopping the search here means no scan or search list outlives the dialog; isPairing is
        // cleared only after that.
        stopSearch();
        isPairing = false;
    }

    // Reads the paired slots from the preferences again and shows them
    public void reloadMeterSettings() {
        // Both maps are cleared first, so devices that onDeviceFound added but that were not saved
        // are dropped.
        pairedNames.clear();
        pairedAddresses.clear();
        int count = getMeterCount(getActivity());
        for (int i = 0; i < count; i++) {
            pairedNames.put("BLE_PAIRED_METER_NAME_" + i,
                    String.valueOf(PrefsStore.restore(getActivity(), "BLE_PAIRED_METER_NAME_" + i, "")));
            pairedAddresses.put("BLE_PAIRED_METER_ADDR_" + i,
                    String.valueOf(PrefsStore.restore(getActivity(), "BLE_PAIRED_METER_ADDR_" + i, "")));
        }
        // lastPairedIndex is the count, which is the first empty slot: with three meters it is 3.
        lastPairedIndex = count;
        showMeters();
    }

    public void showMeters() {
        if (meterList == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        // Keys are rebuilt from 0 to size - 1. This works because the maps are only ever filled at
        // consecutive indices.
        for (int i = 0; i < pairedNames.size(); i++) {
            text.append(text.length() == 0 ? "" : "\n").append(pairedNames.get("BLE_PAIRED_METER_NAME_" + i))
                    .append("  ").append(pairedAddresses.get("BLE_PAIRED_METER_ADDR_" + i));
        }
        // An empty text means there are no meters, and the none-paired string is shown instead.
        meterList.setText(text.length() == 0 ? getString(R.string.meter_none_paired) : text);
    }

    /**
     * Lists the bonded devices at once and adds the meters the LE scan finds; the location
     * settings are checked first, as the LE scan needs them.
     */
    public void startSearch() {
        // Any running scan and open search list are ended first, so repeated taps on Search never
        // leave two scanners running.
        stopSearch();
        LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest.create()).build();
        // The location check runs asynchronously and its result goes to
        // LocationResolutionCallback. The bonded list and the scan below start at once and do not
        // wait for it.
        LocationServices.getSettingsClient(getActivity()).checkLocationSettings(request)
                .addOnCompleteListener(new LocationResolutionCallback(this));
        // A new list object is made, so devices found by an earlier search are not shown again.
        foundDevices = new ArrayList<>();
        BluetoothAdapter adapter = MeterUtil.getBluetoothAdapter();
        // Bonded devices are read only while Bluetooth is on; the scanner is still created when it
        // is off.
        if (adapter.isEnabled()) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                addFoundDevice(device);
            }
        }
        scanner = new ScanController(adapter, new BluetoothDeviceCallback() {
            @Override
            public void onDeviceFound(BluetoothDevice device) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        addFoundDevice(device);
                    }
                });
            }

            @Override
            public void onDeviceConnected(BluetoothDevice device) {
            }
        });
        scanner.initScanner();
        scanner.setScanning(true);
    }

    // A named device not yet listed and not yet paired joins the search list
    public void addFoundDevice(BluetoothDevice device) {
        // Devices without a name are skipped, and so are devices whose address is already in
        // pairedAddresses. containsValue compares against the stored addresses, not the keys.
        if (device == null || TextUtils.isEmpty(device.getName()) || pairedAddresses.containsValue(device.getAddress())) {
            return;
        }
        // Duplicates are detected by address, because the scan can report the same device many
        // times.
        for (BluetoothDevice found : foundDevices) {
            if (found.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        foundDevices.add(device);
        // Each newly added device posts a runnable that refreshes the search list.
        handler.post(new SearchMeterDialogRunnable(this));
    }

    public void stopSearch() {
        // Both references are cleared, so stopSearch can be called again at any time.
        if (scanner != null) {
            scanner.setScanning(false);
            scanner = null;
        }
        if (searchDialog != null) {
            searchDialog.dismiss();
            searchDialog = null;
        }
    }

    /**
     * The device picked in the search list goes to the next free slot; null means the list was
     * closed.
     */
    @Override
    public void onDeviceFound(BluetoothDevice device) {
        // The search ends whatever was picked, including null.
        stopSearch();
        // The next slot is the current size, which keeps the keys consecutive: with meters in
        // slots 0 and 1, the new device goes to slot 2.
        int slot = pairedNames.size();
        // A null pick, full slots, or an address already in the list leave the maps unchanged.
        if (device == null || slot >= MAX_SLOTS || pairedAddresses.containsValue(device.getAddress())) {
            return;
        }
        pairedNames.put("BLE_PAIRED_METER_NAME_" + slot, device.getName());
        pairedAddresses.put("BLE_PAIRED_METER_ADDR_" + slot, device.getAddress());
        showMeters();
    }
}
