/*
 * Clears and generates demo data in the SQLite stores of a shared SettingsRepository.
 * clearDemoData reads DEMO_MODE and deletes only the rows of the current mode, plus that mode's
 * meter profile table. DemoDataThread works out how many days have passed since the last stored
 * update and builds Measurements for each such day by cycling through a 30-day table. It inserts
 * them in one transaction, saves the new update time and sends message 1. DemoHandler then
 * refreshes the analysis or data tab while demo mode is on. The static demoUpdating flag keeps
 * runs from overlapping.
 */
package app.demo;

import app.data.MeasurementTables;
import app.data.SampleTables;
import app.database.BaseDao;
import app.database.MedicalRecordDao;
import app.date.DateUtils;
import app.date.PrefsStore;
import app.meter.MeterUtil;
import app.medical.SettingsRepository;
import app.storage.Measurement;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.cyrobex.tdlink.bp.TDLinkActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 데모 모드 매니저
 *
 * - 현재 모드(데모/일반)의 데이터 삭제
 * - 데모 측정 데이터 생성
 */
public final class DemoModeManager {

    /**
     * Shared by every instance and thread; run returns at once while it is true, and only the last
     * line of run sets it back to false.
     */
    public static boolean demoUpdating = false;

    /**
     * Must be set before clearDemoData or a thread run, since both read its item, record and
     * config stores.
     */
    public SettingsRepository repository;
    public SQLiteDatabase database;
    public androidx.fragment.app.FragmentActivity activity;
    /**
     * Must be set before a thread runs, because each completed run sends it message 1.
     */
    public DemoHandler demoHandler;
    public DemoDataThread updateThread;

    /**
     * 현재 모드(데모/일반)에 해당하는 데이터 삭제
     */
    public final void clearDemoData(androidx.fragment.app.FragmentActivity ctx) {
        // DEMO_MODE defaults to false, so with no stored value only normal-mode rows are deleted.
        boolean isDemo = ConvertUtils.getDemoFlag(ctx,
                "DEMO_MODE", Boolean.valueOf(false));

        // Delete matching items
        BaseDao itemDao = repository.itemStore;
        HashMap<String, String> itemWhere = new HashMap<String, String>();
        // isdemo is matched as the text "1" or "0", the same flag that generated demo rows carry
        // as 1.
        itemWhere.put("isdemo", isDemo ? "1" : "0");
        itemDao.deleteByFields(itemWhere);

        // Delete matching records
        MedicalRecordDao recordDao = repository.recordStore;
        HashMap<String, String> recordWhere = new HashMap<String, String>();
        recordWhere.put("isdemo", isDemo ? "1" : "0");
        recordDao.deleteByFields(recordWhere);

        // Delete meter profile
        BaseDao configDao = repository.configStore;
        String table = isDemo ? "demo_meter_profile" : "meter_profile";
        // A null where clause deletes every row of the chosen profile table.
        configDao.database.delete(table, null, null);
    }

    // ── 데모 데이터 업데이트 스레드 ──

    public final class DemoDataThread extends Thread {

        /**
         * Used for preference reads and writes and for the morning-time check on each measurement.
         */
        public final androidx.fragment.app.FragmentActivity context;

        public DemoDataThread(androidx.fragment.app.FragmentActivity ctx) {
            this.context = ctx;
        }

        @Override
        public final void run() {
            // Lets a second run leave at once while one is already generating.
            if (demoUpdating) return;
            demoUpdating = true;

            int[] dateRange = new int[2];
            Calendar lastUpdate = Calendar.getInstance();
            Calendar createDay = Calendar.getInstance();
            Calendar today = Calendar.getInstance();

            long savedUpdate = Long.valueOf(
                    PrefsStore.restore(context, "DEMO_UPDATED_DATE",
                            Long.valueOf(-1)).toString());
            // With no stored update time (-1), the first run backfills from 30 days before now.
            if (savedUpdate == -1) {
                lastUpdate.add(Calendar.DATE, -30);
            } else {
                lastUpdate.setTimeInMillis(savedUpdate);
            }

            long savedCreate = Long.valueOf(
                    PrefsStore.restore(context, "DEMO_CREATE_DATE",
                            Long.valueOf(-1)).toString());
            // With no stored creation time, the -1 default puts createDay one millisecond before
            // the epoch.
            createDay.setTimeInMillis(savedCreate);

            int daysSinceCreate = (int) DateUtils.daysBetween(createDay.getTime(), lastUpdate.getTime());
            // Maps the days since creation onto the 1..30 table cycle: 30 days gives (29 % 30) + 1
            // = 30, 31 gives 1, and 0 gives 0 because Java's remainder keeps the sign of -1.
            dateRange[0] = ((daysSinceCreate - 1) % 30) + 1;
            // One less than the days daysBetween counts from the last update to now; the check
            // below may add one back.
            dateRange[1] = (int) DateUtils.daysBetween(lastUpdate.getTime(), today.getTime()) - 1;

            // The count is of whole 24-hour spans. If the last update plus that many days is still
            // an earlier calendar day, one more day has begun and is generated too.
            Calendar countedUpTo = (Calendar) lastUpdate.clone();
            countedUpTo.add(Calendar.DATE, dateRange[1]);
            if (countedUpTo.before(today) && countedUpTo.get(Calendar.DATE) != today.get(Calendar.DATE)) {
                dateRange[1] = dateRange[1] + 1;
            }

            int startDay = dateRange[0];
            int daysAhead = dateRange[1];
            ArrayList<Measurement> measurements = new ArrayList<Measurement>();
            int[] hours = MeasurementTables.dayIndexes;

            // d counts down, so days are built oldest first, from daysAhead - 1 days ago to today,
            // while startDay advances once per day.
            for (int d = daysAhead - 1; d >= 0; d--) {
                // Reads 60 rows, so each MeasurementTables array must hold at least 60 entries.
                for (int j = 0; j < 60; j++) {
                    // dayIndexes is ascending, so the scan stops at the first key above startDay.
                    if (MeasurementTables.dayIndexes[j] == startDay) {
                        Measurement m = new Measurement();

                        Calendar cal = Calendar.getInstance();
                        // The date is d days before now; the time of day comes from the row's
                        // "hh:mm:ss" string at fixed offsets 0-2, 3-5 and 6-8.
                        cal.add(Calendar.DATE, -d);

                        String timeStr = MeasurementTables.timeStrings[j];
                        cal.set(Calendar.HOUR_OF_DAY,
                                Integer.valueOf(timeStr.substring(0, 2)).intValue());
                        cal.set(Calendar.MINUTE,
                                Integer.valueOf(timeStr.substring(3, 5)).intValue());
                        cal.set(Calendar.SECOND,
                                Integer.valueOf(timeStr.substring(6, 8)).intValue());
                        cal.set(Calendar.MILLISECOND, 0);

                        m.type = 2;
                        m.datetime = cal.getTimeInMillis();
                        m.value1 = MeasurementTables.systolicValues[j];
                        m.value2 = MeasurementTables.diastolicValues[j];
                        m.value3 = MeasurementTables.pulseValues[j];
                        m.value4 = 0;
                        // isdemo 1 is what clearDemoData matches when demo mode is on.
                        m.isdemo = 1;
                        m.meterProfileId = 1;
                        m.isAf = 0;
                        m.recStatus = 0;
                        m.ppNum = "0";
                        m.ppMean = "0";
                        m.ppStd = "0";
                        // The sample fields rotate through three prepared sets by j % 3, so each
                        // SampleTables array needs at least three entries.
                        m.trendData = SampleTables.trendData[j % 3];
                        m.pointWave = "";
                        m.sigQuality = "";
                        m.pointDc = SampleTables.pointDc[j % 3];
                        m.pointAd = SampleTables.pointAd[j % 3];
                        m.snList = SampleTables.snList[j % 3];
                        m.peakList = SampleTables.peakList[j % 3];
                        m.sn4bList = "";
                        m.sn4cList = "";
                        m.rrpointList = "";

                        // The morning flag depends on the context's settings as read by MeterUtil,
                        // not only on the timestamp.
                        if (MeterUtil.isMorningTime(context, m.datetime)) {
                            m.ismorning = 1;
                        } else {
                            m.ismorning = 0;
                        }

                        measurements.add(m);

                    } else if (MeasurementTables.dayIndexes[j] > startDay) {
                        break;
                    }
                }

                // Advances the cycle day and wraps it: 30 becomes 31 % 30 = 1, and 29 becomes 0,
                // which is then replaced by 30.
                startDay = (startDay + 1) % 30;
                if (startDay == 0) startDay = 30;
            }

            // Insert measurements
            MedicalRecordDao recordDao = repository.recordStore;
            SQLiteDatabase db = recordDao.database;
            try {
                // If insertRecord throws, endTransaction runs without setTransactionSuccessful, so
                // all inserts of this run are rolled back.
                db.beginTransaction();
                Iterator<Measurement> it = measurements.iterator();
                while (it.hasNext()) {
                    recordDao.insertRecord(it.next());
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Update last update date
            PrefsStore.save(context,
                    "DEMO_UPDATED_DATE",
                    Calendar.getInstance().getTimeInMillis());

            // Notify UI
            demoHandler.sendEmptyMessage(1);
            // Re-enables later runs once the records and the new update time are stored.
            demoUpdating = false;
        }
    }

    // ── 데모 핸들러 ──

    public static final class DemoHandler extends Handler {

        /**
         * Must be the TDLinkActivity before message 1 arrives; while it is null, messages are
         * ignored.
         */
        public androidx.fragment.app.FragmentActivity activity;

        @Override
        public final void handleMessage(Message msg) {
            if (msg == null || activity == null) return;

            if (msg.what == 1) {
                // Any other activity type makes this cast throw ClassCastException.
                TDLinkActivity tdActivity = (TDLinkActivity) activity;
                // DEMO_MODE is read again here, so a switch out of demo mode during generation
                // skips the refresh.
                Boolean demoMode = Boolean.valueOf(
                        PrefsStore.restore(activity, "DEMO_MODE",
                                Boolean.valueOf(false)).toString());

                if (demoMode.booleanValue()) {
                    String tag = tdActivity.tabHost.getCurrentTabTag();
                    // Only the analysis and data tabs are refreshed; any other current tab is left
                    // as it is.
                    if ("TAB_ANALYSIS".equals(tag)
                            || "TAB_DATA".equals(tag)) {
                        tdActivity.tabManager.refreshTab(tag, false);
                    }
                }
            }
        }
    }
}
