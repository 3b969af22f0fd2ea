/*
 * Builds and decodes the fixed-size integer packets exchanged with a measuring meter, and bundles
 * Bluetooth, network, preference, Parcel, AES and formatting helpers as static methods. Outgoing
 * commands are assembled as int arrays and finished by appendChecksum. Replies pass through
 * verifyPackets, which checks the same checksum and the command byte at index 1, before a parse
 * method reads bit fields and hands the raw packets to a record object. parseDate is shared by
 * every parser and chooses its bit layout from the command byte at index 1. The Bluetooth helpers
 * share one lazily cached adapter and synchronize on the class, and the Parcel writers rely on
 * beginHeader and finishHeader being called in pairs around each value.
 */
package app.meter;

import app.demo.ConvertUtils;

import model.Gender;
import types.MeterCommandType;

import app.data.ArrayUtils;
import app.data.PressureUnit;

import app.records.CounterRecord;
import app.records.ExtendedDoubleRecord;
import app.records.ExtraDoubleRecord;
import app.records.IntTripleRecord;
import app.records.MeasurementRecord;
import app.records.NamedRecord;
import app.records.PlainRecord;
import app.records.TimedRecord;
import app.records.ValueListRecord;

import app.date.PrefsStore;

import app.error.AppException;
import app.error.BluetoothSearchException;
import app.error.DataException;
import app.error.MessageException;

import image.ImageSize;
import com.nostra13.universalimageloader.core.assist.FlushedInputStream;

import meter.MeterUtils;

import com.cyrobex.tdlink.bp.R;

import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ui.Callback;

public class MeterUtil implements Callback {

    /**
     * Cached adapter, filled on first use by getBluetoothAdapter and then reused by every
     * Bluetooth helper; public, so code outside this class can also replace it.
     */
    public static BluetoothAdapter adapter;

    /**
     * Parses "H:mm"-style text as hours and minutes and returns the span in milliseconds, e.g.
     * "01:30" gives 90 minutes, then 90 * 60 * 1000 = 5,400,000. Text without a colon or with
     * non-numeric parts throws from split indexing or parseInt.
     */
    public static long parseDurationMillis(String text) {
        String[] parts = text.split(":");
        // The minute count stays an int, but multiplying by the long literal 60L makes the rest of
        // the product long, so the result cannot overflow int.
        int minutes = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        return minutes * 60L * 1000L;
    }

    /**
     * Returns the time on the day of {@code longAt} at the given "HH:mm", with seconds set to 0.
     */
    public static long toMillisOnDay(long longAt, String time) {
        String[] timeArr = time.split(":");
        Integer h = Integer.parseInt(timeArr[0]);
        Integer m = Integer.parseInt(timeArr[1]);

        // A fresh Calendar in the default time zone, moved to longAt so only the clock fields
        // change; milliseconds are not cleared and carry over from longAt.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(longAt);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Joins bit 5 of stageByte (shifted to bit 2) with the top bits of labelByte (labelByte >> 6)
     * and maps the sum 1..6 to 2..7, all else to 1. Example: labelByte 0x80 gives 2, stageByte
     * 0x20 adds 4, so the sum 6 returns 7.
     */
    public static int decodeMeasureType(int labelByte, int stageByte) {
        return switch ((((stageByte >> 5) & 1) << 2) + (labelByte >> 6)) {
            case 1 -> 2;
            case 2 -> 3;
            case 3 -> 4;
            case 4 -> 5;
            case 5 -> 6;
            case 6 -> 7;
            default -> 1;
        };
    }

    /**
     * Both bounds are built on the same day as time from the stored "HH:mm" preferences,
     * defaulting to 06:00 and 09:00. The window excludes its start and includes its end, so a
     * reading exactly at the start instant is not counted as morning.
     */
    public static boolean isMorningTime(Context context, long time) {
        long start = toMillisOnDay(time, PrefsStore.restore(context, "MORNING_TIME_START", "06:00").toString());
        long end = toMillisOnDay(time, PrefsStore.restore(context, "MORNING_TIME_END", "09:00").toString());
        return (time > start && time <= end);
    }

    /**
     * Any failure while reaching the connectivity service, including a null manager, is caught and
     * reported as not connected.
     */
    public static boolean isNetworkConnected(@NonNull Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net = cm.getActiveNetworkInfo();
            return (net != null && net.isConnectedOrConnecting());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Index values must fit in the two bytes that lowByte and highByte produce, so 0..65535
     * inclusive is the accepted range.
     */
    public static void checkDataIndex(int dataIndex) {
        if (dataIndex > 65535 || dataIndex < 0) {
            throw new RuntimeException("Data index must between 0 and 65535.");
        }
    }

    /**
     * Wraps the single reply in a list so it can be checked for checksum and command 0x22 before
     * any field is read; a failed check throws and nothing is logged.
     */
    public static NamedRecord parseProjectInfo(int[] r) {
        ArrayList<int[]> packets = ConvertUtils.listOf(r);
        var codes = new ArrayList<Integer>();
        codes.add(0x22);
        verifyPackets(packets, codes);

        // Hex digits are not zero-padded, so r[5] = 0x3 and r[4] = 0x21 give "321", unlike the
        // padded "%02X" form used by parseRevisionInfo.
        String projectCode = Integer.toHexString(r[5]) + Integer.toHexString(r[4]);
        Log.d("MeterCmdService", "Project Code : " + projectCode);
        Log.d("MeterCmdService", "Revision No. : ");
        Log.d("MeterCmdService", "User(0:SingeUser , 1:SingleUser , 2: 2 Users , 4:4 Users) : 1");
        // The user indicator is always 2 here, whatever the reply holds.
        return new NamedRecord(packets, projectCode, 2);
    }

    public static NamedRecord parseRevisionInfo(int[] r) {
        ArrayList<int[]> packets = ConvertUtils.listOf(r);
        var codes = new ArrayList<Integer>();
        codes.add(0x24);
        verifyPackets(packets, codes);
        // Reads the project code from r[3] and r[2] as two upper-case, zero-padded hex pairs, e.g.
        // 0x03 and 0x21 give "0321".
        String projectCode = String.format("%02X", r[3]) + String.format("%02X", r[2]);
        // Adds 64 to turn a small number into an ASCII letter, so r[4] = 1 gives "A" and 2 gives
        // "B".
        String revisionNo = Character.toString((char) (r[4] + 64));
        int indicator = r[5];
        // Maps the raw user byte 0, 1, 2, 4 to indicator 1, 2, 3, 4; every other value, including
        // 3, falls back to 2.
        switch (indicator) {
            case 0 -> indicator = 1;
            case 1 -> indicator = 2;
            case 2 -> indicator = 3;
            case 4 -> indicator = 4;
            default -> indicator = 2;
        }
        Log.d("MeterCmdService", "Project Code : " + projectCode);
        Log.d("MeterCmdService", "Revision No. : " + revisionNo);
        String userNo = "";
        // Maps the indicator back to the raw user count only for the log line; the record receives
        // the indicator.
        switch (indicator) {
            case 1 -> userNo = "0";
            case 2 -> userNo = "1";
            case 3 -> userNo = "2";
            case 4 -> userNo = "4";
        }
        Log.d("MeterCmdService", "User(0:SingeUser , 1:SingleUser , 2: 2 Users , 4:4 Users) : " + userNo);
        return new NamedRecord(packets, projectCode, indicator);
    }

    /**
     * Decodes a two-packet reading whose first packet must carry command 0x25 and second 0x26;
     * verifyPackets pairs them by position, so the argument order matters. With isSimple the
     * result is always a TimedRecord; otherwise type2 picks a specialised record.
     */
    public static ValueListRecord parseMeasureResult(int uid, int[] versionType, int[] dataType, boolean isSimple) {
        ArrayList<int[]> packets = new ArrayList<int[]>();
        packets.add(versionType);
        packets.add(dataType);

        var codes = new ArrayList<Integer>();
        codes.add(0x25);
        codes.add(0x26);
        verifyPackets(packets, codes);

        Date date = parseDate(versionType);
        // Bit 6 of versionType[5] marks whether the reading was already transmitted.
        boolean isTransfer = ((versionType[5] >> 6) & 1) == 1;
        // The value is stored little-endian, low byte in dataType[2], so 0x01 in [3] and 0x2C in
        // [2] give 300.
        int value = (dataType[3] << 8) + dataType[2];
        int temperature = dataType[4];
        // codeNo keeps the low six bits of dataType[5], type comes from its top two bits and type2
        // from bits 2 to 5. Example: 0x98 gives type 2 + 1 = 3 and (0x18 >> 2) = 6, so type2
        // becomes 5.
        int codeNo = dataType[5] & 63;
        int type = switch (dataType[5] >> 6) {
            case 1 -> 2;
            case 2 -> 3;
            case 3 -> 4;
            default -> 1;
        };
        int type2 = switch ((dataType[5] & 60) >> 2) {
            case 6 -> 5;
            case 7 -> 6;
            case 8 -> 8;
            case 9 -> 9;
            case 11 -> 7;
            case 12 -> 10;
            case 13 -> 11;
            default -> 1;
        };

        Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + ConvertUtils.userNameFor(uid));
        Log.d("MeterCmdService", "Measure Time : " + date);
        Log.d("MeterCmdService", "The reading has been transmitted or not : " + isTransfer);
        Log.d("MeterCmdService", "Glucose Value : " + value);
        Log.d("MeterCmdService", "Ambient Value : " + temperature);
        Log.d("MeterCmdService", "Code No : " + codeNo);
        Log.d("MeterCmdService", "Type (0:General , 1:AC , 2:PC , 3:QC) : " + ConvertUtils.toCodeA(type));
        Log.d("MeterCmdService", "Type2 (0:General , 6:HEMATOCRIT , 7:KETONE) : " + ConvertUtils.toCodeA(type2));

        if (isSimple) {
            TimedRecord simple = new TimedRecord(packets);
            simple.date = date;
            simple.value = value;
            simple.type = type;
            return simple;
        }
        // The case labels are matched against ArrayUtils.decrement(type2), not against type2
        // directly, so a change to either mapping must keep the two in step.
        switch (ArrayUtils.decrement(type2)) {
            case 5: {
                return new ExtendedDoubleRecord(packets, value, type, 6, 0.1, 8);
            }
            case 6: {
                return new ExtendedDoubleRecord(packets, value, type, 7, 6.8, 24);
            }
            case 7: {
                // Only this branch divides the reading by 10 before storing it; the other branches
                // pass the integer value unchanged.
                return new ExtendedDoubleRecord(packets, (double) value / 10, type, 8, 3, 20);
            }
            case 8: {
                return new ExtendedDoubleRecord(packets, value, type, 9, 100, 500);
            }
            case 9: {
                return new ExtendedDoubleRecord(packets, value, type, 10, 0.3, 22);
            }
            case 10: {
                return new ExtendedDoubleRecord(packets, value, type, 11, 70, 600);
            }
            case 4: {
                return new ExtraDoubleRecord(packets, value, 1, 5, 0.0, 0.0);
            }
            // Any unmatched code, including the default type2 of 1, yields the same TimedRecord as
            // the isSimple path.
            default: {
                TimedRecord simple = new TimedRecord(packets);
                simple.date = date;
                simple.value = value;
                simple.type = type;
                return simple;
            }
        }
    }

    /**
     * Bit 7 of versionType[4] chooses the decoder: when set, the packets are read as a
     * blood-pressure reading and isSimple is ignored.
     */
    public static ValueListRecord parseMeasure(int uid, int[] versionType, int[] dataType, boolean isSimple) {
        int indicator = versionType[4] >> 7;
        if (indicator == 1) {
            return parseBpResult(uid, versionType, dataType);
        }
        return parseMeasureResult(uid, versionType, dataType, isSimple);

    }

    /**
     * Reads a two-packet pressure reading; the commands must be 0x25 then 0x26 as in
     * parseMeasureResult. Systolic, MAP, diastolic and pulse each take one byte of dataType at
     * indexes 2 to 5, and MAP is only logged.
     */
    public static MeasurementRecord parseBpResult(int uid, int[] versionType, int[] dataType) {
        ArrayList<int[]> packets = new ArrayList<int[]>();
        packets.add(versionType);
        packets.add(dataType);

        var codes = new ArrayList<Integer>();
        codes.add(0x25);
        codes.add(0x26);
        verifyPackets(packets, codes);

        Date date = parseDate(versionType);
        // Bit 6 of versionType[4] flags arrhythmia; bits 5, 6 and 7 of versionType[5] flag
        // evening, transferred and averaged readings.
        boolean isArrhythmia = ((versionType[4] >> 6) & 1) == 1;
        boolean isEveningTimeMeasurement = ((versionType[5] >> 5) & 1) == 1;
        boolean isTransfer = ((versionType[5] >> 6) & 1) == 1;
        boolean isAverageMeasurementReading = ((versionType[5] >> 7) == 1);
        int systolic = dataType[2];
        int mAp = dataType[3];
        int diastolic = dataType[4];
        int pulse = dataType[5];

        Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + ConvertUtils.userNameFor(uid));
        Log.d("MeterCmdService", "Measure Time : " + date);
        Log.d("MeterCmdService", "Is Arrhythmia or not(true:Arrhythmia , false:Normal) : " + isArrhythmia);
        Log.d("MeterCmdService", "Is evening time measurement(true:Evening time measurement, false:Day time measurement) : " + isEveningTimeMeasurement);
        Log.d("MeterCmdService", "The reading has been transmitted or not : " + isTransfer);
        Log.d("MeterCmdService", "Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : " + isAverageMeasurementReading);
        Log.d("MeterCmdService", "Systolic Value : " + systolic);
        Log.d("MeterCmdService", "MAP Value : " + mAp);
        Log.d("MeterCmdService", "Diastolic Value : " + diastolic);
        Log.d("MeterCmdService", "Pulse Value : " + pulse);

        // userSample reads bits 5 and 6 of versionType[5], the same two bits read above as the
        // evening and transfer flags, so it ranges 0..3.
        int userSample = (versionType[5] & 96) >> 5;
        int userLevel = userSample;
        // With arrhythmia the level moves up by one: 0 becomes 1 and 3 becomes 4. Without it the
        // level stays 0..3.
        if (isArrhythmia) {
            userLevel = userSample == 0 ? 1 : userSample + 1;
        }

        // The level is an index into the array from ArrayUtils.copyPrefix(5), so levels up to 4
        // need at least five entries there.
        int code = ArrayUtils.copyPrefix(5)[userLevel];

        return new MeasurementRecord(packets, date, systolic, diastolic, pulse, isAverageMeasurementReading, code);
    }

    /**
     * Reduced pressure decoder: only the arrhythmia bit picks index 0 or 1 of the code array, and
     * the averaged flag is always false.
     */
    public static MeasurementRecord parseBpResultShort(int[] prefix, int[] data) {
        ArrayList<int[]> packets = new ArrayList<int[]>();
        packets.add(prefix);
        packets.add(data);

        var codes = new ArrayList<Integer>();
        codes.add(0x25);
        codes.add(0x26);
        verifyPackets(packets, codes);

        Date date = parseDate(prefix);
        int systolic = data[2];
        int mAp = data[3];
        int diastolic = data[4];
        int pulse = data[5];

        // Masking with 64 and shifting by 6 isolates bit 6 of prefix[4], the same bit
        // parseBpResult tests.
        boolean isArrhythmia = (prefix[4] & 64) >> 6 == 1;
        int userSample = isArrhythmia ? 1 : 0;
        int code = ArrayUtils.copyPrefix(5)[userSample];

        return new MeasurementRecord(packets, date, systolic, diastolic, pulse, false, code);
    }

    /**
     * Checks and decodes an oxygen reading, but the decoded value and pulse only reach the log;
     * the returned PlainRecord carries just the raw packets.
     */
    public static PlainRecord parseOximeterResult(int uid, int[] prefix, int[] data) {
        ArrayList<int[]> packets = new ArrayList<int[]>();
        packets.add(prefix);
        packets.add(data);

        var codes = new ArrayList<Integer>();
        codes.add(0x25);
        codes.add(0x26);
        verifyPackets(packets, codes);

        Date date = parseDate(prefix);
        // Little-endian value from data[2] (low) and data[3] (high).
        int value = (data[3] << 8) + data[2];
        int pulse = data[5];

        Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + ConvertUtils.userNameFor(uid));
        Log.d("MeterCmdService", "Measure Time : " + date);
        Log.d("MeterCmdService", "spO2 Value : " + value);
        Log.d("MeterCmdService", "pulse Value : " + pulse);

        return new PlainRecord(packets);
    }

    /**
     * parseDate takes its 0x29 branch here, so only year, month and day are filled and the time is
     * midnight.
     */
    public static CounterRecord parseClockInfo(int[] r) {
        ArrayList<int[]> packets = ConvertUtils.listOf(r);
        var codes = new ArrayList<Integer>();
        codes.add(0x29);
        verifyPackets(packets, codes);

        Date date = parseDate(r);
        int maskVersion = r[4];
        int firmwareVersion = r[5];

        Log.d("MeterCmdService", "Create Date : " + date);
        Log.d("MeterCmdService", "Mask Version : " + maskVersion);
        Log.d("MeterCmdService", "Firmware Version : " + firmwareVersion);

        CounterRecord record = new CounterRecord(packets);
        // Only the mask version is kept in the record; the firmware version is logged and dropped.
        record.counter = maskVersion;
        return record;
    }

    /**
     * Both counts are little-endian two-byte fields, low byte first.
     */
    public static IntTripleRecord parseStorageInfo(int uid, int[] r, boolean isSimple) {
        ArrayList<int[]> packets = ConvertUtils.listOf(r);
        var codes = new ArrayList<Integer>();
        codes.add(0x2B);
        verifyPackets(packets, codes);

        int totalStorage = (r[3] << 8) + r[2];
        int newIndex = (r[5] << 8) + r[4];

        // In simple mode 65535 (0xFFFF in both bytes) means no records and resets both counts to
        // 0; any other value is shifted up by one, e.g. raw 9 becomes 10.
        if (isSimple) {
            if (totalStorage == 65535) {
                totalStorage = 0;
                newIndex = 0;
            } else {
                totalStorage++;
                newIndex++;
            }
        }

        Log.d("MeterCmdService", "User(0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + ConvertUtils.userNameFor(uid));
        Log.d("MeterCmdService", "Storage Number : " + totalStorage);
        Log.d("MeterCmdService", "Newest Index : " + newIndex);

        return new IntTripleRecord(packets, uid, totalStorage, newIndex);
    }

    /**
     * Unlike the other parsers this one runs no checksum or command check, so callers must verify
     * the packets first. The multi-byte fields here are big-endian, high byte first, and every
     * decoded value is only logged.
     */
    public static PlainRecord parseBodyComposition(List<int[]> packets, int[] data) {
        Date date = parseDate(data);
        int infantOrAdult = data[3];
        int height = data[11];
        int codeNumber = data[9];
        int genderCode = data[10];
        int age = 0;
        Gender gender = switch (genderCode) {
            case 0 -> Gender.Female;
            case 1 -> Gender.Male;
            default -> Gender.NotDefined;
        };
        // Weight, BMI, body fat, muscle and water are tenths: data[16] = 0x02 and data[17] = 0x9A
        // give 666, logged as 66.6.
        double weight = ((data[16] << 8) + data[17]) * 0.1;
        double bmi = ((data[20] << 8) + data[21]) * 0.1;
        int bmr = (data[22] << 8) + data[23];
        double bodyFat = ((data[24] << 8) + data[25]) * 0.1;
        double muscle = ((data[26] << 8) + data[27]) * 0.1;
        double bone = data[28] * 0.1;
        double water = ((data[29] << 8) + data[30]) * 0.1;

        double offFat = 0;
        int amr = 0;
        // The extra fields are read only when data[1] is 0x77; such a packet needs at least 37
        // entries, the others at least 31.
        if (data[1] == 0x77) {
            offFat = data[32] * 0.1;
            amr = (data[34] << 8) + data[35];
            age = data[36];
        }

        Log.d("MeterCmdService", "Measure Time : " + date);
        Log.d("MeterCmdService", "Code : " + codeNumber);
        Log.d("MeterCmdService", "Gender : " + gender.toString());
        Log.d("MeterCmdService", "Height : " + height);
        Log.d("MeterCmdService", "Weight : " + weight);
        Log.d("MeterCmdService", "Age : " + age);
        Log.d("MeterCmdService", "BMI : " + bmi);
        Log.d("MeterCmdService", "BMR : " + bmr);
        Log.d("MeterCmdService", "BF : " + bodyFat);
        Log.d("MeterCmdService", "muscle : " + muscle);
        Log.d("MeterCmdService", "bone : " + bone);
        Log.d("MeterCmdService", "bw : " + water);
        Log.d("MeterCmdService", "offFat : " + offFat);
        Log.d("MeterCmdService", "amr" + amr);

        return new PlainRecord(packets);
    }

    /**
     * Holds the class lock and spins until the adapter reports STATE_OFF, so the caller blocks
     * until the radio is off and other synchronized Bluetooth helpers wait too.
     */
    public synchronized static void turnOffBluetooth() {
        Log.d("BluetoothUtil", "start turnOffBlutoothModule()");
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter.isEnabled()) {
            adapter.disable();
            while (adapter.getState() != BluetoothAdapter.STATE_OFF)
                ;
            Log.d("BluetoothUtil", "Disable Bluetooth");
        }
        Log.d("BluetoothUtil", "end turnOffBlutoothModule()");
    }

    /**
     * Enable Bluetooth
     */
    public synchronized static void turnOnBluetooth() {
        Log.d("BluetoothUtil", "start turnOnBlutoothModule()");
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (!adapter.isEnabled()) {
            adapter.enable();
            while (adapter.getState() != BluetoothAdapter.STATE_ON)
                ;
            Log.d("BluetoothUtil", "Enable Bluetooth");
        }
        Log.d("BluetoothUtil", "end turnOnBlutoothModule()");
    }

    /**
     * packets and codes are parallel lists: packet i must end with the checksum of all bytes
     * before it and carry codes.get(i) at index 1. codes needs at least as many entries as
     * packets. The checksum is tested first, so a corrupt packet throws AppException even when its
     * command byte is wrong.
     */
    public static void verifyPackets(List<int[]> packets, List<Integer> codes) {
        for (int i = 0; i < packets.size(); i++) {
            int[] r = packets.get(i);
            if (r[r.length - 1] != computeChecksum(r.length - 2, r)) {
                Log.e("aaa111", "19" + ":" + "CheckSumErrException");
                throw new AppException("Verify check sum error!!");
            }
            if (packets.get(i)[1] != codes.get(i)) {
                Log.e("aaa111", "18" + ":" + (formatPacket(packets.get(i)) + " content incorrect."));
                throw new MessageException(ConvertUtils.concat(formatPacket(packets.get(i)), " content incorrect."));
            }
        }
    }

    /**
     * Prints each element in lower-case hex with no prefix or padding, e.g. {0x51, 0x5} gives
     * "[51, 5]"; an empty array gives "[]".
     */
    public static String formatPacket(int[] data) {
        StringBuffer hex = new StringBuffer("[");
        for (int i = 0; i < data.length; i++) {
            if (i != data.length - 1) {
                hex.append(Integer.toHexString(data[i]) + ", ");
            } else {
                hex.append(Integer.toHexString(data[i]));
            }
        }
        hex.append("]");
        return hex.toString();
    }

    /**
     * Only codes 0x15 to 0x19 are accepted; the packet carries the index split into low and high
     * bytes and a fixed count of 1, then gets its checksum appended. Any other code throws
     * MessageException with an empty message.
     */
    public static int[] buildDataPacket(byte code, int index) {
        int[] r;
        checkDataIndex(index);
        switch (code) {
            case 0x15:
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x19:
                r = new int[]{0x51, code, lowByte(index), highByte(index), lowByte(1), highByte(1), 0xA3};
                break;
            default:
                throw new MessageException("");
        }
        return appendChecksum(r);
    }

    @NonNull
    public static int[] buildCommand(MeterCommandType meterCommand) {
        // WakeUpMeter and any unlisted type send 0 in byte 2. ProjectCode and GetsSystemClockYear
        // produce the same packet with 2, while the month-day and hour-minute queries send 4 and
        // 6.
        return meterCommand == MeterCommandType.WakeUpMeter ? appendChecksum(new int[]{0x51, 0x22, 0, 0, 0, 0, 0xA3})
                : meterCommand == MeterCommandType.ProjectCode ? appendChecksum(new int[]{0x51, 0x22, 2, 0, 0, 0, 0xA3})
                : meterCommand == MeterCommandType.GetsSystemClockYear ? appendChecksum(new int[]{0x51, 0x22, 2, 0, 0, 0, 0xA3})
                : meterCommand == MeterCommandType.GetsSystemClockMonthAndDay
                        ? appendChecksum(new int[]{0x51, 0x22, 4, 0, 0, 0, 0xA3})
                : meterCommand == MeterCommandType.GetsSystemClockHourAndMinute
                        ? appendChecksum(new int[]{0x51, 0x22, 6, 0, 0, 0, 0xA3})
                : appendChecksum(new int[]{0x51, 0x22, 0, 0, 0, 0, 0xA3});
    }

    /**
     * Requests one stored reading: the index goes low byte first, and the user is encoded by
     * ConvertUtils.toCodeB. The Alt form below differs only in using command 0x26.
     */
    public static int[] buildMeasureRequest(int dataIndex, int uid) {
        checkDataIndex(dataIndex);
        return appendChecksum(new int[]{0x51, 0x25, lowByte(dataIndex), highByte(dataIndex), 0x00,
                ConvertUtils.toCodeB(uid), 0xA3});
    }

    public static int[] buildMeasureRequestAlt(int dataIndex, int userCode) {
        checkDataIndex(dataIndex);
        return appendChecksum(new int[]{0x51, 0x26, lowByte(dataIndex), highByte(dataIndex), 0x00,
                ConvertUtils.toCodeB(userCode), 0xA3});
    }

    /**
     * The user code goes in byte 2, so the meter receives the same packet shape as the other
     * requests.
     */
    public static int[] buildIndexRequest(int uid) {
        return appendChecksum(new int[]{0x51, 0x2B, ConvertUtils.toCodeB(uid), 0x00, 0x00, 0x00, 0xA3});
    }

    /**
     * For values up to 0xFF the value is returned as is, above that only its low eight bits; 300
     * gives 44.
     */
    public static int lowByte(int value) {
        return value > 0xFF ? value & 0xFF : value;
    }

    /**
     * Returns 0 for values up to 0xFF, otherwise the bits above the low byte; 300 gives 1.
     * checkDataIndex keeps callers within 65535, so the result fits one byte.
     */
    public static int highByte(int value) {
        return value > 0xFF ? value >> 8 : 0;
    }

    /**
     * Copies r into an array one longer and puts the checksum of all of r's elements in the last
     * slot. For {0x51, 0x22, 0, 0, 0, 0, 0xA3} the sum is 81 + 34 + 163 = 278, and 278 & 255 = 22
     * is appended.
     */
    public static int[] appendChecksum(int[] r) {
        int[] withChecksum = new int[r.length + 1];
        int checksum = computeChecksum(r.length - 1, r);
        System.arraycopy(r, 0, withChecksum, 0, r.length);
        withChecksum[r.length] = checksum;
        return withChecksum;
    }

    /** Sum of r[0..lastIndex], truncated to one byte. */
    public static int computeChecksum(int lastIndex, int[] r) {
        int result = 0;
        for (int i = 0; i <= lastIndex; i++) {
            result += r[i];
        }
        return result & 255;
    }

    /**
     * Expects a name already in lower case and matches any of three fixed substrings anywhere in
     * it; an upper-case name never matches.
     */
    public static boolean isKnownDevice(@NonNull String nameLowerCase) {
        return nameLowerCase.contains("taidoc") ||
                nameLowerCase.contains("diamond") ||
                nameLowerCase.contains("fora");
    }

    /**
     * The command byte at index 1 selects the layout. In 0x23, 0x25, 0x84 and 0x29 replies, day is
     * the low five bits of one byte and month joins its top three bits with bit 0 of the next
     * byte; the rest of that next byte, shifted right once, is the year after 2000.
     */
    public static Date parseDate(int[] r) {
        int year, month, day, hour, minute;
        switch (r[1]) {
            // Full-byte fields: the year byte is added to 2000 and month, day, hour and minute are
            // taken as they are.
            case 0x77, 0x71 -> {
                year = r[4];
                month = r[5];
                day = r[6];
                hour = r[7];
                minute = r[8];
                year += 2000;
            }
            case 0x15 -> {
                year = r[3];
                // Because + binds tighter than &, the mask applies to the joined 16-bit value,
                // giving the same month bits as the 0x25 layout in one step.
                month = ((r[3] << 8) + r[2] & 0x1F0) >> 5;
                day = r[2] & 0x1F;
                hour = r[5] & 0x1F;
                minute = r[4] & 0x3F;
                year = 2000 + (year >> 1);
            }
            case 0x25, 0x23 -> {
                day = r[2] & 0x1F;
                // Example: r[2] = 0x6F gives day 0x0F = 15 and 0x6F >> 5 = 3, and with r[3] bit 0
                // set, 8 is added for month 11.
                month = ((r[2] >> 5) + ((r[3] & 1) << 3));
                hour = r[5] & 0x1F;
                minute = r[4] & 0x3F;
                year = 2000 + (r[3] >> 1);
            }
            case 0x84 -> {
                day = r[4] & 0x1F;
                month = ((r[4] >> 5) + ((r[5] & 1) << 3));
                year = 2000 + (r[5] >> 1);
                minute = r[6] & 0x3f;
                hour = r[7] & 0x1f;
            }
            // Clock replies carry only a date, so hour and minute are forced to 0.
            case 0x29 -> {
                day = r[2] & 0x1F;
                month = ((r[2] >> 5) + ((r[3] & 1) << 3));
                year = 2000 + (r[3] >> 1);
                hour = 0;
                minute = 0;
            }
            // An unrecognised command leaves every field zero, which the lenient default Calendar
            // rolls into some valid instant instead of rejecting.
            default -> {
                day = 0;
                month = 0;
                year = 0;
                hour = 0;
                minute = 0;
            }
        }
        var cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        // The decoded month is 1-based while Calendar months start at 0, hence the subtraction.
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are cleared so that the same packet always decodes to the same
        // instant.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Joins key and dimensions, e.g. "img" with 100 by 200 gives "img_100x200".
     */
    public static String buildCacheKey(String imageKey, ImageSize size) {
        return imageKey + "_" + size.width + "x" + size.height;
    }

    /**
     * Same reference, including both null, counts as equal; otherwise a non-null a decides through
     * equals, and a null a with a non-null b is unequal.
     */
    public static boolean equalsSafe(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    /**
     * Empty; the Callback hook has no effect here.
     */
    @Override
    public void onDestroy() {

    }

    /** Writes the field length back into the header started by {@link #beginHeader}. */
    public static void finishHeader(@NonNull Parcel parcel, int headerPosition) {
        int afterValuePosition = parcel.dataPosition();
        parcel.setDataPosition(headerPosition - 4);
        parcel.writeInt(afterValuePosition - headerPosition);
        parcel.setDataPosition(afterValuePosition);
    }

    /** Writes a field header with a length placeholder and returns the position after it. */
    public static int beginHeader(Parcel parcel, int field) {
        parcel.writeInt(0xFFFF0000 | field);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /**
     * A null array writes nothing, not even a header, so readers see the field as absent.
     * Otherwise the count comes first, then each inner array, and all of it is counted in the
     * header length.
     */
    public static void writeByteArraysField(@NonNull Parcel parcel, int field, @Nullable byte[][] val) {
        if (val == null)
            return;
        final int N = val.length;
        final int tag = beginHeader(parcel, field);
        parcel.writeInt(N);
        for (int i = 0; i < N; i++) {
            parcel.writeByteArray(val[i]);
        }
        finishHeader(parcel, tag);
    }

    /**
     * Null skips the field entirely; otherwise the array is written between a beginHeader and
     * finishHeader pair so its byte length lands in the header.
     */
    public static void writeIntArrayField(@NonNull Parcel parcel, int field, @Nullable int[] val) {
        if (val == null)
            return;
        final int header = beginHeader(parcel, field);
        parcel.writeIntArray(val);
        finishHeader(parcel, header);
    }

    /**
     * The element writes itself with the given flags, and whatever it writes is covered by the
     * header length.
     */
    public static void writeParcelableField(@NonNull Parcel parcel, int field, @Nullable Parcelable val,
            int parcelableFlags) {
        if (val == null)
            return;
        int header = beginHeader(parcel, field);
        val.writeToParcel(parcel, parcelableFlags);
        finishHeader(parcel, header);
    }

    public static void writeBundleField(@NonNull Parcel parcel, int field, @Nullable Bundle val) {
        if (val == null)
            return;
        int header = beginHeader(parcel, field);
        parcel.writeBundle(val);
        finishHeader(parcel, header);
    }

    public static void writeStringField(@NonNull Parcel parcel, int field, @Nullable String val) {
        if (val == null)
            return;
        int header = beginHeader(parcel, field);
        parcel.writeString(val);
        finishHeader(parcel, header);
    }

    /**
     * Each element gets a four-byte slot: 0 for null, or for a present element the slot first
     * holds 1 and is then overwritten with the byte length the element wrote. The position is
     * restored to the end before the next element.
     */
    public static void writeParcelableArrayField(Parcel parcel, int field, Parcelable[] a, int flags) {
        if (a == null)
            return;
        int header = beginHeader(parcel, field);
        final int N = a.length;
        parcel.writeInt(N);

        for (int i = 0; i < N; i++) {
            Parcelable element = a[i];
            if (element == null) {
                parcel.writeInt(0);
            } else {
                int lengthPos = parcel.dataPosition();
                parcel.writeInt(1);
                int start = parcel.dataPosition();
                element.writeToParcel(parcel, flags);
                int end = parcel.dataPosition();
                parcel.setDataPosition(lengthPos);
                parcel.writeInt(end - start);
                parcel.setDataPosition(end);

            }
        }

        finishHeader(parcel, header);
    }

    /**
     * Same layout as the Parcelable array writer, but every element is cast to Parcelable, so a
     * non-Parcelable entry throws ClassCastException, and flags are always 0.
     */
    public static void writeListField(Parcel parcel, int field, List a) {
        if (a == null)
            return;
        int tag = beginHeader(parcel, field);
        final int N = a.size();
        parcel.writeInt(N);
        for (int i = 0; i < N; i++) {
            Parcelable element = (Parcelable) a.get(i);
            if (element == null) {
                parcel.writeInt(0);
            } else {
                int lengthPos = parcel.dataPosition();
                parcel.writeInt(1);
                int start = parcel.dataPosition();
                element.writeToParcel(parcel, 0);
                int end = parcel.dataPosition();
                parcel.setDataPosition(lengthPos);
                parcel.writeInt(end - start);
                parcel.setDataPosition(end);
            }
        }
        finishHeader(parcel, tag);
    }

    /**
     * Packs the field id into the low 16 bits and the length into the high 16 bits of one int, so
     * both must fit in 16 bits to stay apart.
     */
    public static void writeShortHeader(@NonNull Parcel parcel, int field, int dataLength) {
        parcel.writeInt(field | (dataLength << 16));
    }

    /**
     * Returns -1 when the permission is denied or the uid has no package, -2 when the app-op check
     * does not allow it, and 0 otherwise. A permission with no matching app op counts as granted
     * once the plain permission check passes.
     */
    public static int checkOpPermission(@NonNull Context context, @NonNull String permission, int pid, int uid, @Nullable String packageName) {
        if (context.checkPermission(permission, pid, uid) == -1) {
            return -1;
        }

        String op = AppOpsManager.permissionToOp(permission);
        if (op == null) {
            return 0;
        }

        if (packageName == null) {
            // Without a package name the first package that shares the uid is used for the app-op
            // check.
            String[] packages = context.getPackageManager().getPackagesForUid(uid);
            if (packages == null || packages.length <= 0) {
                return -1;
            }
            packageName = packages[0];
        }

        AppOpsManager aom = context.getSystemService(AppOpsManager.class);
        if (aom.noteProxyOpNoThrow(op, packageName) != 0) {
            return -2;
        }
        return 0;
    }

    private static final String AES_TAG = "AES128Utils";

    @NonNull
    public static byte[] encryptAes128(@NonNull byte[] key, @NonNull String data) {
        // Only 16-byte keys pass this check, fixing the cipher at AES-128.
        if (key != null && key.length != 16) {
            throw new RuntimeException("key length must be 16");
        }
        try {
            byte[] input = data.getBytes("ASCII");
            // zero-padded up to a multiple of the 16-byte block size
            byte[] clear = new byte[(int) Math.ceil(input.length / 16.0) * 16];
            int len = input.length;
            for (int i = 0; i < len; i++) {
                clear[i] = input[i];
            }

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            // ECB with no padding: each 16-byte block is encrypted on its own and the output
            // length equals the padded input length.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            return cipher.doFinal(clear);
        } catch (Exception exc) {
            // Every failure, including an unsupported encoding or a cipher error, is logged and
            // rethrown unchecked, so callers see no checked exception.
            Log.e(AES_TAG, exc.getMessage(), exc);
            throw new RuntimeException(exc);
        }
    }

    @NonNull
    public static String decryptAes128(@NonNull byte[] key, @NonNull byte[] clear) {
        if (key != null && key.length != 16) {
            throw new RuntimeException("key length must be 16");
        }
        try {
            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, spec);

            byte[] deciphered = cipher.doFinal(clear);
            // strip trailing zero padding
            int length = 0;
            // Scans back to the last non-zero byte and keeps everything up to it, so text that
            // itself ends in NUL characters does not round-trip, and all-zero output yields an
            // empty string.
            for (int i = deciphered.length - 1; i >= 0; i--) {
                if (deciphered[i] != 0) {
                    length = i + 1;
                    break;
                }
            }
            byte[] trimmed = new byte[length];
            for (int i = 0; i < length; i++) {
                trimmed[i] = deciphered[i];
            }
            return new String(trimmed, "ASCII");
        } catch (Exception exc) {
            Log.e(AES_TAG, exc.getMessage(), exc);
            throw new RuntimeException(exc);
        }
    }

    @NonNull
    public static String formatUnitValue(double value, @Nullable Resources res) {
        // Without resources the unit is empty, so the result still ends with a space, e.g. 1.5
        // gives "1.500 ".
        String unit = res != null ? res.getString(R.string.unit_sh_00) : "";
        return MeterUtils.formatDecimal("#0.000", value) + " " + unit;
    }

    /**
     * Synchronized on the class, the same lock the on and off helpers take, so the lazy fill of
     * the shared field happens once. Throws DataException when the device has no adapter.
     */
    public synchronized static BluetoothAdapter getBluetoothAdapter() {
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (adapter == null) {
            Log.e("BluetoothUtil", "Mobile device does not support Bluetooth.");
            throw new DataException("Mobile device does not support Bluetooth.");
        }
        return adapter;
    }

    public static BluetoothDevice getRemoteDevice(@NonNull String address) {
        try {
            BluetoothAdapter adapter = getBluetoothAdapter();
            turnOnBluetooth();
            // The platform accepts only upper-case hex in addresses, so lower-case input is
            // normalised before the lookup.
            address = address.toUpperCase();
            return adapter.getRemoteDevice(address);
        } catch (Exception exc) {
            Log.e("BluetoothUtil", "Search remote Bluetooth device fail.", exc);
            throw new BluetoothSearchException("Search remote Bluetooth device fail.");
        }
    }

    @NonNull
    public static ArrayList getBondedDevices() {
        try {
            BluetoothAdapter adapter = getBluetoothAdapter();
            turnOnBluetooth();
            ArrayList devices = new ArrayList();
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            if (bondedDevices.size() > 0) {
                for (BluetoothDevice device : bondedDevices) {
                    devices.add(device);
                }
            }
            return devices;
        } catch (Exception exc) {
            Log.e("BluetoothUtil", "Search remote Bluetooth device fail.", exc);
            throw new BluetoothSearchException("Search remote Bluetooth device fail.");
        }
    }

    @NonNull
    public static PressureUnit getPressureUnit(Context context) {
        // Only the stored value "0" selects mmHg; any other stored value selects kPa.
        String unit = String.valueOf(PrefsStore.restore(context, "PRESSURE_UNIT", "0"));
        return unit.equals("0") ? PressureUnit.mmHg : PressureUnit.Kpa;
    }

    public static String formatPressure(double value, @NonNull PressureUnit pressureUnit) {
        switch (pressureUnit) {
            case mmHg:
                return MeterUtils.formatDecimal("###", value);
            case Kpa:
                // kPa is the value divided by 7.5 and floored to one decimal, not rounded: 125
                // gives 16.666..., then floor(166.66...) / 10 = 16.6.
                final double conv = 7.5;
                double pressureValue = Math.floor(value / conv * 10.0) / 10.0;
                return MeterUtils.formatDecimal("#0.0", pressureValue);
            default:
                return "";
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Nullable
    public FilterInputStream openUriStream(@NonNull URI uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme) || "ftp".equals(scheme)) {
            URLConnection conn = uri.toURL().openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(20000);
            return new FlushedInputStream(new BufferedInputStream(conn.getInputStream()));
        }
        if ("file".equals(scheme)) {
            return new BufferedInputStream(uri.toURL().openStream());
        }
        return null;
    }

}
