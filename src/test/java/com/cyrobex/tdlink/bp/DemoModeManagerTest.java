/*
 * Checks demo-reading generation against a Robolectric SQLite database. Each test switches demo
 * mode on in the preferences and seeds either a creation time or a last-update time. It then runs
 * DemoModeManager's DemoDataThread and counts the demo rows through DataAccess. setUp wires the
 * manager's repository and demoHandler by hand. tearDown drops the SettingsRepository and
 * DatabaseHelper singletons, so the next test opens a fresh database.
 */
package com.cyrobex.tdlink.bp;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import androidx.fragment.app.FragmentActivity;

import app.database.MedicalRecordDao;
import app.date.DatabaseHelper;
import app.date.DateUtils;
import app.date.PrefsStore;
import app.demo.DemoModeManager;
import app.medical.DataAccess;
import app.medical.SettingsRepository;
import app.reading.ReadingRecord;
import app.storage.Measurement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * The demo readings: DemoModeManager's generator fills the demo days, clearDemoData removes them.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoModeManagerTest {

    private FragmentActivity activity;
    private SQLiteDatabase db;
    private DemoModeManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).create().get();
        db = DatabaseHelper.getInstance(activity).getWritableDatabase();
        PrefsStore.save(activity, "DEMO_MODE", true);
        manager = new DemoModeManager();
        // The repository singleton is built on the test's own database; because it is cached
        // statically, tearDown must null it.
        manager.repository = SettingsRepository.getInstance(db, true);
        manager.demoHandler = new DemoModeManager.DemoHandler();
    }

    @After
    public void tearDown() {
        SettingsRepository.instance = null;
        DatabaseHelper.instance.close();
        DatabaseHelper.instance = null;
    }

    @Test
    public void generatorFillsTheDemoDaysOnceAndClearRemovesThem() {
        // demo data made 30 days ago and never updated: the last 30 days are filled, 2 readings a day
        Calendar created = Calendar.getInstance();
        created.add(Calendar.DATE, -30);
        PrefsStore.save(activity, "DEMO_CREATE_DATE", created.getTimeInMillis());
        Measurement own = new Measurement();
        own.type = 2;
        own.datetime = System.currentTimeMillis();
        own.value1 = 120;
        new MedicalRecordDao(db, 0).insertRecord(own);

        // run() executes on the test thread rather than starting a thread, so every row exists
        // before the assertions read it.
        manager.new DemoDataThread(activity).run();
        DataAccess pages = DataAccess.create(db);
        // 30 days times 2 readings gives 60. The true flag counts demo rows only, so the user's
        // own reading is left out here; the false count at the end still finds it.
        assertEquals(60, pages.countRecords(true));
        ReadingRecord first = pages.loadRecord(1, true);
        assertEquals(1, first.ismorning);  // 07:xx is in the morning window
        assertEquals(23, first.trendData.size());
        // Every generated reading carries matching trendData and pointAd lists, one entry for each
        // curve point.
        assertEquals(first.trendData.size(), first.pointAd.size());
        // the same day again adds nothing
        manager.new DemoDataThread(activity).run();
        assertEquals(60, pages.countRecords(true));

        // Only demo rows go: the own reading inserted above survives, as the final count with
        // false shows.
        manager.clearDemoData(activity);
        assertEquals(0, pages.countRecords(true));
        assertEquals(1, pages.countRecords(false));
    }

    @Test
    public void generatorFillsEachDayBegunSinceALateLastUpdate() {
        // last updated just before midnight two days ago: yesterday and today are new, though less than 48 hours passed
        Calendar lastUpdate = Calendar.getInstance();
        DateUtils.clearTime(lastUpdate);
        lastUpdate.add(Calendar.DATE, -1);
        // Midnight today, minus a day, minus 1 ms, is the last millisecond of the day before
        // yesterday. Two day boundaries have passed since then, so two days times 2 readings gives
        // the 4 below.
        lastUpdate.add(Calendar.MILLISECOND, -1);
        PrefsStore.save(activity, "DEMO_UPDATED_DATE", lastUpdate.getTimeInMillis());

        manager.new DemoDataThread(activity).run();
        assertEquals(4, DataAccess.create(db).countRecords(true));
    }
}
