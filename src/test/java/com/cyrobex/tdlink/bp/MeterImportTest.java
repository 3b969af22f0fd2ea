package com.cyrobex.tdlink.bp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.bluetooth.BluetoothConnection;
import app.bluetooth2.MeterCommandDevice;
import app.date.DatabaseHelper;
import app.medical.DataAccess;
import app.meter.MeterUtil;
import app.records.MeasurementRecord;
import app.reading.ReadingRecord;

import com.cyrobex.tdlink.bp.fragment.ImportRecordDialogFragment;
import com.cyrobex.tdlink.bp.stubs.MeterStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

/**
 * The import of a classic meter that connected in listen mode: ImportMeterRecordService's
 * ImportThread, started by the import dialog's MeterServiceConnection, reads the readings of the
 * meter stand-in and stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterImportTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    private BluetoothConnection link;

    @After
    public void tearDown() {
        link.disconnect();
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.close();
            DatabaseHelper.instance = null;
        }
        MeterUtil.adapter = null;
        ImportMeterRecordService.importThread = null;
        ImportMeterRecordService.importState = 0;
        ImportActivity.importing = false;
        MonitorMeterConnectionService.meterConnected = false;
    }

    /**
     * Milliseconds are zeroed, unlike the seconds-only helper elsewhere, so these dates are
     * exactly equal to the stored timestamps compared below.
     */
    private static Date at(int daysAgo, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -daysAgo);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    // the phone listens as MonitorMeterConnectionService sets it up, and the meter connects
    private void listenTo(MeterStandIn meter) throws Exception {
        link = new BluetoothConnection(null);
        link.debugEnabled = false;
        link.listen();
        meter.connect(link.acceptThread.serverSocket);
        // Polls every 10 ms with no time limit, so the import starts only on a link that has
        // reached state 4.
        while (link.getState() != 4) {
            Thread.sleep(10);
        }
    }

    @Test
    public void importStoresTheMetersReadings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MeterStandIn meter = new MeterStandIn(ADDRESS, "BP Meter");
        Date older = at(2, 7, 15);
        Date newer = at(1, 20, 40);
        meter.addReading(older, 128, 84, 70);
        meter.addReading(newer, 141, 92, 77);

        listenTo(meter);

        // the import dialog of ImportActivity binds the import service with the listen-mode link
        ImportRecordDialogFragment dialog = new ImportRecordDialogFragment();
        // The activity is built but not created; the dialog only needs it as its listener.
        dialog.listener = Robolectric.buildActivity(ImportActivity.class).get();
        dialog.meter = link;
        dialog.meterMacAddress = ADDRESS;
        // Listen mode together with the already-connected link makes the import reuse this
        // connection.
        dialog.listenMode = true;
        ImportMeterRecordService service = Robolectric.setupService(ImportMeterRecordService.class);
        // onServiceConnected is called by hand with the service's binder, as the system would
        // after bindService; this is what starts the import thread.
        dialog.serviceConnection.onServiceConnected(null, service.onBind(null));
        // Pumps the main looper every 100 ms for up to 60 seconds, until the service stops
        // importing and its state reaches 12.
        long end = System.currentTimeMillis() + 60000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        } while ((ImportMeterRecordService.importing || ImportMeterRecordService.importState < 12)
                && System.currentTimeMillis() < end);

        DataAccess pages = DataAccess.create(DatabaseHelper.getInstance(context).getWritableDatabase());
        // Both readings are stored in the meter's order, so the older one gets record 1 and the
        // newer one record 2.
        assertEquals(2, pages.countRecords(false));
        ReadingRecord first = pages.loadRecord(1, false);
        assertEquals(older, first.timestamp);
        assertEquals(128.0, first.systolic, 0);
        assertEquals(84.0, first.diastolic, 0);
        assertEquals(70.0, first.pulse, 0);
        ReadingRecord second = pages.loadRecord(2, false);
        assertEquals(newer, second.timestamp);
        assertEquals(141.0, second.systolic, 0);
        assertEquals(92.0, second.diastolic, 0);
        assertEquals(77.0, second.pulse, 0);
        // the notification opens the import screen with the last state
        assertEquals(12, ServicesTest.notifiedState(1387));
    }

    @Test
    public void averageReadingOfTheFourthUserIsRead() throws Exception {
        MeterStandIn meter = new MeterStandIn(ADDRESS, "BP Meter");
        Date taken = at(1, 8, 5);
        // The reading belongs to user 4 and is marked as an average; the record read back must
        // keep both.
        meter.addReading(taken, 131, 86, 72, 4, true);
        listenTo(meter);

        // a four-user meter whose clock info selects variant 2 (MeterUtils.createMeterByType), as
        // the import reads it: the reading at index 0 of User4
        MeasurementRecord record = (MeasurementRecord) new MeterCommandDevice(link, 4, 50, 100, 5000, 3, 2).readRecord(0, 5);
        assertEquals(taken, record.date);
        assertEquals(131, record.systolic);
        assertEquals(86, record.diastolic);
        assertEquals(72, record.pulse);
        assertTrue(record.average);
    }
}
