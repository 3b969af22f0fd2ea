package com.cyrobex.tdlink.bp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import app.bluetooth.BluetoothConnection;
import app.database.MedicalRecordDao;
import app.date.DatabaseHelper;
import app.date.PrefsStore;
import app.demo.ConvertUtils;
import app.medical.DataAccess;
import app.meter.MeterUtil;
import app.records.MeasurementRecord;
import app.storage.Measurement;
import app.storage.ProfileRecord;

import com.cyrobex.tdlink.bp.preference.MeterPreferenceDialog;
import com.cyrobex.tdlink.bp.stubs.MeterStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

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
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        IntentFilter filter = new IntentFilter();
        for (int i = 1; i < MeasurementService.MeasureHandler.ACTIONS.length; i++) {
            filter.addAction("com.cyrobex.tdlink.bp." + MeasurementService.MeasureHandler.ACTIONS[i]);
        }
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                events.add(intent.getAction().substring(22) + " " + intent.getStringExtra("MEASUREMENT_MESSAGE"));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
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
    }

    private static byte[] frame(int... bytes) {
        int[] frame = new int[bytes.length + 1];
        System.arraycopy(bytes, 0, frame, 0, bytes.length);
        int sum = 0;
        for (int b : bytes) sum += b;
        frame[bytes.length] = sum & 0xFF;
        byte[] out = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) out[i] = (byte) frame[i];
        return out;
    }

    private static BluetoothDevice meter() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName("BP Meter");
        return device;
    }

    // A measurement on a classic link the meter has opened (listen mode), as the monitor hands it on
    private MeasurementService.MeasurementThread measure(int timeoutMillis, byte[]... frames) throws Exception {
        BluetoothDevice meter = meter();
        BluetoothSocket socket = meter.createRfcommSocketToServiceRecord(BluetoothConnection.SPP_UUID);
        if (link != null) {
            link.disconnect();
        }
        link = new BluetoothConnection(new Handler(Looper.getMainLooper()));
        link.timeoutMillis = timeoutMillis;
        link.onSocketConnected(socket, meter, true);
        OutputStream fromMeter = shadowOf(socket).getInputStreamFeeder();
        for (byte[] f : frames) fromMeter.write(f);
        fromMeter.flush();
        MeasurementService service = Robolectric.buildService(MeasurementService.class).create().get();
        service.meterLink = link;
        service.deviceAddress = MAC;
        MeasurementService.currentThread = service.new MeasurementThread();
        MeasurementService.currentThread.start();
        return MeasurementService.currentThread;
    }

    // The STATE that a tap on notification id opens its screen with
    static int notifiedState(int id) {
        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1].getIntExtra("STATE", 0);
    }

    private void finish(MeasurementService.MeasurementThread thread) throws Exception {
        thread.join(20000);
        assertFalse(thread.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void measurementReachesItsReadingAndStoresIt() throws Exception {
        finish(measure(300,
                frame(0x51, 0x47, 3, 0, 0, 0, 0xA5),
                frame(0x51, 0x48, 150, 0, 0, 0, 0xA5),
                frame(0x51, 0x48, 0, 140, 7, 0, 0, 0, 0xD0, 0x07, 0x20, 0x03, 0, 0, 0xA5),
                frame(0x51, 0x48, 0, 138, 8, 1, 0, 0, 0x10, 0x08, 0x30, 0x03, 0, 0, 0xA5),
                frame(0x51, 0x47, 0, 132, 85, 71, 1, 0, 0, 0, 0, 0, 0, 0, 0xA5)));

        assertEquals(List.of("READY_START_MEASUREMENT ", "MEASURING_SECOND 3", "MEASURING 150:0:0:0",
                "MEASURING 140:2000:800:1", "MEASURING 138:2064:816:1", "MEASUREMENT_SUCCESSFUL ",
                "FINISH_MEASUREMENT "), events);
        assertEquals(8, MeasurementService.lastEventWhat);
        assertFalse(MeasurementService.measuring);

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        ArrayList<Measurement> rows = new MedicalRecordDao(db, 0).queryRecords("2", null, null, false);
        assertEquals(1, rows.size());
        Measurement row = rows.get(0);
        assertEquals(132, (int) row.value1);
        assertEquals(85, (int) row.value2);
        assertEquals(71, (int) row.value3);
        // irregular heart beat: code 2, stored as level 1
        assertEquals(1, (int) row.value4);
        assertEquals("2000,2064", row.pointWave);
        assertEquals("0,1", row.peakList);
        assertEquals("140,138", row.pointDc);
        assertEquals("7,8", row.snList);
        assertEquals(132, PrefsStore.restore(context, "LASTED_IMPORT_OR_MEASURE_SYS", 0));
        assertEquals(1, new DataAccess(db, false).getProfileCount(MAC));
    }

    private void waitForMeasuring() throws Exception {
        for (int i = 0; i < 500 && !events.contains("MEASURING 150:0:0:0"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void measurementEndsOnStopLinkLossAndSilence() throws Exception {
        // Stop button: the meter is told to turn off and the screen closes without an alert
        MeasurementService.MeasurementThread thread = measure(1000, frame(0x51, 0x48, 150, 0, 0, 0, 0xA5));
        waitForMeasuring();
        thread.retryCount = 1;
        finish(thread);
        BluetoothSocket socket = thread.service.meterLink.connectedThread.socket;
        InputStream toMeter = shadowOf(socket).getOutputStreamSink();
        byte[] sent = new byte[8];
        assertEquals(8, toMeter.readNBytes(sent, 0, 8));
        assertEquals(0x50, sent[1]);
        assertEquals("TURN_OFF_METER -1", events.get(events.size() - 1));

        // link lost while measuring (the monitor sets retryCount 2): "turned off while measuring"
        events.clear();
        thread = measure(1000, frame(0x51, 0x48, 150, 0, 0, 0, 0xA5));
        waitForMeasuring();
        thread.retryCount = 2;
        finish(thread);
        assertEquals(events.toString(), "TURN_OFF_METER 4", events.get(events.size() - 1));
        assertEquals(4, MeasurementService.errorCode);

        // no frame at all: timeout, "connection failed"
        events.clear();
        finish(measure(300));
        assertEquals(List.of("READY_START_MEASUREMENT ", "COMMUICATION_TIMEOUT ", "TURN_OFF_METER 14"), events);
        assertEquals(11, MeasurementService.lastEventWhat);
        assertEquals(11, notifiedState(1387));
    }

    @Test
    public void uploadServiceReadsTheGatewayReplies() throws Exception {
        final String[] reply = {"200", ""};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/DeliverData/GatewayAPI.aspx", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = reply[1].getBytes("UTF-8");
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            PrefsStore.save(context, "TELEHEALTH_URL",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/DeliverData/GatewayAPI.aspx");
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            DataAccess importer = new DataAccess(db, false);
            importer.addProfile(MAC, 1, "3140", "TD31400000000042");
            ProfileRecord profile = importer.getProfiles(-1, MAC).get(0);
            ArrayList<MeasurementRecord> records = new ArrayList<>();
            records.add(new MeasurementRecord(ConvertUtils.listOf(new int[]{0x51, 0x26, 128, 0, 84, 70, 0xA5, 0}),
                    new Date(), 128, 84, 70, false, 1));

            reply[1] = "2002";
            importer.saveRecords(context, records, profile, new HashMap(), false,
                    null, null, null, null, null, null, null, null, null, 0, 0, 0.0, 0, 0.0, 0.0);
            assertEquals(context.getString(R.string.dialog_wrong_data_format), upload());

            reply[0] = "500";
            assertEquals(context.getString(R.string.dialog_upload_fail), upload());

            reply[0] = "200";
            reply[1] = "";
            assertEquals(context.getString(R.string.dialog_upload_done), upload());
            assertTrue((Long) PrefsStore.restore(context, "LAST_UPLOAD_TIME", 0L) > 0);
            assertEquals(10, notifiedState(7831));

            server.stop(0);
            assertEquals(context.getString(R.string.dialog_no_records_to_upload), upload());
            importer.saveRecords(context, new ArrayList<>(List.of(new MeasurementRecord(
                    ConvertUtils.listOf(new int[]{0x51, 0x26, 128, 0, 84, 70, 0xA5, 0}), new Date(), 128, 84, 70, false, 1))),
                    profile, new HashMap(), false,
                    null, null, null, null, null, null, null, null, null, 0, 0, 0.0, 0, 0.0, 0.0);
            assertEquals(context.getString(R.string.dialog_connect_fail), upload());
        } finally {
            server.stop(0);
        }
    }

    // One run of the upload service; the message the upload screen would show last
    private String upload() throws Exception {
        UploadRecordService service = Robolectric.buildService(UploadRecordService.class).create().get();
        service.startUploadThread();
        service.uploadThread.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, UploadRecordService.uploadState);
        return UploadRecordService.uploadMessage;
    }

    @Test
    public void savedPairingReachesTheMonitorService() {
        MonitorMeterConnectionService monitor = Robolectric.buildService(MonitorMeterConnectionService.class).create().get();
        monitor.setupBluetoothConnection();
        assertEquals(0, monitor.meterConnection.pairedMeterCount);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MonitorMeterConnectionService.class), monitor.onBind(null));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MeterPreferenceDialog dialog = new MeterPreferenceDialog();
        dialog.show(activity.getSupportFragmentManager(), "FRAGMENT_SETTING_METER");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MeterPreferenceDialog.isPairing);

        // Search lists the bonded stand-in; its row is picked, then Save
        new MeterStandIn(MAC, "BP Meter");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.searchDialog.deviceList;
        list.getAdapter().getView(0, null, list).findViewById(R.id.connect_button).performClick();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("BP Meter", PrefsStore.restore(context, "BLE_PAIRED_METER_NAME_0", ""));
        assertEquals(MAC, PrefsStore.restore(context, "BLE_PAIRED_METER_ADDR_0", ""));
        assertEquals(1, MeterPreferenceDialog.getMeterCount(context));
        assertEquals(1, monitor.meterConnection.pairedMeterCount);
        assertEquals(MAC, monitor.meterConnection.pairedMeterAddresses.get("BLE_PAIRED_METER_ADDR_0"));
        assertFalse(MeterPreferenceDialog.isPairing);
    }
}
