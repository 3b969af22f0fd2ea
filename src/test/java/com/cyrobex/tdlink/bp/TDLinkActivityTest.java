/*
 * Robolectric tests that drive TDLinkActivity through its first start, tab switching, recreation,
 * the unsaved-settings guard, demo mode, export and logout, meter picking and the return from an
 * import. Each test seeds preferences or the database through the application context before or
 * after building the activity, then pumps the main looper so posted work and dialogs settle before
 * asserting. The helpers build on each other: started() gets past the EULA, help and splash, tab()
 * switches and flushes fragments, and importedOn() runs ImportActivity until the import service
 * finishes, then reads back the stored reading. tearDown() clears the static singletons and flags
 * that would otherwise carry over between tests.
 */
package com.cyrobex.tdlink.bp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.date.DatabaseHelper;
import app.date.PrefsStore;
import app.demo.ConvertUtils;
import app.medical.DataAccess;
import app.medical.MedicalRecordStats;
import app.medical.SettingsRepository;
import app.meter.MeterUtil;
import app.reading.ReadingRecord;
import app.records.MeasurementRecord;
import app.storage.ProfileRecord;

import com.cyrobex.tdlink.bp.fragment.AnalysisFragment;
import com.cyrobex.tdlink.bp.fragment.FAQStackFragment;
import com.cyrobex.tdlink.bp.fragment.HomeFragment;
import com.cyrobex.tdlink.bp.fragment.NoDataFragment;
import com.cyrobex.tdlink.bp.fragment.RecordFragment;
import com.cyrobex.tdlink.bp.fragment.RecordStackFragment;
import com.cyrobex.tdlink.bp.fragment.RecordViewPagerFragment;
import com.cyrobex.tdlink.bp.fragment.SettingFragment;
import com.cyrobex.tdlink.bp.fragment.SettingStackFragment;
import com.cyrobex.tdlink.bp.stubs.MeterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** The main screen's jobs: start, tabs, the settings guard, and the way back from an import. */
@RunWith(RobolectricTestRunner.class)
public class TDLinkActivityTest {

    /**
     * The Robolectric application, so preferences and database rows written here are the same ones
     * the activity under test reads.
     */
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Registers the monitor service's real binder for its component, so the activity's bindService
     * call at start receives that binder instead of none.
     */
    @Before
    public void bindMeterService() {
        // the host hands the activity the monitor service's binder
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MonitorMeterConnectionService.class),
                Robolectric.setupService(MonitorMeterConnectionService.class).onBind(null));
    }

    /**
     * The static fields below outlive a single test, so each is returned to its starting value to
     * keep the next test from inheriting a connection, an import or a help state.
     */
    @After
    public void tearDown() {
        // The helper is closed before the field is cleared, so the next getInstance opens a fresh
        // database instead of leaving the old one open.
        DatabaseHelper.instance.close();
        DatabaseHelper.instance = null;
        SettingsRepository.instance = null;
        MedicalRecordStats.instance = null;
        SettingFragment.helpState = 0;
        MeterUtil.adapter = null;
        ImportMeterRecordService.importThread = null;
        ImportMeterRecordService.importState = 0;
        TDLinkActivity.autoConnectDone = false;
        MonitorMeterConnectionService.meterConnected = false;
    }

    /**
     * Fixes the time of day at 07:30:00.000, so two calls with the same argument give equal Dates
     * within a test; the timestamp comparison in the meter-picking test relies on this.
     */
    static Date daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        c.set(Calendar.HOUR_OF_DAY, 7);
        c.set(Calendar.MINUTE, 30);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** Stores readings the way the meter import does. */
    void importReadings(Date... dates) {
        // Writes one profile, then reads it back by its address so saveRecords can attach the
        // readings to a stored profile row.
        DataAccess importer = new DataAccess(DatabaseHelper.getInstance(context).getWritableDatabase(), false);
        importer.addProfile("00:11:22:33:44:55", 1, "3261", "TD32610001");
        ProfileRecord profile = importer.getProfiles(-1, "00:11:22:33:44:55").get(0);
        ArrayList<MeasurementRecord> records = new ArrayList<>();
        // The systolic value rises by one per date in argument order: daysAgo(3), daysAgo(2),
        // daysAgo(1) are stored as 120, 121 and 122, which is why the import-return test names 121
        // for the middle reading.
        int sys = 120;
        for (Date date : dates) {
            // The raw byte list embeds the same systolic value that the record carries in its own
            // fields.
            records.add(new MeasurementRecord(ConvertUtils.listOf(new int[]{0x51, 0x26, sys, 0, 80, 70, 0xA5, 0}),
                    date, sys++, 80, 70, false, 1));
        }
        importer.saveRecords(context, records, profile, new HashMap(), false,
                null, null, null, null, null, null, null, null, null, 0, 0, 0.0, 0, 0.0, 0.0);
    }

    /**
     * The EULA flag and helpState are set before the activity is built, because the start reads
     * them to decide what to show.
     */
    static TDLinkActivity started() {
        PrefsStore.save(RuntimeEnvironment.getApplication(), "EULA_ACCEPTED", true);
        SettingFragment.helpState = 2;
        TDLinkActivity activity = Robolectric.buildActivity(TDLinkActivity.class).setup().get();
        // Four seconds covers the three-second splash, so the returned activity already has its
        // tabs ready.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        return activity;
    }

    /**
     * The fragment is looked up by tag in the tab manager, not from the current tab, so it is
     * returned even when the settings guard has refused the switch.
     */
    static Fragment tab(TDLinkActivity activity, String tag) {
        activity.tabHost.setCurrentTabByTag(tag);
        // Commits the tab's fragment change at once; the looper idle then runs whatever that
        // change posted.
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return activity.tabManager.tabs.get(tag).fragment;
    }

    @Test
    public void firstStartShowsSplashAndEulaThenTheSettingsWithoutAMeter() {
        // No preferences are seeded, so this is the first-run path.
        ActivityController<TDLinkActivity> controller = Robolectric.buildActivity(TDLinkActivity.class).setup();
        TDLinkActivity activity = controller.get();
        FragmentManager fm = activity.getSupportFragmentManager();
        assertTrue(TDLinkActivity.isActive);
        assertNotNull(TDLinkActivity.splashDialog);
        assertNotNull(fm.findFragmentByTag("FRAGMENT_START"));
        assertTrue(activity.tabManager.tabs.get("TAB_HOME").fragment instanceof HomeFragment);
        assertEquals(MonitorMeterConnectionService.class.getName(),
                Shadows.shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // Lets the splash timer expire; after this the settings tab is chosen because no meter is
        // stored.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(TDLinkActivity.splashDialog);
        assertTrue(activity.settingsReady);
        // no meter is set up yet: the splash leads to the settings
        assertEquals("TAB_SETTING", activity.tabHost.getCurrentTabTag());

        // the EULA stays until it is accepted
        Fragment eula = fm.findFragmentByTag("FRAGMENT_EULA");
        // The first click, with the checkbox still clear, must leave the EULA flag unset.
        Button ok = eula.getView().findViewById(R.id.fragment_eula_comfirmbutton);
        ok.performClick();
        assertFalse(ConvertUtils.getDemoFlag(activity, "EULA_ACCEPTED", false));
        ((CheckBox) eula.getView().findViewById(R.id.fragment_eula_checkbox)).setChecked(true);
        ok.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ConvertUtils.getDemoFlag(activity, "EULA_ACCEPTED", false));
        assertNull(fm.findFragmentByTag("FRAGMENT_EULA"));
    }

    @Test
    public void eachTabOpensItsFragment() {
        // started() leaves the database empty, so Data and Analysis show the NoData screen.
        TDLinkActivity activity = started();
        assertEquals("TAB_HOME", activity.tabHost.getCurrentTabTag());
        assertTrue(tab(activity, "TAB_DATA") instanceof NoDataFragment);
        assertTrue(tab(activity, "TAB_ANALYSIS") instanceof NoDataFragment);
        assertTrue(tab(activity, "TAB_FAQ") instanceof FAQStackFragment);
        // FAQ is the fourth tab, index 3.
        assertEquals(3, activity.tabHost.getCurrentTab());
        Fragment settings = tab(activity, "TAB_SETTING");
        assertTrue(settings instanceof SettingStackFragment);
        assertEquals(settings, activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING_STACK"));
        // Back pops the pages pushed inside the tab first
        assertEquals(settings, activity.getSupportFragmentManager().getPrimaryNavigationFragment());

        // Readings added after start are not seen until refreshTab rebuilds the Data tab.
        importReadings(daysAgo(2));
        activity.tabManager.refreshTab("TAB_DATA", false);
        assertTrue(tab(activity, "TAB_DATA") instanceof RecordStackFragment);
    }

    @Test
    public void eachTabShowsOneScreenAfterTheActivityIsRecreated() {
        // Readings are stored before the build, so Data and Analysis open their pagers rather than
        // NoData.
        importReadings(daysAgo(2));
        PrefsStore.save(context, "EULA_ACCEPTED", true);
        SettingFragment.helpState = 2;
        ActivityController<TDLinkActivity> controller = Robolectric.buildActivity(TDLinkActivity.class).setup();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        String[] tags = {"TAB_DATA", "TAB_ANALYSIS", "TAB_FAQ", "TAB_SETTING"};
        // Visits every tab so each has its stack fragment before the recreation.
        for (String tag : tags) tab(controller.get(), tag);
        // a configuration change the activity does not handle itself, e.g. of the language
        controller.recreate();
        ShadowLooper.idleMainLooper();
        for (String tag : tags) {
            // Exactly one child per stack after recreation means the restored fragments were not
            // added a second time.
            assertEquals(tag, 1, tab(controller.get(), tag).getChildFragmentManager().getFragments().size());
        }
        // the pages the pagers restored open their classification screens
        FragmentManager fm = controller.get().getSupportFragmentManager();
        // The click on each restored page must still reach a live listener for the symbol screen
        // to open.
        for (Fragment page : pagesOf(tab(controller.get(), "TAB_DATA"))) {
            if (page instanceof RecordFragment) ((RecordFragment) page).symbolButtonIcon.performClick();
        }
        ShadowLooper.idleMainLooper();
        assertNotNull(fm.findFragmentByTag("FRAGMENT_RECORD_SYMBOL"));
        for (Fragment page : pagesOf(tab(controller.get(), "TAB_ANALYSIS"))) {
            if (page instanceof AnalysisFragment) ((AnalysisFragment) page).symbolButton.performClick();
        }
        ShadowLooper.idleMainLooper();
        assertNotNull(fm.findFragmentByTag("FRAGMENT_ANALYSIS_SYMBOL"));
    }

    /**
     * Goes two levels down: the stack's first child is taken as the pager, and its children are
     * the pages; an empty stack throws here.
     */
    static List<Fragment> pagesOf(Fragment stack) {
        return stack.getChildFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments();
    }

    @Test
    public void splashLeftWithinItsThreeSecondsClosesAfterTheReturn() {
        PrefsStore.save(context, "EULA_ACCEPTED", true);
        SettingFragment.helpState = 2;
        ActivityController<TDLinkActivity> controller = Robolectric.buildActivity(TDLinkActivity.class).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        controller.pause().stop();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        controller.restart().resume();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("FRAGMENT_START"));
        assertTrue(controller.get().settingsReady);
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void firstRunInTaiwanPresetsTheTaiwanSite() {
        // The zh-rTW qualifier sets the locale for this start, which selects the preset telehealth
        // site saved and shown on the button.
        SettingFragment settings = settings(started());
        assertEquals("https://telehealth-tw.example/DeliverData/GatewayAPI.aspx", PrefsStore.restore(context, "TELEHEALTH_URL", ""));
        assertEquals("Acme Taiwan", settings.teleHealthUrlButton.getText().toString());
    }

    @Test
    public void leavingTheSettingsWithUnsavedChangesAsksFirst() {
        TDLinkActivity activity = started();
        Fragment stack = tab(activity, "TAB_SETTING");
        SettingFragment settings = (SettingFragment) stack.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING");
        assertFalse(settings.hasUnsavedChanges());
        // Flips the pressure unit between "1" and "0"; any other stored value, including none,
        // becomes "1".
        settings.settingValues.put("PRESSURE_UNIT", "1".equals(settings.settingValues.get("PRESSURE_UNIT")) ? "0" : "1");
        assertTrue(settings.hasUnsavedChanges());

        // The switch to Home is refused: the current tab stays Settings and the confirm dialog is
        // created.
        activity.tabHost.setCurrentTabByTag("TAB_HOME");
        ShadowLooper.idleMainLooper();
        assertEquals("TAB_SETTING", activity.tabHost.getCurrentTabTag());
        assertNotNull(settings.confirmDialog);
    }

    @Test
    public void backFromImportShowsTheDataTabAtTheImportedReading() {
        // Stored oldest first with systolic 120, 121 and 122.
        importReadings(daysAgo(3), daysAgo(2), daysAgo(1));
        TDLinkActivity activity = started();
        // the import notes its newest reading (ImportMeterRecordService)
        PrefsStore.save(context, "LASTED_IMPORT_OR_MEASURE_DATETIME", daysAgo(2).getTime());
        PrefsStore.save(context, "LASTED_IMPORT_OR_MEASURE_SYS", 121);
        PrefsStore.save(context, "LASTED_IMPORT_OR_MEASURE_DIA", 80);
        PrefsStore.save(context, "LASTED_IMPORT_OR_MEASURE_PLUSE", 70);
        PrefsStore.save(context, "LASTED_IMPORT_HAPPENED", 1);

        Intent back = new Intent(context, TDLinkActivity.class).putExtra("BACK_FROM_IMPORT_ACTIVITY", true);
        // Called directly, as when the activity is brought back to the front with this intent.
        activity.onNewIntent(back);
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        assertEquals("TAB_DATA", activity.tabHost.getCurrentTabTag());
        Fragment stack = activity.tabManager.tabs.get("TAB_DATA").fragment;
        RecordViewPagerFragment pager = null;
        for (Fragment f : stack.getChildFragmentManager().getFragments()) {
            if (f instanceof RecordViewPagerFragment) pager = (RecordViewPagerFragment) f;
        }
        // page 0 is padding: the second reading is page 2
        assertEquals(2, pager.viewPager.getCurrentItem());
        // The default of 1 makes the test fail if the key were missing, so 0 proves the flag was
        // cleared.
        assertEquals(0, PrefsStore.restore(context, "LASTED_IMPORT_HAPPENED", 1));
    }

    static SettingFragment settings(TDLinkActivity activity) {
        return (SettingFragment) tab(activity, "TAB_SETTING").getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING");
    }

    /** Flips the demo switch in the Setting tab and saves it on the way to the Data tab. */
    static Fragment dataTabAfterDemoMode(TDLinkActivity activity, boolean on) {
        SettingFragment settings = settings(activity);
        settings.demoModeSwitch.setChecked(on);
        tab(activity, "TAB_DATA");
        settings.confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // the demo readings are made in the background, then the tab shows them
        long end = System.currentTimeMillis() + 10000;
        // Each pass calls tab(), which pumps the main looper, until the demo readings replace
        // NoData or ten seconds pass; when switching off there is nothing to wait for.
        while (on && tab(activity, "TAB_DATA") instanceof NoDataFragment && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        return tab(activity, "TAB_DATA");
    }

    /**
     * Counts the pager's adapter pages, which include one padding page on each side of the
     * readings.
     */
    static int pages(Fragment dataTab) {
        return ((RecordViewPagerFragment) dataTab.getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_RECORD_VIEW_PAGER")).viewPager.getAdapter().getCount();
    }

    @Test
    public void demoModeChangeShowsTheReadingsOfTheNewMode() {
        importReadings(daysAgo(2));
        TDLinkActivity activity = started();
        // one own reading: the pager pads it with a page on each side
        assertEquals(3, pages(tab(activity, "TAB_DATA")));

        // Demo readings add pages to the own one; switching back returns to the own reading's
        // three pages.
        assertTrue(pages(dataTabAfterDemoMode(activity, true)) > 3);
        assertEquals(3, pages(dataTabAfterDemoMode(activity, false)));
        // without own readings the Data tab is the NoData page
        activity.controller.dataStore.reload(activity);
        assertTrue(dataTabAfterDemoMode(activity, true) instanceof RecordStackFragment);
        assertTrue(dataTabAfterDemoMode(activity, false) instanceof NoDataFragment);
    }

    @Test
    public void logoutDeletesTheExportedData() {
        TDLinkActivity activity = started();
        SettingFragment settings = settings(activity);
        // Starts the export; its CSV path is written to preferences when it finishes.
        settings.processButton.performClick();
        // the export runs in the background, then the share chooser opens with it
        long end = System.currentTimeMillis() + 10000;
        // Pumps the main looper until that path appears, giving up after ten seconds.
        while ("".equals(PrefsStore.restore(context, "SEND_CMD4748_CSV_FILE", "")) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
        }
        // The stored value is turned into a string before use as a path.
        File export = new File(PrefsStore.restore(context, "SEND_CMD4748_CSV_FILE", "").toString());
        assertTrue(export.exists());
        settings.logoutButton.performClick();
        // Checked right after the click, so logout deletes the file before the click returns.
        assertFalse(export.exists());
    }

    @Test
    public void exportThatCannotPackAFileSharesNothing() {
        TDLinkActivity activity = started();
        SettingFragment settings = settings(activity);
        // a folder named like a CSV in the export folder cannot be read into the ZIP
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "sample_bp_cmd4748_data/old.csv").mkdirs();
        settings.processButton.performClick();
        ShadowLooper.idleMainLooper();
        long end = System.currentTimeMillis() + 10000;
        // Waits for the progress dialog to be dismissed, at most ten seconds.
        while (settings.getChildFragmentManager().findFragmentByTag("FRAGMENT_PROCESS_DIALOG") != null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
        }
        assertNull(settings.getChildFragmentManager().findFragmentByTag("FRAGMENT_PROCESS_DIALOG"));
        // No share chooser or other activity was started.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void switchChangedWithTheUrlIsSaved() {
        TDLinkActivity activity = started();
        SettingFragment settings = settings(activity);
        // a URL typed, the keyboard closed with Back
        settings.teleHealthUrlButton.setText("http://127.0.0.1:8080/gateway");
        // Ends typing the same way the keyboard's Back does, before the tab change.
        settings.teleHealthUrlButton.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settings.tipModeSwitch.setChecked(false);
        // Leaving for Home opens the confirm dialog; its positive button saves both the URL and
        // the tip switch.
        tab(activity, "TAB_HOME");
        settings.confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("http://127.0.0.1:8080/gateway", PrefsStore.restore(context, "TELEHEALTH_URL", ""));
        // The default of true makes false prove the switch was saved.
        assertFalse(ConvertUtils.getDemoFlag(activity, "TIP_MODE", true));
    }

    @Test
    public void urlFieldTakesTypingAgainAfterATap() {
        SettingFragment settings = settings(started());
        // the keyboard's Back ends the typing and leaves the field unfocusable
        settings.teleHealthUrlButton.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(settings.teleHealthUrlButton.isFocusable());
        // A tap makes the field focusable again and gives it focus.
        settings.teleHealthUrlButton.performClick();
        assertTrue(settings.teleHealthUrlButton.isFocused());
    }

    @Test
    public void pickingAMeterInThePickerImportsItsReadings() throws Exception {
        new MeterStandIn("00:11:22:33:44:55", "TNG Meter A");
        MeterStandIn picked = new MeterStandIn("00:11:22:33:44:66", "TNG Meter B");
        picked.addReading(daysAgo(1), 141, 92, 77);
        TDLinkActivity activity = started();
        SettingFragment settings = settings(activity);
        settings.meterPickerButton.performClick();
        // Joining the scan thread makes sure the device list is filled before the list view is
        // read.
        settings.listDialog.scanThread.join();
        ShadowLooper.idleMainLooper();
        ListView list = settings.listDialog.listView;
        // Clicks the second entry; the address check below compares it with the second entry of
        // the dialog's own device list.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), next.getComponent().getClassName());
        // The import screen is opened for the picked device's address.
        assertEquals(((BluetoothDevice) settings.listDialog.devices.get(1)).getAddress(), next.getStringExtra("METER_MAC_ADDRESS"));

        // the meter is listened for but not linked: the import connects to it and reads it
        ReadingRecord reading = importedOn(next);
        assertEquals(daysAgo(1), reading.timestamp);
        assertEquals(141.0, reading.systolic, 0);
        assertEquals(77.0, reading.pulse, 0);
    }

    @Test
    public void dataTabImportsTheLinkedMeterOnItsLink() throws Exception {
        MeterStandIn meter = new MeterStandIn("00:11:22:33:44:55", "BP Meter");
        meter.addReading(daysAgo(1), 141, 92, 77);
        // Granted before the start so the monitor can listen without asking.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE");
        TDLinkActivity activity = started();
        // the meter links to the listening monitor, which shows Home
        meter.connect(activity.connectionService.meterConnection.acceptThread.serverSocket);
        while (activity.connectionService.meterConnection.getState() != 4) Thread.sleep(10);
        ShadowLooper.idleMainLooper();
        while (Shadows.shadowOf(activity).getNextStartedActivity() != null) ;

        tab(activity, "TAB_DATA");
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", false));
        assertEquals(141.0, importedOn(next).systolic, 0);
    }

    // The import screen as opened, until its import ends; the one reading stored
    ReadingRecord importedOn(Intent screen) throws Exception {
        // Registers the import service's binder for its intent, so ImportActivity's bind reaches
        // that service.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(context, ImportMeterRecordService.class), new ComponentName(context, ImportMeterRecordService.class),
                Robolectric.setupService(ImportMeterRecordService.class).onBind(null));
        ActivityController<ImportActivity> controller = Robolectric.buildActivity(ImportActivity.class, screen).setup();
        long end = System.currentTimeMillis() + 60000;
        // Runs the looper and sleeps until the service is no longer importing and its state is at
        // least 12, or sixty seconds pass.
        while ((ImportMeterRecordService.importing || ImportMeterRecordService.importState < 12) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        // The activity is closed before reading the database, so the reading is checked only after
        // the import has ended.
        controller.pause().stop().destroy();
        DataAccess pages = DataAccess.create(DatabaseHelper.getInstance(context).getWritableDatabase());
        // Exactly one stored record shows that the import saved the meter's single reading once.
        assertEquals(1, pages.countRecords(false));
        return pages.loadRecord(1, false);
    }
}
