/*
 * Imports measurement records from a Bluetooth meter into the local database, inside a bound
 * Android service. ImportThread first connects to the meter at meterAddress, or reuses an open
 * link. It then reads the meter's model and record count, skips records that match a profile's
 * stored lastImport key, and saves the new MeasurementRecords through DataAccess. Each step posts
 * a numbered code to ImportNotifyHandler on the main thread, which turns the code into
 * notification text, a broadcast action and the static importState and importMessage. The thread's
 * finally block resets or releases the link, restarts listening and posts the closing code 16 or
 * 18.
 */
package com.cyrobex.tdlink.bp;

import app.bluetooth.BluetoothConnection;
import app.bluetooth2.MeterCommand;
import app.data.ImportResult;
import app.date.DatabaseHelper;
import app.date.PrefsStore;
import app.demo.ConvertUtils;
import app.error.BluetoothSearchException;
import app.error.CommunicationTimeoutException;
import app.error.MessageException;
import app.error.DataException;
import app.error.RetryExceededException;
import app.error.UnsupportedMeterModelException;
import meter.error.BluetoothNotEnabledException;
import meter.error.NoMeterSelectedException;
import app.medical.DataAccess;
import meter.MeterUtils;
import app.records.IntTripleRecord;
import app.records.MeasurementRecord;
import app.records.ValueListRecord;
import app.records.NamedRecord;
import app.storage.ProfileRecord;
import app.meter.MeterUtil;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.cyrobex.tdlink.bp.fragment.MeterServiceConnection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import androidx.core.app.NavUtils;
import androidx.core.app.NotificationCompat;

public class ImportMeterRecordService extends Service {
    // notification channel of the import, upload and measurement progress
    public static final String CHANNEL_ID = "tdlink_bp";
    /**
     * When this is true and dialogConnection is set, the handler unbinds dialogConnection on code
     * 16 or 18 and then sets this flag back to false.
     */
    public static boolean bindUploadService;
    /**
     * Set to true at the start of ImportThread.run(); only that method's finally block sets it
     * back to false.
     */
    public static boolean importing;
    /**
     * Holds the last code the handler processed. Once it is 13, the handler leaves it at 13. run()
     * reads it at the end to decide whether to post code 16.
     */
    public static int importState;
    /**
     * Text for the code in importState, written by the handler together with it.
     */
    public static String importMessage = "";
    /**
     * onUnbind() only clears this reference; it does not interrupt a thread that is running.
     */
    public static ImportThread importThread;
    /**
     * Rebuilt for each handled code while ImportActivity.resumed is false, and posted under one
     * fixed id so each notice replaces the previous one.
     */
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Created in onCreate() on the main looper; the import thread posts every progress code
     * through it.
     */
    public ImportNotifyHandler notifyHandler;
    /**
     * Looper of the background HandlerThread started in onCreate(); bindHandler processes its
     * messages on that thread.
     */
    public Looper looper;
    public ImportBindHandler bindHandler;
    /**
     * Writable database from DatabaseHelper, wrapped by dataAccess together with the DEMO_MODE
     * setting read when the service is created.
     */
    public SQLiteDatabase db;
    public DataAccess dataAccess;
    /**
     * Unbound by the handler on code 16 or 18, but only while bindUploadService is true.
     */
    public MeterServiceConnection dialogConnection;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Must be non-null before ImportThread runs, or run() skips the whole import. Its states 0, 3
     * and 4 decide how connecting and cleanup go.
     */
    public BluetoothConnection connection;
    /**
     * Chosen for each import from the connected device. It is set back to null at the end of every
     * run() that had a connection.
     */
    public MeterCommand meterCommand;
    /**
     * Basic info read from the meter. getName() is the model string behind the special cases 3140
     * and 3261.
     */
    public NamedRecord meterInfo;
    public String meterAddress;
    /**
     * When true on a plain (non-LE) connection, run() reuses the existing link instead of
     * connecting.
     */
    public boolean listenMode;
    /**
     * Selects the LE calls (connect, startLeSession, disconnectLe, listenLe) instead of the socket
     * calls.
     */
    public boolean bleMode;
    /**
     * Text of the last handled code. Codes 16 and 18 reuse it as their own text, so they show the
     * message of the code before them.
     */
    public String currentMessage;
    /**
     * Returned by onBind(); its getService() gives bound clients this service instance.
     */
    public final ImportMeterRecordService.LocalBinder binder = new ImportMeterRecordService.LocalBinder();

    /**
     * Creates the notification channel that the services post on (needed from API 26); creating it
     * again changes nothing.
     */
    public static void createNotificationChannel(Context context) {
        // Below API 26 no channel is created, and NotificationCompat ignores the channel id on
        // those versions.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /**
     * Static accessors over the instance fields; ImportThread.run() reaches the service's state
     * through them.
     */
    public static MeterCommand getMeterCommand(ImportMeterRecordService service) {
        return service.meterCommand;
    }

    public static void setMeterCommand(ImportMeterRecordService service, MeterCommand meterCommand) {
        service.meterCommand = meterCommand;
    }

    public static NamedRecord getMeterInfo(ImportMeterRecordService service) {
        return service.meterInfo;
    }

    public static void setMeterInfo(ImportMeterRecordService service, NamedRecord meterInfo) {
        service.meterInfo = meterInfo;
    }

    public static DataAccess getDataAccess(ImportMeterRecordService service) {
        return service.dataAccess;
    }

    public static BluetoothConnection getConnection(ImportMeterRecordService service) {
        return service.connection;
    }

    public static BluetoothAdapter getBluetoothAdapter(ImportMeterRecordService service) {
        return service.bluetoothAdapter;
    }

    public static ImportMeterRecordService.ImportNotifyHandler getImportNotifyHandler(ImportMeterRecordService service) {
        return service.notifyHandler;
    }

    public static boolean isListenMode(ImportMeterRecordService service) {
        return service.listenMode;
    }

    public static boolean isBleMode(ImportMeterRecordService service) {
        return service.bleMode;
    }

    /**
     * Returns meterAddress, which run() uses as the remote device address and as the profile key.
     */
    public static String getMeterAddress(ImportMeterRecordService service) {
        return service.meterAddress;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Posts code 0 to bindHandler, which only logs it on its background thread; the binder is
        // returned without waiting.
        Message message = this.bindHandler.obtainMessage();
        message.what = 0;
        this.bindHandler.sendMessage(message);
        return this.binder;
    }

    @Override
    public final void onCreate() {
        // The thread is started before getLooper() is called, so that call returns a looper that
        // is ready.
        HandlerThread thread = new HandlerThread("ImportMeterRecordServiceArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        this.db = DatabaseHelper.getInstance(this.getApplicationContext()).getWritableDatabase();
        // The stored value goes through toString() and Boolean.valueOf(), so anything other than
        // "true" (any case) counts as false. A missing value defaults to false.
        boolean demoMode = Boolean.valueOf(PrefsStore.restore(this.getApplicationContext(), "DEMO_MODE", Boolean.FALSE).toString());
        this.dataAccess = new DataAccess(this.db, demoMode);
        this.looper = thread.getLooper();
        this.bindHandler = new ImportBindHandler(this.looper, this);
        this.bluetoothAdapter = MeterUtil.getBluetoothAdapter();
        // Created without a looper while onCreate() runs on the main thread, so every progress
        // code is handled on the main thread.
        this.notifyHandler = new ImportMeterRecordService.ImportNotifyHandler(this);
        createNotificationChannel(this);
    }

    @Override
    public final void onDestroy() {
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        if (importThread != null) {
            importThread = null;
        }

        return super.onUnbind(intent);
    }

    /**
     * Turns each progress code into text, an optional notification, static state and a broadcast.
     * After a successful import it may also bind UploadRecordService for an automatic upload. It
     * holds the service through a WeakReference, so a queued message does not keep the service
     * alive.
     */
    public static final class ImportNotifyHandler extends Handler {
        /**
         * Set when the upload service connects, and used to unbind it when a finished upload has
         * to be replaced.
         */
        public UploadRecordService uploadService;
        public final ServiceConnection uploadConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Binding only happens from code 12 with AUTO_UPLOAD_SW on. On connect, the
                // service is stored, marked bound with broadcasts suppressed, handed this same
                // ServiceConnection, and its upload thread is started.
                UploadRecordService service = ((UploadRecordService.LocalBinder) binder).getService();
                ImportMeterRecordService.ImportNotifyHandler.this.uploadService = service;
                UploadRecordService.serviceBound = true;
                UploadRecordService.broadcastSuppressed = true;
                if (UploadRecordService.serviceBound) {
                    service.connection = this;
                    service.startUploadThread();
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Clears the bound and suppression flags and UploadActivity.uploadStarted when the
                // upload service goes away.
                UploadRecordService.serviceBound = false;
                UploadActivity.uploadStarted = false;
                UploadRecordService.broadcastSuppressed = false;
            }
        };
        public final WeakReference<ImportMeterRecordService> serviceRef;

        public ImportNotifyHandler(ImportMeterRecordService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public final void handleMessage(Message message) {
            // Messages are dropped once the service object has been collected.
            if (message == null || this.serviceRef == null) {
                return;
            }

            ImportMeterRecordService service = this.serviceRef.get();
            if (service == null) {
                return;
            }

            String title = service.getString(R.string.meter_notification_title);
            String text = "";
            // Maps the code to text. Code 10 and unknown codes leave the text empty. Code 11
            // formats the count from the bundle with plural rules; for example, IMPORT_RECORDS 3
            // picks the form for 3 and inserts 3.
            switch (message.what) {
                case 1:
                    text = service.getString(R.string.import_ready);
                    break;
                case 2:
                case 4:
                case 5:
                case 6:
                    text = service.getString(R.string.meter_not_paired);
                    break;
                case 3:
                case 7:
                case 14:
                case 17:
                    text = service.getString(R.string.import_failed);
                    break;
                case 8:
                    text = service.getString(R.string.meter_not_supported);
                    break;
                case 9:
                    text = service.getString(R.string.meter_connecting);
                    break;
                case 11: {
                    int count = message.getData().getInt("IMPORT_RECORDS");
                    Resources resources = service.getResources();
                    text = resources.getQuantityString(R.plurals.imported_records, count, count);
                    break;
                }
                case 12:
                    text = service.getString(R.string.import_successful);
                    if (Boolean.valueOf(PrefsStore.restore(service.getApplicationContext(), "AUTO_UPLOAD_SW", Boolean.FALSE).toString())) {
                        // a finished upload service is released before binding again
                        if (UploadRecordService.uploadState == 10) {
                            UploadRecordService.uploadState = 0;
                            UploadRecordService.uploadMessage = "";
                            if (UploadRecordService.serviceBound) {
                                UploadRecordService upload = this.uploadService;
                                if (upload != null) {
                                    upload.getApplicationContext().unbindService(this.uploadConnection);
                                    UploadRecordService.serviceBound = false;
                                    UploadRecordService.broadcastSuppressed = false;
                                }
                            }
                        }
                        // Binds only when no upload service is bound. BIND_AUTO_CREATE creates the
                        // service if needed, and onServiceConnected then starts the upload.
                        if (!UploadRecordService.serviceBound) {
                            // The context comes from serviceRef, which was already checked to be
                            // non-null above.
                            Context context = this.serviceRef.get();
                            Intent intent = new Intent(context, UploadRecordService.class);
                            context.getApplicationContext().bindService(intent, this.uploadConnection, Context.BIND_AUTO_CREATE);
                        }
                    }
                    break;
                case 13:
                    text = service.getString(R.string.import_no_record);
                    break;
                case 15:
                    text = service.getString(R.string.bluetooth_not_supported);
                    break;
                case 16:
                case 18:
                    // Codes 16 and 18 take the text of the previous code, read before
                    // currentMessage is overwritten below.
                    text = service.currentMessage;
                    break;
                default:
                    break;
            }

            // A notice is posted only while ImportActivity.resumed is false; the broadcast below
            // is sent in either case.
            if (!ImportActivity.resumed) {
                boolean bound = ImportMeterRecordService.bindUploadService;
                // A new builder is made each time, on the channel created in onCreate().
                // Auto-cancel removes the notice when it is tapped.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID);
                service.notificationBuilder = builder;
                builder.setSmallIcon(R.drawable.ft01);
                builder.setAutoCancel(true);
                Intent intent = new Intent(service, ImportActivity.class);
                // These extras tell ImportActivity that it was opened from this notice and which
                // code caused it.
                intent.putExtra("START_BY_IMPORT_SERVICE", true);
                intent.putExtra("STATE", message.what);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                ArrayList<Intent> intentList = new ArrayList<>();
                ComponentName component = new ComponentName(service, ImportActivity.class);
                // insertIndex is 0, so each parent found is placed in front of the ones found
                // before it.
                int insertIndex = intentList.size();
                // put the parent activities of ImportActivity in front of it
                try {
                    // Example: if ImportActivity's parent is B and B's parent is A, the loop meets
                    // B, then A, and the list becomes A, B. ImportActivity is then added last.
                    for (Intent parent = NavUtils.getParentActivityIntent(service, component); parent != null; parent = NavUtils.getParentActivityIntent(service, parent.getComponent())) {
                        intentList.add(insertIndex, parent);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
                    throw new IllegalArgumentException(e);
                }
                intentList.add(intent);
                // Android 12 (API 31) and later require every PendingIntent to declare mutability,
                // so FLAG_IMMUTABLE is added there; FLAG_UPDATE_CURRENT puts this message's extras in.
                int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
                if (intentList.isEmpty()) {
                    throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
                }
                Intent[] intents = intentList.toArray(new Intent[intentList.size()]);
                // Only the first intent gets NEW_TASK, CLEAR_TASK and TASK_ON_HOME, so tapping the
                // notice starts a fresh task that holds the whole back stack.
                intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                // With request code 0 and FLAG_UPDATE_CURRENT, later notices update the same
                // PendingIntent instead of creating a new one.
                PendingIntent pendingIntent = PendingIntent.getActivities(service, 0, intents, flags, null);
                service.notificationBuilder.setContentIntent(pendingIntent);
                service.notificationBuilder.setContentTitle(title);
                service.notificationBuilder.setContentText(text);
                // Every code except 16 shows an indeterminate progress bar; 16 is the closing code
                // after a successful or empty import.
                if (message.what != 16) {
                    service.notificationBuilder.setProgress(0, 0, true);
                }
                ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1387, service.notificationBuilder.build());
            }

            // currentMessage, importState and importMessage are updated for every code, whether or
            // not a notice was posted.
            service.currentMessage = text;
            // Once importState is 13, later codes handled here do not overwrite it.
            if (ImportMeterRecordService.importState != 13) {
                ImportMeterRecordService.importState = message.what;
            }
            ImportMeterRecordService.importMessage = text;

            Intent broadcast = new Intent();
            // Codes 8 and 17 share one action name, so receivers can tell them apart only by
            // IMPORT_MESSAGE.
            String extra = service.currentMessage;
            switch (message.what) {
                case 1:
                    broadcast.setAction("com.cyrobex.tdlink.bp.READY_START_IMPORT");
                    break;
                case 2:
                    broadcast.setAction("com.cyrobex.tdlink.bp.NEED_TO_PAIR_DEVICE");
                    break;
                case 3:
                    broadcast.setAction("com.cyrobex.tdlink.bp.UNKNOWN_EXCEPTION");
                    break;
                case 4:
                    broadcast.setAction("com.cyrobex.tdlink.bp.NEED_TO_SELECT_ONE_METER_TO_IMPORT");
                    break;
                case 5:
                    broadcast.setAction("com.cyrobex.tdlink.bp.CONNECTED_METER_NOT_CORRECT");
                    break;
                case 6:
                    broadcast.setAction("com.cyrobex.tdlink.bp.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE");
                    break;
                case 7:
                    broadcast.setAction("com.cyrobex.tdlink.bp.EXCEED_RETRY_TIMES");
                    break;
                case 8:
                    broadcast.setAction("com.cyrobex.tdlink.bp.BT_NOT_ENABLED_EXCEPTION");
                    break;
                case 9:
                    broadcast.setAction("com.cyrobex.tdlink.bp.CONNECTING_METER");
                    break;
                case 10:
                    broadcast.setAction("com.cyrobex.tdlink.bp.CONNECT_METER_SUCCESS");
                    break;
                case 11:
                    broadcast.setAction("com.cyrobex.tdlink.bp.IMPORTING");
                    break;
                case 12:
                    broadcast.setAction("com.cyrobex.tdlink.bp.IMPORT_SUCCESSFUL");
                    break;
                case 13:
                    broadcast.setAction("com.cyrobex.tdlink.bp.NO_RECORD_TO_IMPORT");
                    break;
                case 14:
                    broadcast.setAction("com.cyrobex.tdlink.bp.COMMUICATION_TIMEOUT");
                    break;
                case 15:
                    broadcast.setAction("com.cyrobex.tdlink.bp.NOT_SUPPORT_BLUETOOTH");
                    break;
                case 16:
                    broadcast.setAction("com.cyrobex.tdlink.bp.FINISH_IMPORT");
                    break;
                case 17:
                    broadcast.setAction("com.cyrobex.tdlink.bp.BT_NOT_ENABLED_EXCEPTION");
                    break;
                case 18:
                    broadcast.setAction("com.cyrobex.tdlink.bp.TURN_OFF_METER");
                    break;
                default:
                    break;
            }

            broadcast.putExtra("IMPORT_MESSAGE", extra);
            service.getApplicationContext().sendBroadcast(broadcast);
            int what = message.what;
            // After the closing codes 16 or 18, dialogConnection is unbound once. Resetting
            // bindUploadService means a later closing code does not unbind it again.
            if ((what == 16 || what == 18) && ImportMeterRecordService.bindUploadService && service.dialogConnection != null) {
                service.getApplicationContext().unbindService(service.dialogConnection);
                ImportMeterRecordService.bindUploadService = false;
            }
        }
    }

    /**
     * Lets clients bound through onBind() call this service directly. This works only inside the
     * same process.
     */
    public final class LocalBinder extends Binder {
        public LocalBinder() {
        }

        public ImportMeterRecordService getService() {
            return ImportMeterRecordService.this;
        }
    }

    /**
     * Runs on the background HandlerThread. Code 0, posted by onBind(), is only logged, and only
     * while the service is still referenced.
     */
    public static final class ImportBindHandler extends Handler {
        public final WeakReference<ImportMeterRecordService> serviceRef;

        public ImportBindHandler(Looper looper, ImportMeterRecordService service) {
            super(looper);
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public final void handleMessage(Message message) {
            if (this.serviceRef.get() != null && message.what == 0) {
                Log.i("ImportMeterRecordService", "bind import service");
            }
        }
    }

    /**
     * Performs one import per start(). It prepares its own looper at the beginning and ends in
     * Looper.loop().
     */
    public final class ImportThread extends Thread {
        /**
         * Set to 1 only when RetryExceededException is caught. In the finally block it turns the
         * model into "", so the 3140 branch is never taken, and it makes the thread post 18
         * instead of checking for 16.
         */
        public int retryExceeded = 0;
        /**
         * Snapshot of the five daytime settings, taken when the thread is constructed and passed
         * to saveRecords(). Preference changes made later do not reach this thread.
         */
        public final HashMap timeSettings = new HashMap<>();

        public ImportThread() {
            timeSettings.put("GET_UP_TIME",
                    String.valueOf(PrefsStore.restore(ImportMeterRecordService.this.getApplicationContext(), "GET_UP_TIME", "07:00")));
            timeSettings.put("BREAKFAST_TIME",
                    String.valueOf(PrefsStore.restore(ImportMeterRecordService.this.getApplicationContext(), "BREAKFAST_TIME", "08:00")));
            timeSettings.put("LUNCH_TIME",
                    String.valueOf(PrefsStore.restore(ImportMeterRecordService.this.getApplicationContext(), "LUNCH_TIME", "12:00")));
            timeSettings.put("DINNER_TIME",
                    String.valueOf(PrefsStore.restore(ImportMeterRecordService.this.getApplicationContext(), "DINNER_TIME", "18:00")));
            timeSettings.put("SLEEP_TIME",
                    String.valueOf(PrefsStore.restore(ImportMeterRecordService.this.getApplicationContext(), "SLEEP_TIME", "23:00")));
        }

        // Returns the index-th group of eight comma separated values, or "" when there is none.
        public static String getSegment(int index, String values) {
            String segment = "";
            StringBuilder builder = new StringBuilder("");
            if (values != null && values.length() > 0) {
                String[] parts = values.split(",");
                // Example: index 1 with sixteen values takes values 8 to 15. With only ten values
                // the check below fails and "" is returned.
                int start = index * 8;
                int end = (index + 1) * 8;
                if (parts.length >= end) {
                    for (int i = start; i < end; ++i) {
                        builder.append(parts[i]);
                        builder.append(",");
                    }
                    // Drops the comma added after the last value.
                    segment = builder.substring(0, builder.length() - 1);
                }
            }
            return segment;
        }

        /**
         * For four-character models starting with 4, the total in counts.second is adjusted
         * against counts.third; other models get counts.second unchanged. Example: second 20 with
         * third 19 gives 20, with third 15 gives 19, and with third 20 or more gives 20. Second 0
         * gives 0.
         */
        public static int adjustRecordCount(IntTripleRecord counts, String model) {
            if (model.length() == 4 && model.startsWith("4")) {
                int total = counts.second;
                if (total == 0) {
                    return 0;
                }
                int difference = total - counts.third;
                if (difference == 1) {
                    return total;
                }
                if (difference > 1) {
                    return total - 1;
                }
            }

            return counts.second;
        }

        /**
         * Widens each byte to a char one at a time. Bytes 0 to 127 become the same ASCII
         * characters, and negative bytes become chars from U+FF80 upward; null or empty input
         * gives "". allHistory is built with this, while userHistory uses new String(bytes).
         */
        public static String bytesToString(byte[] bytes) {
            String result = "";
            if (bytes != null && bytes.length > 0) {
                StringBuilder builder = new StringBuilder("");
                for (int i = 0; i < bytes.length; ++i) {
                    builder.append((char) bytes[i]);
                }
                result = builder.substring(0, builder.length());
            }
            return result;
        }

        @Override
        public final void run() {
            String noModel = "";
            Looper.prepare();
            ImportMeterRecordService.importing = true;
            ImportMeterRecordService service = ImportMeterRecordService.this;
            // Without a connection nothing below runs: no code is posted and importing stays true.
            if (ImportMeterRecordService.getConnection(service) != null) {
                try {
                    boolean demoMode = Boolean.valueOf(PrefsStore.restore(service.getApplicationContext(), "DEMO_MODE", Boolean.FALSE).toString());
                    // PRESSURE_UNIT "1" means true; the value is sent to the meter only for model
                    // 3140, further below.
                    boolean pressureUnit = String.valueOf(PrefsStore.restore(service.getApplicationContext(), "PRESSURE_UNIT", "0")).equals("1");
                    // A missing adapter does not stop the import here. Only an adapter that exists
                    // and is off throws, which ends as code 17.
                    if (ImportMeterRecordService.getBluetoothAdapter(service) != null && !ImportMeterRecordService.getBluetoothAdapter(service).isEnabled()) {
                        throw new BluetoothNotEnabledException();
                    }

                    // Codes 1 and 9 are posted back to back, so the ready text is followed at once
                    // by the connecting text.
                    ImportMeterRecordService.getImportNotifyHandler(service).sendEmptyMessage(1);
                    ImportMeterRecordService.getImportNotifyHandler(service).sendEmptyMessage(9);
                    // Connects only when a plain connection is not in listen mode, or the LE path is
                    // in use, and the connection is in neither state 3 nor state 4. Otherwise the
                    // existing link is reused as it is.
                    if ((!ImportMeterRecordService.isListenMode(service) || ImportMeterRecordService.isBleMode(service))
                            && (ImportMeterRecordService.getConnection(service).getState() != 4
                            && ImportMeterRecordService.getConnection(service).getState() != 3)) {
                        // An empty address only matters when a new connection is made; reusing a
                        // link skips this check.
                        if (TextUtils.isEmpty(ImportMeterRecordService.getMeterAddress(service))) {
                            throw new NoMeterSelectedException();
                        }

                        BluetoothDevice device = MeterUtil.getRemoteDevice(ImportMeterRecordService.getMeterAddress(service));
                        if (ImportMeterRecordService.isBleMode(service)) {
                            ImportMeterRecordService.getConnection(service).connect(service.getApplicationContext(), device);
                        } else {
                            ImportMeterRecordService.getConnection(service).connectSocket(device);
                        }

                        // wait up to ten seconds for the connected state
                        long startTime = System.currentTimeMillis();
                        // getState() is polled without a pause; after 10000 ms the loop throws,
                        // which ends as code 14.
                        while (ImportMeterRecordService.getConnection(service).getState() != 3) {
                            if (System.currentTimeMillis() - startTime > 10000L) {
                                throw new CommunicationTimeoutException();
                            }
                        }

                        if (ImportMeterRecordService.isBleMode(service)) {
                            // The LE session starts only after state 3 is reached, and only on a
                            // connection made here.
                            ImportMeterRecordService.getConnection(service).startLeSession();
                        }
                    }

                    // Any failure while picking the command, including the unsupported-model
                    // throw, is caught and rethrown as CommunicationTimeoutException. These cases
                    // therefore end as code 14, not 8.
                    try {
                        ImportMeterRecordService.setMeterCommand(service, MeterUtils.getMeterForDevice(ImportMeterRecordService.getConnection(service)));
                        if (ImportMeterRecordService.getMeterCommand(service) == null) {
                            throw new UnsupportedMeterModelException();
                        }
                    } catch (Exception e) {
                        throw new CommunicationTimeoutException();
                    }

                    // readBasicInfo() must come first: its name is the model used by every check
                    // below, and code 10 is posted only after it succeeds.
                    ImportMeterRecordService.setMeterInfo(service, ImportMeterRecordService.getMeterCommand(service).readBasicInfo());
                    ImportMeterRecordService.getImportNotifyHandler(service).sendEmptyMessage(10);
                    // The meter's clock is set to the phone's current time on every import.
                    ImportMeterRecordService.getMeterCommand(service).setClock(new Date());
                    if (ImportMeterRecordService.getMeterInfo(service).getName().equals("3140")) {
                        ImportMeterRecordService.getMeterCommand(service).setKpaUnit(pressureUnit);
                    }

                    String model = ImportMeterRecordService.getMeterInfo(service).getName();
                    String serialNumber = (String) ImportMeterRecordService.getMeterCommand(service).readSerialNumber().payload;
                    // user is IMPORT_EXTENSION + 1 for model "3261" and 1 for every other model.
                    // For example, IMPORT_EXTENSION 2 gives user 3. It indexes
                    // ConvertUtils.firstSixValues(), so the stored value must keep it in range.
                    int user = (model.equals("3261")
                            ? Integer.valueOf(PrefsStore.restore(service.getApplicationContext(), "IMPORT_EXTENSION", Integer.valueOf(0)).toString()).intValue()
                            : 0) + 1;
                    // The data block read for this user gives the record counts, which
                    // adjustRecordCount() then corrects for the meter's model.
                    int recordCount = adjustRecordCount(ImportMeterRecordService.getMeterCommand(service).readDataBlock(ConvertUtils.firstSixValues()[user]),
                            ImportMeterRecordService.getMeterInfo(service).getName());
                    int newProfile;
                    // An address with no profile gets one for this user. newProfile 1 then turns
                    // off the history check, so every record is imported.
                    if (ImportMeterRecordService.getDataAccess(service).getProfileCount(ImportMeterRecordService.getMeterAddress(service)) == 0) {
                        ImportMeterRecordService.getDataAccess(service).addProfile(ImportMeterRecordService.getMeterAddress(service), user, model, serialNumber);
                        newProfile = 1;
                    } else {
                        newProfile = 0;
                    }

                    ArrayList records;
                    // With no records, nothing is read or saved and records stays null, which ends
                    // as code 13.
                    if (recordCount > 0) {
                        List profiles = ImportMeterRecordService.getDataAccess(service).getProfiles(-1, ImportMeterRecordService.getMeterAddress(service));
                        Iterator iterator = profiles.iterator();
                        // make sure a profile exists for this user
                        do {
                            // The do-while walks the profiles until one has this user's number. If
                            // the list runs out first, a profile is added and the list is read
                            // again.
                            if (!iterator.hasNext()) {
                                ImportMeterRecordService.getDataAccess(service).addProfile(ImportMeterRecordService.getMeterAddress(service), user, model, serialNumber);
                                profiles = ImportMeterRecordService.getDataAccess(service).getProfiles(-1, ImportMeterRecordService.getMeterAddress(service));
                                break;
                            }
                        } while (((ProfileRecord) iterator.next()).userNo != user);

                        // allHistory gets the lastImport key of every profile for the address.
                        // userHistory gets only the keys of this user or of user 0, and only those
                        // profiles set hasHistory.
                        ArrayList userHistory = new ArrayList<>();
                        ArrayList allHistory = new ArrayList<>();
                        Iterator profileIterator = profiles.iterator();
                        int hasHistory = 0;
                        while (profileIterator.hasNext()) {
                            ProfileRecord profile = (ProfileRecord) profileIterator.next();
                            byte[] image = profile.lastImport;
                            if (image != null) {
                                allHistory.add(bytesToString(image));
                                int profileUser = profile.userNo;
                                if (profileUser == 0) {
                                    userHistory.add(new String(profile.lastImport));
                                } else {
                                    if (user != profileUser) {
                                        continue;
                                    }
                                    userHistory.add(new String(profile.lastImport));
                                }
                                hasHistory = 1;
                            }
                        }

                        // Index of the first profile for this user; the step above makes sure such
                        // a profile is in the list.
                        int profileIndex = -1;
                        for (int i = 0; i < profiles.size(); i++) {
                            if (((ProfileRecord) profiles.get(i)).userNo == user) {
                                profileIndex = i;
                                break;
                            }
                        }

                        records = new ArrayList<>();
                        int historyIndex = 0;
                        String firstRecordKey = null;
                        // Records are read one by one, by index, from this user's block, until
                        // recordCount is reached or the first record that was already imported.
                        for (int index = 0; index < recordCount; index++) {
                            ValueListRecord record = ImportMeterRecordService.getMeterCommand(service).readRecord(index, ConvertUtils.firstSixValues()[user]);
                            int endMarked = 0;
                            // endMarked becomes 1 when any stored key has a group of eight values
                            // at position historyIndex whose last character is a dot. getSegment()
                            // returns "" for a key that is too short.
                            Iterator historyIterator = allHistory.iterator();
                            while (historyIterator.hasNext()) {
                                String segment = getSegment(historyIndex, (String) historyIterator.next());
                                if (segment.length() > 0 && segment.substring(segment.length() - 1).equals(".")) {
                                    segment.subSequence(0, segment.length() - 1).toString();
                                    endMarked = 1;
                                    break;
                                }
                            }

                            // The key of record 0 is stored as the profile's lastImport after the import,
                            // so the next import stops once it reaches that record.
                            if (index == 0) {
                                firstRecordKey = record.toCsvString();
                            }

                            // Duplicates are only checked for an existing profile that has a
                            // stored key. A record counts as imported when a key equals or
                            // contains its CSV form.
                            if (newProfile == 0 && hasHistory != 0) {
                                boolean alreadyImported = false;
                                for (Object item : userHistory) {
                                    String history = (String) item;
                                    if (history.equals(record.toCsvString()) || history.contains(record.toCsvString())) {
                                        alreadyImported = true;
                                        break;
                                    }
                                }
                                // Each match moves historyIndex to the next group of eight. With
                                // an end mark, the record is skipped, the profile's key is set to
                                // record 0's key at once, and reading goes on.
                                if (alreadyImported) {
                                    historyIndex++;
                                    // stop at the first record that was imported before
                                    if (endMarked == 0) {
                                        break;
                                    }
                                    if (profileIndex != -1) {
                                        ProfileRecord profile = (ProfileRecord) profiles.get(profileIndex);
                                        profile.lastImport = firstRecordKey.getBytes();
                                        ImportMeterRecordService.getDataAccess(service).updateProfile(profile);
                                    }
                                    continue;
                                }
                            }

                            // Only MeasurementRecords are kept. Each one posts code 11 with the
                            // running count for the notification text.
                            if (record instanceof MeasurementRecord) {
                                records.add(record);
                                Message message = ImportMeterRecordService.getImportNotifyHandler(service).obtainMessage(11);
                                Bundle bundle = new Bundle();
                                bundle.putInt("IMPORT_RECORDS", records.size());
                                message.setData(bundle);
                                ImportMeterRecordService.getImportNotifyHandler(service).sendMessage(message);
                            }
                        }

                        if (records.size() > 0) {
                            // Records are saved against this user's profile, together with the
                            // thread's time settings and the demo flag.
                            ImportMeterRecordService.getDataAccess(service).saveRecords(service.getApplicationContext(),
                                    records, (ProfileRecord) profiles.get(profileIndex), timeSettings,
                                    demoMode, null, null, null, null,
                                    null, null, null, null, null, 0, 0, 0.0,
                                    0, 0.0, 0.0);
                            ImportResult result = ImportResult.ImportSuccess;
                            if (result.equals(result)) {
                                // After a save, the METER setting is set to an empty string.
                                PrefsStore.save(service.getApplicationContext(), "METER", "");
                                if (profileIndex != -1) {
                                    ProfileRecord profile = (ProfileRecord) profiles.get(profileIndex);
                                    profile.lastImport = firstRecordKey.getBytes();
                                    ImportMeterRecordService.getDataAccess(service).updateProfile(profile);
                                    // records.get(0) is the first measurement kept in reading
                                    // order. Its time and values are stored as the latest import.
                                    MeasurementRecord latest = (MeasurementRecord) records.get(0);
                                    if (latest != null) {
                                        long time = latest.date.getTime();
                                        PrefsStore.save(service.getApplicationContext(), "LASTED_IMPORT_OR_MEASURE_DATETIME", time);
                                        PrefsStore.save(service.getApplicationContext(), "LASTED_IMPORT_OR_MEASURE_SYS", latest.systolic);
                                        PrefsStore.save(service.getApplicationContext(), "LASTED_IMPORT_OR_MEASURE_DIA", latest.diastolic);
                                        PrefsStore.save(service.getApplicationContext(), "LASTED_IMPORT_OR_MEASURE_PLUSE", latest.pulse);
                                        PrefsStore.save(service.getApplicationContext(), "LASTED_IMPORT_HAPPENED", 1);
                                    }
                                }
                            }
                        }
                    } else {
                        records = null;
                    }

                    // AUTO_DELETE is parsed the same way as DEMO_MODE. sendAck() is skipped for
                    // model 3261 whatever the setting.
                    if (Boolean.valueOf(PrefsStore.restore(service.getApplicationContext(), "AUTO_DELETE", Boolean.FALSE).toString())
                            && ImportMeterRecordService.getMeterCommand(service) != null
                            && !ImportMeterRecordService.getMeterInfo(service).getName().equals("3261")) {
                        ImportMeterRecordService.getMeterCommand(service).sendAck();
                    }

                    // Code 12 needs at least one saved record. A count of zero, all records
                    // already imported, or no measurement among them gives 13.
                    if (records != null && records.size() > 0) {
                        ImportMeterRecordService.getImportNotifyHandler(service).sendEmptyMessage(12);
                    } else {
                        ImportMeterRecordService.getImportNotifyHandler(service).sendEmptyMessage(13);
                    }
                } catch (NoMeterSelectedException e) {
                    // Each failure is logged and mapped to one code; the handler turns that code
                    // into text and a broadcast action.
                    Log.e("ImportMeterRecordService", "NeedSelectMeterException", e);
                    ImportMeterRecordService.getImportNotifyHandler(service).sendEmptyMessage(4);
                } catch (BluetoothSearchException e) {
                    Log.e("ImportMeterRecordService", "AndroidDeviceBluetoothUtilException", e);
                    ImportMeterRecordService.getImportNotifyHandler(service).sendEmptyMessage(6);
                } catch (RetryExceededException e) {
                    Log.e("ImportMeterRecordService", "ExceedRetryTimesException", e);
                    ImportMeterRecordService.getImportNotifyHandler(service).sendEmptyMessage(7);
                    // Only this failure sets retryExceeded, which changes the cleanup in the
                    // finally block.
                    retryExceeded = 1;
                } catch (UnsupportedMeterModelException e) {
                    Log.e("ImportMeterRecordService", "NotSupportMeterException", e);
                    ImportMeterRecordService.getImportNotifyHandler(service).sendEmptyMessage(8);
                } catch (CommunicationTimeoutException e) {
                    Log.e("ImportMeterRecordService", "CommunicationTimeoutException", e);
                    ImportMeterRecordService.getImportNotifyHandler(service).sendEmptyMessage(14);
                } catch (DataException e) {
                    Log.e("ImportMeterRecordService", "NotSupportBluetoothException", e);
                    ImportMeterRecordService.getImportNotifyHandler(service).sendEmptyMessage(15);
                } catch (MessageException e) {
                    Log.e("ImportMeterRecordService", "MeterCmdWrongException", e);
                    ImportMeterRecordService.getImportNotifyHandler(service).sendEmptyMessage(3);
                } catch (BluetoothNotEnabledException e) {
                    Log.e("ImportMeterRecordService", "BluetoothNotEnabledException", e);
                    ImportMeterRecordService.getImportNotifyHandler(service).sendEmptyMessage(17);
                } catch (Exception e) {
                    // Any other exception is reported as code 3, the same code as
                    // MessageException.
                    Log.e("ImportMeterRecordService", "unknown exception", e);
                    ImportMeterRecordService.getImportNotifyHandler(service).sendEmptyMessage(3);
                } finally {
                    // model is "" after a retry failure or when no command or meter info was
                    // obtained, which rules out the 3140 branch below.
                    String model = retryExceeded == 0
                            && ImportMeterRecordService.getMeterCommand(service) != null
                            && ImportMeterRecordService.getMeterInfo(service) != null
                            ? ImportMeterRecordService.getMeterInfo(service).getName() : noModel;
                    // For model 3140 the link is left open. The monitor service is marked
                    // connected, connectBlocked is cleared, and no reset, disconnect or listen
                    // happens.
                    if (ImportMeterRecordService.getConnection(service) != null && model.equals("3140") && retryExceeded == 0) {
                        if (!MonitorMeterConnectionService.meterConnected) {
                            MonitorMeterConnectionService.meterConnected = true;
                        }
                        MonitorMeterConnectionService.connectBlocked = false;
                    } else {
                        // The meter is reset only when a command was chosen and the link is in
                        // state 3 or 4.
                        if (ImportMeterRecordService.getConnection(service) != null
                                && ImportMeterRecordService.getMeterCommand(service) != null
                                && (ImportMeterRecordService.getConnection(service).getState() == 3
                                || ImportMeterRecordService.getConnection(service).getState() == 4)) {
                            // connectBlocked stays true while resetMeter() runs and for the 5 s pause
                            // after it. It is cleared again even if the sleep is interrupted.
                            MonitorMeterConnectionService.connectBlocked = true;
                            ImportMeterRecordService.getMeterCommand(service).resetMeter();
                            try {
                                Thread.sleep(5000L);
                            } catch (Exception e) {
                            }
                            MonitorMeterConnectionService.connectBlocked = false;
                        }

                        // Disconnecting and restarting listening only happen while Bluetooth is
                        // on; with it off, the link is left as it is.
                        if (ImportMeterRecordService.getConnection(service) != null
                                && ImportMeterRecordService.getBluetoothAdapter(service) != null
                                && ImportMeterRecordService.getBluetoothAdapter(service).isEnabled()) {
                            if (ImportMeterRecordService.isBleMode(service)) {
                                ImportMeterRecordService.getConnection(service).disconnectLe();
                            } else {
                                ImportMeterRecordService.getConnection(service).disconnect();
                                service.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
                            }

                            // After a stop that reaches state 0, listening starts again: the
                            // plain listener, and the LE scan on devices with Bluetooth LE.
                            if (ImportMeterRecordService.getConnection(service).getState() == 0) {
                                if (ImportMeterRecordService.isBleMode(service)) {
                                    ImportMeterRecordService.getConnection(service).listenLe();
                                } else {
                                    ImportMeterRecordService.getConnection(service).listen();
                                    if (service.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                                        ImportMeterRecordService.getConnection(service).listenLe();
                                    }
                                }
                            }
                        }
                    }

                    // A 200 ms pause after cleanup, before the command is cleared and the closing
                    // code is chosen.
                    try {
                        Thread.sleep(200L);
                    } catch (Exception e) {
                    }

                    // Cleared on every path, so getMeterCommand() returns null until the next
                    // import picks a command.
                    ImportMeterRecordService.setMeterCommand(service, null);
                    // importState is written by the handler on the main thread, so 12 or 13 is
                    // seen here only if that code has already been handled. Other states post no
                    // closing code.
                    if (retryExceeded == 0) {
                        int state = ImportMeterRecordService.importState;
                        if (state == 12 || state == 13) {
                            ImportMeterRecordService.getImportNotifyHandler(service).sendEmptyMessage(16);
                            TDLinkActivity.autoConnectDone = true;
                        }
                    } else {
                        // After a retry failure, 18 is always posted.
                        ImportMeterRecordService.getImportNotifyHandler(service).sendEmptyMessage(18);
                    }

                    // The auto-connect flags are cleared and importing is set to false on every
                    // path that had a connection.
                    TDLinkActivity.autoConnectEnabled = false;
                    TDLinkActivity.manualConnectActive = false;
                    ImportMeterRecordService.importing = false;
                }
            }
            // Blocks this thread on the looper prepared at the start, so run() does not return
            // after the import.
            Looper.loop();
        }
    }
}
