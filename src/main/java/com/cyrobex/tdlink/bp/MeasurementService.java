/*
 * Runs one live blood-pressure measurement over an open meter link. The service owns a handler on
 * the main looper. A MeasurementThread reads frames in a loop, turns each into a message code and
 * text, and at the end stores the result and writes the sample CSV. State crosses threads through
 * static fields: the measuring flag, errorCode, the last code and the eleven export lists.
 * meterLink and deviceAddress must be set before the thread starts, and onCreate must have run so
 * the handler exists.
 */
package com.cyrobex.tdlink.bp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.bluetooth.BluetoothConnection;
import app.date.DatabaseHelper;
import app.date.ExportUtils;
import app.date.PrefsStore;
import app.demo.ConvertUtils;
import app.medical.DataAccess;
import app.meter.MeterUtil;
import app.records.MeasurementRecord;
import app.storage.ProfileRecord;

import meter.MeterUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Live measurement, built like ImportMeterRecordService: MeasurementDialogFragment binds it, fills
 * the instance fields and starts one MeasurementThread. The thread reads the frames the meter sends
 * on its own while it measures (BluetoothConnection.read()) and posts each step to MeasureHandler,
 * which keeps lastEventWhat, posts notification 1387 while MeasurementActivity is not shown and
 * broadcasts com.cyrobex.tdlink.bp.ACTION with the String extra MEASUREMENT_MESSAGE.
 *
 * Frames from the meter (CS = sum of the bytes before it & 0xFF; byte 0x51 first, 0xA5 before CS):
 * - pressure, 8 bytes, while the cuff inflates:  51 48 PL PH 00 00 A5 CS
 *   cuff pressure in mmHg = (PH & 1) << 8 | PL
 * - sample, 16 bytes, while the cuff deflates:   51 48 PH PL SN PK 00 00 A0 A1 B0 B1 00 00 A5 CS
 *   cuff (DC) pressure = (PH & 1) << 8 | PL; SN sample number (0-255, wraps); PK 1 on the sample of
 *   a pulse peak, else 0; A = Point_0 and B = Point_1 of the pulse wave, low byte first (0-3000).
 * - seconds, 8 bytes:                            51 47 SS 00 00 00 A5 CS
 *   SS seconds the meter counts before it starts the next step (shown as they come)
 * - result, 16 bytes, ends the measurement:      51 47 SH SL DI PU FL 00 00 00 00 00 00 00 A5 CS
 *   systolic = (SH & 1) << 8 | SL, diastolic DI, pulse PU; FL bit 0 irregular heartbeat, bit 1 AF.
 * Other frames (such as the 51 54 status) are passed over.
 *
 * Each 16-byte sample adds one row to the eleven export lists (the CSV columns of ExportUtils, in
 * order: SN, DC_Pressure, Peak, Point_0, Point_1, then Point_0/Point_1 of the samples SN-1, SN-2 and
 * SN-3, 0 before the first ones). The result is stored like an imported reading, with the samples'
 * wave, peaks, pressures and numbers, and the lists are written to a CSV by ExportUtils.
 *
 * Message codes (what), in the order of MeasurementDialogFragment's filter: 1 READY_START_MEASUREMENT,
 * 2 UNKNOWN_EXCEPTION, 3 EXCEED_RETRY_TIMES, 4 MEASURING ("pressure:Point_0:Point_1:1" for a sample,
 * "pressure:0:0:0" for a pressure frame), 5 MEASURING_SECOND (the seconds), 6 MEASUREMENT_SUCCESSFUL,
 * 7 COMMUICATION_TIMEOUT, 8 FINISH_MEASUREMENT, 9 BT_NOT_ENABLED_EXCEPTION, 10 NOT_SUPPORT_METER,
 * 11 TURN_OFF_METER with the end status: -1 stopped by the user, 1 the link was lost before the first
 * pressure frame, 4 lost while measuring, 14 no frame in time, 10 frames came but none of the above.
 */
public class MeasurementService extends Service {
    // Reads without a frame (each up to the link's timeout) before the measurement gives up
    public static final int MAX_EMPTY_READS = 3;

    public static boolean serviceBound;
    /**
     * True from the start of run until its finally block, so it is false again after a result, an
     * error or a stop.
     */
    public static boolean measuring;
    public static boolean paused;
    public static MeasurementThread currentThread;
    /**
     * Written on the main thread by MeasureHandler, so it lags behind a posted code until the
     * handler runs.
     */
    public static int lastEventWhat;
    // -1 while no measurement has ended in an error that its screen still has to show
    public static int errorCode = -1;

    /**
     * Filled one row per sample by addSample. All eleven lists grow together, so index n in each
     * belongs to the same sample.
     */
    public static List<Integer> sampleNumbers;
    public static List<Integer> cuffPressures;
    public static List<Integer> peakFlags;
    public static List<Integer> point0Values;
    public static List<Integer> point1Values;
    public static List<Integer> prevPoint0Values;
    public static List<Integer> prevPoint1Values;
    public static List<Integer> prev2Point0Values;
    public static List<Integer> prev2Point1Values;
    public static List<Integer> prev3Point0Values;
    public static List<Integer> prev3Point1Values;

    public final LocalBinder binder = new LocalBinder();
    public MeasureHandler handler;
    public ServiceConnection connection;
    public FragmentActivity context;
    public FragmentManager fragmentHost;
    /**
     * Must already be connected when the thread starts; run reads it without a null check.
     */
    public BluetoothConnection meterLink;
    public String deviceAddress;
    public int measurementMode;
    public boolean listenMode;
    public boolean bleMode;

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final void onCreate() {
        // The handler is created here, so the thread can post as soon as it runs. The channel must
        // exist before notify builds a notification on API 26 and later.
        handler = new MeasureHandler(this);
        ImportMeterRecordService.createNotificationChannel(this);
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        // A running thread ends on its own; only the static reference and the error are dropped.
        currentThread = null;
        // Unbinding also drops an error not yet shown, so a new bind starts from -1.
        errorCode = -1;
        return super.onUnbind(intent);
    }

    public final class LocalBinder extends Binder {
        public MeasurementService getService() {
            return MeasurementService.this;
        }
    }

    /**
     * Runs on the main looper: keeps the last code, shows the notification and sends the broadcast.
     */
    public static final class MeasureHandler extends Handler {
        public static final String[] ACTIONS = {"", "READY_START_MEASUREMENT", "UNKNOWN_EXCEPTION",
                "EXCEED_RETRY_TIMES", "MEASURING", "MEASURING_SECOND", "MEASUREMENT_SUCCESSFUL",
                "COMMUICATION_TIMEOUT", "FINISH_MEASUREMENT", "BT_NOT_ENABLED_EXCEPTION",
                "NOT_SUPPORT_METER", "TURN_OFF_METER"};
        public final WeakReference<MeasurementService> serviceRef;

        public MeasureHandler(MeasurementService service) {
            // Bound to the main looper, so handleMessage runs on the UI thread whichever thread
            // posts.
            super(Looper.getMainLooper());
            // Weak, so a queued message cannot keep a destroyed service alive; such a message is
            // simply dropped.
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public final void handleMessage(Message message) {
            MeasurementService service = serviceRef.get();
            if (service == null) {
                return;
            }
            String text = message.obj == null ? "" : message.obj.toString();
            // Stored before the notification and the broadcast, so a screen that reads
            // lastEventWhat in its receiver sees this code.
            lastEventWhat = message.what;
            // While the measurement screen is shown, no notification is posted for the step.
            if (!MeasurementActivity.resumed) {
                service.notify(message.what);
            }
            // what indexes ACTIONS, so codes must stay in 1..11 and in this order; for example, 6
            // sends the action that ends in MEASUREMENT_SUCCESSFUL.
            Intent broadcast = new Intent("com.cyrobex.tdlink.bp." + ACTIONS[message.what]);
            broadcast.putExtra("MEASUREMENT_MESSAGE", text);
            service.getApplicationContext().sendBroadcast(broadcast);
        }
    }

    // Notification 1387; a tap opens the measurement screen with the code as STATE
    public final void notify(int what) {
        Intent intent = new Intent(this, MeasurementActivity.class);
        intent.putExtra("START_BY_MEASUREMENT_SERVICE", true);
        intent.putExtra("STATE", what);
        // These extras let the screen reopen on this meter and mode, in the state of the code.
        intent.putExtra("METER_MAC_ADDRESS", deviceAddress);
        intent.putExtra("MEASUREMENT_MODE", measurementMode);
        intent.putExtra("BLE_MODE", bleMode);
        intent.putExtra("IS_MEASURING", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // FLAG_UPDATE_CURRENT puts this code's extras in; API 31+ also needs FLAG_IMMUTABLE
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ImportMeterRecordService.CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ft01);
        builder.setAutoCancel(true);
        builder.setContentTitle(getString(R.string.meter_notification_title));
        builder.setContentText(getString(what == 4 ? R.string.measurement_measuring : R.string.app_name));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a tap always
        // carries the latest code.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        // Codes 8 and 11 end the measurement, so their notification shows no running progress bar.
        if (what != 8 && what != 11) {
            builder.setProgress(0, 0, true);
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1387, builder.build());
    }

    /**
     * One measurement: reads frames until the result, a stop (stopRequest 1 = Stop button, 2 = link
     * lost) or MAX_EMPTY_READS reads without a frame.
     */
    public final class MeasurementThread extends Thread {
        public final MeasurementService service = MeasurementService.this;
        /**
         * Read once per loop pass; volatile, so a value written by another thread is seen on the
         * next pass.
         */
        public volatile int stopRequest;
        // Point_0/Point_1 of the last three samples, newest first
        public final int[] previousPoints = new int[6];
        public final ArrayList<Integer> wave = new ArrayList<>();
        public final ArrayList<Integer> peaks = new ArrayList<>();
        public final ArrayList<Integer> pressures = new ArrayList<>();
        public final ArrayList<Integer> numbers = new ArrayList<>();

        @Override
        public final void run() {
            measuring = true;
            errorCode = -1;
            // The lists are renewed before the first frame, so this run's rows never mix with the
            // previous run's.
            newExportLists();
            post(1, "");
            int status = -1;
            boolean pressureSeen = false;
            boolean otherFrames = false;
            int emptyReads = 0;
            try {
                while (true) {
                    // Checked before each read, so a stop takes effect within one read.
                    if (stopRequest == 1) {
                        // Stop button: the meter is turned off
                        MeterUtils.sendReset(meterLink);
                        // status stays -1, so the end message 11 carries -1 and errorCode is
                        // reset.
                        break;
                    }
                    if (stopRequest == 2 || !meterLink.isConnectedState()) {
                        // 1 when no pressure or sample frame has come yet, 4 once the cuff is
                        // working.
                        status = pressureSeen ? 4 : 1;
                        break;
                    }
                    int[] frame = meterLink.read();
                    if (frame == null) {
                        // Any frame resets the count, so only MAX_EMPTY_READS empty reads in a row
                        // end the loop. The status is 10 if an unrecognised frame came earlier;
                        // otherwise it is 14 and COMMUICATION_TIMEOUT (7) is posted too.
                        if (++emptyReads >= MAX_EMPTY_READS) {
                            status = otherFrames ? 10 : 14;
                            if (status == 14) {
                                post(7, "");
                            }
                            break;
                        }
                        continue;
                    }
                    emptyReads = 0;
                    // Frames are told apart by byte 1 and their length. For example, 51 48 2C 01
                    // 00 00 A5 CS gives (0x01 & 1) << 8 | 0x2C = 300 mmHg.
                    if (frame[1] == 0x48 && frame.length == 8) {
                        pressureSeen = true;
                        post(4, formatPressure(((frame[3] & 1) << 8) | frame[2]) + ":0:0:0");
                    } else if (frame[1] == 0x48 && frame.length == 16) {
                        pressureSeen = true;
                        addSample(frame);
                    } else if (frame[1] == 0x47 && frame.length == 8) {
                        post(5, String.valueOf(frame[2]));
                    } else if (frame[1] == 0x47 && frame.length == 16) {
                        // The steps run as store, SUCCESSFUL, CSV export, FINISH. The return skips
                        // message 11, and errorCode keeps the -1 set at the start.
                        saveResult(frame);
                        post(6, "");
                        ExportUtils.startExport(getApplicationContext());
                        post(8, "");
                        return;
                    } else {
                        otherFrames = true;
                    }
                }
            } catch (Exception e) {
                post(2, "");
                status = 14;
            } finally {
                measuring = false;
            }
            if (status == 1 || status == 4) {
                // the link is lost: it is closed and the monitor listens for the meter again
                meterLink.disconnect();
                // Only the lost-link statuses reconnect; a Stop, a timeout or an error leaves the
                // link as it is.
                meterLink.serviceRef.getService().connectMeter();
            }
            // Set before message 11, so a screen reacting to it can read the status.
            errorCode = status;
            post(11, String.valueOf(status));
        }

        public final void post(int what, String text) {
            // obtainMessage puts text into obj, which handleMessage sends as MEASUREMENT_MESSAGE.
            handler.obtainMessage(what, text).sendToTarget();
        }

        public final String formatPressure(int mmHg) {
            // The unit is read from the setting on each call, so a change shows from the next
            // frame.
            return MeterUtil.formatPressure(mmHg, MeterUtil.getPressureUnit(getApplicationContext()));
        }

        // One 16-byte sample: a row of the export lists and one MEASURING broadcast
        public final void addSample(int[] frame) {
            // Here the high byte comes first, unlike in the 8-byte frame: 51 48 01 2C also gives
            // 300.
            int pressure = ((frame[2] & 1) << 8) | frame[3];
            // Low byte first; for example, A0 0x10 and A1 0x02 give 0x0210 = 528.
            int point0 = frame[8] | (frame[9] << 8);
            int point1 = frame[10] | (frame[11] << 8);
            sampleNumbers.add(frame[4]);
            cuffPressures.add(pressure);
            peakFlags.add(frame[5]);
            point0Values.add(point0);
            point1Values.add(point1);
            // The older points are added before the shift, so each row holds the three earlier
            // samples and the first row holds zeros.
            prevPoint0Values.add(previousPoints[0]);
            prevPoint1Values.add(previousPoints[1]);
            prev2Point0Values.add(previousPoints[2]);
            prev2Point1Values.add(previousPoints[3]);
            prev3Point0Values.add(previousPoints[4]);
            prev3Point1Values.add(previousPoints[5]);
            // Moves slots 0..3 to 2..5, which drops the oldest pair, and the new pair then goes in
            // front.
            System.arraycopy(previousPoints, 0, previousPoints, 2, 4);
            previousPoints[0] = point0;
            previousPoints[1] = point1;
            // These four lists belong to this thread and become the pointWave, peakList, pointDc
            // and snList columns of the stored row.
            wave.add(point0);
            peaks.add(frame[5]);
            pressures.add(pressure);
            numbers.add(frame[4]);
            post(4, formatPressure(pressure) + ":" + point0 + ":" + point1 + ":1");
        }

        // Stores the result frame as a reading of the meter's profile, as the import does
        public final void saveResult(int[] frame) {
            Context appContext = getApplicationContext();
            int systolic = ((frame[2] & 1) << 8) | frame[3];
            int diastolic = frame[4];
            int pulse = frame[5];
            boolean irregular = (frame[6] & 1) != 0;
            Calendar now = Calendar.getInstance();
            // Whole seconds, so the row and LASTED_IMPORT_OR_MEASURE_DATETIME hold the same
            // millisecond value.
            now.set(Calendar.MILLISECOND, 0);
            // The heart-beat code is 5 when the AF bit is set, else 2 when the irregular bit is
            // set, else 1. saveRecords stores it one lower, as level 4, 1 or 0.
            MeasurementRecord record = new MeasurementRecord(ConvertUtils.listOf(frame), now.getTime(),
                    systolic, diastolic, pulse, false, (frame[6] & 2) != 0 ? 5 : irregular ? 2 : 1);
            // restore returns a Boolean for this default, which toString and Boolean.valueOf turn
            // into a boolean.
            boolean demo = Boolean.valueOf(PrefsStore.restore(appContext, "DEMO_MODE", Boolean.FALSE).toString());
            SQLiteDatabase db = DatabaseHelper.getInstance(appContext).getWritableDatabase();
            DataAccess dataAccess = new DataAccess(db, demo);
            // A meter without a profile gets one with user 1 and an empty model and serial, so
            // getProfiles below finds a row.
            if (dataAccess.getProfileCount(deviceAddress) == 0) {
                dataAccess.addProfile(deviceAddress, 1, "", "");
            }
            // -1 takes every user of the meter, and the first profile returned gets the reading.
            ProfileRecord profile = dataAccess.getProfiles(-1, deviceAddress).get(0);
            HashMap<String, String> timeSettings = new HashMap<>();
            // These defaults apply when a time is not set, under the keys that timeSlot reads.
            String[][] times = {{"GET_UP_TIME", "07:00"}, {"BREAKFAST_TIME", "08:00"}, {"LUNCH_TIME", "12:00"},
                    {"DINNER_TIME", "18:00"}, {"SLEEP_TIME", "23:00"}};
            for (String[] time : times) {
                timeSettings.put(time[0], String.valueOf(PrefsStore.restore(appContext, time[0], time[1])));
            }
            ArrayList<MeasurementRecord> records = new ArrayList<>();
            records.add(record);
            // The AF and irregular bits become isAf and ppisIhb. The other lists stay null, and
            // the quality and pp numbers stay 0.
            dataAccess.saveRecords(appContext, records, profile, timeSettings, demo, wave, peaks, pressures,
                    numbers, null, null, null, null, null, (frame[6] & 2) != 0 ? 1 : 0, irregular ? 1 : 0,
                    0.0, 0, 0.0, 0.0);
            // Saved only after the row is stored. LASTED_IMPORT_HAPPENED is saved as an Integer 1,
            // so reading it needs an Integer default.
            PrefsStore.save(appContext, "LASTED_IMPORT_OR_MEASURE_DATETIME", now.getTimeInMillis());
            PrefsStore.save(appContext, "LASTED_IMPORT_OR_MEASURE_SYS", systolic);
            PrefsStore.save(appContext, "LASTED_IMPORT_OR_MEASURE_DIA", diastolic);
            PrefsStore.save(appContext, "LASTED_IMPORT_OR_MEASURE_PLUSE", pulse);
            PrefsStore.save(appContext, "LASTED_IMPORT_HAPPENED", 1);
        }
    }

    // Fresh lists for a new measurement (ExportUtils sets them to null once written)
    public static void newExportLists() {
        sampleNumbers = new ArrayList<>();
        cuffPressures = new ArrayList<>();
        peakFlags = new ArrayList<>();
        point0Values = new ArrayList<>();
        point1Values = new ArrayList<>();
        prevPoint0Values = new ArrayList<>();
        prevPoint1Values = new ArrayList<>();
        prev2Point0Values = new ArrayList<>();
        prev2Point1Values = new ArrayList<>();
        prev3Point0Values = new ArrayList<>();
        prev3Point1Values = new ArrayList<>();
    }
}
