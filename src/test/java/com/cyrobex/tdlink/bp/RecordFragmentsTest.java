/*
 * Builds TDLinkActivity over a database holding one imported reading, and exercises the Data tab's
 * RecordFragment. The tests cover its inline note, its detail dialog whose rank comes from the
 * stored pressure curve, the classification screen, and the date line under a Chinese locale.
 * setUp seeds the reading through DataAccess.saveRecords, binds a created
 * MonitorMeterConnectionService, and steps the activity lifecycle by hand, idling the main looper
 * between steps. page() digs the record page out of nested fragment managers. tearDown destroys
 * the activity before dropping the database, settings and stats singletons, which are static and
 * would otherwise carry over into the next test.
 */
package com.cyrobex.tdlink.bp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.date.DatabaseHelper;
import app.date.PrefsStore;
import app.demo.ConvertUtils;
import app.medical.DataAccess;
import app.medical.MedicalRecordStats;
import app.medical.SettingsRepository;
import app.records.MeasurementRecord;
import app.storage.ProfileRecord;

import com.cyrobex.tdlink.bp.fragment.RecordDetailDialog;
import com.cyrobex.tdlink.bp.fragment.RecordFragment;
import com.cyrobex.tdlink.bp.fragment.RecordSymbolFragment;
import com.cyrobex.tdlink.bp.fragment.SettingFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The record page of the Data tab as the activity shows it: its note, detail dialog and
 * classification screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordFragmentsTest {

    private Context context;
    private SQLiteDatabase db;
    private ActivityController<TDLinkActivity> controller;
    private TDLinkActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // one morning reading (07:30 yesterday) with its pressure curve: amplitudes (Double) over cuff pressures
        DataAccess importer = new DataAccess(db, false);
        // saveRecords needs a ProfileRecord, so one is added and read back by the same meter
        // address.
        importer.addProfile("00:11:22:33:44:55", 1, "3261", "TD32610001");
        ProfileRecord profile = importer.getProfiles(-1, "00:11:22:33:44:55").get(0);
        ArrayList<MeasurementRecord> readings = new ArrayList<MeasurementRecord>();
        // The raw bytes are passed as given. The values the tests check are 145/92/80, taken one
        // day ago per TDLinkActivityTest.daysAgo.
        readings.add(new MeasurementRecord(ConvertUtils.listOf(new int[]{0x51, 0x26, 145, 0, 92, 80, 0xA5, 0}),
                TDLinkActivityTest.daysAgo(1), 145, 92, 80, false, 1));
        // The eight cuff pressures pair index by index with the eight amplitudes. The rank in the
        // detail dialog is computed from this curve, so changing either list changes the expected
        // ranks in the rank tests.
        importer.saveRecords(context, readings, profile, new HashMap(), false, null, null, null, null,
                Arrays.asList(150, 140, 130, 120, 110, 100, 90, 80),
                Arrays.asList(10.5, 40.2, 71.0, 84.9, 99.7, 100.0, 92.3, 75.5), null, null, null, 0, 0, 0.0, 0, 0.0, 0.0);
        PrefsStore.save(context, "EULA_ACCEPTED", true);

        // the meter service binds as on a device
        MonitorMeterConnectionService service = Robolectric.buildService(MonitorMeterConnectionService.class).create().get();
        // The created service's binder is registered, so the activity's bindService connects to it
        // as it would on a device.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MonitorMeterConnectionService.class),
                service.onBind(new Intent(context, MonitorMeterConnectionService.class)));
        controller = Robolectric.buildActivity(TDLinkActivity.class).create();
        // Runs whatever onCreate posted before start, so the later lifecycle steps see it done.
        idle(0);
        activity = controller.start().postCreate(null).resume().visible().get();
        // Four seconds of looper time let delayed startup work finish before the tab switch.
        idle(4000);
        activity.tabHost.setCurrentTabByTag("TAB_DATA");
        idle(100);
    }

    @After
    public void tearDown() {
        try {
            controller.pause().stop().destroy();
        } finally {
            DatabaseHelper.instance.close();
            DatabaseHelper.instance = null;
            SettingsRepository.instance = null;
            MedicalRecordStats.instance = null;
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private RecordFragment page() {
        // The Data tab hosts a pager fragment, and the pages live in the pager's child manager.
        // The first RecordFragment found is returned, or null if none is there.
        FragmentManager pager = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAB_DATA")
                .getChildFragmentManager().findFragmentByTag("FRAGMENT_RECORD_VIEW_PAGER").getChildFragmentManager();
        for (Fragment fragment : pager.getFragments()) {
            if (fragment instanceof RecordFragment) return (RecordFragment) fragment;
        }
        return null;
    }

    @Test
    public void noteTypedOnThePageIsStoredWithTheReading() {
        RecordFragment page = page();
        page.noteView.performClick();
        page.noteEditor.setText("after coffee");
        // Losing focus is what saves the note. The second edit below is already in the table
        // without any idle.
        page.noteEditor.clearFocus();
        idle(100);

        assertEquals("after coffee", page.noteView.getText().toString());
        assertEquals("after coffee", DataAccess.create(db).loadNote(page.recordId, false));
        // a second edit replaces the note
        page.noteView.performClick();
        page.noteEditor.setText("before bed");
        page.noteEditor.clearFocus();
        assertEquals("before bed", DataAccess.create(db).loadNote(page.recordId, false));
        // One row after two edits: the second save replaced the note instead of adding a row.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "medical_record_note"));
    }

    @Test
    public void detailDialogShowsTheRankAndOpensAgainAfterClosing() {
        RecordFragment page = page();
        page.contentLayout.performClick();
        idle(100);
        RecordDetailDialog detail = page.detailDialog;
        assertNotNull(detail);
        // the rank comes from the pressure curve of the reading
        assertTrue(detail.mResultText.getText().length() > 0);

        detail.mCloseButton.performClick();
        idle(100);
        // Closing clears the page's reference. A second tap therefore builds a new dialog instead
        // of reusing the removed one.
        assertNull(page.detailDialog);
        assertTrue(!detail.isAdded());
        page.contentLayout.performClick();
        idle(100);
        assertNotNull(page.detailDialog);
        // Closed again so no dialog is left showing when tearDown destroys the activity.
        page.detailDialog.mCloseButton.performClick();
        idle(100);
    }

    @Test
    public void classificationScreenOpensOverThePagerAndClosesBack() {
        RecordFragment page = page();
        page.symbolButtonIcon.performClick();
        idle(500);
        // The screen is added to the activity's own fragment manager, over the pager, not inside
        // the Data tab's stack.
        RecordSymbolFragment symbol = (RecordSymbolFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FRAGMENT_RECORD_SYMBOL");
        assertTrue(symbol.isResumed());
        assertEquals("145", symbol.systolicValue.getText().toString());
        // the import stores no morning flag: the reading's time puts it on the morning chart
        assertEquals(1, symbol.trendChart.bundles.size());

        symbol.closeButton.performClick();
        idle(500);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_RECORD_SYMBOL"));
        // Once the screen is gone, the record page underneath resumes.
        assertTrue(page.isResumed());
    }

    @Test
    public void rankTakesTheAgeSetInTheSettings() {
        activity.tabHost.setCurrentTabByTag("TAB_SETTING");
        idle(100);
        SettingFragment settings = (SettingFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FRAGMENT_SETTING_STACK").getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING");
        // a new user's default age; the user picks 20 and saves it on the way to the Data tab
        assertEquals("45", settings.ageButton.getText().toString());
        settings.ageButton.performClick();
        AlertDialog picker = (AlertDialog) settings.ageButton.pickerDialog;
        ((NumberPicker) shadowOf(picker).getView()).setValue(19);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        activity.tabHost.setCurrentTabByTag("TAB_DATA");
        idle(100);
        // The age is written only when this dialog, shown on leaving the settings tab, is
        // accepted; the rank below depends on it.
        settings.confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        page().contentLayout.performClick();
        idle(100);
        // 145 mmHg with this curve at 20 ranks 1; the stored birth year taken as the age gives 0
        assertEquals("1", page().detailDialog.mResultText.getText().toString());
    }

    @Test
    public void rankOfANegativeScoreIsTheLowest() {
        // at 60 the age term (-1) outweighs the score of 145 mmHg with this curve (0.95)
        PrefsStore.save(context, "AGE", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 60));
        page().contentLayout.performClick();
        idle(100);
        assertEquals("0", page().detailDialog.mResultText.getText().toString());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void pageShowsAChineseMonthNameDateWithEachFieldOnce() {
        // the system date format names the month: Chinese writes it as numbers with day, month and year characters
        Settings.System.putString(context.getContentResolver(), Settings.System.DATE_FORMAT, "dd MMM yyyy");
        // The page is rebuilt so it reads the date format just set in Settings.System.
        activity.tabManager.refreshTab("TAB_DATA", false);
        idle(100);
        Calendar day = Calendar.getInstance();
        day.setTime(TDLinkActivityTest.daysAgo(1));
        // The day is padded to two digits, the month is unpadded and the year is in full. Each is
        // followed by its character and appears exactly once.
        assertEquals(String.format("%02d\u65e5 %d\u6708 %d\u5e74", day.get(Calendar.DATE), day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR)),
                page().dateText.getText().toString());
    }
}
