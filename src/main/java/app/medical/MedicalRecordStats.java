/*
 * Turns stored blood-pressure readings into a summary. queryRecords builds a parameterised query
 * on medical_record with whole-day date bounds and a demo flag, then maps each Measurement row to
 * a ReadingRecord and splits its comma-separated text fields into lists. computeStats takes those
 * records and can keep only morning readings. It sorts each reading into a low, in-range or high
 * band against targets read from preferences, and averages systolic, diastolic and pulse. The
 * shared instance from getInstance holds in payload the MedicalRecordDao that queryRecords needs.
 */
package app.medical;

import app.date.DateUtils;
import app.date.PrefsStore;
import app.database.BaseDao;
import app.database.MedicalRecordDao;
import app.demo.ConvertUtils;
import app.meter.MeterUtil;
import app.reading.ReadingRecord;
import app.reading.ReadingSummary;
import app.storage.Measurement;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Kind fixes what payload must hold. Kind 0 holds a MedicalRecordDao for the query methods, and
 * kind 1 holds the detail dialog it was made for.
 */
public final class MedicalRecordStats {
    public static MedicalRecordStats instance;
    public final int kind;
    // Its type depends on the member that uses it.
    public Object payload;

    public MedicalRecordStats(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Payload stays null until a caller sets it.
     */
    public MedicalRecordStats(int kind) {
        this.kind = kind;
    }

    /**
     * Math.round returns a long that widens back to double, so the result is a whole number
     * rounded half up: 250 / 3 = 83.33 gives 83.0 and 241 / 2 = 120.5 gives 121.0. A zero divisor
     * is not guarded here, so computeStats checks the count first.
     */
    public static double roundedQuotient(double dividend, double divisor) {
        return Math.round(dividend / divisor);
    }

    /**
     * Builds the kind 0 instance on the first call, and synchronization keeps two threads from
     * creating two of them. Later calls return that same object and ignore their database
     * argument.
     */
    public static synchronized MedicalRecordStats getInstance(SQLiteDatabase database) {
        if (instance == null) {
            MedicalRecordStats medicalRecordStats = new MedicalRecordStats(0);
            medicalRecordStats.payload = new MedicalRecordDao(database, 0);
            instance = medicalRecordStats;
        }
        return instance;
    }

    /**
     * Returns null only when the query finds no rows. If rows exist but morningOnly filters all of
     * them out, it returns a summary with zero counts and zero averages.
     */
    public ReadingSummary computeStats(boolean morningOnly, Date startDate, Date endDate, androidx.fragment.app.FragmentActivity activity, boolean demo) {
        ArrayList records = queryRecords(startDate, endDate, demo);
        if (records.size() == 0) {
            return null;
        }
        // Targets come from preferences, with defaults of 90/130 for systolic and 60/80 for
        // diastolic. The casts assume restore yields an Integer.
        int sysTargetLow = (Integer) PrefsStore.restore(activity, "SYS_TARGET_LOW", 90);
        int sysTargetHigh = (Integer) PrefsStore.restore(activity, "SYS_TARGET_HIGH", 130);
        int diaTargetLow = (Integer) PrefsStore.restore(activity, "DIA_TARGET_LOW", 60);
        int diaTargetHigh = (Integer) PrefsStore.restore(activity, "DIA_TARGET_HIGH", 80);
        ReadingSummary readingSummary = new ReadingSummary();
        double systolicSum = 0.0d;
        double diastolicSum = 0.0d;
        double pulseSum = 0.0d;
        for (ReadingRecord readingRecord : (ArrayList<ReadingRecord>) records) {
            // An ismorning of -1 means the period was not stored, so it is worked out from the
            // reading's time. A value of 1 means morning, and any other value means not morning.
            int period = readingRecord.ismorning;
            boolean morning = true;
            if (period != -1) {
                if (period != 1) {
                    morning = false;
                }
            } else {
                morning = MeterUtil.isMorningTime(activity, readingRecord.timestamp.getTime());
            }
            // This filters only when morningOnly is true, and then it drops non-morning readings.
            // When morningOnly is false, every reading is counted, morning ones included.
            if (morningOnly && morning != morningOnly) {
                continue;
            }
            double systolic = readingRecord.systolic;
            double diastolic = readingRecord.diastolic;
            // Low needs both values under their low targets, while high needs either value at or
            // above its high target. With the defaults, 85/70 is in range because diastolic is not
            // under 60, 85/55 is low, and 120/80 is high because diastolic reaches 80. A mixed
            // reading such as 85/85 counts as high.
            if (systolic < sysTargetLow && diastolic < diaTargetLow) {
                readingSummary.lowCount += 1.0d;
            } else if (!(systolic >= sysTargetHigh) && !(diastolic >= diaTargetHigh)) {
                readingSummary.inRangeCount += 1.0d;
            } else {
                readingSummary.highCount += 1.0d;
            }
            readingSummary.count += 1.0d;
            diastolicSum += diastolic;
            pulseSum += readingRecord.pulse;
            systolicSum += systolic;
        }
        // Averages divide by the filtered count, not by records.size(). They fall back to 0 when
        // no reading passed the filter.
        double count = readingSummary.count;
        readingSummary.systolicAverage = count > 0.0d ? roundedQuotient(systolicSum, count) : 0.0d;
        readingSummary.diastolicAverage = count > 0.0d ? roundedQuotient(diastolicSum, count) : 0.0d;
        readingSummary.pulseAverage = count > 0.0d ? roundedQuotient(pulseSum, count) : 0.0d;
        return readingSummary;
    }

    /**
     * A null date drops that bound from the query. The returned list is ordered newest first.
     */
    public ArrayList queryRecords(Date startDate, Date endDate, boolean demo) {
        String endTime = "";
        String startTime;
        if (startDate == null) {
            startTime = "";
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            // The lower bound is startDate's millisecond time after DateUtils.clearTime, bound as
            // a string parameter against m_datetime.
            DateUtils.clearTime(calendar);
            startTime = String.valueOf(calendar.getTimeInMillis());
        }
        if (endDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            // Moving the end to 23:59:59.999 in the default time zone keeps readings taken late on
            // endDate.
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            endTime = String.valueOf(calendar.getTimeInMillis());
        }
        // The type is fixed at 2, so the m_type clause is always added.
        String type = String.valueOf(2);
        // Payload must be a MedicalRecordDao, as it is on kind 0 instances; otherwise this cast
        // throws ClassCastException.
        BaseDao dao = (MedicalRecordDao) payload;
        // Values go into args in the same order as their ? placeholders are appended, and
        // reordering either side would bind the wrong value.
        ArrayList args = new ArrayList<>();
        String columns = BaseDao.joinColumns(MedicalRecordDao.medicalRecordColumns());
        StringBuilder builder = new StringBuilder();
        builder.append(" SELECT " + columns);
        builder.append(" FROM medical_record WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(type)) {
            builder.append(" AND m_type = ? ");
            args.add(type);
        }
        if (!TextUtils.isEmpty(startTime)) {
            builder.append(" AND m_datetime >= ? ");
            args.add(startTime);
        }
        if (!TextUtils.isEmpty(endTime)) {
            builder.append(" AND m_datetime <= ? ");
            args.add(endTime);
        }
        if (!TextUtils.isEmpty(type) && type.equals(String.valueOf(1))) {
            builder.append(" AND value_4 != 3 ");
        }
        // The demo flag is always the last parameter, appended after the optional ones.
        builder.append(" AND isdemo = ?  ORDER BY m_datetime DESC ");
        args.add(demo ? "1" : "0");
        ArrayList measurements = MedicalRecordDao.readRecords(dao.query(builder.toString(), args));
        ArrayList records = new ArrayList<>();
        for (Measurement measurement : (ArrayList<Measurement>) measurements) {
            ReadingRecord readingRecord = new ReadingRecord();
            readingRecord.index = measurement.id;
            readingRecord.timestamp = new Date(measurement.datetime);
            readingRecord.systolic = measurement.value1;
            readingRecord.diastolic = measurement.value2;
            readingRecord.pulse = measurement.value3;
            // The cast drops any fraction of value5.
            readingRecord.warningFlag = (int) measurement.value5;
            readingRecord.ppisIhb = measurement.ppisIhb;
            // Empty or null text parses as 0. Any other non-numeric text makes valueOf throw
            // NumberFormatException, which aborts the whole query.
            readingRecord.ppNum = Integer.valueOf(TextUtils.isEmpty(measurement.ppNum) ? "0" : measurement.ppNum);
            readingRecord.ppMean = Double.valueOf(TextUtils.isEmpty(measurement.ppMean) ? "0" : measurement.ppMean);
            readingRecord.ppStd = Double.valueOf(TextUtils.isEmpty(measurement.ppStd) ? "0" : measurement.ppStd);
            String firstItemsText = measurement.pointWave;
            // Empty text leaves pointWave unassigned. The same holds for each list below.
            if (!TextUtils.isEmpty(firstItemsText)) {
                ArrayList items = new ArrayList<>();
                String[] parts = firstItemsText.split(",");
                int length = parts.length;
                // The loop body is empty. ConvertUtils.addItem receives the part, the target list,
                // the current index and a step of 1, and its return value becomes the next index,
                // so the loop ends only once that value reaches length.
                for (int i = 0; i < length; i = ConvertUtils.addItem(parts[i], items, i, 1)) {}
                readingRecord.pointWave = items;
            }
            String secondItemsText = measurement.peakList;
            if (!TextUtils.isEmpty(secondItemsText)) {
                ArrayList items = new ArrayList<>();
                String[] parts = secondItemsText.split(",");
                int length = parts.length;
                for (int i = 0; i < length; i = ConvertUtils.addItem(parts[i], items, i, 1)) {}
                readingRecord.peakList = items;
            }
            String thirdItemsText = measurement.pointDc;
            if (!TextUtils.isEmpty(thirdItemsText)) {
                ArrayList items = new ArrayList<>();
                String[] parts = thirdItemsText.split(",");
                int length = parts.length;
                // pointDc and trendData use parseAndAdd and snList uses addString in this same
                // loop shape; the other lists go through addItem.
                for (int i = 0; i < length; i = ConvertUtils.parseAndAdd(parts[i], items, i, 1)) {}
                readingRecord.pointDc = items;
            }
            String fourthItemsText = measurement.snList;
            if (!TextUtils.isEmpty(fourthItemsText)) {
                ArrayList items = new ArrayList<>();
                String[] parts = fourthItemsText.split(",");
                int length = parts.length;
                for (int i = 0; i < length; i = ConvertUtils.addString(parts[i], items, i, 1)) {}
                readingRecord.snList = items;
            }
            String fifthItemsText = measurement.trendData;
            if (!TextUtils.isEmpty(fifthItemsText)) {
                ArrayList items = new ArrayList<>();
                String[] parts = fifthItemsText.split(",");
                int length = parts.length;
                for (int i = 0; i < length; i = ConvertUtils.parseAndAdd(parts[i], items, i, 1)) {}
                readingRecord.trendData = items;
            }
            String sixthItemsText = measurement.pointAd;
            if (!TextUtils.isEmpty(sixthItemsText)) {
                ArrayList items = new ArrayList<>();
                String[] parts = sixthItemsText.split(",");
                int length = parts.length;
                for (int i = 0; i < length; i = ConvertUtils.addItem(parts[i], items, i, 1)) {}
                readingRecord.pointAd = items;
            }
            // The remaining lists are parsed but not kept.
            String seventhItemsText = measurement.sn4bList;
            if (!TextUtils.isEmpty(seventhItemsText)) {
                ArrayList items = new ArrayList<>();
                String[] parts = seventhItemsText.split(",");
                int length = parts.length;
                for (int i = 0; i < length; i = ConvertUtils.addItem(parts[i], items, i, 1)) {}
            }
            String eighthItemsText = measurement.sn4cList;
            if (!TextUtils.isEmpty(eighthItemsText)) {
                ArrayList items = new ArrayList<>();
                String[] parts = eighthItemsText.split(",");
                int length = parts.length;
                for (int i = 0; i < length; i = ConvertUtils.addItem(parts[i], items, i, 1)) {}
            }
            String ninthItemsText = measurement.rrpointList;
            if (!TextUtils.isEmpty(ninthItemsText)) {
                ArrayList items = new ArrayList<>();
                String[] parts = ninthItemsText.split(",");
                int length = parts.length;
                for (int i = 0; i < length; i = ConvertUtils.addItem(parts[i], items, i, 1)) {}
            }
            // ismorning is copied unchanged, so a -1 reaches computeStats, which then derives the
            // period from the timestamp.
            readingRecord.ismorning = measurement.ismorning;
            records.add(readingRecord);
        }
        return records;
    }
}
