/*
 * Callback receiving a discovered Bluetooth device.
 */
package app.callbacks;

import android.bluetooth.BluetoothDevice;

public interface DeviceListener {
    void onDeviceFound(BluetoothDevice device);
}
