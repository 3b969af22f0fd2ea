/*
 * Static helpers for a Bluetooth meter link, plus a few formatting and UI utilities. The main path
 * starts in getMeterForDevice. It either takes a fixed default record for two device names or runs
 * detectMeter, which wakes the meter and reads its revision or project info. It then passes the
 * resulting NamedRecord to createMeterByType, which picks and configures a MeterCommand
 * implementation. Every exchange goes through the caller's BluetoothConnection, and failures
 * surface as RetryExceededException, MessageException or UnsupportedMeterModelException.
 */
package meter;

import app.bluetooth.BluetoothConnection;
import app.bluetooth2.SessionReader;
import app.bluetooth2.SimpleRequest;
import app.bluetooth2.MeterCommand;
import app.bluetooth2.MeterCommandDevice;
import app.bluetooth2.MeterRecordDevice;
import app.bluetooth2.HistoryRequest;
import app.bluetooth2.SegmentReadRequest;
import app.bluetooth2.SegmentRequest;
import app.error.AppException;
import app.error.MessageException;
import app.error.RetryExceededException;
import app.error.UnsupportedMeterModelException;
import app.meter.MeterUtil;

import image.ImageSize;

import types.MeterCommandType;
import types.MeterModel;

import app.records.IntTriple;
import app.records.IntTripleRecord;
import app.records.NamedRecord;
import app.records.StoredRecord;

import widget.HintProvider;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class MeterUtils {
    public static Context appContext;
    public static Boolean supported;

    // format number by rule
    public static String formatDecimal(String type, double input){

        // type is a DecimalFormat pattern formatted with the default locale's symbols; with
        // HALF_UP, formatDecimal("0.0", 1.25) gives "1.3", where the default HALF_EVEN would give
        // "1.2".
        DecimalFormat decimalFormat = new DecimalFormat(type);
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        return decimalFormat.format(input);
    }

    /**
     * Returns a configured meter, or null when detection yields no record or createMeterByType
     * finds no match for the name.
     */
    public static MeterCommand getMeterForDevice(BluetoothConnection connection){
        try {
            NamedRecord info = null;
            // The two names are compared case-insensitively and skip all detection traffic, so
            // those devices never receive the wake-up or revision commands.
            if (connection.connectedName != null
                    && (connection.connectedName.equalsIgnoreCase("knv v125") || connection.connectedName.equalsIgnoreCase("diamond balance"))) {
                info = createDefaultMeter();
            } else {
                info = detectMeter(connection);
            }

            return info != null ? createMeterByType(info, connection) : null;
        } catch (RetryExceededException retryExceededException) {
            throw new RetryExceededException();
        } catch (MessageException e) {
            throw new UnsupportedMeterModelException();
        } catch (UnsupportedMeterModelException e) {
            throw new UnsupportedMeterModelException();
        }
    }
    /**
     * Builds a record with no items, count 2, and a name made of the two constant bytes as four
     * uppercase hex digits. The four-character length lets it pass the length check in
     * createMeterByType's fallback if no enum constant matches.
     */
    public static NamedRecord createDefaultMeter(){
        ArrayList items = new ArrayList<>();
        String name = String.format("%02X%02X", 0x25, 0x99);
        return new NamedRecord(items,name,2);
    }

    /**
     * Wakes the meter, then asks for its revision info, falling back to the project code when the
     * revision name is "00". It returns the parsed record, or null when every revision reply was
     * the retry marker. It throws MessageException when a reply could not be parsed.
     */
    public static NamedRecord detectMeter(BluetoothConnection connection){
        int[] sent;
        NamedRecord info = null;

        int[] dataBlock = null;
        // At most two wake-up attempts; only a reply of exactly 8 values ends the loop early, and
        // a short or long reply triggers the second try.
        for (int i = 0; i < 2; i++) {
            try {
                sent = MeterUtil.buildCommand(MeterCommandType.WakeUpMeter);
                dataBlock = connection.sendAndReceive(sent.length, sent);
                if (dataBlock.length != 8) {
                    continue;
                }
            } catch (Exception e) {
                // ignore the failure and go on with the detection
            }
            // Also reached after an exception, so a failed wake-up is not retried and detection
            // proceeds anyway.
            break;
        }

        // response that could not be understood, reported after the loop
        int[] errorBlock = null;
        // At most two revision requests; info is cleared at the top so a retried pass cannot leave
        // a stale record behind.
        for (int i = 0; i < 2; i++) {
            info = null;
            try {
                // ask for the revision info
                sent = MeterUtil.appendChecksum(new int[]{81, 36, 0, 0, 0, 0, 163});
                dataBlock = connection.sendAndReceive(sent.length, sent);
                // A reply whose second value is 84 is retried; if both replies carry it, the loop
                // ends with info and errorBlock null and the method returns null.
                if (dataBlock[1] == 84) {
                    continue;
                }

                info = MeterUtil.parseRevisionInfo(dataBlock);
                if (!info.name.equals("00")) {
                    break;
                }

                // revision "00": read the project code instead
                int[] projectBlock;
                try {
                    sent = MeterUtil.buildCommand(MeterCommandType.ProjectCode);
                    projectBlock = connection.sendAndReceive(sent.length, sent);
                } catch (MessageException e) {
                    // If the project-code exchange fails, info still holds the revision record
                    // named "00", and that record is returned.
                    break;
                }

                // Cleared before parsing so that a parse failure leaves info null while errorBlock
                // records the reply.
                info = null;
                try {
                    info = MeterUtil.parseProjectInfo(projectBlock);
                } catch (MessageException e) {
                    errorBlock = projectBlock;
                }

                break;
            } catch (RetryExceededException e) {
                throw new RetryExceededException();
            } catch (MessageException e) {
                // dataBlock may hold the wake-up reply here if the revision exchange threw before
                // assigning it.
                errorBlock = dataBlock;
                break;
            } catch (AppException e) {
                // AppException subtypes other than the two caught above pass through unchanged,
                // while any other exception becomes UnsupportedMeterModelException.
                throw e;
            } catch (Exception e) {
                throw new UnsupportedMeterModelException();
            }
        }//end of for
        // Only set by a failed parse, so one unreadable reply turns detection into a
        // MessageException carrying the packet dump.
        if (errorBlock != null) {
            StringBuilder errorMessage = new StringBuilder()
                    .append("wrong cmd in detect meter: ")
                    .append(MeterUtil.formatPacket(errorBlock));
            throw new MessageException(errorMessage.toString());
        }

        return info;
    }

    /**
     * Maps the record's name to a MeterCommand built on the same connection with info.count. It
     * returns null for a recognised model with no case here, or for a fallback first digit it does
     * not handle.
     */
    public static MeterCommand createMeterByType(NamedRecord info, BluetoothConnection connection){
        MeterCommand meter;
        try {
            // valueOf throws IllegalArgumentException for a name with no matching constant, which
            // sends control to the fallback below. Any IllegalArgumentException raised by a
            // constructor in the switch lands there too.
            MeterModel model = MeterModel.valueOf("TD" + info.name);
            // The switch is on ordinal, so the mapping depends on the declaration order of
            // MeterModel. Ordinals with no case here, such as 30, 33 or any above 38, give a null
            // meter.
            switch (model.ordinal()) {
                case 0:
                    meter = new MeterCommandDevice(connection, info.count, 50, 100, 5000, 3, 11);
                    break;
                case 1:
                case 4:
                    meter = new MeterCommandDevice(connection, info.count, 50, 100, 5000, 3, 0);
                    break;
                case 2:
                    meter = new MeterCommandDevice(connection, info.count, 50, 100, 5000, 3, 12);
                    break;
                case 3:
                case 24:
                    meter = new MeterCommandDevice(connection, info.count, 50, 100, 5000, 3, 13);
                    break;
                case 5:
                case 6:
                    meter = new SegmentRequest(connection, info.count, 1, 550, 0);
                    break;
                case 7:
                case 8:
                case 9:
                case 13:
                    meter = new MeterRecordDevice(connection, info.count, 50, 5000);
                    break;
                case 10:
                case 11:
                case 12:
                    meter = new SegmentRequest(connection, info.count, 50, 5000, 3);
                    break;
                case 14:
                    meter = new SegmentRequest(connection, info.count, 50, 5000, 1);
                    break;
                case 15:
                case 16:
                    meter = new SegmentReadRequest(connection, info.count, 50, 5000, 1);
                    break;
                case 17:
                    meter = new SegmentRequest(connection, info.count, 50, 5000, 2);
                    break;
                case 18:
                case 19:
                    meter = new SegmentRequest(connection, info.count, 50, 5000, 3);
                    break;
                case 20:
                case 21:
                    meter = new MeterCommandDevice(connection, info.count, 50, 100, 5000, 3, 8);
                    break;
                case 22:
                    meter = new MeterCommandDevice(connection, info.count, 50, 100, 5000, 3, 9);
                    break;
                case 23:
                    int clockMode;
                    // Only this model needs an extra exchange at creation: the clock reply's
                    // counter selects the last constructor argument, 2 when it is 3 and 10
                    // otherwise.
                    int[] data = MeterUtil.appendChecksum(new int[]{0x51,0x29,0,0,0,0,0xA3});
                    data = connection.sendAndReceive(data.length, data);
                    clockMode = MeterUtil.parseClockInfo(data).counter;
                    if (clockMode == 3) {
                        meter = new MeterCommandDevice(connection, info.count, 50, 100, 5000, 3, 2);
                    } else {
                        meter = new MeterCommandDevice(connection, info.count, 50, 100, 5000, 3, 10);
                    }
                    break;
                case 25:
                    meter = new MeterCommandDevice(connection, info.count, 50, 100, 5000, 3, 3);
                    break;
                case 26:
                    meter = new MeterCommandDevice(connection, info.count, 50, 100, 5000, 3, 7);
                    break;
                case 27:
                    meter = new MeterCommandDevice(connection, info.count, 50, 100, 5000, 15, 14);
                    break;
                case 28:
                    meter = new MeterCommandDevice(connection, info.count, 50, 100, 5000, 15, 15);
                    break;
                case 29:
                    meter = new SimpleRequest(connection, info.count, 50, 100, 5000, 15, 14);
                    break;
                case 31:
                case 32:
                case 34:
                    meter = new MeterCommandDevice(connection, info.count, 50, 100, 5000, 3, 4);
                    break;
                case 35:
                    SessionReader sessionReader = new SessionReader(connection, info.count, 50, 100, 5000, 3);
                    meter = sessionReader;
                    // The mode is set after construction but before the reader is returned, so
                    // callers always get it configured.
                    sessionReader.setMode(0, 2);
                    break;
                case 36:
                    meter = new HistoryRequest(connection, info.count, 50, 100, 5000, 3, 4);
                    break;
                case 37:
                    meter = new MeterCommandDevice(connection, info.count, 50, 100, 5000, 3, 5);
                    break;
                case 38:
                    MeterCommandDevice device = new MeterCommandDevice(connection, info.count, 50, 100, 5000, 3, 6);
                    // Reads the storage block, then fetches the record at the index in its second
                    // field and the device's limits, writing each value to the log. These reads
                    // make extra round trips before the device is returned.
                    IntTripleRecord storage = device.readDataBlock(1);
                    int index = storage.second;
                    Log.e("0901", "storage count=" + index);
                    Log.e("0901", "index=" + storage.third);
                    StoredRecord record = device.getStoredRecord(index);
                    Log.e("0901", "Fev1_6Percent=" + record.packet22Word);
                    Log.e("0901", "Fev1Interval=" + record.packet22Byte4);
                    Log.e("0901", "Fev1=" + record.packet22Byte5);
                    Log.e("0901", "Fev1Percent=" + record.packet23Word1);
                    Log.e("0901", "Fev6=" + record.packet23Word2);
                    Log.e("0901", "PefPercent=" + record.packet24Word1);
                    Log.e("0901", "CopdInterval=" + record.packet24Word2);
                    Log.e("0901", "PefInterval=" + record.packet25Byte2);
                    Log.e("0901", "Pef=" + record.packet25Byte3);
                    IntTriple deviceInfo = device.getDeviceInfo();
                    Log.e("0901", "Fev1LowerLimit=" + deviceInfo.third);
                    Log.e("0901", "Fev1MidLimit=" + deviceInfo.second);
                    Log.e("0901", "Fev1UpperLimit=" + deviceInfo.first);
                    ImageSize lowerSize = device.getLowerLimit();
                    Log.e("0901", "Fev1Standard=" + lowerSize.width);
                    Log.e("0901", "PefStandard=" + lowerSize.height);
                    ImageSize upperSize = device.getUpperLimit();
                    Log.e("0901", "default Fev1Standard=" + upperSize.width);
                    Log.e("0901", "default PefStandard=" + upperSize.height);
                    meter = device;
                    break;
                default:
                    meter = null;
                    break;
            }
        } catch (IllegalArgumentException e) {
            // unknown model: choose the meter by the first digit of the name
            String name = info.name;
            // The fallback needs a four-character name; an empty, null or other-length name is
            // logged and rejected.
            if (TextUtils.isEmpty(name) || name.length() != 4) {
                Log.e("MeterManager", "not support meter", e);
                throw new UnsupportedMeterModelException();
            }
            // Only the first character is parsed, so "3210" gives 3; a non-digit first character
            // throws NumberFormatException out of this catch block.
            int value = Integer.valueOf(name.substring(0, 1));
            if (1 == value) {
                meter = new MeterCommandDevice(connection, info.count, 50, 100, 5000, 3, 3);
            } else if (2 == value) {
                meter = new MeterCommandDevice(connection, info.count, 50, 100, 5000, 3, 4);
            } else if(3 == value) {
                // Within the 3 series, names starting with "32" get last argument 0 and the rest
                // get 1, e.g. "3210" gives 0 and "3510" gives 1.
                meter = name.startsWith("32") ? new MeterCommandDevice(connection, info.count, 50, 100, 5000, 3, 0)
                        : new MeterCommandDevice(connection, info.count, 50, 100, 5000, 3, 1);
            } else if(4 == value) {
                meter = new MeterRecordDevice(connection, info.count, 50, 5000);
            } else if(8 == value) {
                meter = new MeterCommandDevice(connection, info.count, 50, 100, 5000, 15, 15);
            } else {
                // First digits 0, 5, 6, 7 and 9 have no mapping and yield a null meter.
                meter = null;
            }
        }
        return meter;
    }

    public static int[] readSettings(BluetoothConnection connection){
        try {
            // Returns the connection's raw read; only RetryExceededException is caught and
            // replaced by a new instance.
            return connection.read();
        } catch(RetryExceededException e) {
            throw new RetryExceededException();
        }
    }

    /**
     * Appends a short identity tag, for example "Foo{1b6d3586": the class's simple name, an
     * opening brace, then the identity hash in hex.
     */
    public static void appendObjectInfo(Object obj,StringBuilder buffer){
        if(obj == null) {
            buffer.append("null");
        } else {
            String name = obj.getClass().getSimpleName();
            int length = name.length();
            // getSimpleName is empty for anonymous classes, so the binary name is used instead
            // with its package prefix removed, e.g. "a.b.Foo$1" becomes "Foo$1".
            if(length<=0) {
                // fall back to the full class name
                name = obj.getClass().getName();
                int lastSeparator = name.lastIndexOf('.');
                if(lastSeparator>0) {
                    // skip the package name
                    name = name.substring(lastSeparator + 1);
                }
            }
            buffer.append(name);
            buffer.append('{');
            buffer.append(Integer.toHexString(System.identityHashCode(obj)));
        }
    }

    /**
     * A null locale gives the language of Locale.US, "en". Chinese locales keep region and script,
     * other locales keep only the language, e.g. fr_FR becomes "fr".
     */
    public static String getLanguageCode(Locale locale){
        String code;
        Locale fallback;

        fallback = Locale.US;
        code = fallback.getLanguage();
        if(locale!=null) {
            String language = locale.getLanguage();
            String chinese = Locale.CHINESE.getLanguage();
            if(language.equals(chinese)) {
                code = locale.toString();
            } else {
                code = locale.getLanguage();
            }
        }

        String suffix = "_#Hant";
        // Locale.toString renders a Traditional Chinese script as a "_#Hant" suffix, e.g.
        // "zh_TW_#Hant", which is removed here to give "zh_TW".
        if(code.contains(suffix)) {
            code = code.replace(suffix,"");
        }
        return code;
    }

    public static boolean isBusyStatus(int[] response) {
        boolean isBusy = false;
        if (response != null) {
            // The array must hold at least two values, since index 1 is read unconditionally; an
            // empty or one-element array throws ArrayIndexOutOfBoundsException.
            int responseCmd = response[1];
            switch(responseCmd) {
                case 71:
                case 72:
                case 75:
                case 76:
                    isBusy = true;
                default:
                    break;
            }
        }
        return isBusy;
    }

    // take the hint text from the nearest parent that provides one
    public static void applyHintText(InputConnection inputConnection, EditorInfo outAttrs, TextView textView){
        // Runs only when an input connection exists and no hint is already set, so an existing
        // hint is never overwritten.
        if (inputConnection != null && outAttrs.hintText == null) {
            ViewParent parent = textView.getParent();
            // The walk stops at the first ancestor that is not a View; the nearest HintProvider
            // wins even if its hint is null.
            while (parent instanceof View) {
                if (parent instanceof HintProvider) {
                    outAttrs.hintText = ((HintProvider) parent).getHint();
                    break;
                }
                parent = parent.getParent();
            }
        }
    }

    public static void sendPowerLevel(final BluetoothConnection connection, int level) {
        try {
            // level goes into the fifth slot of the seven-value frame before the checksum is
            // appended; the frame's first and last values match the other commands.
            connection.write(MeterUtil.appendChecksum(new int[]{0x51, 'C', 0, 0, level, 0, 0xA3}));
        } catch (RetryExceededException e) {
            throw new RetryExceededException();
        }
    }

    public static void sendReset(final BluetoothConnection connection) {
        // Same frame shape as sendPowerLevel with all payload slots zero; exceptions from write
        // are not caught here.
        connection.write(MeterUtil.appendChecksum(new int[]{0x51, 'P', 0, 0, 0, 0, 0xA3}));
    }

    /**
     * Maps the four accepted priority codes to their names; any other value throws
     * IllegalArgumentException rather than returning a default.
     */
    public static String getPriorityName(int priority) {
        switch (priority) {
            case 100:
                return "HIGH_ACCURACY";
            case 102:
                return "BALANCED_POWER_ACCURACY";
            case 104:
                return "LOW_POWER";
            case 105:
                return "PASSIVE";
        }
        throw new IllegalArgumentException();
    }
}
