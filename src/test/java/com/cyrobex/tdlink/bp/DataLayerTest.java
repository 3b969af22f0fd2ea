/*
 * Writes readings and profiles through DataAccess the way the import does, and reads them back
 * through DataAccess.create. Both work on the database of the DatabaseHelper singleton, which
 * tearDown closes and clears so that the next test builds a new helper. importInto creates the
 * profile on first use and saves the readings in normal or demo mode. The tests then check values,
 * notes, morning flags, page order and the separation of demo data.
 */
package com.cyrobex.tdlink.bp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.date.DatabaseHelper;
import app.demo.ConvertUtils;
import app.medical.DataAccess;
import app.reading.ReadingRecord;
import app.records.MeasurementRecord;
import app.storage.Measurement;
import app.storage.ProfileRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Readings stored the way the meter import stores them (DataAccess.saveRecords) and read back by
 * the record screens' loader (DataAccess.create(...).loadRecord / loadNote / loadMeasurement).
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private static final String MAC = "00:11:22:33:44:55";

    private Context context;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    @After
    public void tearDown() {
        DatabaseHelper.instance.close();
        DatabaseHelper.instance = null;
    }

    private static Date at(int daysAgo, int hour) {
        Calendar calendar = Calendar.getInstance();
        // Minutes, seconds and milliseconds are fixed, so a stored date compares equal to the one
        // read back.
        calendar.add(Calendar.DATE, -daysAgo);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    // A reading as the meter driver returns it: systolic, diastolic, pulse and the heart-beat code
    private static MeasurementRecord reading(Date date, int sys, int dia, int pulse, int heartBeatCode) {
        return new MeasurementRecord(ConvertUtils.listOf(new int[]{0x51, 0x26, sys, 0, dia, pulse, 0xA5, 0}),
                date, sys, dia, pulse, false, heartBeatCode);
    }

    private ProfileRecord importInto(boolean demo, MeasurementRecord... readings) {
        DataAccess importer = new DataAccess(db, demo);
        // Profiles are counted per mode, so a demo import after a normal one adds a second profile
        // instead of reusing the first.
        if (importer.getProfileCount(MAC) == 0) {
            importer.addProfile(MAC, 1, "3261", "TD32610001");
        }
        ProfileRecord profile = importer.getProfiles(-1, MAC).get(0);
        ArrayList<MeasurementRecord> records = new ArrayList<MeasurementRecord>();
        for (MeasurementRecord r : readings) records.add(r);
        // The same demo flag goes to saveRecords, so the readings are counted and paged under
        // their profile's mode.
        importer.saveRecords(context, records, profile, new HashMap(), demo,
                null, null, null, null, null, null, null, null, null, 0, 0, 0.0, 0, 0.0, 0.0);
        return profile;
    }

    @Test
    public void importedReadingIsReadBackWithValuesNoteAndMorningFlag() {
        Date when = at(1, 7);
        importInto(false, reading(when, 128, 84, 70, 5));
        DataAccess pages = DataAccess.create(db);

        // With only one reading, page 1 is that reading.
        ReadingRecord record = pages.loadRecord(1, false);
        assertEquals(when, record.timestamp);
        assertEquals(128.0, record.systolic, 0);
        assertEquals(84.0, record.diastolic, 0);
        assertEquals(70.0, record.pulse, 0);
        // heart-beat code 5 (AF) is the highest warning level of the record screens
        assertEquals(5, record.level);
        // the import leaves the morning choice open: the morning window decides
        assertEquals(-1, record.ismorning);

        // the note as the record page saves it
        ContentValues note = new ContentValues();
        note.put("medical_record_id", record.index);
        note.put("category", 5);
        note.put("content", "after coffee");
        note.put("isdemo", 0);
        // Inserted directly with isdemo 0, so only the normal-mode lookup finds the note and the
        // demo lookup returns null.
        db.insertOrThrow("medical_record_note", null, note);
        assertEquals("after coffee", pages.loadNote(record.index, false));
        assertNull(pages.loadNote(record.index, true));

        // The imported row starts with recStatus 0 and has no demo counterpart.
        Measurement row = pages.loadMeasurement(record.index, false);
        assertEquals(-1, row.ismorning);
        assertEquals(0, row.recStatus);
        assertNull(pages.loadMeasurement(record.index, true));
    }

    @Test
    public void pagesFollowTheTimeOrderAndDemoReadingsStayApart() {
        // The reading from one day ago is saved before the one from three days ago, so the page
        // order below proves sorting by time, not by insertion.
        importInto(false, reading(at(1, 20), 140, 90, 80, 1), reading(at(3, 7), 118, 76, 65, 1));
        // The demo reading falls between the two in time, yet shows up only in the demo counts and
        // pages.
        importInto(true, reading(at(2, 7), 101, 66, 58, 1));
        DataAccess pages = DataAccess.create(db);

        assertEquals(2, pages.countRecords(false));
        assertEquals(1, pages.countRecords(true));
        // page 1 is the oldest reading, page 2 the next one (LIMIT offset, 1)
        assertEquals(118.0, pages.loadRecord(1, false).systolic, 0);
        assertEquals(140.0, pages.loadRecord(2, false).systolic, 0);
        assertEquals(101.0, pages.loadRecord(1, true).systolic, 0);
    }

    @Test
    public void importProfileKeepsTheLastImportedKeyPerMeterAndMode() {
        // With no readings, this only creates the normal-mode profile.
        ProfileRecord profile = importInto(false);
        DataAccess importer = new DataAccess(db, false);
        // lastImport is a byte array stored as given, and it must round-trip unchanged.
        profile.lastImport = "81,38,118,0,76,65,165,0".getBytes();
        importer.updateProfile(profile);

        List<ProfileRecord> profiles = importer.getProfiles(-1, MAC);
        assertEquals(1, profiles.size());
        assertEquals(1, profiles.get(0).userNo);
        assertEquals("TD32610001", profiles.get(0).deviceId);
        assertArrayEquals(profile.lastImport, profiles.get(0).lastImport);
        // User number -1 matched the user-1 profile above, while 2 matches nothing; a demo-mode
        // DataAccess sees no profile at all.
        assertTrue(importer.getProfiles(2, MAC).isEmpty());
        assertEquals(0, new DataAccess(db, true).getProfileCount(MAC));
    }
}
