/*
 * Builds and migrates the app's SQLite schema and seeds its default rows, shared through one
 * process-wide instance from getInstance. onCreate runs a combined script of create statements,
 * then calls the three default inserters, and each inserter writes only into an empty table.
 * onUpgrade applies cumulative steps keyed on the old version, clearing and refilling the
 * telehealth site table at several of them. It ends by calling onCreate to add any missing tables.
 * The context field must be set before the database is first opened, because the note defaults and
 * the URL sync read resources and preferences through it.
 */
package app.date;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.cyrobex.tdlink.bp.R;
import app.data.ArrayUtils;
import app.data.GatewayConfig;

public final class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Set once by getInstance and returned to every later caller.
     */
    public static DatabaseHelper instance;

    /**
     * The constructor does not set this; getInstance assigns it before any open, and
     * insertDefaultNotes and syncTelehealthUrl depend on it.
     */
    public Context context;


    /**
     * SQLiteOpenHelper calls this when the file has no schema yet, and onUpgrade calls it again at
     * its end, so every step here must cope with tables that already exist.
     */
    @Override
    public final void onCreate(SQLiteDatabase database) {
        try {

            // All statements are joined into one string and split on semicolons below, so no
            // statement may hold a semicolon inside a literal. Every table except faq_fts uses IF
            // NOT EXISTS; faq_fts can be created again only because onUpgrade drops it first.
            String creationSQL = " CREATE TABLE IF NOT EXISTS diary ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "diary_date INTEGER          NOT NULL UNIQUE, " +
                    "eat_category_fruits INTEGER          NOT NULL DEFAULT 0, " +
                    "eat_category_grains INTEGER          NOT NULL DEFAULT 0, " +
                    "eat_category_vegetables INTEGER          NOT NULL DEFAULT 0, " +
                    "eat_category_protein INTEGER          NOT NULL DEFAULT 0, " +
                    "eat_category_dairy INTEGER          NOT NULL DEFAULT 0, " +
                    "exercise_time INTEGER          NOT NULL DEFAULT 0, " +
                    "medication INTEGER          NOT NULL DEFAULT -1," +
					"phaseii INTEGER          NOT NULL DEFAULT 0, " +
                    "plan_category INTEGER          NOT NULL DEFAULT 0, " +
                    "Carbs INTEGER          NOT NULL DEFAULT 0, " +
					"intensity INTEGER          NOT NULL DEFAULT 0, " +
                    "duration INTEGER          NOT NULL DEFAULT 30, " +
                    "dosage INTEGER          NOT NULL DEFAULT 10, " +
                    "insulin_type INTEGER          NOT NULL DEFAULT 0, " +
					"note TEXT," +
					" isdemo INTEGER          NOT NULL DEFAULT 0 );"  +
					" CREATE VIRTUAL TABLE faq_fts USING FTS3 ( keyword, question); " +
                    " CREATE TABLE IF NOT EXISTS medical_record ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "m_type INTEGER          NOT NULL DEFAULT 0, " +
                    "m_datetime INTEGER          NOT NULL, " +
                    "value_1 REAL             NOT NULL DEFAULT 0, " +
                    "value_2 REAL             NOT NULL DEFAULT 0, " +
                    "value_3 REAL             NOT NULL DEFAULT 0, " +
                    "value_4 REAL             NOT NULL DEFAULT 0, " +
                    "value_5 REAL             DEFAULT 0, " +
                    "measure_slot INTEGER, " +
                    "meter_profile_id INTEGER          NOT NULL, " +
                    "raw_data TEXT, " +
                    "rec_status INTEGER          NOT NULL DEFAULT 0," +
					"data_sys_id TEXT," +
					" isdemo INTEGER          NOT NULL DEFAULT 0," +
                    " is_af INTEGER          NOT NULL DEFAULT 0," +
                    " ppis_ihb INTEGER          NOT NULL DEFAULT 0," +
                    " sig_quality TEXT," +
                    " pp_num TEXT," +
                    " pp_mean TEXT," +
                    " pp_std TEXT," +
                    " sn_list TEXT," +
                    " sn4b_list TEXT," +
                    " sn4c_list TEXT," +
                    " rrpoint_list TEXT," +
                    " peak_list TEXT," +

                    " trend_data TEXT," +
                    " point_wave TEXT," +
                    " point_dc TEXT," +
                    " point_ad TEXT," +

                    " ismorning INTEGER          NOT NULL DEFAULT -1 );" +
					" CREATE TABLE IF NOT EXISTS meter_profile ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "device_type TEXT             NOT NULL, " +
                    "device_id TEXT             NOT NULL, " +
                    "device_mac TEXT             NOT NULL UNIQUE, " +
                    "device_extension INTEGER          NOT NULL DEFAULT 1," +
					" last_import BLOB );"  +
					" CREATE TABLE IF NOT EXISTS demo_meter_profile ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "device_type TEXT             NOT NULL, " +
                    "device_id TEXT             NOT NULL, " +
                    "device_mac TEXT             NOT NULL UNIQUE, " +
                    "device_extension INTEGER          NOT NULL DEFAULT 1," +
					" last_import BLOB );"  +
                    " CREATE TABLE IF NOT EXISTS plan ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "start_date INTEGER          NOT NULL, " +
                    "end_date INTEGER          NOT NULL, " +
                    "glucose_ac_target_low REAL             NOT NULL DEFAULT 70, " +
                    "glucose_ac_target_high REAL             NOT NULL DEFAULT 100, " +
                    "glucose_pc_target_low REAL             NOT NULL DEFAULT 70, " +
                    "glucose_pc_target_high REAL             NOT NULL DEFAULT 140, " +
                    "glucose_am_target_low REAL             NOT NULL DEFAULT 70, " +
                    "glucose_am_target_high REAL             NOT NULL DEFAULT 140, " +
                    "glucose_pm_target_low REAL             NOT NULL DEFAULT 70, " +
                    "glucose_pm_target_high REAL             NOT NULL DEFAULT 140, " +
                    "systolic_target_low REAL             NOT NULL DEFAULT 110, " +
                    "systolic_target_high REAL             NOT NULL DEFAULT 140 ); " +
                    " CREATE TABLE IF NOT EXISTS setting ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "conf_name TEXT             NOT NULL UNIQUE, " +
                    "conf_value_type INTEGER          NOT NULL, " +
                    "conf_int_value INTEGER, " +
                    "conf_str_value TEXT, " +
                    "conf_ft_value REAL, " +
                    "conf_byte_value BLOB );" +
                    " CREATE TABLE IF NOT EXISTS note_message ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "category INTEGER          NOT NULL, " +
                    "content TEXT             NOT NULL );" +
                    " CREATE TABLE IF NOT EXISTS medical_record_note ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "medical_record_id INTEGER          NOT NULL, " +
                    "category INTEGER          NOT NULL, " +
                    "content TEXT             NOT NULL," +
					" isdemo INTEGER          NOT NULL DEFAULT 0 );"  +
                    " CREATE TABLE IF NOT EXISTS tele_health_system_url ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "site_name TEXT             NOT NULL, " +
                    "url TEXT             NOT NULL, " +
                    "encryption INTEGER          NOT NULL DEFAULT 1, " +
                    "encryption_key BLOB );";


			// execSQL runs one statement per call, hence the split; the piece after the last
			// semicolon is blank and is skipped.
			for (String sql : creationSQL.split(";")) {
				if (!"".equals(sql.trim())) {
					database.execSQL(sql);
				}
			}

            // Each inserter counts its table first and writes only when the table is empty, so
            // running onCreate again neither duplicates nor overwrites rows.
            this.insertDefaultSettings(database);
            this.insertDefaultNotes(database);
            this.insertDefaultSites(database);

        } catch (SQLException e) {
            // Logged and rethrown so the open fails and SQLiteOpenHelper does not record the new
            // version.
            Log.e("DbHelper", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Steps are guarded by oldVersion < N and run in ascending order, so an old file gets every
     * later step in turn. Example: going from version 14 to 22 adds device_extension to both
     * profile tables, then resets the site table at each step from 16 through 22.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
        try {
            // Dropped on every upgrade because onCreate, called at the end, recreates faq_fts
            // without IF NOT EXISTS.
            db.execSQL(" DROP TABLE IF EXISTS faq_fts;");

			// resetSiteUrls deletes all site rows before reinserting them, since
			// insertDefaultSites skips a table that has any rows.
			if (oldVersion < 2) {
				resetSiteUrls(db);
			}


            if (oldVersion < 3) {
                // New files get these columns from the create script; older files get them here,
                // with one ALTER per statement.
                String creationSQL = " ALTER TABLE medical_record ADD trend_data TEXT;" +
                        " ALTER TABLE medical_record ADD point_wave TEXT;" ;

                // Split SQLs.
                for (String sql : creationSQL.split(";")) {
                    if (!"".equals(sql.trim())) {
                        db.execSQL(sql);
                    }
                }
            }

            if (oldVersion < 4) {
                // Same pattern for two more medical_record columns at version 4.
                String creationSQL = " ALTER TABLE medical_record ADD point_dc TEXT;" +
                        " ALTER TABLE medical_record ADD point_ad TEXT;" ;

                // Split SQLs.
                for (String sql : creationSQL.split(";")) {
                    if (!"".equals(sql.trim())) {
                        db.execSQL(sql);
                    }
                }
            }

			if (oldVersion < 5) {
				// Clearing first lets insertDefaultSites refill the table with the current
				// GatewayConfig entries, which any leftover row would block.
				db.delete("tele_health_system_url", null, null);
				this.insertDefaultSites(db);
			}

            if (oldVersion < 6) {
                String creationSQL = " ALTER TABLE medical_record ADD peak_list TEXT;" ;

                // Split SQLs.
                for (String sql : creationSQL.split(";")) {
                    if (!"".equals(sql.trim())) {
                        db.execSQL(sql);
                    }
                }
            }

			if (oldVersion < 7) {
				db.delete("tele_health_system_url", null, null);
				this.insertDefaultSites(db);
			}

            if (oldVersion < 8) 
			{
				// Adds data_sys_id and sets it to an empty string on existing rows.
				addDataSysIdColumn(db);			
            }

			if (oldVersion < 11) 
			{
				db.delete("tele_health_system_url", null, null);
				insertDefaultSites(db);
			}

			if (oldVersion < 12) {
				// Adds ten medical_record columns at once; ADD COLUMN fails on a column that
				// already exists, so this may run only once per file.
				addMedicalRecordColumns(db);
			}

			if (oldVersion < 14) {
				db.delete("tele_health_system_url", null, null);
				insertDefaultSites(db);
			}

			if (oldVersion < 15) {
                // Existing rows get the default 1 of the create statement.
                db.execSQL(" ALTER TABLE meter_profile ADD device_extension INTEGER NOT NULL DEFAULT 1;") ;
                db.execSQL(" ALTER TABLE demo_meter_profile ADD device_extension INTEGER NOT NULL DEFAULT 1;") ;
			}

			if (oldVersion < 16) {
				resetSiteUrls(db);
			}

			if (oldVersion < 17) {
				resetSiteUrls(db);
			}

			if (oldVersion < 18) {
				resetSiteUrls(db);
			}

			if (oldVersion < 19) {
				resetSiteUrls(db);
			}

			if (oldVersion < 20) {
				resetSiteUrls(db);
			}

			// After the site reset, the saved telehealth URL is matched against the new defaults
			// so that its scheme follows the new list.
			if (oldVersion < 21) {
				resetSiteUrls(db);
				syncTelehealthUrl();
			}

			if (oldVersion < 22) {
				db.delete("tele_health_system_url", null, null);
				insertDefaultSites(db);
			}

            // Recreate dropped or missing tables and default rows.
            this.onCreate(db);
        } catch (SQLException e) {
            Log.e("DbHelper", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Only the first call's context is kept, and later arguments are ignored; synchronized stops
     * two threads from each building a helper. The version 22 passed here is what the onUpgrade
     * steps compare against, so a new step needs a higher number here.
     */
    public synchronized static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context, "TDLink.db", null, 22);
            // Set right after construction; SQLiteOpenHelper opens the file lazily, so onCreate
            // and onUpgrade already see it.
            instance.context = context;
        }
        return instance;
    }

    /**
     * Leaves context unset; build through getInstance unless context is assigned before the first
     * open.
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

   /**
    * Seeds three settings, stored in conf_str_value with conf_value_type 1, only when the setting
    * table has no rows, so user changes survive a rerun of onCreate.
    */
   public static void insertDefaultSettings(SQLiteDatabase db) {
         Cursor cursor = db.query("setting",  new String[] { BaseColumns._ID }, null, null, null, null, null);
             cursor.moveToFirst();
             int numberRecords = cursor.getCount();
             cursor.close();
             if(numberRecords <= 0) {
            	 // Split and run one statement at a time, like the create script.
            	 String creationSQL = " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) " +
                         " VALUES(  'PRESSURE_UNIT', 1, '0');" +
                         " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) " +
                         " VALUES('MORNING_TIME_START', 1, '06:00');"	+	" INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) "
                         +   " VALUES('MORNING_TIME_END', 1, '09:00');";

            	 for(String sql : creationSQL.split(";")) {
                     if(!"".equals(sql.trim()))
                          db.execSQL(sql);
                 }
             }
     }


    /**
     * Fills note_message from string-array resources only when the table is empty, writing one row
     * per array entry.
     */
    public final void insertDefaultNotes(SQLiteDatabase db) {
         Cursor cursor = db.query("note_message",  new String[] { BaseColumns._ID }, null, null, null, null, null);
             cursor.moveToFirst();
             int numberRecords = cursor.getCount();
             cursor.close();
        if(numberRecords <= 0) {
		for(int category : ArrayUtils.copyPrefix(5)) {
			// A category for which equalsValue(category, 5) holds gets no rows.
			if(ArrayUtils.equalsValue(category, 5)) continue;
			int insertNoteId = 0;
			// The resource array is chosen by decrement(category): results 0 to 3 pick the four
			// arrays, and any other result leaves the id at 0.
			switch(ArrayUtils.decrement(category)) {
				case 0:
					insertNoteId = R.array.insert_low_delta;
					break;
				case 1:
					insertNoteId = R.array.insert_high_delta;
					break;
				case 2:
					insertNoteId = R.array.insert_feel_ok;
					break;
				case 3:
					insertNoteId = R.array.insert_feel_tired;
					break;
				default:
					break;
			}
			String[] insertNoteArray = this.context.getResources().getStringArray(insertNoteId);
			for(String defaultNote : insertNoteArray) {
				ContentValues initValues = new ContentValues();
				int value;
				// Categories 1 to 5 are stored as the same number, and any other value throws
				// before the insert.
				switch(category) {
				case 1:
					value = 1;
					break;
				case 2:
					value = 2;
					break;
				case 3:
					value = 3;
					break;
				case 4:
					value = 4;
					break;
				case 5:
					value = 5;
					break;
				default:
					throw null;
				}
				initValues.put("category", value);
				initValues.put("content", defaultNote);
				// insertOrThrow raises an SQLException when an insert fails, and onCreate logs it
				// and rethrows it.
				db.insertOrThrow("note_message", null, initValues);
			}
		}
        }
     }

    /**
     * Each column gets its own ALTER because SQLite adds one column per statement. The two NOT
     * NULL columns carry DEFAULT 0, since SQLite needs a non-null default to add such a column to
     * a table with rows.
     */
    public static void addMedicalRecordColumns(SQLiteDatabase db) {
        db.execSQL(" ALTER TABLE medical_record ADD sn_list TEXT;") ;
        db.execSQL(" ALTER TABLE medical_record ADD sn4b_list TEXT;") ;
        db.execSQL(" ALTER TABLE medical_record ADD sn4c_list TEXT;") ;
        db.execSQL(" ALTER TABLE medical_record ADD rrpoint_list TEXT;") ;
        db.execSQL(" ALTER TABLE medical_record ADD is_af INTEGER NOT NULL DEFAULT 0;") ;
        db.execSQL(" ALTER TABLE medical_record ADD pp_num TEXT;") ;
        db.execSQL(" ALTER TABLE medical_record ADD pp_mean TEXT;") ;
        db.execSQL(" ALTER TABLE medical_record ADD pp_std TEXT;") ;
        db.execSQL(" ALTER TABLE medical_record ADD sig_quality TEXT;") ;
        db.execSQL(" ALTER TABLE medical_record ADD ppis_ihb INTEGER NOT NULL DEFAULT 0;") ;
    }

    /**
     * Clears the site table so that insertDefaultSites, which skips a table with any rows, writes
     * the defaults again.
     */
    public static void resetSiteUrls(SQLiteDatabase db) {
        db.delete("tele_health_system_url", null, null);
        insertDefaultSites(db);
    }

	public static void addDataSysIdColumn(SQLiteDatabase db) {
		
		// Existing rows hold NULL in the new column until the loop below sets them.
		db.execSQL(" ALTER TABLE medical_record ADD data_sys_id TEXT;") ;

		Cursor cursor = db.rawQuery(" SELECT * FROM medical_record;", null);
		// Each existing row is updated by _id to an empty string, so rows from before the upgrade
		// hold a non-null value.
		while(cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
			ContentValues values = new ContentValues();
			values.put("data_sys_id", "");
			db.update("medical_record", values, BaseColumns._ID + " = " + id, null);
		}

		cursor.close();
	}

	// Replaces the stored telehealth URL with the matching default URL, ignoring the scheme.
	public final void syncTelehealthUrl() {
		
		Context context = this.context;
		String old = (String) PrefsStore.restore(context, "TELEHEALTH_URL", "");
		
		if(old.contains("https://")) {
			old = old.replace("https://", "");
		} else if(old.contains("http://")) {
			old = old.replace("http://", "");
		}

		for(int i = 0; i < GatewayConfig.gatewayUrls.length; i++) {
			String origin = GatewayConfig.gatewayUrls[i];

			if(origin.contains("https://")) {
				origin = origin.replace("https://", "");
			} else if(origin.contains("http://")) {
				origin = origin.replace("http://", "");
			}

			// Nothing is saved when no default matches; if several match, the last one saved
			// stays.
			if(old.equals(origin)) {
				PrefsStore.save(context, "TELEHEALTH_URL", GatewayConfig.gatewayUrls[i]);
			}
		}
	}


	/**
	 * siteNames, gatewayUrls, encryptionFlags and encryptionKeys are read by the same index, bounded by
	 * siteNames.length, so the other three need at least as many entries.
	 */
	public static void insertDefaultSites(SQLiteDatabase db) {
        // Counts existing rows; a single row is enough to stop the defaults from being inserted.
        Cursor cursor = db.query("tele_health_system_url", new String[] { BaseColumns._ID }, null, null, null, null, null);
        cursor.moveToFirst();
        int numberRecords = cursor.getCount();
        cursor.close();
        if(numberRecords <= 0) {
            for(int i = 0; i < GatewayConfig.siteNames.length; i++) {
                ContentValues defaultPractices = new ContentValues();
                defaultPractices.put("site_name", GatewayConfig.siteNames[i]);
                defaultPractices.put("url", GatewayConfig.gatewayUrls[i]);
                defaultPractices.put("encryption", Integer.valueOf(GatewayConfig.encryptionFlags[i]));
                // encryptionKeys is read with get, so it is a List, while the other three are
                // arrays.
                defaultPractices.put("encryption_key", GatewayConfig.encryptionKeys.get(i));

                db.insertOrThrow("tele_health_system_url", null, defaultPractices);
            }
        }
    }

}
