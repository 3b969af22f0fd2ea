/*
 * Passes each BLE scan result, whether single or batched, to the owning tracker's onDeviceFound
 * with its device and signal strength, so the tracker's duplicate and ignore rules apply to both
 * delivery modes.
 */
package app.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

@SuppressLint("MissingPermission")
public final class ScanResultCallback extends ScanCallback {
    public final LeDeviceTracker tracker;

    public ScanResultCallback(LeDeviceTracker owner) {
        super();

        tracker = owner;
    }

    @Override
    public final void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);

        // Batched results are fed in one at a time, in list order.
        for (ScanResult result : results) {
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();
            tracker.onDeviceFound(device, rssi);
        }
    }

    @Override
    public final void onScanResult(int flags, ScanResult result) {
        super.onScanResult(flags, result);

        BluetoothDevice device = result.getDevice();
        int rssi = result.getRssi();
        tracker.onDeviceFound(device, rssi);
    }
}
