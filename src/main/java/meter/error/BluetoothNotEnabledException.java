/*
 * Unchecked exception with a fixed message saying Bluetooth is not enabled.
 */
package meter.error;

public final class BluetoothNotEnabledException extends RuntimeException {

    public BluetoothNotEnabledException() {
        super("Bluetooth was not enalbed.");
    }
}
