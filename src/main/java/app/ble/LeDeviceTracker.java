/*
 * Adds the LE scanner, scan callback, settings and filters to DeviceTracker. ScanController fills
 * these in its constructor and in initScanner, and the empty filter list that initScanner sets
 * places no filter on results.
 */
package app.ble;

import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class LeDeviceTracker extends DeviceTracker {
    public BluetoothLeScanner scanner;

    public ScanResultCallback scanCallback;
    public ScanSettings scanSettings;

    public ArrayList<ScanFilter> scanFilters;
}
