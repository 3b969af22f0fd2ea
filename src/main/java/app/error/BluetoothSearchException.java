/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package app.error;

/**
 * Unchecked; thrown when a remote or bonded Bluetooth device cannot be looked up.
 */
public final class BluetoothSearchException extends RuntimeException {

    public BluetoothSearchException(String message) {
        super(message);
    }
}
