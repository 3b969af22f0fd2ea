/*
 * Sends fixed seven-byte command frames to a meter over a shared Connection and turns the replies
 * into record objects. Each frame starts with 0x51 and a command byte, carries four data bytes,
 * ends with 0xA3, and then goes through MeterUtil.appendChecksum, except in setClock, which fills
 * in the checksum itself. Most methods send one frame with sendAndReceive, pass the replies to
 * MeterUtil.verifyPackets with the command bytes they expect, and then parse the raw ints.
 * setKpaUnit is a read-modify-write pair, and subclasses supply readRecord.
 */
package app.bluetooth2;

import app.bluetooth.Connection;
import app.data.ArrayUtils;
import app.error.UninitializedMessageException;
import app.meter.MeterUtil;
import app.records.CounterRecord;
import app.records.IntTripleRecord;
import app.records.NamedRecord;
import app.records.ObjectRecord;
import app.records.ValueListRecord;
import app.demo.ConvertUtils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public abstract class MeterCommand {

    public final int userMode;

    public final Connection connection;

    /**
     * The four timing values are written onto the Connection object itself, so they replace any
     * values set earlier on that same connection by other code.
     */
    public MeterCommand(Connection connection, int userMode,
                        int sleepMillis, int intervalMillis, int timeoutMillis, int retryCount) {
        this.connection = connection;
        this.userMode = userMode;
        this.connection.sleepMillis = sleepMillis;
        this.connection.pollDelayMillis = intervalMillis;
        this.connection.timeoutMillis = timeoutMillis;
        this.connection.retryCount = retryCount;
        Log.d("TD4143Connection", "Retry times777:" + retryCount);
    }

    /**
     * Any exception, whether from sending or from parsing, is swallowed and turned into null, so
     * callers must check for null. There is no verifyPackets step for the 0x24 reply.
     */
    public NamedRecord readBasicInfo() {
        try {
            int[] data = MeterUtil.appendChecksum(new int[]{0x51, 0x24,
                    0x00, 0x00, 0x00, 0x00,
                    0xA3});
            int[] result = connection.sendAndReceive(data.length, data);
            return MeterUtil.parseRevisionInfo(result);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike readBasicInfo, failures propagate to the caller. The 0x29 reply is also not passed to
     * verifyPackets before parseClockInfo reads it.
     */
    public CounterRecord readCalibration() {
        int[] data = MeterUtil.appendChecksum(new int[]{0x51, 0x29,
                0x00, 0x00, 0x00, 0x00,
                0xA3});
        int[] result = connection.sendAndReceive(data.length, data);
        return MeterUtil.parseClockInfo(result);
    }

    /**
     * Branches 0 and 1 allow users 1 and 2, and branch 2 also allows 3. Branch 3 allows
     * everything except 6, and any other mode throws.
     */
    public final void checkUserSupported(int user) {
        boolean supported;
        // The method returns normally only when the user is allowed. Otherwise it throws, so it
        // can guard a user-specific command.
        switch (ArrayUtils.decrement(userMode)) {
            case 0:
            case 1:
                supported = ArrayUtils.equalsValue(user, 1)
                        || ArrayUtils.equalsValue(user, 2);
                break;
            case 2:
                supported = ArrayUtils.equalsValue(user, 1)
                        || ArrayUtils.equalsValue(user, 2)
                        || ArrayUtils.equalsValue(user, 3);
                break;
            case 3:
                supported = !ArrayUtils.equalsValue(user, 6);
                break;
            default:
                supported = false;
                break;
        }
        if (!supported) {
            throw new UninitializedMessageException("Meter is not support the function");
        }
    }

    /**
     * Both frames, 0x27 and 0x28, are sent and both replies are verified together before any byte
     * is read.
     */
    public final ObjectRecord readSerialNumber() {
        // read first part serial number.
        int[] sourcePart1 = MeterUtil.appendChecksum(new int[] {
                0x51, 0x27, 0x00, 0x00, 0x00, 0x00, 0xA3});
        int[] resultPart1 = connection.sendAndReceive(sourcePart1.length, sourcePart1);

        // read second part serial number.
        int[] sourcePart2 = MeterUtil.appendChecksum(new int[] {
                0x51, 0x28, 0x00, 0x00, 0x00, 0x00, 0xA3});
        int[] resultPart2 = connection.sendAndReceive(sourcePart2.length, sourcePart2);

        ArrayList<int[]> resultAll = new ArrayList<>();
        resultAll.add(resultPart1);
        resultAll.add(resultPart2);

        ArrayList<Integer> checkCmds = new ArrayList<>();
        checkCmds.add(0x27);
        checkCmds.add(0x28);
        MeterUtil.verifyPackets(resultAll, checkCmds);

        // composite serial no, second part first
        StringBuilder sn = new StringBuilder();
        // Bytes 5 down to 2 of each reply become two hex digits each, with part 2 first. For
        // example, part 2 bytes 2..5 = 0x01,0x0A,0x03,0x04 give "04030a01". Integer.toHexString
        // gives lowercase, and values below 0x10 get a leading zero.
        for (int i = 5; i >= 2; i--) {
            if (resultPart2[i] < 0x10) {
                sn.append("0");
            }
            sn.append(Integer.toHexString(resultPart2[i]));
        }
        for (int i = 5; i >= 2; i--) {
            if (resultPart1[i] < 0x10) {
                sn.append("0");
            }
            sn.append(Integer.toHexString(resultPart1[i]));
        }
        Log.d("MeterCmdService", "Serial Number : " + sn);
        String serialNumber = sn.toString();
        // The record keeps both raw replies, and its payload holds the composed string.
        ObjectRecord record = new ObjectRecord(resultAll);
        record.payload = serialNumber;
        return record;
    }

    public final ValueListRecord readDefaultRecord() {
        return readRecord(0, 1);
    }

    /**
     * readDefaultRecord calls this with index 0 and user 1.
     */
    public abstract ValueListRecord readRecord(int index, int user);

    /**
     * The request frame comes from buildIndexRequest(user) instead of a fixed frame, and the reply
     * is parsed without a verifyPackets step.
     */
    public IntTripleRecord readDataBlock(int user) {
        int[] query = MeterUtil.buildIndexRequest(user);
        int[] result = connection.sendAndReceive(query.length, query);
        return MeterUtil.parseStorageInfo(user, result, false);
    }

    public final ObjectRecord readClock() {
        int[] query = MeterUtil.appendChecksum(new int[]{
                0x51, 0x23, 0x00, 0x00, 0x00,
                0x00, 0xA3
        });
        int[] result = connection.sendAndReceive(query.length, query);
        // The single reply is wrapped in a list so the same verifyPackets check used for
        // multi-packet reads applies.
        ArrayList<int[]> resultAll = ConvertUtils.listOf(result);
        ArrayList<Integer> checkCmds = new ArrayList<>();
        checkCmds.add(0x23);
        MeterUtil.verifyPackets(resultAll, checkCmds);
        Date date = MeterUtil.parseDate(result);
        Log.d("MeterCmdService", "System Clock Time : " + date);
        ObjectRecord record = new ObjectRecord(resultAll);
        record.payload = date;
        return record;
    }

    public void setKpaUnit(boolean kpa) {
        // Reads the current settings first so the write below changes only the unit bit.
        int[] query = MeterUtil.appendChecksum(new int[]{
                0x51, 0x21, 0x00, 0x00, 0x00,
                0x00, 0xA3
        });
        int[] data = connection.sendAndReceive(query.length, query);
        ArrayList<int[]> resultAll = ConvertUtils.listOf(data);
        ArrayList<Integer> checkCmds = new ArrayList<>();
        checkCmds.add(0x21);
        MeterUtil.verifyPackets(resultAll, checkCmds);
        // the kPa flag is bit 0x20 of the third byte
        if (kpa) {
            // OR with 0x20 sets the flag, and AND with 0xDF clears only that bit. For example,
            // 0x45 becomes 0x65, and 0x65 becomes 0x45 again.
            data[2] = data[2] | 0x20;
        } else {
            data[2] = data[2] & 0xDF;
        }
        // The write uses command 0x31 and copies reply bytes 3 to 5 back unchanged. Only byte 2
        // may differ from what the meter reported.
        query = MeterUtil.appendChecksum(new int[]{
                0x51, 0x31, data[2], data[3],
                data[4], data[5], 0xA3
        });
        data = connection.sendAndReceive(query.length, query);
        resultAll = ConvertUtils.listOf(data);
        checkCmds = new ArrayList<>();
        checkCmds.add(0x31);
        MeterUtil.verifyPackets(resultAll, checkCmds);
    }

    public final void setClock(Date date) {
        Log.d("MeterCmdService", "Date : " + date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The year is sent as an offset from 2000. The packing below only fits offsets 0 to 127.
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int[] query = new int[8];
        query[0] = 0x51;
        query[1] = 0x33;
        // Byte 2 holds the day in its low 5 bits and the low 3 bits of the month in its top 3
        // bits. Byte 3 holds the year offset shifted left once plus month bit 3. For example, year
        // offset 24, month 11, day 15 give byte 2 = (3<<5)+15 = 111 and byte 3 = 48+1 = 49.
        query[2] = ((month & 0x07) << 5) + day;
        query[3] = (year << 1) + (month >> 3);
        query[4] = min;
        query[5] = hour;
        query[6] = 0xA3;
        // The array is built at its full length of 8, so the checksum is computed here into index
        // 7 instead of using appendChecksum.
        query[7] = MeterUtil.computeChecksum(6, query);
        int[] data = connection.sendAndReceive(query.length, query);
        ArrayList<int[]> resultAll = ConvertUtils.listOf(data);
        ArrayList<Integer> checkCmds = new ArrayList<>();
        checkCmds.add(0x33);
        MeterUtil.verifyPackets(resultAll, checkCmds);
    }

    /**
     * The third byte is ConvertUtils.toCodeB(1), and the meter must echo command 0x52 for
     * verification to pass.
     */
    public void sendAck() {
        int[] ack = MeterUtil.appendChecksum(new int[]{0x51, 0x52,
                ConvertUtils.toCodeB(1), 0x00, 0x00, 0x00, 0xA3
        });
        int[] result = connection.sendAndReceive(ack.length, ack);
        ArrayList<int[]> resultAll = ConvertUtils.listOf(result);
        ArrayList<Integer> verify = new ArrayList<>();
        verify.add(0x52);
        MeterUtil.verifyPackets(resultAll, verify);
    }

    public void resetMeter() {
        int[] data = MeterUtil.appendChecksum(new int[]{
                0x51, 0x50, 0x00, 0x00, 0x00,
                0x00, 0xA3});
        // This uses write instead of sendAndReceive, so no reply is read or verified after the
        // reset frame.
        connection.write(data);
    }
}
