/*
 * Callback receiving the BluetoothDevice when one is found or connected.
 */
package meter.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BluetoothDeviceCallback {

    void onDeviceFound(BluetoothDevice device);

    void onDeviceConnected(BluetoothDevice device);
}
