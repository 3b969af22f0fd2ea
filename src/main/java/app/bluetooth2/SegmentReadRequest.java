/*
 * Passes every constructor argument straight to SegmentRequest and adds no behavior of its own.
 */
package app.bluetooth2;

import app.bluetooth.BluetoothConnection;

public final class SegmentReadRequest extends SegmentRequest {
    public SegmentReadRequest(BluetoothConnection connection, int userMode,
            int sleepMillis, int timeoutMillis, int mode) {
        super(connection, userMode, sleepMillis, timeoutMillis, mode);
    }
}
