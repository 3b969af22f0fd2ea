/*
 * Groups several DAOs for one SQLite database behind a shared instance. getAvailableLocales asks
 * entryStore for its site entries and filters them by the device locale and by fixed name lists in
 * GatewayConfig. saveSettings turns a map of typed values into rows and writes them to the setting
 * store, matched by name, in one transaction.
 */
package app.medical;

import app.data.GatewayConfig;
import app.database.BaseDao;
import app.database.MedicalRecordDao;
import app.database.MeterProfileDao;
import app.storage.ReadingRecord;
import app.storage.SettingRecord;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public final class SettingsRepository {
    public static SettingsRepository instance;
    public final MedicalRecordDao settingStore;
    public final MedicalRecordDao recordStore;
    public final MedicalRecordDao itemStore;
    public final MeterProfileDao configStore;
    public final MedicalRecordDao entryStore;

    /**
     * All five stores share the one database, and the demo flag reaches only configStore.
     */
    public SettingsRepository(SQLiteDatabase database, boolean demo) {
        this.settingStore = new MedicalRecordDao(database, "setting");
        this.recordStore = new MedicalRecordDao(database, 0);
        this.itemStore = new MedicalRecordDao(database, 1);
        this.configStore = new MeterProfileDao(database, demo);
        this.entryStore = new MedicalRecordDao(database, 3);
    }

    /**
     * Despite its name, this returns the SettingRecord entries from queryTeleHealthUrls that
     * survive filtering, not locales. Keys are compared case-insensitively by lowercasing both
     * sides with Locale.US.
     */
    public final ArrayList getAvailableLocales(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        ArrayList sites = this.entryStore.queryTeleHealthUrls();
        // localeName has the form language_COUNTRY, such as zh_TW, and is matched by substring.
        String localeName = locale.toString();
        Iterator it = sites.iterator();
        while (it.hasNext()) {
            String siteName = ((SettingRecord) it.next()).key.toLowerCase(Locale.US);
            // The entry matching siteNames[4] is removed whatever the locale.
            if (GatewayConfig.siteNames[4].toLowerCase(Locale.US).equals(siteName)) {
                it.remove();
            }
            // siteNames 7 to 9 are kept only on a zh_TW locale. continue skips the zh_HK check for
            // an entry that was just removed.
            if (!localeName.contains("zh_TW") && (GatewayConfig.siteNames[7].toLowerCase(Locale.US).equals(siteName) || GatewayConfig.siteNames[8].toLowerCase(Locale.US).equals(siteName) || GatewayConfig.siteNames[9].toLowerCase(Locale.US).equals(siteName))) {
                it.remove();
                continue;
            }
            localeName.contains("zh_CN");
            // siteNames[3] is kept only on a zh_HK locale.
            if (!localeName.contains("zh_HK") && GatewayConfig.siteNames[3].toLowerCase(Locale.US).equals(siteName)) {
                it.remove();
            }
        }
        // A second pass drops every entry whose key equals any regionNames item, whatever the
        // locale.
        Iterator it2 = sites.iterator();
        while (it2.hasNext()) {
            String siteName = ((SettingRecord) it2.next()).key.toLowerCase(Locale.US);
            int i = 0;
            while (true) {
                if (i >= GatewayConfig.regionNames.length) {
                    break;
                } else {
                    if (siteName.equals(GatewayConfig.regionNames[i].toLowerCase(Locale.US))) {
                        it2.remove();
                    }
                    i++;
                }
            }
        }
        return sites;
    }

    /**
     * Each key names a setting and is stored by value type: Boolean as int 1 or 0 and Integer as
     * int (type 0), String as type 1, and Float as type 2.
     */
    public final void saveSettings(HashMap settings) {
        ArrayList rows = new ArrayList();
        for (String name : (Set<String>) settings.keySet()) {
            Object value = settings.get(name);
            ReadingRecord row = new ReadingRecord();
            row.name = name;
            if (value instanceof Boolean) {
                row.type = 0;
                row.intValue = ((Boolean) value).booleanValue() ? 1 : 0;
            } else if (value instanceof Integer) {
                row.type = 0;
                row.intValue = ((Integer) value).intValue();
            } else if (value instanceof String) {
                row.type = 1;
                row.stringValue = (String) value;
            } else if (value instanceof Float) {
                row.type = 2;
                row.floatValue = ((Float) value).floatValue();
            }
            rows.add(row);
        }
        BaseDao baseDao = this.settingStore;
        SQLiteDatabase database = baseDao.database;
        // All updates run in one transaction. If any update throws, setTransactionSuccessful is
        // skipped and endTransaction in the finally block rolls back every row written so far.
        try {
            database.beginTransaction();
            Iterator it = rows.iterator();
            while (it.hasNext()) {
                ReadingRecord row = (ReadingRecord) it.next();
                // Only the column for the row's type is written, so a setting's other value
                // columns keep their old contents.
                HashMap<String, Object> fields = new HashMap<>();
                int type = row.type;
                if (type == 0) {
                    fields.put("conf_int_value", row.intValue);
                } else if (type == 1) {
                    fields.put("conf_str_value", row.stringValue);
                } else if (type == 2) {
                    fields.put("conf_ft_value", Float.valueOf(row.floatValue));
                } else if (type == 3) {
                    fields.put("conf_byte_value", row.byteValue);
                }
                HashMap<String, Object> where = new HashMap<>();
                where.put("conf_name", row.name);
                // Rows are matched by conf_name.
                baseDao.updateByFields(fields, where);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the one shared instance. The database and demo flag of the first call fix its
     * stores, and the arguments of later calls are ignored.
     */
    public static synchronized SettingsRepository getInstance(SQLiteDatabase database, boolean demo) {
        SettingsRepository settingsRepository;
        synchronized (SettingsRepository.class) {
            if (instance == null) {
                instance = new SettingsRepository(database, demo);
            }
            settingsRepository = instance;
        }
        return settingsRepository;
    }
}
