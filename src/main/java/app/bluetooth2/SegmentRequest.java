/*
 * Changes the data-block read for one mode only: with mode 2 it sends the index request built for
 * the user and parses the reply as storage info, and any other mode uses the inherited read.
 */
package app.bluetooth2;

import app.bluetooth.BluetoothConnection;
import app.meter.MeterUtil;
import app.records.IntTripleRecord;

public class SegmentRequest extends MeterRecordDevice {
    /**
     * Fixed at construction; only the value 2 takes the override's path.
     */
    public final int mode;

    public SegmentRequest(BluetoothConnection connection, int userMode, int sleepMillis,
            int timeoutMillis, int mode) {
        super(connection, userMode, sleepMillis, timeoutMillis);
        this.mode = mode;
    }

    @Override
    public IntTripleRecord readDataBlock(int user) {
        switch (mode) {
        case 2:
            int[] request = MeterUtil.buildIndexRequest(user);
            int[] data = connection.sendAndReceive(request.length, request);
            return MeterUtil.parseStorageInfo(user, data, true);
        default:
            return super.readDataBlock(user);
        }
    }
}
