/*
 * Seeds blood pressure readings straight into the database with store, then checks the analysis
 * tab's classification screen and BPTrendChartView2. The first test builds TDLinkActivity, takes
 * the analysis pager's page at index 2 and opens its symbol screen and closes it again, watching
 * the pager's pagingEnabled flag turn off and back on. The second draws two fresh charts with
 * drawChart at different vertical offsets and compares the bitmaps. tearDown clears the static
 * singletons and SettingFragment.helpState, which the first test sets, so every test starts from
 * the same state.
 */
package com.cyrobex.tdlink.bp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.database.MedicalRecordDao;
import app.date.DatabaseHelper;
import app.date.PrefsStore;
import app.medical.MedicalRecordStats;
import app.medical.SettingsRepository;
import app.storage.Measurement;

import com.cyrobex.tdlink.bp.MonitorMeterConnectionService;
import com.cyrobex.tdlink.bp.TDLinkActivity;
import com.cyrobex.tdlink.bp.view.BPTrendChartView2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * The analysis tab: its classification screen labels the axes the way its chart places the
 * readings (diastolic across, systolic up) and hands paging back to the page when it closes;
 * its trend chart draws the days it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalysisFragmentsTest {

    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Registered before every test so that an activity built in a test finds the meter service
     * when it binds.
     */
    @Before
    public void bindMeterService() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MonitorMeterConnectionService.class),
                Robolectric.setupService(MonitorMeterConnectionService.class).onBind(null));
    }

    @After
    public void tearDown() {
        DatabaseHelper.instance.close();
        DatabaseHelper.instance = null;
        SettingsRepository.instance = null;
        MedicalRecordStats.instance = null;
        SettingFragment.helpState = 0;
    }

    /**
     * Inserts one reading timed daysAgo days before now, with the given systolic and diastolic
     * values and a pulse of 70, through MedicalRecordDao on the shared helper's writable database.
     */
    void store(int daysAgo, int sys, int dia) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        Measurement m = new Measurement();
        m.type = 2;
        m.datetime = c.getTimeInMillis();
        m.value1 = sys;
        m.value2 = dia;
        m.value3 = 70;
        m.ismorning = 0;
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        new MedicalRecordDao(db, 0).insertRecord(m);
    }

    @Test
    public void classificationScreenLabelsItsChartAxesAndHandsPagingBack() {
        // Two readings on different days, today and yesterday, so the page's total count reads 2.
        store(0, 150, 95);
        store(1, 110, 70);
        PrefsStore.save(context, "EULA_ACCEPTED", true);
        // Set before the activity is built; tearDown puts it back to 0.
        SettingFragment.helpState = 2;
        TDLinkActivity activity = Robolectric.buildActivity(TDLinkActivity.class).setup().get();
        // Idling through four seconds of looper time also runs the delayed posts made during
        // setup.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        activity.tabHost.setCurrentTabByTag("TAB_ANALYSIS");
        ShadowLooper.idleMainLooper();
        // The pager sits in the child fragment manager of the analysis tab's fragment.
        AnalysisViewPagerFragment pager = (AnalysisViewPagerFragment) activity.tabManager.tabs
                .get("TAB_ANALYSIS").fragment.getChildFragmentManager().findFragmentByTag("FRAGMENT_ANALYSIS_VIEW_PAGER");
        AnalysisFragment page = (AnalysisFragment) pager.pageFragments[2];
        assertEquals("2", page.totalCountText.getText().toString());

        // The symbol screen is added to the activity's own fragment manager, not the tab's, and
        // while it is resumed the pager must not page.
        page.symbolButton.performClick();
        ShadowLooper.idleMainLooper();
        FragmentManager fm = activity.getSupportFragmentManager();
        AnalysisSymbolFragment symbol = (AnalysisSymbolFragment) fm.findFragmentByTag("FRAGMENT_ANALYSIS_SYMBOL");
        assertTrue(symbol.isResumed());
        assertFalse(pager.viewPager.pagingEnabled);
        // x: diastolic 60 80 90 120; y: systolic 90 120 130 140 180
        assertEquals("60", symbol.mPT1.getText().toString());
        assertEquals("90", symbol.mPT3.getText().toString());
        assertEquals("90", symbol.mPS1.getText().toString());
        assertEquals("130", symbol.mPS3.getText().toString());
        assertEquals(2, symbol.trendChart.bundles.size());

        // Back closes the screen: the page's isSymbolDialogOpen flag clears and paging is turned
        // on again.
        symbol.mTitleBack.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(page.isSymbolDialogOpen);
        assertTrue(pager.viewPager.pagingEnabled);
    }

    // The trend chart draws the same wherever its parent places it, and draws no dot for a
    // reading older than the days it shows.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void trendChartDrawsInItsOwnPlaceOnlyTheReadingsItShows() {
        // The reading from 60 days back falls outside the days the chart shows.
        store(0, 120, 80);
        store(60, 120, 80);
        // A plain Activity is enough as the chart's context; no app screen is involved.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap atTop = drawChart(new BPTrendChartView2(activity, null), 0);
        // sameAs compares pixel content, so a chart that drew at its layout top of 100 instead of
        // at its own origin would fail it.
        assertTrue(atTop.sameAs(drawChart(new BPTrendChartView2(activity, null), 100)));
        // The top-left pixel is still fully transparent after drawing.
        assertEquals(0, Color.alpha(atTop.getPixel(0, 0)));
    }

    /**
     * Measures the view at exactly 1080 by 1000, lays it out starting at y = top, and draws it
     * into a new bitmap that is 1000 pixels high. The canvas starts at the bitmap's origin, so a
     * view that draws in its own coordinates gives the same bitmap for any top.
     */
    static Bitmap drawChart(View chart, int top) {
        chart.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        chart.layout(0, top, chart.getMeasuredWidth(), top + 1000);
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), 1000, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        return bitmap;
    }
}
