package app.bluetooth2;

import app.bluetooth.BluetoothConnection;

/**
 * Behaves exactly like SegmentRequest, but as a final type.
 */
public final class SegmentReadRequest extends SegmentRequest {
    public SegmentReadRequest(BluetoothConnection connection, int product,
            int resolution, int segments, int mode) {
        super(connection, product, resolution, segments, mode);
    }
}
