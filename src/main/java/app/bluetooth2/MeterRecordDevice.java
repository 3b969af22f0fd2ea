/*
 * Reads stored readings from a meter whose memory may hold one or two frames per record, and hides
 * that difference behind record indexes. readDataBlock works out the layout once by reading the
 * last stored frame and caches it in detectedMode. readRecord triggers that detection when needed
 * and scales its index by the stride, and readFrame does the two-request exchange both rely on.
 */
package app.bluetooth2;

import app.bluetooth.BluetoothConnection;
import app.meter.MeterUtil;
import app.records.ExtraDoubleRecord;
import app.records.IntTripleRecord;
import app.records.ValueListRecord;

public class MeterRecordDevice extends MeterCommand {
    /**
     * -1 until detected, then 1 for one frame per record or 2 for two; it stays -1 while the meter
     * reports no frames, so readRecord retries detection on each call.
     */
    public int detectedMode;

    public MeterRecordDevice(BluetoothConnection connection, int userMode, int sleepMillis, int timeoutMillis) {
        // Passes 100 as the poll interval, this constructor's timeoutMillis as timeout,
        // and 3 as retry count.
        super(connection, userMode, sleepMillis, 100, timeoutMillis, 3);
        this.detectedMode = -1;
    }

    @Override
    public final ValueListRecord readRecord(int dataIndex, int user) {
        if (this.detectedMode == -1) {
            readDataBlock(user);
        }
        // in mode 2 every record occupies two frames
        int frameIndex = dataIndex * (this.detectedMode == 1 ? 1 : 2);
        // While the mode is still -1 the stride is 2, since only mode 1 uses 1; in mode 2,
        // dataIndex 3 reads frame 6, and the first frame's record is what gets returned.
        ValueListRecord marker = readFrame(frameIndex, user);
        if (this.detectedMode == 2) {
            if (marker instanceof ExtraDoubleRecord) {
                Math.floor((int) ((ExtraDoubleRecord) marker).ratio * 0.34F * 10.0F);
            } else {
                ValueListRecord marker2 = readFrame(frameIndex + 1, user);
                if (marker2 instanceof ExtraDoubleRecord) {
                    int value = (int) ((ExtraDoubleRecord) marker2).ratio;
                    if (value != 65535) {
                        Math.floor(value * 0.34F * 10.0F);
                    }
                }
            }
        }
        return marker;
    }

    @Override
    public IntTripleRecord readDataBlock(int user) {
        IntTripleRecord storage = super.readDataBlock(user);
        int second = storage.second;
        if (second == 0) {
            return storage;
        }
        if (this.detectedMode == -1) {
            // The last stored frame decides the mode: an ExtraDoubleRecord there means two frames
            // per record.
            if (readFrame(second - 1, user) instanceof ExtraDoubleRecord) {
                this.detectedMode = 2;
            } else {
                this.detectedMode = 1;
            }
        }
        int stride = (this.detectedMode == 1 ? 1 : 2);
        // For 10 frames in mode 2 this gives 5 records and a last index of 4; values and first
        // pass through unchanged.
        int recordCount = second / stride;
        return new IntTripleRecord(storage.values, storage.first, recordCount, recordCount - 1);
    }

    public final ValueListRecord readFrame(int index, int user) {
        checkUserSupported(user);
        int[] request0 = MeterUtil.buildMeasureRequest(index, user);
        int[] response0 = this.connection.sendAndReceive(request0.length, request0);
        int[] request1 = MeterUtil.buildMeasureRequestAlt(index, user);
        int[] response1 = this.connection.sendAndReceive(request1.length, request1);
        return MeterUtil.parseMeasureResult(user, response0, response1, false);
    }
}
