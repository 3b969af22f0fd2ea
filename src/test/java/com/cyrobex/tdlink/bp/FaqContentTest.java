/*
 * Drives the FAQ tab of TDLinkActivity against StandInServer. setUp accepts the EULA, registers a
 * real MonitorMeterConnectionService for the activity's bind, and switches to the FAQ tab. Each
 * test then taps a home row through open() and pumps the main looper through waitFor() while
 * background downloads finish. ContentUpdater's loaded and valid flags, its indexes,
 * SettingFragment.helpState and the database singletons are all static. tearDown resets every one
 * of them, since otherwise one test's cache state would decide the path the next test takes.
 */
package com.cyrobex.tdlink.bp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;

import androidx.fragment.app.Fragment;

import app.date.DatabaseHelper;
import app.date.PrefsStore;
import app.demo.ContentUpdater;
import app.medical.SettingsRepository;

import com.cyrobex.tdlink.bp.fragment.FAQGeneralFragment;
import com.cyrobex.tdlink.bp.fragment.FAQLinksFragment;
import com.cyrobex.tdlink.bp.fragment.FAQMedicationFragment;
import com.cyrobex.tdlink.bp.fragment.FAQTutorialPdfFragment;
import com.cyrobex.tdlink.bp.fragment.SettingFragment;
import com.cyrobex.tdlink.bp.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * FAQ content from the content server stand-in at the app's own addresses (stubs/hosts): the pages
 * opened from the FAQ tab list what it serves, and ContentUpdater fetches its zips into the cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB") // en_US and en_CA hide the Medications row
public class FaqContentTest {

    private StandInServer standIns;
    private TDLinkActivity activity;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The server is created before the activity is built, so it already answers when the
        // activity's startup runs.
        standIns = new StandInServer();
        // the cache is only used while storage is not "removed", Robolectric's default
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the bound service's binder with the shadow application. Without it, the
        // activity's bindService on start would get no MonitorMeterConnectionService back.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MonitorMeterConnectionService.class),
                Robolectric.setupService(MonitorMeterConnectionService.class).onBind(null));
        PrefsStore.save(context, "EULA_ACCEPTED", true);
        // This static field is set before the activity is built and put back to 0 in tearDown,
        // because every test shares it.
        SettingFragment.helpState = 2;
        activity = Robolectric.buildActivity(TDLinkActivity.class).setup().get();
        // Advances the main looper four seconds, so delayed work posted during the activity's
        // startup has run before the tab switch.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        activity.tabHost.setCurrentTabByTag("TAB_FAQ");
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        standIns.stop();
        // The chained assignments clear both flags of each content kind in one statement.
        ContentUpdater.medicineLoaded = ContentUpdater.medicineValid = false;
        ContentUpdater.knowledgeLoaded = ContentUpdater.knowledgeValid = false;
        ContentUpdater.medicineIndex = ContentUpdater.knowledgeIndex = 0;
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.close();
            DatabaseHelper.instance = null;
        }
        SettingFragment.helpState = 0;
        SettingsRepository.instance = null;
    }

    /** Taps a row of the FAQ home and returns the page it opens in the FAQ stack. */
    private Fragment open(int row, String tag) {
        // The FAQ tab's fragment is a stack; its child fragment manager holds the home rows and
        // the pages they open.
        Fragment stack = activity.tabManager.tabs.get("TAB_FAQ").fragment;
        View view = stack.getView().findViewById(row);
        // The visibility check fails fast on a row hidden for the current locale, instead of
        // clicking an invisible view.
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        // the page opens before the main looper has taken any download's result
        stack.getChildFragmentManager().executePendingTransactions();
        Fragment page = stack.getChildFragmentManager().findFragmentByTag(tag);
        // the page is shown in the FAQ stack's container
        assertEquals(R.id.layout_main, ((View) page.getView().getParent()).getId());
        return page;
    }

    /** Runs the main looper while the page's downloads run. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        // Allows at most 1000 rounds of a looper idle plus a 10 ms sleep, about ten seconds,
        // before the final assertTrue fails the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // Results posted by the download threads only run when the test idles the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void medicationsPageListsTheMedicinesOfTheContentServer() throws Exception {
        FAQMedicationFragment first = (FAQMedicationFragment) open(R.id.layout_medications, "FRAGMENT_FAQ_MEDICATION");
        // The list that arrives later is not narrowed by this text: all three server titles are
        // asserted below, not only the ACE row.
        first.editText.setText("ace"); // typed before the list has come
        waitFor(() -> first.adapter != null && !first.adapter.titles.isEmpty()
                && !first.contentUpdater.medicineUpdating && !first.contentUpdater.knowledgeUpdating);
        // Each title is a name and a description joined by an underscore, in the order the server
        // lists them.
        assertEquals(Arrays.asList("Diuretics_Help the body remove salt and water",
                "ACE inhibitors_Relax the blood vessels", "Calcium channel blockers_Widen the blood vessels"),
                first.adapter.titles);
        // on first open the zips came down and were unpacked into the cache
        assertTrue(ContentUpdater.getContentFile(activity, "faq_bp/en/medicine/h002.html", false).isFile());
        assertTrue(ContentUpdater.getContentFile(activity, "faq_bp/en/knowledge/o001.html", false).isFile());
        // a medicine listed from the server before the zips came opens its page there
        first.listView.performItemClick(null, 2, 2);
        assertEquals("https://www.meterapp.example/app/content/faq_bp/en/medicine/h002.html",
                shadowOf(first.webView).getLastLoadedUrl());

        // opened again, the list comes from the cache and a medicine opens its cached page
        first.backButton.performClick();
        ShadowLooper.idleMainLooper();
        FAQMedicationFragment page = (FAQMedicationFragment) open(R.id.layout_medications, "FRAGMENT_FAQ_MEDICATION");
        // This open waits only for the update checks to end. The list is expected from the cache,
        // and the next line requires it to match the first list exactly.
        waitFor(() -> !page.contentUpdater.medicineUpdating && !page.contentUpdater.knowledgeUpdating);
        assertEquals(first.adapter.titles, page.adapter.titles);
        assertEquals(page.adapter, page.listView.getAdapter());
        page.listView.performItemClick(null, 2, 2);
        // The same row now loads the unpacked cache file as a file URL.
        assertEquals("file:///" + ContentUpdater.getContentFile(activity, "faq_bp/en/medicine/h002.html", false),
                shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void bloodPressureBasicsListsTheGroupsOfTheContentServer() throws Exception {
        FAQGeneralFragment page = (FAQGeneralFragment) open(R.id.layout_gerenalView, "FRAGMENT_FAQ_DIABETES_101");
        page.searchInput.setText("measure"); // typed before the list has come
        waitFor(() -> page.adapter != null);
        // Group titles come from the app's own string array; only the questions under each group
        // come from the server.
        String[] groups = activity.getResources().getStringArray(R.array.faq_knowledge_groups);
        assertEquals(Arrays.asList(groups), Arrays.asList(page.adapter.groupTitles));
        assertEquals(Arrays.asList("How do I measure my blood pressure correctly?", "When should I measure?"),
                Arrays.asList((String[]) page.adapter.childrenByGroup.get(groups[0])));
        assertEquals(page.adapter, page.faqList.getExpandableListAdapter());

        // the last group starts expanded; its question opens its page on the content server
        page.faqList.performItemClick(null, 5, 5);
        assertEquals("https://www.meter-vendor.example/app/content/faq_bp/en/knowledge/o001.html",
                shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void medicinesOfABrokenZipAreNotReady() throws Exception {
        // the content server's medicine_de.zip breaks off in its third file
        FAQMedicationFragment page = (FAQMedicationFragment) open(R.id.layout_medications, "FRAGMENT_FAQ_MEDICATION");
        // The wait lasts until the medicine update has finished, so a false from isMedicineReady
        // means the zip was rejected, not that it is still downloading.
        waitFor(() -> page.adapter != null && !page.contentUpdater.medicineUpdating);
        assertFalse(ContentUpdater.isMedicineReady());
    }

    @Test
    public void tutorialPageRunsTheViewerWithoutUniversalAccess() throws Exception {
        // left at once, before its delayed start has run
        open(R.id.layout_tutorial, "FRAGMENT_FAQ_TUTORIAL");
        // Leaving at once lets the page's delayed start fire after the page is gone. The second
        // open below then checks that the tab still works afterwards.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // the viewer page's script runs and opens the downloaded file, but reaches no other file or origin
        FAQTutorialPdfFragment page = (FAQTutorialPdfFragment) open(R.id.layout_tutorial, "FRAGMENT_FAQ_TUTORIAL");
        // This idle lets the reopened page's delayed start run, so the WebView settings are read
        // after it has configured them.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        WebSettings settings = page.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getAllowFileAccess());
        // Content access, and both forms of access from file URLs, must all stay off while
        // JavaScript and plain file access are on.
        assertFalse(settings.getAllowContentAccess() || settings.getAllowFileAccessFromFileURLs()
                || settings.getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void homeRowOpensTheLinksPage() {
        // Opening this row only has to show a FAQLinksFragment; the page downloads nothing.
        assertTrue(open(R.id.layout_links, "FRAGMENT_FAQ_LINKS") instanceof FAQLinksFragment);
    }
}
