/*
 * Drives the meter services under Robolectric's Bluetooth shadows, with a MeterStandIn playing the
 * meter. The monitor service accepts the meter's connection and routes it to a screen,
 * MeasurementService's thread turns the meter's frames into a stored record, UploadRecordService
 * posts records to a local HttpServer, and MeterPreferenceDialog saves a pairing that the monitor
 * takes up. setUp records every MeasurementService broadcast into events as "ACTION message", and
 * tearDown resets the static fields the services share. The helpers run in order: started before
 * connect, connect before routed, and then routed or a button click before measureOn.
 */
package com.cyrobex.tdlink.bp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import app.bluetooth.BluetoothConnection;
import app.database.MedicalRecordDao;
import app.date.DatabaseHelper;
import app.date.PrefsStore;
import app.demo.ConvertUtils;
import app.error.RetryExceededException;
import app.medical.DataAccess;
import app.medical.SettingsRepository;
import app.meter.MeterUtil;
import app.records.MeasurementRecord;
import app.storage.Measurement;
import app.storage.ProfileRecord;

import com.cyrobex.tdlink.bp.fragment.HomeFragment;
import com.cyrobex.tdlink.bp.fragment.SettingFragment;
import com.cyrobex.tdlink.bp.preference.MeterPreferenceDialog;
import com.cyrobex.tdlink.bp.stubs.MeterStandIn;
import com.sun.net.httpserver.HttpServer;

import types.MeterCommandType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The meter services over Robolectric's Bluetooth shadows: a live measurement fed frames in
 * MeasurementService's format, the upload service reading the gateway's replies (JDK HttpServer on
 * 127.0.0.1), and the pairing dialog handing its meters to the monitor service.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private static final String MAC = "00:11:22:33:44:55";

    private Context context;
    private BluetoothConnection link;
    private MonitorMeterConnectionService monitor;
    /**
     * Filled by the receiver only when the main looper runs. String concatenation turns a missing
     * message into the text "null".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The tests that switch Bluetooth off rely on it being switched on here first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        IntentFilter filter = new IntentFilter();
        // Index 0 of ACTIONS is not registered. Each action is registered with the package prefix,
        // as it is broadcast.
        for (int i = 1; i < MeasurementService.MeasureHandler.ACTIONS.length; i++) {
            filter.addAction("com.cyrobex.tdlink.bp." + MeasurementService.MeasureHandler.ACTIONS[i]);
        }
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // substring(22) drops the 22-character "com.cyrobex.tdlink.bp." prefix, leaving
                // for example "MEASURING_SECOND 3".
                events.add(intent.getAction().substring(22) + " " + intent.getStringExtra("MEASUREMENT_MESSAGE"));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // Ends the monitor's link before the next test builds its own.
        if (monitor != null && monitor.meterConnection != null) {
            monitor.meterConnection.disconnect();
        }
        // Static fields keep their values from one test to the next in the class, so each is set
        // back to its starting value here.
        MonitorMeterConnectionService.meterConnected = false;
        SettingsRepository.instance = null;
        SettingFragment.helpState = 0;
        // The open database is closed before the singleton is cleared, so the next getInstance
        // opens a fresh helper.
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.close();
            DatabaseHelper.instance = null;
        }
        MeterUtil.adapter = null;
        MeasurementService.lastEventWhat = 0;
        MeasurementService.errorCode = -1;
        MeasurementService.currentThread = null;
        UploadRecordService.uploadState = 0;
        UploadRecordService.uploadMessage = "";
        MeterPreferenceDialog.isPairing = false;
        MeasurementActivity.startMode = false;
        MonitorMeterConnectionService.connectBlocked = false;
    }

    // A measurement on the classic link the meter opened (listen mode), as the monitor hands it on
    private MeasurementService.MeasurementThread measure(MeterStandIn meter, int timeoutMillis) throws Exception {
        // An earlier link from a previous call in the same test is closed first, since one test
        // runs three measurements.
        if (link != null) {
            link.disconnect();
        }
        link = new BluetoothConnection(null);
        link.debugEnabled = false;
        // Bounds how long each read waits for the meter; the tests use 1000 ms, or 300 ms when no
        // frame is to come.
        link.timeoutMillis = timeoutMillis;
        // Borrows serviceRef from a monitor service that is built but never created.
        link.serviceRef = Robolectric.buildService(MonitorMeterConnectionService.class).get().serviceRef;
        link.listen();
        meter.connect(link.acceptThread.serverSocket);
        while (link.getState() != 4) Thread.sleep(10);
        // create runs onCreate, and then the link and address are set on the fields directly
        // instead of through a start intent.
        MeasurementService service = Robolectric.buildService(MeasurementService.class).create().get();
        service.meterLink = link;
        service.deviceAddress = MAC;
        // The inner thread needs its service instance, hence service.new. It is stored in the
        // static field that tearDown clears and the tests read back.
        MeasurementService.currentThread = service.new MeasurementThread();
        MeasurementService.currentThread.start();
        return MeasurementService.currentThread;
    }

    // The STATE that a tap on notification id opens its screen with
    static int notifiedState(int id) {
        // Reads the notification with that id from the shadow NotificationManager.
        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // The last of the saved intents is the one the tap opens on top, and 0 comes back if it
        // has no STATE extra.
        return intents[intents.length - 1].getIntExtra("STATE", 0);
    }

    private void finish(MeasurementService.MeasurementThread thread) throws Exception {
        // Waits up to 20 seconds for the thread, which must have ended by then.
        thread.join(20000);
        assertFalse(thread.isAlive());
        // The thread's broadcasts reach the receiver only when the main looper runs, so this fills
        // events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The monitor service as the host runs it, MeasurementService bindable, and TDLinkActivity on
    // Home: the monitor listens for the meter
    private TDLinkActivity started() {
        // setupService runs onCreate and onStartCommand, after which the monitor is listening.
        monitor = Robolectric.setupService(MonitorMeterConnectionService.class);
        // Any bindService for the monitor's intent now reaches this very instance, so the activity
        // and the test share one monitor.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(context, MonitorMeterConnectionService.class),
                new ComponentName(context, MonitorMeterConnectionService.class), monitor.onBind(null));
        // MeasurementService binds to a separate instance of its own.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(context, MeasurementService.class), new ComponentName(context, MeasurementService.class),
                Robolectric.setupService(MeasurementService.class).onBind(null));
        return TDLinkActivityTest.started();
    }

    private void connect(MeterStandIn meter) throws Exception {
        meter.connect(monitor.meterConnection.acceptThread.serverSocket);
        while (monitor.meterConnection.getState() != 4) Thread.sleep(10);
    }

    // The screen the monitor opens for the meter that connected
    private Intent routed() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // Activity starts recorded earlier are drained first. Running the main looper then lets
        // the monitor route, so the next record is the screen it opened, or null if it opened
        // none.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // The measurement screen as opened, until it closes; the intent it goes back with
    private Intent measureOn(Intent screen) throws Exception {
        // setup takes the screen through create, start and resume.
        ActivityController<MeasurementActivity> controller = Robolectric.buildActivity(MeasurementActivity.class, screen).setup();
        // Up to 400 rounds of 100 ms on the looper's clock plus 50 ms of real sleep. The looper
        // runs the screen's timers and posts, while the sleep gives the measurement thread time.
        for (int i = 0; i < 400 && !controller.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // The screen is taken to destroy, and then the activity it started on the way out is read
        // back.
        controller.pause().stop().destroy();
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void measurementFromHomeStoresTheMetersReading() throws Exception {
        MeterStandIn meter = new MeterStandIn(MAC, "BP Meter");
        TDLinkActivity activity = started();
        // a 3140 meter that is not measuring: the monitor shows Home
        connect(meter);
        // A meter that is not measuring is routed to the main activity.
        assertEquals(TDLinkActivity.class.getName(), routed().getComponent().getClassName());

        ((HomeFragment) activity.tabManager.tabs.get("TAB_HOME").fragment).measureButton.performClick();
        // The Measure button's click recorded the measurement screen's intent, which measureOn
        // then opens.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        meter.measure(132, 85, 71, 1); // with an irregular heartbeat
        // The screen ends with MEASUREMENT_STATE 8, the same as the routed measurement in the next
        // test.
        assertEquals(8, measureOn(screen).getIntExtra("MEASUREMENT_STATE", 0));

        // The first broadcast has an empty message. Among the frames are a seconds count of 3 and
        // a pressure of 160, and success then finish are always the last two.
        assertEquals("READY_START_MEASUREMENT ", events.get(0));
        assertTrue(events.contains("MEASURING_SECOND 3"));
        assertTrue(events.contains("MEASURING 160:0:0:0"));
        assertEquals(List.of("MEASUREMENT_SUCCESSFUL ", "FINISH_MEASUREMENT "), events.subList(events.size() - 2, events.size()));
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Read back through the DAO. Exactly one row must have been stored for the one
        // measurement.
        ArrayList<Measurement> rows = new MedicalRecordDao(db, 0).queryRecords("2", null, null, false);
        assertEquals(1, rows.size());
        Measurement row = rows.get(0);
        assertEquals(132, (int) row.value1);
        assertEquals(85, (int) row.value2);
        assertEquals(71, (int) row.value3);
        // irregular heartbeat: code 2, stored as level 1
        assertEquals(1, (int) row.value4);
        // the samples from 162 mmHg down, every 4 mmHg, the wave growing towards the mean pressure
        assertTrue(row.pointDc.startsWith("162,158,154,"));
        // The peak and wave series are stored alongside the pressure samples.
        assertTrue(row.peakList.startsWith("1,0,0,0,1,"));
        assertTrue(row.pointWave.startsWith("1140,1260,"));
        // The last systolic is also kept in preferences.
        assertEquals(132, PrefsStore.restore(context, "LASTED_IMPORT_OR_MEASURE_SYS", 0));
    }

    @Test
    public void afterARoutedMeasurementTheMonitorListensAgain() throws Exception {
        // a model other than 3140: when it is not measuring the monitor routes it to the import
        MeterStandIn meter = new MeterStandIn(MAC, "BP Meter", 0x3128);
        started();
        connect(meter);
        // The meter is measuring before the monitor routes, so it opens MeasurementActivity.
        meter.measure(128, 84, 70, 0);
        Intent screen = routed();
        assertEquals(MeasurementActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(8, measureOn(screen).getIntExtra("MEASUREMENT_STATE", 0));

        // the meter switches off: the monitor listens again and routes the next connection
        meter.turnOff();
        // One second on the looper's clock lets the monitor handle the lost link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // State 1 is the same state the monitor has right after started, so it is listening again.
        assertEquals(1, monitor.meterConnection.getState());
        connect(meter);
        // This time the meter is not measuring, and this model goes to the import.
        assertEquals(ImportActivity.class.getName(), routed().getComponent().getClassName());
    }

    @Test
    public void afterTheMeterWentOffWhileMeasuringTheMonitorListensAgain() throws Exception {
        MeterStandIn meter = new MeterStandIn(MAC, "BP Meter");
        TDLinkActivity activity = started();
        connect(meter);
        routed();
        ((HomeFragment) activity.tabManager.tabs.get("TAB_HOME").fragment).measureButton.performClick();
        ActivityController<MeasurementActivity> screen = Robolectric.buildActivity(MeasurementActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        meter.measure(132, 85, 71, 0);
        waitForMeasuring();
        meter.turnOff();
        // the measurement thread ends once its pending read has timed out
        MeasurementService.MeasurementThread thread = MeasurementService.currentThread;
        // Up to 100 rounds of 100 ms on the looper's clock plus 10 ms of real sleep, so the
        // pending read can time out.
        for (int i = 0; i < 100 && thread.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        finish(thread);
        // the alert; its OK goes back to Home
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The alert's message is compared against the app's own string resource.
        assertEquals(context.getString(R.string.meter_off_while_measuring), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK on the alert closes the measurement screen.
        assertTrue(screen.get().isFinishing());

        // the monitor listens again and routes the meter's next connection
        assertEquals(1, monitor.meterConnection.getState());
        connect(meter);
        assertEquals(TDLinkActivity.class.getName(), routed().getComponent().getClassName());
    }

    @Test
    public void bluetoothOffClosesTheMonitorsLinkAndOnOpensItAgain() throws Exception {
        started();
        assertEquals(1, monitor.meterConnection.getState());
        // The shadow adapter's state is changed to match each broadcast before it is sent.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // The broadcast reaches the monitor's receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // State 0: the link is closed while Bluetooth is off. It returns to 1 once Bluetooth is on
        // again.
        assertEquals(0, monitor.meterConnection.getState());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, monitor.meterConnection.getState());
    }

    @Test
    public void monitorOnAPhoneWithoutBluetoothStartsAndEnds() {
        // With Bluetooth unsupported, the shadow's getDefaultAdapter returns null.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Cleared so that no adapter kept from an earlier test is reused.
        MeterUtil.adapter = null;
        // Passes as long as create and destroy throw nothing.
        Robolectric.buildService(MonitorMeterConnectionService.class).create().destroy();
    }

    @Test
    public void pairedMeterSeenOverLeLeavesNoConnectThreadBehind() throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // A saved pairing in slot 0 is what makes the monitor's LE scan act on this address.
        PrefsStore.save(context, "BLE_PAIRED_METER_ADDR_0", MAC);
        MeterStandIn meter = new MeterStandIn(MAC, "BP Meter");
        started();
        // an import turning a meter off holds connections back; meanwhile the monitor's LE scan
        // sees the paired meter and starts a cycle on a thread of its own
        MonitorMeterConnectionService.connectBlocked = true;
        MonitorMeterConnectionService.ConnectThread thread = null;
        // Up to 200 rounds of advertising and idling, until the monitor has started a connect
        // thread.
        for (int i = 0; i < 200 && (thread = monitor.connectThread) == null; i++) {
            meter.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // that thread ends
        thread.join(10000);
        // The thread must end within 10 seconds even though connections are held back.
        assertFalse(thread.isAlive());
    }

    @Test
    public void measurementScreenInStartModeOverLeShowsTheMeasurement() {
        // as the monitor opens it for a meter that links while it measures, here over LE
        MeasurementActivity.startMode = true;
        // The extras stand in for the ones the monitor puts on the screen it opens.
        Intent screen = new Intent(context, MeasurementActivity.class).putExtra("METER_MAC_ADDRESS", MAC)
                .putExtra("BLE_MODE", true).putExtra("MEASUREMENT_MODE", 6).putExtra("IS_MEASURING", true);
        // Only create runs.
        MeasurementActivity activity = Robolectric.buildActivity(MeasurementActivity.class, screen).create().get();
        // Commits the fragment transactions that onCreate queued, so the lookup below can see
        // them.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_MEASUREMENT_DIALOG") != null);
    }

    private void waitForMeasuring() throws Exception {
        // Up to 500 rounds of running the main looper, which delivers broadcasts, with 10 ms of
        // real sleep each. On timeout it returns quietly, and the assertions after it fail
        // instead.
        for (int i = 0; i < 500 && !events.contains("MEASURING 20:0:0:0"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void measurementEndsOnStopLinkLossAndSilence() throws Exception {
        MeterStandIn meter = new MeterStandIn(MAC, "BP Meter");
        // Stop button: the meter is told to turn off and the screen closes without an alert
        MeasurementService.MeasurementThread thread = measure(meter, 1000);
        meter.measure(132, 85, 71, 0);
        waitForMeasuring();
        // The test thread sets the flag that the measurement thread checks.
        thread.stopRequest = 1;
        finish(thread);
        // Every run here ends with TURN_OFF_METER. Its message tells the cause apart: -1 here, and
        // 4 and 14 below.
        assertEquals("TURN_OFF_METER -1", events.get(events.size() - 1));
        // the meter turned off: the system reported its link gone
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(i.getAction())));

        // the meter switches off while measuring (the monitor then sets stopRequest 2): "turned off while measuring"
        events.clear();
        thread = measure(meter, 1000);
        meter.measure(132, 85, 71, 0);
        waitForMeasuring();
        meter.turnOff();
        // The flag is set the way the monitor would set it.
        thread.stopRequest = 2;
        finish(thread);
        assertEquals(events.toString(), "TURN_OFF_METER 4", events.get(events.size() - 1));
        assertEquals(4, MeasurementService.errorCode);

        // no frame at all: timeout, "connection failed"
        events.clear();
        // No measure call this time, so the 300 ms read timeout passes with no frame.
        finish(measure(meter, 300));
        // The whole event list must match exactly, in this order.
        assertEquals(List.of("READY_START_MEASUREMENT ", "COMMUICATION_TIMEOUT ", "TURN_OFF_METER 14"), events);
        assertEquals(11, MeasurementService.lastEventWhat);
        // The notification with id 1387 opens its screen with the same state 11.
        assertEquals(11, notifiedState(1387));
    }

    @Test
    public void bleLinkConnectsAgainAfterStatus133AndAnUnreportedWriteEnds() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName("BP Meter");
        link = new BluetoothConnection(null);
        // connect opens the first GATT for the device.
        link.connect(context, device);
        // the system reports status 133 on its binder thread, which has no Looper: a fresh GATT connects
        BluetoothGatt first = link.gatt;
        // An error thrown on the other thread is caught into this array and asserted null
        // afterwards.
        Throwable[] thrown = new Throwable[1];
        // A plain Thread has no Looper, as on the system's binder thread.
        Thread binder = new Thread(() -> {
            try {
                shadowOf(first).getGattCallback().onConnectionStateChange(first, 133, BluetoothProfile.STATE_DISCONNECTED);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        binder.start();
        binder.join();
        assertNull(thrown[0]);
        // A second GATT on the device shows a fresh connection was made.
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());

        // the meter's service is found and notifications are on; the system never reports the write done
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(BluetoothConnection.METER_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // A descriptor is attached to the data characteristic before the service is offered.
        data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        BluetoothGattService service = new BluetoothGattService(BluetoothConnection.METER_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(data);
        // The shadow GATT offers the service to discovery, then reports itself connected.
        shadowOf(link.gatt).addDiscoverableService(service);
        shadowOf(link.gatt).notifyConnection(MAC);
        link.startLeSession();
        // Every characteristic write now reports an error code.
        shadowOf(link.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        link.timeoutMillis = 300;
        // With no retries and 300 ms, a single attempt must end.
        link.retryCount = 0;
        Thread request = new Thread(() -> {
            try {
                // RetryExceededException is the expected outcome and is swallowed. The thread only
                // has to end.
                link.sendAndReceive(8, MeterUtil.buildCommand(MeterCommandType.WakeUpMeter));
            } catch (RetryExceededException e) {
                // no reply
            }
        });
        request.start();
        // The request must finish within 10 seconds instead of waiting forever for the write.
        request.join(10000);
        assertFalse(request.isAlive());
        // closed first: a connected shadow GATT reports its disconnect at once, inside disconnectLe
        link.gatt.close();
        link.disconnectLe();
    }

    @Test
    public void uploadServiceReadsTheGatewayReplies() throws Exception {
        // Holds the status code and body. The handler reads them on each request, so the test
        // changes the reply between runs.
        final String[] reply = {"200", ""};
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/DeliverData/GatewayAPI.aspx", exchange -> {
            // The request body is read in full before the reply.
            exchange.getRequestBody().readAllBytes();
            byte[] body = reply[1].getBytes("UTF-8");
            // An empty body is sent with length -1, which tells HttpServer that there is no body;
            // 0 would mean a chunked reply.
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Points the upload service at the local server.
            PrefsStore.save(context, "TELEHEALTH_URL",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/DeliverData/GatewayAPI.aspx");
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            DataAccess importer = new DataAccess(db, false);
            // Creates the profile that the records are saved under.
            importer.addProfile(MAC, 1, "3140", "TD31400000000042");
            ProfileRecord profile = importer.getProfiles(-1, MAC).get(0);
            ArrayList<MeasurementRecord> records = new ArrayList<>();
            records.add(new MeasurementRecord(ConvertUtils.listOf(new int[]{0x51, 0x26, 128, 0, 84, 70, 0xA5, 0}),
                    new Date(), 128, 84, 70, false, 1));

            // Body "2002" with status 200 is reported as a wrong data format.
            reply[1] = "2002";
            // Stores the record as waiting for upload.
            importer.saveRecords(context, records, profile, new HashMap(), false,
                    null, null, null, null, null, null, null, null, null, 0, 0, 0.0, 0, 0.0, 0.0);
            assertEquals(context.getString(R.string.dialog_wrong_data_format), upload());

            // The failed runs leave the record waiting, so the next run uploads it again.
            reply[0] = "500";
            assertEquals(context.getString(R.string.dialog_upload_fail), upload());

            reply[0] = "200";
            reply[1] = "";
            // Status 200 with an empty body counts as done, and the upload time is saved.
            assertEquals(context.getString(R.string.dialog_upload_done), upload());
            assertTrue((Long) PrefsStore.restore(context, "LAST_UPLOAD_TIME", 0L) > 0);
            // The upload notification, id 7831, opens its screen with state 10.
            assertEquals(10, notifiedState(7831));

            // Everything was uploaded, so this run finds nothing to send before it ever connects.
            server.stop(0);
            assertEquals(context.getString(R.string.dialog_no_records_to_upload), upload());
            // A new record goes to a stopped server and is reported as a failed connection.
            importer.saveRecords(context, new ArrayList<>(List.of(new MeasurementRecord(
                    ConvertUtils.listOf(new int[]{0x51, 0x26, 128, 0, 84, 70, 0xA5, 0}), new Date(), 128, 84, 70, false, 1))),
                    profile, new HashMap(), false,
                    null, null, null, null, null, null, null, null, null, 0, 0, 0.0, 0, 0.0, 0.0);
            assertEquals(context.getString(R.string.dialog_connect_fail), upload());
        } finally {
            // Stopping again in finally covers a failure partway through. Stopping twice throws
            // nothing here.
            server.stop(0);
        }
    }

    // One run of the upload service; the message the upload screen would show last
    private String upload() throws Exception {
        // A fresh service per run.
        UploadRecordService service = Robolectric.buildService(UploadRecordService.class).create().get();
        service.startUploadThread();
        // Waits up to 20 seconds for the upload thread, then runs the main looper for the updates
        // it posted.
        service.uploadThread.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        // Every run, successful or not, ends with uploadState 10.
        assertEquals(10, UploadRecordService.uploadState);
        return UploadRecordService.uploadMessage;
    }

    @Test
    public void savedPairingReachesTheMonitorService() {
        MonitorMeterConnectionService monitor = Robolectric.buildService(MonitorMeterConnectionService.class).create().get();
        // Sets up the monitor's link, which reads the saved pairings, none so far.
        monitor.setupBluetoothConnection();
        assertEquals(0, monitor.meterConnection.pairedMeterCount);
        // Binds by component name, so the dialog's bind reaches this monitor.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MonitorMeterConnectionService.class), monitor.onBind(null));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MeterPreferenceDialog dialog = new MeterPreferenceDialog();
        dialog.show(activity.getSupportFragmentManager(), "FRAGMENT_SETTING_METER");
        // Runs the main looper so the dialog is shown. isPairing is true while it is open.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MeterPreferenceDialog.isPairing);

        // Search lists the bonded stand-in; its row is picked, then Save
        new MeterStandIn(MAC, "BP Meter");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the main looper so the search can fill its list.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.searchDialog.deviceList;
        // Builds row 0 through the adapter and clicks the connect button in that row.
        list.getAdapter().getView(0, null, list).findViewById(R.id.connect_button).performClick();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the work after Save is done before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        // Slot 0 holds the name and address.
        assertEquals("BP Meter", PrefsStore.restore(context, "BLE_PAIRED_METER_NAME_0", ""));
        assertEquals(MAC, PrefsStore.restore(context, "BLE_PAIRED_METER_ADDR_0", ""));
        assertEquals(1, MeterPreferenceDialog.getMeterCount(context));
        assertEquals(1, monitor.meterConnection.pairedMeterCount);
        // The monitor's map is keyed by the preference key.
        assertEquals(MAC, monitor.meterConnection.pairedMeterAddresses.get("BLE_PAIRED_METER_ADDR_0"));
        // The flag is cleared once the pairing is saved.
        assertFalse(MeterPreferenceDialog.isPairing);
    }

    @Test
    public void searchEndsWhenBluetoothWentOffMeanwhile() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MeterPreferenceDialog dialog = new MeterPreferenceDialog();
        dialog.show(activity.getSupportFragmentManager(), "FRAGMENT_SETTING_METER");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Read while the scan is running, so the test can join this thread after the cancel.
        Thread checker = dialog.scanner.tracker.checker;
        // Bluetooth goes off, then the dialog is cancelled: the scan's checker thread ends
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the main looper so the cancel is handled.
        shadowOf(Looper.getMainLooper()).idle();
        checker.join(5000);
        // The checker must end within 5 seconds.
        assertFalse(checker.isAlive());
    }
}
