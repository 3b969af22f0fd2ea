/*
 * Stores blood-pressure readings directly through MedicalRecordDao. It then checks the
 * ReadingSummary that MedicalRecordStats.computeStats builds for a date range, once over all
 * readings and once over morning readings only. Both MedicalRecordStats and DatabaseHelper are
 * singletons, so tearDown drops both and the next test gets a new database.
 */
package com.cyrobex.tdlink.bp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import androidx.fragment.app.FragmentActivity;

import app.database.MedicalRecordDao;
import app.date.DatabaseHelper;
import app.medical.MedicalRecordStats;
import app.reading.ReadingSummary;
import app.storage.Measurement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/**
 * The analysis summary (MedicalRecordStats.computeStats) over readings stored in medical_record.
 */
@RunWith(RobolectricTestRunner.class)
public class MedicalRecordStatsTest {

    private FragmentActivity activity;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).create().get();
        db = DatabaseHelper.getInstance(activity).getWritableDatabase();
    }

    @After
    public void tearDown() {
        MedicalRecordStats.instance = null;
        DatabaseHelper.instance.close();
        DatabaseHelper.instance = null;
    }

    /**
     * Returns a local time some days back at the given hour and minute, with seconds zeroed.
     * Milliseconds are left as the current clock's.
     */
    private static Date at(int daysAgo, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -daysAgo);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }

    private void store(Date when, int morning, int sys, int dia, int pulse, int demo) {
        Measurement m = new Measurement();
        m.type = 2;
        m.datetime = when.getTime();
        m.value1 = sys;
        m.value2 = dia;
        m.value3 = pulse;
        m.ismorning = morning;
        m.isdemo = demo;
        // Every reading is type 2; each insert uses a new DAO on the same database.
        new MedicalRecordDao(db, 0).insertRecord(m);
    }

    @Test
    public void morningAndTotalSummariesCountBandsAndRoundAverages() {
        // -1: the morning window (06:00-09:00) decides; 0 and 1 are the user's choice
        store(at(0, 7, 30), -1, 85, 55, 60, 0);   // morning, low
        store(at(0, 8, 0), 0, 121, 85, 61, 0);    // not morning, high (diastolic)
        store(at(0, 20, 0), 1, 124, 70, 62, 0);   // morning, in range
        store(at(0, 21, 0), -1, 85, 70, 62, 0);   // not morning, in range (diastolic not low)
        store(at(10, 7, 30), -1, 200, 120, 90, 0); // before the period
        store(at(0, 7, 45), -1, 200, 120, 90, 1); // demo reading
        // Made after all the rows are stored, on the test's database.
        MedicalRecordStats stats = MedicalRecordStats.getInstance(db);

        // The range runs from midnight six days ago to midnight today, yet today's readings count,
        // so the end day is included whole. That gives 4 of the 6 rows: the reading ten days ago
        // falls before the start, and the demo row is left out.
        ReadingSummary total = stats.computeStats(false, at(6, 0, 0), at(0, 0, 0), activity, false);
        assertEquals(4, total.count, 0);
        assertEquals(1, total.lowCount, 0);
        assertEquals(2, total.inRangeCount, 0);
        assertEquals(1, total.highCount, 0);
        // The averages are systolic 415/4, diastolic 280/4 and pulse 245/4.
        assertEquals(104, total.systolicAverage, 0);  // 103.75
        assertEquals(70, total.diastolicAverage, 0);
        assertEquals(61, total.pulseAverage, 0);      // 61.25

        // The morning readings are the 07:30 row, chosen by the window, and the 20:00 row, flagged
        // 1 by the user. The 08:00 row is flagged 0, so it is excluded despite its time.
        ReadingSummary morning = stats.computeStats(true, at(6, 0, 0), at(0, 0, 0), activity, false);
        assertEquals(2, morning.count, 0);
        assertEquals(1, morning.lowCount, 0);
        assertEquals(1, morning.inRangeCount, 0);
        assertEquals(0, morning.highCount, 0);
        // The sums are systolic 85+124 and diastolic 55+70, each over 2 readings.
        assertEquals(105, morning.systolicAverage, 0);  // 104.5 rounds up
        assertEquals(63, morning.diastolicAverage, 0);  // 62.5 rounds up
    }

    @Test
    public void periodWithoutReadingsGivesNoSummary() {
        store(at(0, 7, 30), -1, 120, 80, 60, 0);
        // The only reading is today's, outside a range 30 to 20 days back. The result is null
        // rather than a summary with a count of 0.
        assertNull(MedicalRecordStats.getInstance(db).computeStats(false, at(30, 0, 0), at(20, 0, 0), activity, false));
    }
}
