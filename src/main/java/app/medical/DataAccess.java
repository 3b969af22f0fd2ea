/*
 * Wraps the SQLite tables for blood-pressure readings, their notes and the meter profiles. Each
 * constructor fills a different set of fields and leaves the rest null, so a method works only on
 * an instance made by the matching constructor: the record readers need create or DataAccess(db),
 * and the profile methods need DataAccess(db, demo). Reading and storing meet in Measurement:
 * saveRecords writes comma lists and number texts that readRecord turns back into a ReadingRecord.
 */
package app.medical;

import app.data.ImportResult;
import app.database.BaseDao;
import app.database.MedicalRecordDao;
import app.database.MeterProfileDao;
import app.demo.ConvertUtils;
import app.reading.ReadingRecord;
import app.records.MeasurementRecord;
import app.storage.Measurement;
import app.storage.ProfileRecord;
import app.storage.SummaryRecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Data access the screens and services share, in three roles: the blood-pressure records of the
 * record pages (create), the meter profiles and readings of an import
 * (DataAccess(db, demo)), and the holder of the activity and dialog helper handed to the account
 * exchange (DataAccess(activity, callback)).
 */
public final class DataAccess {

    // Blood-pressure readings are stored with m_type 2
    private static final String BP_TYPE = "2";

    public MedicalRecordDao dao;
    public MedicalRecordDao measurementDao;
    public MedicalRecordDao noteDao;
    public MeterProfileDao profileDao;
    /**
     * Set only by the (Context, Object) constructor, which leaves every DAO field null.
     */
    public Object activity;
    public Object callback;

    public DataAccess(SQLiteDatabase db) {
        this.dao = new MedicalRecordDao(db, 0);
        // measurementDao is the very same object as dao, not a second DAO.
        this.measurementDao = this.dao;
        this.noteDao = new MedicalRecordDao(db, 1);
    }

    public DataAccess(SQLiteDatabase db, boolean demo) {
        // Chains to the one-argument constructor first, so the record DAOs exist before profileDao
        // is added.
        this(db);
        this.profileDao = new MeterProfileDao(db, demo);
    }

    public DataAccess(Context activity, Object callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public static DataAccess create(SQLiteDatabase db) {
        return new DataAccess(db);
    }

    // Number of blood-pressure readings of the mode
    public int countRecords(boolean demo) {
        ArrayList<String> args = new ArrayList<String>();
        args.add(BP_TYPE);
        // The demo flag is bound as "1" or "0", the same 1/0 that saveRecords writes into isdemo,
        // so demo and real readings are counted apart.
        args.add(demo ? "1" : "0");
        // COUNT(*) always yields exactly one row, even when nothing matches, so moveToFirst never
        // finds the cursor empty. WHERE 1 = 1 lets every condition begin with AND.
        Cursor cursor = dao.query(" SELECT COUNT(*) AS _count FROM medical_record WHERE 1 = 1 "
                + " AND m_type = ? AND isdemo = ? ", args);
        cursor.moveToFirst();
        int count = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        cursor.close();
        return count;
    }

    /**
     * The reading on record page position: page 1 is the oldest reading, so it is row position - 1
     * of the readings ordered by time.
     */
    public ReadingRecord loadRecord(int position, boolean demo) {
        // Asks for one row at index position - 1 with a limit of "1"; for example, page 5 sends
        // "4". When no row comes back, the get(0) inside readRecord throws
        // IndexOutOfBoundsException.
        ArrayList<Measurement> records = dao.queryRecords(BP_TYPE, String.valueOf(position - 1), "1", demo);
        return readRecord(0, records);
    }

    // The note text stored for the record, or null when it has none
    public String loadNote(int recordId, boolean demo) {
        // When several notes match, the first one returned is used.
        ArrayList<SummaryRecord> notes = noteDao.queryNotes(String.valueOf(recordId), demo);
        return notes.isEmpty() ? null : notes.get(0).content;
    }

    // The stored row of the record, or null when there is none in this mode
    public Measurement loadMeasurement(int recordId, boolean demo) {
        ArrayList<String> args = new ArrayList<String>();
        args.add(String.valueOf(recordId));
        args.add(demo ? "1" : "0");
        // The column list comes from MedicalRecordDao, so readRecords can map the cursor in the
        // order it expects. The isdemo filter makes an id from the other mode return null.
        String sql = " SELECT " + BaseDao.joinColumns(MedicalRecordDao.medicalRecordColumns())
                + " FROM medical_record WHERE 1 = 1 AND _id = ? AND isdemo = ? ";
        ArrayList<Measurement> records = MedicalRecordDao.readRecords(measurementDao.query(sql, args));
        return records.isEmpty() ? null : records.get(0);
    }

    /**
     * Converts records.get(index) for the record screens, the same way RecordListFragment does;
     * a list column left empty gives a null list.
     */
    public static ReadingRecord readRecord(int index, ArrayList<Measurement> records) {
        // Throws IndexOutOfBoundsException when index lies outside records.
        Measurement measurement = records.get(index);
        ReadingRecord rec = new ReadingRecord();
        rec.index = measurement.id;
        // datetime is milliseconds since 1970, as saveRecords stores it from Date.getTime().
        rec.timestamp = new java.util.Date(measurement.datetime);
        rec.systolic = measurement.value1;
        rec.diastolic = measurement.value2;
        rec.pulse = measurement.value3;
        // value4 already holds the lowered code (heart-beat code 5 is stored as 4), so no further
        // shift is made here.
        rec.setLevel(measurement.value4);
        rec.flagged = measurement.isAf != 0;
        // value5 is a double; the cast drops any fraction.
        rec.warningFlag = (int) measurement.value5;
        rec.ppisIhb = measurement.ppisIhb;
        // Empty text counts as 0, and a non-numeric text throws NumberFormatException. saveRecords
        // writes String.valueOf, so ppNum 0 becomes "0" and ppMean 0.0 becomes "0.0", and both
        // parse back.
        rec.ppNum = Integer.valueOf(TextUtils.isEmpty(measurement.ppNum) ? "0" : measurement.ppNum);
        rec.ppMean = Double.valueOf(TextUtils.isEmpty(measurement.ppMean) ? "0" : measurement.ppMean);
        rec.ppStd = Double.valueOf(TextUtils.isEmpty(measurement.ppStd) ? "0" : measurement.ppStd);
        // Each list is rebuilt only when its column has text. The for header does all the work:
        // each ConvertUtils call gets parts[i] and the list, and its return value becomes the next
        // i, so the loop ends once that reaches parts.length.
        if (!TextUtils.isEmpty(measurement.pointWave)) {
            ArrayList<Double> pointWave = new ArrayList<Double>();
            // split(",") drops trailing empty strings, so "1,2," gives two parts.
            String[] parts = measurement.pointWave.split(",");
            for (int i = 0; i < parts.length; i = ConvertUtils.addItem(parts[i], pointWave, i, 1)) {
            }
            rec.pointWave = pointWave;
        }
        if (!TextUtils.isEmpty(measurement.peakList)) {
            ArrayList<Double> peakList = new ArrayList<Double>();
            String[] parts = measurement.peakList.split(",");
            for (int i = 0; i < parts.length; i = ConvertUtils.addItem(parts[i], peakList, i, 1)) {
            }
            rec.peakList = peakList;
        }
        if (!TextUtils.isEmpty(measurement.pointDc)) {
            ArrayList<Integer> pointDc = new ArrayList<Integer>();
            String[] parts = measurement.pointDc.split(",");
            for (int i = 0; i < parts.length; i = ConvertUtils.parseAndAdd(parts[i], pointDc, i, 1)) {
            }
            rec.pointDc = pointDc;
        }
        if (!TextUtils.isEmpty(measurement.snList)) {
            ArrayList<String> snList = new ArrayList<String>();
            String[] parts = measurement.snList.split(",");
            for (int i = 0; i < parts.length; i = ConvertUtils.addString(parts[i], snList, i, 1)) {
            }
            rec.snList = snList;
        }
        if (!TextUtils.isEmpty(measurement.trendData)) {
            ArrayList<Integer> trendData = new ArrayList<Integer>();
            String[] parts = measurement.trendData.split(",");
            for (int i = 0; i < parts.length; i = ConvertUtils.parseAndAdd(parts[i], trendData, i, 1)) {
            }
            rec.trendData = trendData;
        }
        if (!TextUtils.isEmpty(measurement.pointAd)) {
            ArrayList<Double> pointAd = new ArrayList<Double>();
            String[] parts = measurement.pointAd.split(",");
            for (int i = 0; i < parts.length; i = ConvertUtils.addItem(parts[i], pointAd, i, 1)) {
            }
            rec.pointAd = pointAd;
        }
        rec.ismorning = measurement.ismorning;
        return rec;
    }

    // Number of stored profiles whose address starts with mac
    public int getProfileCount(String mac) {
        // Needs profileDao, so only an instance built with DataAccess(db, demo) can count
        // profiles. The empty second argument means no user filter.
        return profileDao.queryProfiles(mac, "").size();
    }

    public void addProfile(String mac, int user, String model, String serialNumber) {
        ContentValues values = new ContentValues();
        values.put("device_mac", mac);
        values.put("device_extension", user);
        values.put("device_type", model);
        values.put("device_id", serialNumber);
        // insertOrThrow raises SQLException on a failed insert instead of returning -1, so a
        // caller such as MeasurementService.saveResult sees the failure. device_extension takes
        // the user number, for example 1 for a live measurement's profile.
        profileDao.database.insertOrThrow(profileDao.tableName, null, values);
    }

    // Profiles of the meter; ext -1 takes every user of the meter
    public List<ProfileRecord> getProfiles(int ext, String mac) {
        return profileDao.queryProfiles(mac, ext == -1 ? "" : String.valueOf(ext));
    }

    // Stores the key of the last imported record (profile.lastImport) with the profile
    public void updateProfile(ProfileRecord profile) {
        ContentValues values = new ContentValues();
        values.put("last_import", profile.lastImport);
        // Only last_import changes, and the row is matched by profile.id; an id with no row
        // updates nothing.
        profileDao.database.update(profileDao.tableName, values, "_id = ?",
                new String[]{String.valueOf(profile.id)});
    }

    /**
     * Stores the readings (MeasurementRecord: systolic, diastolic, pulse and heartBeatCode,
     * the heart-beat code 1..5) as blood-pressure rows of the profile, all in one transaction. The
     * nine lists are the comma-list columns in Measurement's order (null leaves one empty); the
     * numbers are the AF values of a live measurement. The morning flag stays -1, so the readers
     * judge it by the morning window. measure_slot is the number of the day's times (get up,
     * breakfast, lunch, dinner, sleep, "HH:mm") the reading's time has reached.
     */
    public ImportResult saveRecords(Context context, ArrayList records, ProfileRecord profile, HashMap timeSettings,
            boolean demo, List pointWave, List peakList, List pointDc, List snList, List trendData,
            List pointAd, List sn4bList, List sn4cList, List rrpointList, int isAf, int ppisIhb,
            double sigQuality, int ppNum, double ppMean, double ppStd) {
        // All inserts share one transaction. If any cast or insert fails, endTransaction runs
        // without setTransactionSuccessful, which rolls back every row of this call, and the
        // exception reaches the caller. ImportSuccess is therefore returned only after all rows
        // are in.
        SQLiteDatabase db = dao.database;
        db.beginTransaction();
        try {
            for (Object item : records) {
                // records is a raw list, so an element of another class throws ClassCastException
                // here, inside the transaction.
                MeasurementRecord record = (MeasurementRecord) item;
                Measurement m = new Measurement();
                m.type = 2;
                m.datetime = record.date.getTime();
                m.value1 = record.systolic;
                m.value2 = record.diastolic;
                m.value3 = record.pulse;
                // Lowers the 1-based code to the 0-based level: 1 becomes 0, 2 becomes 1 and 5
                // becomes 4. A code of 0 or below is kept at 0 rather than going negative.
                m.value4 = Math.max(record.heartBeatCode - 1, 0);
                m.measureSlot = timeSlot(m.datetime, timeSettings);
                m.meterProfileId = profile.id;
                m.rawData = record.toCsvString();
                // recStatus stays at its default 0; GatewayUploader sets rec_status to 1 once the
                // gateway stores the row.
                m.dataSysId = "";
                m.isdemo = demo ? 1 : 0;
                m.isAf = isAf;
                m.ppisIhb = ppisIhb;
                m.sigQuality = String.valueOf(sigQuality);
                // The lists and AF numbers are parameters of the call, not of a record, so every
                // record passed in gets the same wave and values.
                m.pointWave = join(pointWave);
                m.peakList = join(peakList);
                m.pointDc = join(pointDc);
                m.snList = join(snList);
                m.trendData = join(trendData);
                m.pointAd = join(pointAd);
                m.sn4bList = join(sn4bList);
                m.sn4cList = join(sn4cList);
                m.rrpointList = join(rrpointList);
                m.ppNum = String.valueOf(ppNum);
                m.ppMean = String.valueOf(ppMean);
                m.ppStd = String.valueOf(ppStd);
                dao.insertRecord(m);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ImportResult.ImportSuccess;
    }

    private static String join(List values) {
        // null stays null, which leaves the column empty and readRecord's list null. For example,
        // [1, 2, 3] becomes "1,2,3".
        return values == null ? null : TextUtils.join(",", values);
    }

    private static int timeSlot(long time, HashMap timeSettings) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Minutes since midnight in the default time zone; for example, 12:30 gives 750.
        int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        int slot = 0;
        // With 07:00, 08:00, 12:00, 18:00 and 23:00, a reading at 12:30 passes the first three
        // times and gets slot 3. One at 06:59 gets 0, and one at 23:30 gets 5. Each time is tested
        // on its own, so the order of the keys does not change the count.
        for (String key : new String[]{"GET_UP_TIME", "BREAKFAST_TIME", "LUNCH_TIME", "DINNER_TIME", "SLEEP_TIME"}) {
            Object value = timeSettings.get(key);
            // A missing time is skipped and never counts. A value without ":" throws
            // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException, and
            // either one rolls back the whole transaction.
            if (value == null) continue;
            String[] parts = value.toString().split(":");
            if (minute >= Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim())) {
                slot++;
            }
        }
        return slot;
    }
}
