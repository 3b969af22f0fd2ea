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

import androidx.fragment.app.Fragment;

import app.date.DatabaseHelper;
import app.date.PrefsStore;
import app.demo.ContentUpdater;
import app.medical.SettingsRepository;

import com.cyrobex.tdlink.bp.fragment.FAQLinksFragment;
import com.cyrobex.tdlink.bp.fragment.FAQMedicationFragment;
import com.cyrobex.tdlink.bp.fragment.SettingFragment;
import com.cyrobex.tdlink.bp.stubs.ContentServer;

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

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * FAQ content from the content server stand-in: ContentUpdater fetches the state file and the
 * zip and unpacks it into the cache, and the Medications page lists what it holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB") // en_US and en_CA hide the Medications row
public class FaqContentTest {

    private ContentServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(new File("stubs/content"), 0);
        // the cache is only used while storage is not "removed", Robolectric's default
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.stop();
        ContentUpdater.medicineLoaded = ContentUpdater.medicineValid = false;
        ContentUpdater.knowledgeLoaded = ContentUpdater.knowledgeValid = false;
        ContentUpdater.medicineIndex = ContentUpdater.knowledgeIndex = 0;
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.close();
            DatabaseHelper.instance = null;
        }
        SettingsRepository.instance = null;
        SettingFragment.helpState = 0;
    }

    private URL[] pair(String name) throws Exception {
        return new URL[]{server.url("en/" + name), server.url("en/" + name)};
    }

    /** One update round of the medicine content, as updateMedicine runs it. */
    private void check(ContentUpdater updater) throws Exception {
        updater.medicineUpdating = true;
        updater.checkAndDownload(pair("medicine_en.txt"), pair("medicine_state_en.txt"),
                pair("medicine_en.zip"), 0);
        for (int i = 0; i < 1000 && updater.medicineUpdating; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(updater.medicineUpdating);
    }

    @Test
    public void medicationsPageListsTheMedicinesOfTheContentServer() throws Exception {
        ContentUpdater updater = new ContentUpdater(context);
        check(updater);
        // a new state: the zip came down and was unpacked, ready once a check finds it unchanged
        assertTrue(ContentUpdater.medicineValid);
        assertFalse(ContentUpdater.isMedicineReady());
        check(updater);
        assertTrue(ContentUpdater.isMedicineReady());

        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MonitorMeterConnectionService.class),
                Robolectric.setupService(MonitorMeterConnectionService.class).onBind(null));
        PrefsStore.save(context, "EULA_ACCEPTED", true);
        SettingFragment.helpState = 2;
        TDLinkActivity activity = Robolectric.buildActivity(TDLinkActivity.class).setup().get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        activity.tabHost.setCurrentTabByTag("TAB_FAQ");
        ShadowLooper.idleMainLooper();
        Fragment stack = activity.dataTabManager.tabs.get("TAB_FAQ").fragment;
        View row = stack.getView().findViewById(R.id.layout_medications);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        ShadowLooper.idleMainLooper();

        FAQMedicationFragment page = (FAQMedicationFragment) stack.getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_FAQ_MEDICATION");
        assertEquals(Arrays.asList("Diuretics_Help the body remove salt and water",
                "ACE inhibitors_Relax the blood vessels", "Calcium channel blockers_Widen the blood vessels"),
                page.adapter.titles);
        File h002 = new File((String) page.adapter.pageUrls.get(1));
        assertTrue(h002.getPath(), h002.isFile() && h002.getPath().endsWith("en/medicine/h002.html"));
        assertEquals(page.adapter, page.listView.getAdapter());
        // the page is shown in the FAQ stack's container
        assertEquals(R.id.layout_main, ((View) page.getView().getParent()).getId());

        // a medicine opens its cached page (knowledge content is not ready here)
        page.listView.performItemClick(null, 2, 2);
        assertEquals("file:///" + page.adapter.pageUrls.get(1), shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void homeRowOpensTheLinksPage() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MonitorMeterConnectionService.class),
                Robolectric.setupService(MonitorMeterConnectionService.class).onBind(null));
        Fragment stack = TDLinkActivityTest.tab(TDLinkActivityTest.started(), "TAB_FAQ");
        stack.getView().findViewById(R.id.layout_links).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(stack.getChildFragmentManager().findFragmentById(R.id.layout_main) instanceof FAQLinksFragment);
    }
}
