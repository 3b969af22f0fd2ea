/*
 * Reads and writes measurement rows, their notes and stored tele-health site entries in SQLite.
 * Each query assembles SELECT text from a column list via joinColumns and appends optional
 * conditions with ? placeholders, adding the matching argument to a list in the same order. It
 * runs the text through query and copies each cursor row into a storage object before closing the
 * cursor. The measurement and note queries always bind isdemo as "1" or "0", so one result holds
 * only demo rows or only real rows. insertRecord goes the other way, from a Measurement to a map
 * to ContentValues.
 */
package app.database;

import app.storage.Measurement;
import app.storage.SettingRecord;
import app.storage.SummaryRecord;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public final class MedicalRecordDao extends BaseDao {

	/**
	 * Only recordType 1 and 3 pick other tables; any other value, 0 or 2 included, uses
	 * medical_record. The hand-written queries name their tables directly, so the choice affects
	 * only insertRecord and the inherited update and delete.
	 */
	public MedicalRecordDao(SQLiteDatabase database, int recordType) {
		super(database,
				recordType == 1 ? "medical_record_note"
						: recordType == 3 ? "tele_health_system_url"
								: "medical_record");
	}

	/**
	 * Lists every column readRecords expects. A query built from a shorter list makes readRecords
	 * throw when getColumnIndexOrThrow cannot find a name.
	 */
	public static ArrayList<String> medicalRecordColumns() {
		final ArrayList<String> result = new ArrayList<String>();

		result.add("_id");
		result.add("m_type");
		result.add("m_datetime");
		result.add("value_1");
		result.add("value_2");
		result.add("value_3");
		result.add("value_4");
		result.add("value_5");
		result.add("measure_slot");
		result.add("meter_profile_id");
		result.add("raw_data");
		result.add("rec_status");
		result.add("data_sys_id");
		result.add("isdemo");
		result.add("is_af");
		result.add("ppis_ihb");
		result.add("sig_quality");
		result.add("sn_list");
		result.add("peak_list");
		result.add("trend_data");
		result.add("point_wave");
		result.add("point_dc");
		result.add("point_ad");
		result.add("sn4b_list");
		result.add("sn4c_list");
		result.add("rrpoint_list");
		result.add("pp_num");
		result.add("pp_mean");
		result.add("pp_std");
		result.add("ismorning");
		return result;
	}

	/**
	 * Reads forward from the cursor's current position to its end and then closes it, so the
	 * cursor cannot be reused afterwards. value_1 to value_5 come back as doubles and the list
	 * fields as raw strings.
	 */
	public static ArrayList<Measurement> readRecords(Cursor rs) {
		final ArrayList<Measurement> records = new ArrayList<Measurement>();
		while (rs.moveToNext()) {
			Measurement record = new Measurement();

			record.id = rs.getInt(rs.getColumnIndexOrThrow("_id"));

			record.type = rs.getInt(rs.getColumnIndexOrThrow("m_type"));

			record.datetime = rs.getLong(rs.getColumnIndexOrThrow("m_datetime"));

			record.value1 = rs.getDouble(rs.getColumnIndexOrThrow("value_1"));

			record.value2 = rs.getDouble(rs.getColumnIndexOrThrow("value_2"));

			record.value3 = rs.getDouble(rs.getColumnIndexOrThrow("value_3"));

			record.value4 = rs.getDouble(rs.getColumnIndexOrThrow("value_4"));

			record.value5 = rs.getDouble(rs.getColumnIndexOrThrow("value_5"));

			record.measureSlot = rs.getInt(rs.getColumnIndexOrThrow("measure_slot"));

			record.meterProfileId = rs.getInt(rs.getColumnIndexOrThrow("meter_profile_id"));

			record.rawData = rs.getString(rs.getColumnIndexOrThrow("raw_data"));

			record.recStatus = rs.getInt(rs.getColumnIndexOrThrow("rec_status"));

			record.dataSysId = rs.getString(rs.getColumnIndexOrThrow("data_sys_id"));

			record.isdemo = rs.getInt(rs.getColumnIndexOrThrow("isdemo"));

			record.isAf = rs.getInt(rs.getColumnIndexOrThrow("is_af"));

			record.ppisIhb = rs.getInt(rs.getColumnIndexOrThrow("ppis_ihb"));

			record.sigQuality = rs.getString(rs.getColumnIndexOrThrow("sig_quality"));

			record.snList = rs.getString(rs.getColumnIndexOrThrow("sn_list"));

			record.peakList = rs.getString(rs.getColumnIndexOrThrow("peak_list"));

			record.trendData = rs.getString(rs.getColumnIndexOrThrow("trend_data"));

			record.pointWave = rs.getString(rs.getColumnIndexOrThrow("point_wave"));

			record.pointDc = rs.getString(rs.getColumnIndexOrThrow("point_dc"));

			record.pointAd = rs.getString(rs.getColumnIndexOrThrow("point_ad"));

			record.sn4bList = rs.getString(rs.getColumnIndexOrThrow("sn4b_list"));

			record.sn4cList = rs.getString(rs.getColumnIndexOrThrow("sn4c_list"));

			record.rrpointList = rs.getString(rs.getColumnIndexOrThrow("rrpoint_list"));

			record.ppNum = rs.getString(rs.getColumnIndexOrThrow("pp_num"));

			record.ppMean = rs.getString(rs.getColumnIndexOrThrow("pp_mean"));

			record.ppStd = rs.getString(rs.getColumnIndexOrThrow("pp_std"));

			record.ismorning = rs.getInt(rs.getColumnIndexOrThrow("ismorning"));

			records.add(record);
		}
		rs.close();

		return records;
	}

	/**
	 * A null or empty medicalRecordId drops the record filter and returns every note with the
	 * matching demo flag. Arguments are bound in the order their placeholders appear.
	 */
	public ArrayList<SummaryRecord> queryNotes(String medicalRecordId, boolean isDemo) {
		ArrayList<String> statementParams = new ArrayList<String>();

		ArrayList<String> tableFields = new ArrayList<String>();
		tableFields.add("_id");
		tableFields.add("medical_record_id");
		tableFields.add("category");
		tableFields.add("content");
		tableFields.add("isdemo");

		String fieldsStatement = BaseDao.joinColumns(tableFields);
		StringBuilder stringBuilder = new StringBuilder();
		// SQL statement
		stringBuilder.append(" SELECT " + fieldsStatement);
		stringBuilder.append(" FROM medical_record_note WHERE 1 = 1 ");

		if (!TextUtils.isEmpty(medicalRecordId)) {
			stringBuilder.append(" AND medical_record_id = ? ");
			statementParams.add(medicalRecordId);
		}
		stringBuilder.append(" AND isdemo = ? ");
		statementParams.add(isDemo ? "1" : "0");

		final Cursor rs = query(stringBuilder.toString(), statementParams);
		final ArrayList<SummaryRecord> result = new ArrayList<SummaryRecord>();
		while (rs.moveToNext()) {
			// Convert to database to entity class
			SummaryRecord note = new SummaryRecord();

			note.id = rs.getInt(rs.getColumnIndexOrThrow("_id"));

			note.medicalRecordId = rs.getInt(rs.getColumnIndexOrThrow("medical_record_id"));

			note.category = rs.getInt(rs.getColumnIndexOrThrow("category"));

			note.content = rs.getString(rs.getColumnIndexOrThrow("content"));

			note.isdemo = rs.getInt(rs.getColumnIndexOrThrow("isdemo"));

			result.add(note);
		}
		rs.close();

		return result;
	}

	/**
	 * 
	 * @param type
	 *            Measurement type
	 * @param offset
	 *            Offset of the first row
	 * @param limit
	 *            Limit length
	 * @param isDemo
	 *            Demo records only
	 * @return Measurement list
	 */
	public ArrayList<Measurement> queryRecords(String type, String offset, String limit,
			boolean isDemo) {
		// Placeholders are appended in the same order as their arguments, which the binding
		// depends on. Type "1", offset "10", limit "20" and real data give ... AND m_type = ? AND
		// value_4 != 3 AND isdemo = ? ORDER BY m_datetime ASC LIMIT ?, ? with arguments ["1", "0",
		// "10", "20"].
		ArrayList<String> statementParams = new ArrayList<String>();

		ArrayList<String> tableColumns = medicalRecordColumns();

		String strColumns = BaseDao.joinColumns(tableColumns);
		StringBuilder stringBuilder = new StringBuilder();
		// SQL statement
		stringBuilder.append(" SELECT " + strColumns);
		stringBuilder.append(" FROM medical_record WHERE 1 = 1 ");

		if (!TextUtils.isEmpty(type)) {
			stringBuilder.append(" AND m_type = ? ");
			statementParams.add(type);
		}

		// Only for type "1" are rows whose value_4 equals 3 excluded; other types keep them.
		if (!TextUtils.isEmpty(type) && type.equals(String.valueOf(1))) {
			stringBuilder.append(" AND value_4 != 3 ");
		}

		stringBuilder.append(" AND isdemo = ? ");
		statementParams.add(isDemo ? "1" : "0");

		String orderBy = "m_datetime";
		if (!TextUtils.isEmpty(orderBy)) {
			stringBuilder.append(" ORDER BY " + orderBy + " ASC ");
		} else {
			stringBuilder.append(" ORDER BY _id ASC ");
		}

		// SQLite reads LIMIT a, b as offset a then count b. With only a limit the clause is LIMIT
		// ?, and with neither value no LIMIT is added and all matching rows return.
		if (!TextUtils.isEmpty(offset)) {
			stringBuilder.append("    LIMIT ?, ");
			statementParams.add(offset);
		}
		if (TextUtils.isEmpty(offset) && !TextUtils.isEmpty(limit)) {
			stringBuilder.append(" LIMIT ");
		}

		if (!TextUtils.isEmpty(limit)) {
			stringBuilder.append(" ? ");
			statementParams.add(limit);
		}
		// An offset alone returns every row after it: -1 is no limit.
		if (!TextUtils.isEmpty(offset) && TextUtils.isEmpty(limit)) {
			stringBuilder.append(" -1 ");
		}

		return readRecords(query(stringBuilder.toString(), statementParams));
	}

	/**
	 * Returns measurements joined to the profile table of the same demo mode, one Object array per
	 * row, sorted by record id. The LEFT JOIN keeps records whose meter_profile_id has no profile
	 * row, leaving device_type and device_id null. Rows with rec_status 1 are dropped in SQL.
	 */
	public ArrayList<Object[]> queryRecordsWithProfile(String type, boolean isDemo) {
		ArrayList<String> statementParams = new ArrayList<String>();

		ArrayList<String> tableFields = new ArrayList<String>();
		tableFields.add("medical_record._id");
		tableFields.add("medical_record.m_type");
		tableFields.add("medical_record.m_datetime");
		tableFields.add("medical_record.value_1");
		tableFields.add("medical_record.value_2");
		tableFields.add("medical_record.value_3");
		tableFields.add("medical_record.value_4");
		tableFields.add("medical_record.value_5");
		tableFields.add("medical_record.measure_slot");
		// The same flag picks both the joined table and the isdemo argument, so demo records are
		// paired with demo profiles.
		String profileTableName = isDemo ? "demo_meter_profile" : "meter_profile";
		tableFields.add(profileTableName + ".device_type");
		tableFields.add(profileTableName + ".device_id");
		tableFields.add("medical_record.rec_status");
		tableFields.add("medical_record.data_sys_id");

		String fieldsStatement = BaseDao.joinColumns(tableFields);
		StringBuilder stringBuilder = new StringBuilder();
		// SQL statement
		stringBuilder.append(" SELECT " + fieldsStatement);
		stringBuilder.append(" FROM medical_record");
		stringBuilder.append(" LEFT JOIN " + profileTableName);
		stringBuilder.append(" ON medical_record.meter_profile_id = " + profileTableName + "._id");

		stringBuilder.append(" WHERE 1 = 1 ");

		stringBuilder.append(" AND medical_record.rec_status != 1 ");

		if (!TextUtils.isEmpty(type)) {
			stringBuilder.append(" AND medical_record.m_type = ? ");
			statementParams.add(type);
		}

		if (!TextUtils.isEmpty(type) && type.equals(String.valueOf(1))) {
			stringBuilder.append(" AND medical_record.value_4 != 3 ");
		}

		stringBuilder.append(" AND isdemo = ? ");
		statementParams.add(isDemo ? "1" : "0");

		stringBuilder.append(" ORDER BY medical_record._id ASC ");

		final Cursor rs = query(stringBuilder.toString(), statementParams);
		final ArrayList<Object[]> result = new ArrayList<Object[]>();
		while (rs.moveToNext()) {

			// Slot layout is 0 id, 1 type, 2 datetime as long, 3 to 7 value_1 to value_5 read as
			// ints, 8 measure slot, 9 device type, 10 device id, 11 status and 12 data system id.
			// The status check below reads slot 11.
			Object[] record = new Object[13];

			record[0] = rs.getInt(rs.getColumnIndexOrThrow("_id"));

			record[1] = rs.getInt(rs.getColumnIndexOrThrow("m_type"));

			record[2] = rs.getLong(rs.getColumnIndexOrThrow("m_datetime"));

			record[3] = rs.getInt(rs.getColumnIndexOrThrow("value_1"));

			record[4] = rs.getInt(rs.getColumnIndexOrThrow("value_2"));

			record[5] = rs.getInt(rs.getColumnIndexOrThrow("value_3"));

			record[6] = rs.getInt(rs.getColumnIndexOrThrow("value_4"));

			record[7] = rs.getInt(rs.getColumnIndexOrThrow("value_5"));

			record[8] = rs.getInt(rs.getColumnIndexOrThrow("measure_slot"));

			record[9] = rs.getString(rs.getColumnIndexOrThrow("device_type"));

			record[10] = rs.getString(rs.getColumnIndexOrThrow("device_id"));

			record[11] = rs.getInt(rs.getColumnIndexOrThrow("rec_status"));

			record[12] = rs.getString(rs.getColumnIndexOrThrow("data_sys_id"));

			// Records with status 2 are left out
			int REC_STATUS_DELETED = 2;
			// record[11] holds an Integer, so its text parses back to the same status number for
			// the comparison.
			if (Integer.valueOf(record[11].toString()) != REC_STATUS_DELETED) {
				result.add(record);
			}

		}
		rs.close();

		return result;
	}

	/**
	 * Returns every stored site, unfiltered and with no ordering, as key/value entries. The site
	 * name becomes the key, the URL the value, an encryption flag of 1 means enabled, and the key
	 * bytes are kept as stored.
	 */
	public ArrayList<SettingRecord> queryTeleHealthUrls() {
		ArrayList<String> tableFields = new ArrayList<String>();
		tableFields.add("_id");
		tableFields.add("site_name");
		tableFields.add("url");
		tableFields.add("encryption");
		tableFields.add("encryption_key");

		String fieldsStatement = " SELECT " + BaseDao.joinColumns(tableFields);
		// SQL statement
		String sql = fieldsStatement + " FROM tele_health_system_url WHERE 1 = 1 ";

		final Cursor rs = query(sql, null);
		final ArrayList<SettingRecord> result = new ArrayList<SettingRecord>();
		while (rs.moveToNext()) {
			// Convert to database to entity class
			SettingRecord item = new SettingRecord();

			rs.getInt(rs.getColumnIndexOrThrow("_id")); // ID

			item.key = rs.getString(rs.getColumnIndexOrThrow("site_name")); // URL
																			// Name

			item.value = rs.getString(rs.getColumnIndexOrThrow("url"));

			int encryption = rs.getInt(rs.getColumnIndexOrThrow("encryption")); // Encryption
			// Any stored value other than 1 leaves the entry disabled.
			item.enabled = (encryption == 1) ? true : false;
			item.encryptionKey = rs.getBlob(rs.getColumnIndexOrThrow("encryption_key")); // Encryption
			// Key
			result.add(item);
		}
		rs.close();

		return result;
	}

	/**
	 * 
	 * @param record
	 *            Measurement to insert
	 */
	public void insertRecord(Measurement record) {
		// _id is left out so the database assigns it. The row goes to the table chosen by the
		// constructor, and insertOrThrow raises SQLException on a failed insert instead of
		// returning -1.
		HashMap<String, Object> values = new HashMap<String, Object>();

		values.put("m_type", record.type);
		values.put("m_datetime", record.datetime);
		values.put("value_1", record.value1);
		values.put("value_2", record.value2);
		values.put("value_3", record.value3);
		values.put("value_4", record.value4);
		values.put("value_5", record.value5);
		values.put("measure_slot", record.measureSlot);
		values.put("meter_profile_id", record.meterProfileId);
		values.put("raw_data", record.rawData);
		values.put("rec_status", record.recStatus);
		values.put("data_sys_id", record.dataSysId);
		values.put("isdemo", record.isdemo);
		values.put("is_af", record.isAf);
		values.put("ppis_ihb", record.ppisIhb);
		values.put("sig_quality", record.sigQuality);
		values.put("sn_list", record.snList);
		values.put("peak_list", record.peakList);
		values.put("trend_data", record.trendData);
		values.put("point_wave", record.pointWave);
		values.put("point_dc", record.pointDc);
		values.put("point_ad", record.pointAd);
		values.put("sn4b_list", record.sn4bList);
		values.put("sn4c_list", record.sn4cList);
		values.put("rrpoint_list", record.rrpointList);
		values.put("pp_num", record.ppNum);
		values.put("pp_mean", record.ppMean);
		values.put("pp_std", record.ppStd);
		values.put("ismorning", record.ismorning);

		// Values of a type toContentValues does not handle are dropped here, and null fields
		// become SQL NULL.
		ContentValues data = toContentValues(values);
		database.insertOrThrow(tableName, null, data);
	}

	/**
	 * Uses the given table name as is, bypassing the recordType mapping.
	 */
	public MedicalRecordDao(SQLiteDatabase database, String tableName) {
		super(database, tableName);
	}

}
