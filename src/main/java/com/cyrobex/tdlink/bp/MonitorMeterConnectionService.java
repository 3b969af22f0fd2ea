/*
 * Keeps a background link to a blood pressure meter over classic Bluetooth and Bluetooth LE, and
 * opens the matching screen once a meter connects. Each start command is queued to CommandHandler
 * on a private background looper, which creates the BluetoothConnection once and starts listening.
 * The connection reports state changes to StateChangeHandler, which either probes a classic link
 * through openMeterScreen or starts a ConnectThread for an LE link. ConnectThread connects and may
 * forward pendingMessage to ConnectionHandler, whose codes open the import, home or measurement
 * screen or end the cycle. Static flags such as meterConnected, bleModeActive, sendBlocked and
 * connectBlocked are shared process-wide, and receivers for adapter, ACL and screen events
 * disconnect or relisten.
 */
package com.cyrobex.tdlink.bp;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import app.bluetooth.BluetoothConnection;
import app.bluetooth2.MeterCommand;
import app.error.CommunicationTimeoutException;
import app.error.DataException;
import app.error.RetryExceededException;
import app.date.PrefsStore;
import app.meter.MeterUtil;

import com.cyrobex.tdlink.bp.preference.MeterPreferenceDialog;

import meter.MeterUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class MonitorMeterConnectionService extends Service {

    public static Date lastConnectDate;

    /**
     * Set true once openMeterScreen or ConnectionHandler decides a meter is linked; cleared by a
     * matching ACL disconnect and when the LE import screen opens. Being static, every instance
     * and screen in the process sees one value.
     */
    public static boolean meterConnected = false;
    /**
     * True after an LE path in ConnectionHandler opened a screen, false after the classic path in
     * openMeterScreen; it is passed on as the BLE_MODE extra.
     */
    public static boolean bleModeActive;
    /**
     * When true at the moment a queued SEND_METER_COMMAND runs, the write is dropped.
     */
    public static boolean sendBlocked;
    /**
     * When true, ConnectThread skips the name check and connect and ends at once.
     */
    public static boolean connectBlocked;

    /**
     * Obtained from MeterUtil in onCreate; connectMeter checks isEnabled on it before listening.
     */
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Created lazily by setupBluetoothConnection and kept for the service's life; connectMeter and
     * disconnectMeter return early while it is null.
     */
    public BluetoothConnection meterConnection;

    /** Flag indicating that this service should be enabled */
    public boolean serviceEnabled;

    // BT stack change notification receiver
    public BluetoothStateReceiver stateReceiver;

    /**
     * Registered in onCreate together with stateReceiver, and only when the adapter lookup
     * succeeded, which is why onDestroy checks serviceEnabled before unregistering.
     */
    public ScreenStateReceiver screenReceiver;

    /**
     * One holder handed to the connection in setupBluetoothConnection so the connection can reach
     * this service.
     */
    public final ServiceRef serviceRef = new ServiceRef(this);

    /**
     * Looper of the background HandlerThread started in onCreate; quitting it in onDestroy stops
     * commandHandler.
     */
    public Looper serviceLooper;
    public CommandHandler commandHandler;
    /**
     * Built with no looper argument inside onCreate, so it binds to the main thread's looper and
     * connection state changes are handled there.
     */
    public StateChangeHandler stateHandler;

    /**
     * Non-null while an LE connect cycle runs; StateChangeHandler uses it to tell a fresh state 6
     * from a repeat, and ConnectionHandler or an ACL disconnect clears it together with
     * connectionHandler.
     */
    public ConnectThread connectThread;
    public ConnectionHandler connectionHandler;
    /**
     * Returned from onBind; bound clients call getService on it to reach this instance.
     */
    public final LocalBinder binder = new LocalBinder();

    /**
     * Message code that ConnectThread sends once TDLinkActivity.splashDialog clears; -1 means
     * nothing is sent.
     */
    public int pendingMessage = -1;

    // Device Information service UUIDs (firmware revision, model number, service)
    static {
        UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Binding hands out the LocalBinder, so clients work with this same instance rather than a
     * copy.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        try {
            // Commands run on their own background thread, so connection setup and listening
            // started from onStartCommand happen off the main thread.
            HandlerThread thread = new HandlerThread("ServiceStartArguments",
                    Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            this.serviceLooper = thread.getLooper();
            this.commandHandler = new CommandHandler(this.serviceLooper, this);
            this.stateHandler = new StateChangeHandler(this);

            // MeterUtil.getBluetoothAdapter can throw DataException; then the catch leaves
            // serviceEnabled false and no receiver is registered, so setup, connect and disconnect
            // all return early afterwards.
            this.bluetoothAdapter = MeterUtil.getBluetoothAdapter();
            this.serviceEnabled = true;

            this.stateReceiver = new BluetoothStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            registerReceiver(this.stateReceiver, filter, Context.RECEIVER_EXPORTED);

            this.screenReceiver = new ScreenStateReceiver();
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(this.screenReceiver, screenFilter, Context.RECEIVER_EXPORTED);
        } catch (DataException e) {
            this.serviceEnabled = false;
        }
    }

    @Override
    public void onDestroy() {
        // Quitting the looper first drops any start commands still queued on it.
        this.serviceLooper.quit();
        // No receiver was registered when the adapter lookup failed
        if (!this.serviceEnabled) {
            return;
        }
        unregisterReceiver(this.stateReceiver);
        unregisterReceiver(this.screenReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command becomes message 0 on the background handler with startId in arg1;
        // START_STICKY asks the system to recreate the service after it is killed.
        Message msg = this.commandHandler.obtainMessage();
        msg.arg1 = startId;
        msg.what = 0;
        this.commandHandler.sendMessage(msg);
        return START_STICKY;
    }

    /**
     * Reads keys BLE_PAIRED_METER_ADDR_0 up to _9 in order and stops at the first missing key or
     * empty address, so a gap hides later entries: with _0 and _1 set and _2 absent, count is 2
     * even if _3 exists. Map keys are the full preference keys. It writes into meterConnection, so
     * it needs that connection created first.
     */
    public void loadPairedMeters() {
        HashMap<String, String> meterAddresses = new HashMap<>();
        int count = 0;
        for (int i = 0; i < 10; i++) {
            String addressKey = "BLE_PAIRED_METER_ADDR_" + i;
            boolean hasKey = this.getApplicationContext().getSharedPreferences("com.cyrobex.tdlink.bp._preferences", Context.MODE_PRIVATE).contains(addressKey);
            if (!hasKey) {
                break;
            }
            String address = PrefsStore.restore(this.getApplicationContext(), addressKey, "").toString();
            if (TextUtils.isEmpty(address)) {
                break;
            }
            meterAddresses.put(addressKey, address);
            count++;
        }
        this.meterConnection.pairedMeterAddresses = meterAddresses;
        this.meterConnection.pairedMeterCount = count;
    }

    /**
     * Creates the connection at most once; it returns when disabled, already created or when
     * TDLinkActivity.skipMeterConnection is set. If the constructor throws, meterConnection stays
     * null and a later call tries again; an exception in the later steps is swallowed with the
     * connection already assigned.
     */
    @SuppressLint("LongLogTag")
    public void setupBluetoothConnection() {
        Log.i("MonitorMeterConnectionService", "setupAndroidBluetoothConnection()");

        if (!this.serviceEnabled || this.meterConnection != null || TDLinkActivity.skipMeterConnection) {
            return;
        }

        try {
            this.meterConnection = new BluetoothConnection(this.stateHandler);
            this.meterConnection.debugEnabled = false;
            this.meterConnection.serviceRef = serviceRef;
            this.loadPairedMeters();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Starts classic listening and, on devices with the LE feature, LE listening too. It does
     * nothing while MeterPreferenceDialog.isPairing is set, while disabled or before setup, with
     * the adapter off, or unless getState() returns 0.
     */
    public void connectMeter() {
        if (MeterPreferenceDialog.isPairing) {
            return;
        }
        if (!this.serviceEnabled || this.meterConnection == null || !this.bluetoothAdapter.isEnabled() || this.meterConnection.getState() != 0) {
            return;
        }

        this.meterConnection.listen();

        PackageManager pm = getPackageManager();
        boolean bleSupported = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (bleSupported){
            this.meterConnection.listenLe();
        }
    }

    /**
     * Counterpart of connectMeter that acts only when getState() returns 1; the LE side is closed
     * only on devices reporting the LE feature.
     */
    public void disconnectMeter() {
        if (!this.serviceEnabled || this.meterConnection == null || this.meterConnection.getState() != 1) {
            return;
        }

        this.meterConnection.disconnect();

        PackageManager pm = getPackageManager();
        boolean bleSupported = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (bleSupported){
            this.meterConnection.disconnectLe();
        }
    }

    /**
     * Chooses the screen after a classic connection; StateChangeHandler calls it with btStackFail
     * false for state 4 and true for state 5. A connection with no name goes straight to
     * ImportActivity, a name containing taidoc drops the link and listens again, and any other
     * meter is probed with readSettings and, if not measuring, has its type read.
     */
    public static void openMeterScreen(MonitorMeterConnectionService service, boolean btStackFail) {
        BluetoothConnection conn = service.meterConnection;

        if (conn == null || conn.connectedName == null) {
            bleModeActive = false;
            Intent intent = new Intent(service, ImportActivity.class);
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
            flags |= Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
            intent.setFlags(flags);
            intent.putExtra("METER_MAC_ADDRESS", service.meterConnection.connectedAddress);
            intent.putExtra("START_IMPORT_BY_LISTEN_MODE", true);
            intent.putExtra("BLE_MODE", false);
            intent.putExtra("BLUETOOTH_STACK_FAIL", btStackFail);
            service.startActivity(intent);
            return;
        }

        // Lowercasing with Locale.US keeps the match stable under locales such as Turkish, whose
        // case rules differ.
        boolean taidocDevice = conn.connectedName.toLowerCase(Locale.US).contains("taidoc");

        if (taidocDevice) {
            service.meterConnection.disconnect();
            service.meterConnection.listen();
            return;
        }

        // any other reply than 0x51 0x54 means the meter is measuring
        int measuringReplies = 0;
        // Single attempt. A null or one-value reply leaves measuringReplies at 0. A reply starting
        // 0x51 0x54 breaks out with measuringReplies still 0. Any other reply makes it 1.
        for (int i = 0; i < 1; i++) {
            int[] respData = MeterUtils.readSettings(service.meterConnection);
            if (respData == null || respData.length <= 1) continue;

            if (respData[0] == 0x51 && respData[1] == 0x54) {
                meterConnected = true;
                break;
            }
            measuringReplies++;
        }

        // After a single pass measuringReplies is 0 or 1, so meterMeasuring is true exactly when a
        // reply of two or more values did not start 0x51 0x54; for example {0x51, 0x55} counts as
        // measuring, while {0x51} does not.
        boolean meterMeasuring = (measuringReplies == 1);

        // Only a measuring reply skips the type check. A basic-info name of 3140 marks the meter
        // connected, so it goes home rather than to import; any exception while reading drops the
        // link and listens again without opening a screen.
        if (!meterMeasuring) {
            try {
                MeterCommand meterCommand = MeterUtils.getMeterForDevice(service.meterConnection);

                if (meterCommand != null) {
                    String deviceType = meterCommand.readBasicInfo().name;
                    if (deviceType != null) {
                        if (deviceType.equals("3140")) {
                            meterConnected = true;
                        }
                    }
                }
            }
            catch (Exception e) {
                service.meterConnection.disconnect();
                service.meterConnection.listen();
                return;
            }
        }

        // Three outcomes: measuring opens MeasurementActivity in mode 6, a set meterConnected (set
        // here or left from earlier) reopens TDLinkActivity, and anything else opens
        // ImportActivity in listen mode.
        if (meterMeasuring) {
            // linked while it measures: its ACL_DISCONNECTED then ends the measurement and relistens
            meterConnected = true;
            bleModeActive = false;
            Intent intent = new Intent(service, MeasurementActivity.class);
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
            flags |= Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
            intent.setFlags(flags);
            intent.putExtra("METER_MAC_ADDRESS", service.meterConnection.connectedAddress);
            // MeasurementActivity.startMode is set before the activity starts: true on this
            // classic path, false on the LE path in ConnectionHandler.
            MeasurementActivity.startMode = true;
            intent.putExtra("BLE_MODE", false);
            intent.putExtra("BLUETOOTH_STACK_FAIL", btStackFail);
            intent.putExtra("MEASUREMENT_MODE", 6);
            intent.putExtra("IS_MEASURING", meterMeasuring);
            service.startActivity(intent);
        }
        else if (meterConnected){
            bleModeActive = false;
            Intent intent = new Intent(service, TDLinkActivity.class);
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
            flags |= Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
            intent.setFlags(flags);
            intent.putExtra("BACK_FROM_MEASUREMENT_ACTIVITY", true);
            // bleModeActive was cleared just above, so BLE_MODE is always false on this path.
            intent.putExtra("BLE_MODE", bleModeActive);
            service.startActivity(intent);
        }

        else {
            bleModeActive = false;
            Intent intent = new Intent(service, ImportActivity.class);
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
            flags |= Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
            intent.setFlags(flags);
            intent.putExtra("METER_MAC_ADDRESS", service.meterConnection.connectedAddress);
            intent.putExtra("START_IMPORT_BY_LISTEN_MODE", true);
            intent.putExtra("BLE_MODE", false);
            intent.putExtra("BLUETOOTH_STACK_FAIL", btStackFail);
            service.startActivity(intent);
        }
    }

    /**
     * Returns the index of the first byte equal to 0x51, or -1 when there is none; for example
     * {0x00, 0x51, 0x54} gives 1 and an empty array gives -1. A null array throws inside the try
     * and also yields -1.
     */
    public static int findStartByte(byte[] bytes) {
        int startByte;
        try {
            startByte = 0;
            while (startByte < bytes.length) {
                if (bytes[startByte] == 0x51) {
                    return startByte;
                }
                startByte++;
            }
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** The Handler that gets information back from the BluetoothConnection */
    public static final class StateChangeHandler extends Handler {
        public final WeakReference<MonitorMeterConnectionService> serviceRef;

        public StateChangeHandler(MonitorMeterConnectionService service) {
            this.serviceRef = new WeakReference(service);
        }

        /**
         * The weak reference means a queued message does not keep the service reachable; once it
         * has been collected, messages are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            MonitorMeterConnectionService service = this.serviceRef.get();
            if (service == null) {
                return;
            }
            // Only what 1 is handled, with arg1 carrying the connection's new state; other codes
            // and states fall through unhandled.
            switch (msg.what) {
            case 1:
                Log.i("MonitorMeterConnectionService", "MESSAGE_STATE_CHANGE: " + msg.arg1);

                switch (msg.arg1) {
                case 4:
                    openMeterScreen(service, false);
                    break;

                case 5:
                    openMeterScreen(service, true);
                    break;

                // State 6 starts an LE cycle when no ConnectThread exists. If one already exists,
                // LE listening is reset and DISCONNECT_THREAD makes ConnectionHandler clear both
                // fields, so the next state 6 starts a fresh thread.
                case 6:
                    if (service.connectThread != null) {
                        service.meterConnection.disconnectLe();

                        service.meterConnection.listenLe();
                        Handler handler = service.connectionHandler;
                        if (handler != null) {
                            handler.sendEmptyMessage(ConnectionHandler.DISCONNECT_THREAD);
                        }

                    } else {
                        if (service.connectThread == null) {
                            service.connectThread = service.new ConnectThread();
                            // ConnectionHandler is built here on the main thread, so its messages
                            // run on the main looper even when ConnectThread sends them from its
                            // own thread.
                            service.connectionHandler = service.new ConnectionHandler(service);
                            service.connectThread.start();
                        }
                    }
                    break;

                default:
                    break;
                }
                break;
            }
        }
    }

    /**
     * Runs on the background looper; it handles only message 0 and only while
     * TDLinkActivity.isActive, creating the connection if needed and then starting to listen.
     */
    public static final class CommandHandler extends Handler {
        public final WeakReference<MonitorMeterConnectionService> serviceRef;

        public CommandHandler(Looper looper, MonitorMeterConnectionService service) {
            super(looper);
            this.serviceRef = new WeakReference(service);
        }

        @Override
        public void handleMessage(Message msg) {
            MonitorMeterConnectionService service = this.serviceRef.get();
            if ((service == null) || (msg.what != 0) || !TDLinkActivity.isActive) {
                return;
            }
            service.setupBluetoothConnection();
            service.connectMeter();
        }
    }

    /**
     * Broadcast receiver to notice changes in the BT stack state.
     */
    public final class BluetoothStateReceiver extends BroadcastReceiver {
        /**
         * Adapter turning off or off disconnects; adapter on sets up and listens again only while
         * TDLinkActivity is active. Other states are ignored, including the Integer.MIN_VALUE
         * default for a missing extra.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                switch (newState) {
                case BluetoothAdapter.STATE_TURNING_OFF:
                case BluetoothAdapter.STATE_OFF:
                    disconnectMeter();
                    break;
                case BluetoothAdapter.STATE_ON:
                    if (TDLinkActivity.isActive) {
                        setupBluetoothConnection();
                        connectMeter();
                    }
                    break;
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && meterConnected) {

                // The LE cycle is dropped before the address checks, so even a disconnect of
                // another device clears connectThread and connectionHandler.
                if (connectThread != null) {
                    connectThread = null;
                    connectionHandler = null;
                }
                // do some sanity checks first
                if (meterConnection == null) return;
                if (meterConnection.connectedAddress == null) return;

                BluetoothDevice newDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (!newDevice.getAddress().equals(meterConnection.connectedAddress)) return;
                meterConnected = false;
                if (TDLinkActivity.autoConnectDone) {
                    TDLinkActivity.autoConnectDone = false;
                }

                // Runs after 500 ms on the receiver's (main) looper, and only while
                // MeasurementService.errorCode is -1. During an active measurement, the
                // measurement thread's stopRequest is set to 2. With no measurement service bound,
                // an open link is closed and listening restarts. Home is then shown only if
                // TDLinkActivity is active and on the home tab or no tab.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (MeasurementService.errorCode == -1) {
                            if (MeasurementService.serviceBound) {
                                MeasurementService.MeasurementThread mThread = MeasurementService.currentThread;
                                if (mThread != null) {
                                    if (MeasurementService.measuring) {
                                        if (mThread.service.meterLink != null) {
                                            mThread.stopRequest = 2;
                                        }
                                    }
                                }
                            } else {
                                if (meterConnection != null && meterConnection.isConnectedState()) {
                                    meterConnection.disconnect();
                                    PackageManager pm = getPackageManager();
                                    boolean bleSupported = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
                                    if (bleSupported) {
                                        meterConnection.disconnectLe();
                                    }
                                    // connectMeter starts listening again only if getState() has
                                    // returned to 0 after the disconnect.
                                    connectMeter();
                                }
                                if (!TDLinkActivity.isActive) return;
                                if (TDLinkActivity.TabManager.currentTab != null  && !TDLinkActivity.TabManager.currentTab.tag.equals("TAB_HOME")) return;
                                Intent homeIntent = new Intent(context, TDLinkActivity.class);
                                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                homeIntent.putExtra("BACK_FROM_MEASUREMENT_ACTIVITY", true);
                                startActivity(homeIntent);
                            }
                        }
                    }
                }, 500);
            }
        }
    }
    /**
     * Screen off closes the link through disconnectMeter; screen on sets up and listens again, but
     * only while TDLinkActivity is active.
     */
    public final class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                disconnectMeter();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if (TDLinkActivity.isActive) {
                    setupBluetoothConnection();
                    connectMeter();
                }
            }
        }
    }

    /**
     * Created on the main thread by StateChangeHandler, so every code, including the meter reads
     * and writes posted by CHECK_METER_TYPE and SEND_METER_COMMAND, runs on the main looper.
     */
    public final class ConnectionHandler extends Handler {
        static private final int OPEN_IMPORT_ACTIVITY = 2;
        /**
         * DISCONNECT_THREAD has no case of its own; it ends the cycle only through the clearing
         * step before the switch.
         */
        static private final int DISCONNECT_THREAD = 3;
        static private final int OPEN_HOME_ACTIVITY = 4;
        static private final int OPEN_MEASUREMENT_ACTIVITY = 5;
        static private final int CHECK_METER_TYPE = 6;
        static private final int RETURN_HOME = 7;
        static private final int SEND_METER_COMMAND = 9;

        public final WeakReference<MonitorMeterConnectionService> serviceRef;

        public ConnectionHandler(MonitorMeterConnectionService service) {
            this.serviceRef = new WeakReference(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            if ((msg == null) || (this.serviceRef == null) || (this.serviceRef.get() == null)) {
                return;
            }
            MonitorMeterConnectionService service = this.getOuterService();
                    // Every other code ends the LE cycle by clearing connectThread and
                    // connectionHandler before its case runs, so a later state 6 starts a new
                    // thread; the three listed keep the cycle in place.
                    if ((msg.what != SEND_METER_COMMAND) && (msg.what != CHECK_METER_TYPE) && (msg.what != OPEN_HOME_ACTIVITY)) {
                        service.connectThread = null;
                        service.connectionHandler = null;
                    }

                    switch (msg.what) {
                        case OPEN_IMPORT_ACTIVITY: {
                            bleModeActive = true;
                            Intent intent = new Intent(service, ImportActivity.class);
                            int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                            flags |= Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
                            intent.setFlags(flags);
                            intent.putExtra("METER_MAC_ADDRESS", service.meterConnection.connectedAddress);
                            intent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
                            intent.putExtra("BLE_MODE", bleModeActive);
                            intent.putExtra("BLUETOOTH_STACK_FAIL", false);
                            service.startActivity(intent);
                            // Clearing meterConnected after import lets a later CHECK_METER_TYPE
                            // run its probe again instead of returning at once.
                            meterConnected = false;
                            break;
                        }

                        case OPEN_HOME_ACTIVITY: {
                            bleModeActive = true;
                            Intent intent = new Intent(service, TDLinkActivity.class);
                            int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                            flags |= Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
                            intent.setFlags(flags);
                            intent.putExtra("BACK_FROM_MEASUREMENT_ACTIVITY", true);
                            intent.putExtra("BLE_MODE", bleModeActive);
                            service.startActivity(intent);
                            meterConnected = true;
                            break;
                        }
                        case OPEN_MEASUREMENT_ACTIVITY: {
                            bleModeActive = true;
                            Intent intent = new Intent(service, MeasurementActivity.class);
                            int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                            flags |= Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
                            intent.setFlags(flags);
                            intent.putExtra("METER_MAC_ADDRESS", service.meterConnection.connectedAddress);
                            MeasurementActivity.startMode = false;
                            intent.putExtra("BLE_MODE", bleModeActive);
                            intent.putExtra("BLUETOOTH_STACK_FAIL", false);
                            intent.putExtra("MEASUREMENT_MODE", 6);
                            intent.putExtra("IS_MEASURING", true);
                            service.startActivity(intent);
                            meterConnected = true;
                            break;
                        }
                        // Probes the meter type on the next pass of the main looper, skipped when
                        // meterConnected is already set. A name other than 3140 leads to import,
                        // 3140 or a null name leads home, a null MeterCommand sends nothing, and
                        // any exception resets LE listening and ends the cycle.
                        case CHECK_METER_TYPE: {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (meterConnected) return;
                                    try {
                                        MeterCommand meterCommand = MeterUtils.getMeterForDevice(meterConnection);
                                        if (meterCommand != null) {
                                            String deviceType = meterCommand.readBasicInfo().name;
                                            if (deviceType != null && !deviceType.equals("3140")) {
                                                connectionHandler.sendEmptyMessage(OPEN_IMPORT_ACTIVITY);
                                            } else {
                                                connectionHandler.sendEmptyMessage(OPEN_HOME_ACTIVITY);
                                            }
                                        }

                                    }
                                    catch (Exception e) {
                                        meterConnection.disconnectLe();
                                        meterConnection.listenLe();
                                        connectionHandler.sendEmptyMessage(DISCONNECT_THREAD);
                                    }
                                }
                            }, 0);
                            break;
                        }
                        // Runs after the cycle has been cleared, and reopens TDLinkActivity in LE
                        // mode only when meterConnected is set.
                        case RETURN_HOME: {
                            if (meterConnected) {
                                bleModeActive = true;
                                Intent intent = new Intent(service, TDLinkActivity.class);
                                int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                                flags |= Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
                                intent.setFlags(flags);
                                intent.putExtra("BACK_FROM_MEASUREMENT_ACTIVITY", true);
                                intent.putExtra("BLE_MODE", true);
                                service.startActivity(intent);
                            }
                            break;
                        }
                        // Writes one fixed request 500 ms later unless sendBlocked is set by then;
                        // the seven values are passed through MeterUtil.appendChecksum before
                        // writing, and no reply is read here.
                        case SEND_METER_COMMAND: {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (sendBlocked) return;

                                    try {
                                        int[] request = {0x51, 0x54, 0x00, 0x00, 0x00, 0x00, 0xA3};

                                        meterConnection.write(MeterUtil.appendChecksum(request));
                                    } catch (RetryExceededException | CommunicationTimeoutException e) {
                                        // The meter took no request: LE listening restarts and the cycle ends
                                        meterConnection.disconnectLe();
                                        meterConnection.listenLe();
                                        sendEmptyMessage(DISCONNECT_THREAD);
                                    }
                                }
                            }, 500);
                            break;
                        }
                    }
        }

        private MonitorMeterConnectionService getOuterService() {
            return MonitorMeterConnectionService.this;
        }
    }

    /**
     * Runs one LE connect step off the main thread. A name containing taidoc resets LE listening
     * and ends the cycle instead of connecting; otherwise it connects to connectedAddress and may
     * wait for the splash dialog. With no connection, no name or connectBlocked set it does
     * nothing.
     */
    public final class ConnectThread extends Thread {
        public ConnectThread() {
        }

        @Override
        public void run() {
            // Gives this thread a looper. It is quit before Looper.loop() at the end, so the thread
            // ends. The early return for a matched name skips the loop.
            Looper.prepare();
            MonitorMeterConnectionService service = MonitorMeterConnectionService.this;

            if ((service.meterConnection != null) && (!connectBlocked) && (service.meterConnection.connectedName != null)) {
                boolean taidocDevice = service.meterConnection.connectedName.toLowerCase(Locale.US).contains("taidoc");
                if (taidocDevice) {
                    service.meterConnection.disconnectLe();
                    service.meterConnection.listenLe();
                    service.connectionHandler.sendEmptyMessage(ConnectionHandler.DISCONNECT_THREAD);
                    return;
                }
                else {
                    // The device is looked up by the address the connection last reported, then
                    // connected with the application context.
                    BluetoothDevice device = MeterUtil.getRemoteDevice(service.meterConnection.connectedAddress);

                    service.meterConnection.connect(service.getApplicationContext(), device);

                    // Waits for TDLinkActivity.splashDialog to clear, polling every 100 ms for at
                    // most about 4000 ms (roughly 40 polls). It then sends pendingMessage if one
                    // is set, even when the wait timed out.
                    if (TDLinkActivity.splashDialog != null) {
                        long startTime = System.currentTimeMillis();
                        while (TDLinkActivity.splashDialog != null && ((System.currentTimeMillis() - startTime) <= 4000)) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }
                        }

                        // pendingMessage is sent unchanged and not reset here, so the same code
                        // goes out on each cycle that waits for the splash.
                        if (service.connectionHandler != null) {
                            if (service.pendingMessage != -1) {
                                service.connectionHandler.sendEmptyMessage(service.pendingMessage);
                            }
                        }
                    }
                }
            }
            // connect posts its timeout to the main looper, so nothing runs here: the loop ends at once
            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    public final class LocalBinder extends Binder {
        public MonitorMeterConnectionService getService() {
            return MonitorMeterConnectionService.this;
        }
    }
}
