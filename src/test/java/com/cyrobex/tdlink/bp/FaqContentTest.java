package com.cyrobex.tdlink.bp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import app.demo.ContentUpdater;

import com.cyrobex.tdlink.bp.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.URL;

/**
 * FAQ content kept in step with the content server stand-in: ContentUpdater fetches the state
 * file and the zip, unpacks it into the cache the FAQ pages read, and marks it ready once the
 * server's state is unchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class FaqContentTest {

    private ContentServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(new File("stubs/content"), 0);
        context = RuntimeEnvironment.getApplication();
        // The cache is only used while storage is not "removed", Robolectric's default.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.stop();
        ContentUpdater.medicineLoaded = ContentUpdater.medicineValid = false;
        ContentUpdater.knowledgeLoaded = ContentUpdater.knowledgeValid = false;
        ContentUpdater.medicineIndex = ContentUpdater.knowledgeIndex = 0;
    }

    private URL[] pair(String name) throws Exception {
        return new URL[]{server.url("en/" + name), server.url("en/" + name)};
    }

    private void check(ContentUpdater updater) throws Exception {
        updater.checkAndDownload(pair("medicine_en.txt"), pair("medicine_state_en.txt"),
                pair("medicine_en.zip"), 0);
        for (int i = 0; i < 1000 && updater.medicineUpdating; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(updater.medicineUpdating);
    }

    @Test
    public void medicineContentIsUnpackedAndReadyOnceTheStateIsUnchanged() throws Exception {
        ContentUpdater updater = new ContentUpdater(context);
        updater.medicineUpdating = true;
        check(updater);
        // First run: new state, so the zip came down and was unpacked; not loaded yet.
        assertTrue(ContentUpdater.medicineValid);
        assertFalse(ContentUpdater.isMedicineReady());
        File page = ContentUpdater.getContentFile(context, server.baseUrl() + "en/medicine/h002.html", false);
        assertTrue(page.getPath(), page.isFile());

        updater.medicineUpdating = true;
        check(updater);
        assertTrue(ContentUpdater.isMedicineReady());
        assertEquals(0, ContentUpdater.medicineIndex);
        String index = new String(ContentUpdater.readFile(ContentUpdater.getContentFile(context,
                pair("medicine_en.txt")[ContentUpdater.medicineIndex].toString(), false)).toByteArray());
        assertTrue(index.startsWith("h001_Diuretics_"));
    }
}
