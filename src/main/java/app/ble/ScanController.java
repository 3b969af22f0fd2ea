/*
 * Builds one LeDeviceTracker and starts or stops BLE scanning together with its stale-device
 * checker thread. The constructor wires in the adapter, the callback and empty lists. initScanner
 * must then run to fetch the scanner and settings, because setScanning does nothing while the
 * scanner is null. Starting launches a checker and handler only when none exist, and stopping
 * stops the scan and flags the checker to end.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;

import java.util.ArrayList;

import meter.bluetooth.BluetoothDeviceCallback;

public final class ScanController {
    public final LeDeviceTracker tracker;

    public ScanController(BluetoothAdapter adapter, BluetoothDeviceCallback callback) {
        tracker = new LeDeviceTracker();
        tracker.adapter = adapter;
        tracker.listener = callback;
        tracker.ignoredDevices = new ArrayList<>();
        tracker.entries = new ArrayList<>();
        tracker.scanCallback = new ScanResultCallback(tracker);
    }

    public final void initScanner() {
        if (tracker != null) {
            // getBluetoothLeScanner returns null while Bluetooth is off, and scanning then cannot
            // start until this runs again.
            tracker.scanner = tracker.adapter.getBluetoothLeScanner();
            tracker.scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            tracker.scanFilters = new ArrayList<>();
        }
    }

    public final void setScanning(boolean active) {
        if (tracker != null) {
            BluetoothAdapter adapter = tracker.adapter;

            if (adapter != null && adapter.isEnabled()) {
                BluetoothLeScanner scanner = tracker.scanner;

                if (scanner != null) {
                    ScanResultCallback callback = tracker.scanCallback;

                    if (active) {
                        // A checker that is still set makes this call do nothing, including one
                        // that has stopped but whose end message the handler has not yet handled.
                        if (tracker.checker == null) {
                            scanner.startScan(tracker.scanFilters, tracker.scanSettings, callback);
                            tracker.checker = tracker.new StaleChecker(tracker);
                            // The handler is built on this thread, so its messages run here.
                            tracker.handler = tracker.new ExpiryHandler(tracker);
                            tracker.checker.start();
                        }
                    } else {
                        // The entry list is not cleared here.
                        scanner.stopScan(callback);

                        if (tracker.checker != null) {
                            // The checker leaves its loop on its next pass. Waking it when busy
                            // lets a pass blocked on busy get there.
                            tracker.checker.stopped = true;

                            if (tracker.checker.busy)
                                tracker.checker.wakeUp();
                        }
                    }
                }
            } else if (!active && tracker.checker != null) {
                // Bluetooth went off, and the scan with it: the checker stops all the same
                tracker.checker.stopped = true;

                if (tracker.checker.busy)
                    tracker.checker.wakeUp();
            }
        } else {
            // legacy scan path
            DeviceTracker legacy = tracker;
            BluetoothAdapter adapter = legacy.adapter;

            if (adapter != null && adapter.isEnabled()) {
                if (active) {
                    if (legacy.checker == null) {
                        adapter.startLeScan(null);
                        LeDeviceTracker owner = (LeDeviceTracker) legacy;
                        legacy.checker = legacy.new StaleChecker(owner);
                        legacy.handler = legacy.new ExpiryHandler(owner);
                        legacy.checker.start();
                    }
                } else {
                    adapter.stopLeScan(null);

                    if (legacy.checker != null) {
                        legacy.checker.stopped = true;

                        if (legacy.checker.busy)
                            legacy.checker.wakeUp();
                    }
                }
            }
        }
    }
}
