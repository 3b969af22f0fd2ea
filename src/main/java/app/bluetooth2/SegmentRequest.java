package app.bluetooth2;

import app.bluetooth.BluetoothConnection;
import app.meter.MeterUtil;
import app.records.IntTripleRecord;

/**
 * The mode chooses how a data block is read. Only mode 2 differs from the inherited read.
 */
public class SegmentRequest extends MeterRecordDevice {
    public final int mode;

    public SegmentRequest(BluetoothConnection connection, int product, int resolution,
            int segments, int mode) {
        super(connection, product, resolution, segments);
        this.mode = mode;
    }

    @Override
    public IntTripleRecord readDataBlock(int index) {
        switch (mode) {
        case 2:
            int[] request = MeterUtil.buildIndexRequest(index);
            // The reply length passed equals the request length.
            int[] data = connection.sendAndReceive(request.length, request);
            return MeterUtil.parseStorageInfo(index, data, true);
        default:
            return super.readDataBlock(index);
        }
    }
}
