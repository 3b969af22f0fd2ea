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

/**
 * One shared set of DAOs, all on the database given to the first getInstance call.
 */
public final class SettingsRepository {
    public static SettingsRepository instance;
    public final MedicalRecordDao settingStore;
    public final MedicalRecordDao recordStore;
    public final MedicalRecordDao itemStore;
    public final MeterProfileDao configStore;
    public final MedicalRecordDao entryStore;

    public SettingsRepository(SQLiteDatabase sQLiteDatabase, boolean z) {
        this.settingStore = new MedicalRecordDao(sQLiteDatabase, "setting");
        this.recordStore = new MedicalRecordDao(sQLiteDatabase, 0);
        this.itemStore = new MedicalRecordDao(sQLiteDatabase, 1);
        this.configStore = new MeterProfileDao(sQLiteDatabase, z);
        this.entryStore = new MedicalRecordDao(sQLiteDatabase, 3);
    }

    /**
     * siteNames[4] is always dropped. siteNames[7] to [9] are dropped unless the locale string
     * contains "zh_TW", and siteNames[3] unless it contains "zh_HK". A second pass drops every key
     * found in regionNames. Keys are lowercased in Locale.US, so the matching does not depend on
     * the device language.
     */
    public final ArrayList getAvailableLocales(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        ArrayList queryEntries = this.entryStore.queryTeleHealthUrls();
        String locale2 = locale.toString();
        Iterator it = queryEntries.iterator();
        while (it.hasNext()) {
            String lowerCase = ((SettingRecord) it.next()).key.toLowerCase(Locale.US);
            if (GatewayConfig.siteNames[4].toLowerCase(Locale.US).equals(lowerCase)) {
                it.remove();
            }
            if (!locale2.contains("zh_TW") && (GatewayConfig.siteNames[7].toLowerCase(Locale.US).equals(lowerCase) || GatewayConfig.siteNames[8].toLowerCase(Locale.US).equals(lowerCase) || GatewayConfig.siteNames[9].toLowerCase(Locale.US).equals(lowerCase))) {
                it.remove();
                continue;
            }
            locale2.contains("zh_CN");
            if (!locale2.contains("zh_HK") && GatewayConfig.siteNames[3].toLowerCase(Locale.US).equals(lowerCase)) {
                it.remove();
            }
        }
        Iterator it2 = queryEntries.iterator();
        while (it2.hasNext()) {
            String lowerCase2 = ((SettingRecord) it2.next()).key.toLowerCase(Locale.US);
            int i = 0;
            while (true) {
                String[] strArr = GatewayConfig.regionNames;
                if (i >= strArr.length) {
                    break;
                } else {
                    if (lowerCase2.equals(strArr[i].toLowerCase(Locale.US))) {
                        it2.remove();
                    }
                    i++;
                }
            }
        }
        return queryEntries;
    }

    /**
     * Boolean becomes 1 or 0 and Integer is stored as is, both type 0. String is type 1 and Float
     * is type 2. Rows are matched by conf_name.
     */
    public final void saveSettings(HashMap hashMap) {
        ArrayList arrayList = new ArrayList();
        for (String str : (Set<String>) hashMap.keySet()) {
            Object obj = hashMap.get(str);
            ReadingRecord readingRecord = new ReadingRecord();
            readingRecord.title = str;
            if (obj instanceof Boolean) {
                readingRecord.type = 0;
                readingRecord.value = ((Boolean) obj).booleanValue() ? 1 : 0;
            } else if (obj instanceof Integer) {
                readingRecord.type = 0;
                readingRecord.value = ((Integer) obj).intValue();
            } else if (obj instanceof String) {
                readingRecord.type = 1;
                readingRecord.caption = (String) obj;
            } else if (obj instanceof Float) {
                readingRecord.type = 2;
                readingRecord.floatNumber = ((Float) obj).floatValue();
            }
            arrayList.add(readingRecord);
        }
        BaseDao baseDao = this.settingStore;
        SQLiteDatabase sQLiteDatabase = baseDao.database;
        // All updates share one transaction. If any update throws, endTransaction runs without
        // setTransactionSuccessful and rolls back the whole batch.
        try {
            sQLiteDatabase.beginTransaction();
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                ReadingRecord readingRecord2 = (ReadingRecord) it.next();
                HashMap<String, Object> hashMap2 = new HashMap<>();
                int i = readingRecord2.type;
                if (i == 0) {
                    hashMap2.put("conf_int_value", readingRecord2.value);
                } else if (i == 1) {
                    hashMap2.put("conf_str_value", readingRecord2.caption);
                } else if (i == 2) {
                    hashMap2.put("conf_ft_value", Float.valueOf(readingRecord2.floatNumber));
                } else if (i == 3) {
                    hashMap2.put("conf_byte_value", readingRecord2.data);
                }
                HashMap<String, Object> hashMap3 = new HashMap<>();
                hashMap3.put("conf_name", readingRecord2.title);
                baseDao.updateByFields(hashMap2, hashMap3);
            }
            sQLiteDatabase.setTransactionSuccessful();
        } finally {
            sQLiteDatabase.endTransaction();
        }
    }

    /**
     * The first call's database and flag are kept. Later arguments are ignored.
     */
    public static synchronized SettingsRepository getInstance(SQLiteDatabase sQLiteDatabase, boolean z) {
        SettingsRepository settingsRepository;
        synchronized (SettingsRepository.class) {
            if (instance == null) {
                instance = new SettingsRepository(sQLiteDatabase, z);
            }
            settingsRepository = instance;
        }
        return settingsRepository;
    }
}
