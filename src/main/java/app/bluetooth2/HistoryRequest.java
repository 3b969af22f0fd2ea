/*
 * Reads one stored record from the meter by index for a given user. readRecord first checks the
 * user and the index, then builds a six-value request, appends a checksum, sends it and verifies
 * the reply's packets before parsing them as body-composition data.
 */
package app.bluetooth2;

import app.bluetooth.Connection;
import app.demo.ConvertUtils;
import app.meter.MeterUtil;
import app.records.ValueListRecord;

import java.util.ArrayList;

public final class HistoryRequest extends MeterCommandDevice {
    public HistoryRequest(Connection connection, int userMode, 
            int sleepMillis, int intervalMillis, int timeoutMillis, int retryCount, int variant) {
        super(connection, userMode, sleepMillis, intervalMillis, timeoutMillis, retryCount, variant);
    }

    @Override
    public ValueListRecord readRecord(int index, int user) {
        this.checkUserSupported(user);
        MeterUtil.checkDataIndex(index);
        // The index goes in as a low byte followed by a high byte; the other four values are
        // fixed.
        int[] request = new int[]{81, 119, 2, MeterUtil.lowByte(index),
                MeterUtil.highByte(index), 163};
        request = MeterUtil.appendChecksum(request);
        // The reply replaces the request array; it is both listed as packets and passed raw to the
        // parser.
        request = this.connection.sendAndReceive(40, request);
        ArrayList packets = ConvertUtils.listOf(request);
        ArrayList expected = new ArrayList();
        expected.add(Integer.valueOf(119));
        MeterUtil.verifyPackets(packets, expected);
        return MeterUtil.parseBodyComposition(packets, request);
    }
}
