/*
 * Looks up stored meter profiles in either the demo or the real profile table, chosen once at
 * construction, and copies each matching row into a ProfileRecord. Optional MAC prefix and
 * extension filters add placeholders and arguments in matching order. With neither filter, every
 * profile in the table is returned.
 */
package app.database;

import app.storage.ProfileRecord;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

public final class MeterProfileDao extends BaseDao {

	public final boolean demo;

	public MeterProfileDao(SQLiteDatabase database, boolean isDemo) {
		super(database, isDemo ? "demo_meter_profile" : "meter_profile");

		demo = isDemo;
	}

	/**
	 * 
	 * @param mac
	 *            Bluetooth address
	 * @param ext
	 *            Profile extension
	 * @return Profile list
	 */
	public final ArrayList<ProfileRecord> queryProfiles(String mac, String ext) {
		ArrayList<String> statementParams = new ArrayList<String>();

		ArrayList<String> tableFields = new ArrayList<String>();
		tableFields.add("_id");
		tableFields.add("device_id");
		tableFields.add("device_mac");
		tableFields.add("device_type");
		tableFields.add("device_extension");
		tableFields.add("last_import");

		// Re-derives the same name the constructor passed to the base class, so it always equals
		// tableName.
		String tableName = demo ? "demo_meter_profile" : "meter_profile";
		String fieldsStatement = BaseDao.joinColumns(tableFields);
		StringBuilder stringBuilder = new StringBuilder();
		// SQL statement
		stringBuilder.append(" SELECT " + fieldsStatement);
		stringBuilder.append(" FROM " + tableName);
		stringBuilder.append(" WHERE 1 = 1 ");

		// The MAC acts as a prefix: "AA:BB" becomes the pattern "AA:BB%". Any % or _ inside it
		// also acts as a LIKE wildcard.
		if (!TextUtils.isEmpty(mac)) {
			stringBuilder.append(" AND device_mac LIKE ? ");
			statementParams.add(mac + "%");
		}

		if (!TextUtils.isEmpty(ext)) {
			stringBuilder.append(" AND device_extension = ? ");
			statementParams.add(ext);
		}

		final Cursor rs = query(stringBuilder.toString(), statementParams);
		final ArrayList<ProfileRecord> result = new ArrayList<ProfileRecord>();
		while (rs.moveToNext()) {
			// Convert to database to entity class
			ProfileRecord profile = new ProfileRecord();

			profile.id =rs.getInt(rs.getColumnIndexOrThrow("_id"));
			profile.deviceId = rs.getString(rs.getColumnIndexOrThrow("device_id"));

			profile.deviceMac = rs.getString(rs.getColumnIndexOrThrow("device_mac"));

			profile.deviceType = rs.getString(rs.getColumnIndexOrThrow("device_type"));

			// device_extension is read as an int into userNo, while the filter above compares it
			// with a string argument.
			profile.userNo = rs.getInt(rs.getColumnIndexOrThrow("device_extension"));

			profile.lastImport = rs.getBlob(rs.getColumnIndexOrThrow("last_import"));


			result.add(profile);
		}
		rs.close();

		return result;
	}
}
