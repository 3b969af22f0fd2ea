/*
 * Stores and reads single settings in one private SharedPreferences file used by the whole app.
 * The boxed type of the value chooses the typed putter or getter. save and restore must agree on a
 * key's type: a value saved as an Integer and later restored with a Long default comes back as
 * that default. Both methods reopen the file on every call, so this class holds no state of its
 * own.
 */
package app.date;

import android.content.Context;

public final class PrefsStore {
    /**
     * Reads key from the app's private preferences file, picking the getter by the exact runtime
     * class of defaultValue, so the default also fixes the returned type. If the stored value has
     * another type, the getter throws and defaultValue is returned. A null default fails at
     * getClass(), is caught, and returns null.
     */
    public static Object restore(Context context, String key, Object defaultValue) {
        // The exact class comparison matches instanceof here, because the five wrapper classes are
        // final.
        try {
            if (defaultValue.getClass() == Boolean.class) return context.getSharedPreferences("com.cyrobex.tdlink.bp._preferences", Context.MODE_PRIVATE).getBoolean(key, (Boolean) defaultValue);
            if (defaultValue.getClass() == Float.class) return context.getSharedPreferences("com.cyrobex.tdlink.bp._preferences", Context.MODE_PRIVATE).getFloat(key, (Float) defaultValue);
            if (defaultValue.getClass() == Integer.class) return context.getSharedPreferences("com.cyrobex.tdlink.bp._preferences", Context.MODE_PRIVATE).getInt(key, (Integer) defaultValue);
            if (defaultValue.getClass() == Long.class) return context.getSharedPreferences("com.cyrobex.tdlink.bp._preferences", Context.MODE_PRIVATE).getLong(key, (Long) defaultValue);
            if (defaultValue.getClass() == String.class) return context.getSharedPreferences("com.cyrobex.tdlink.bp._preferences", Context.MODE_PRIVATE).getString(key, (String) defaultValue);
        }
        catch (Exception e) {
            return defaultValue;
        }
        // Reached only when defaultValue is none of the five handled classes, e.g. a Double.
        throw new RuntimeException("Restore fail");
    }

    /**
     * Only Boolean, Float, Integer, Long and String are stored; any other value, null included,
     * throws. commit() writes synchronously, so the value is on disk when this returns.
     */
    public static void save(Context context, String key, Object value) {
        if (value instanceof Boolean) {
            // Each put opens its own editor and commits it at once, so two saves are two separate
            // writes. A key holds the type of the last value saved to it.
            context.getSharedPreferences("com.cyrobex.tdlink.bp._preferences", Context.MODE_PRIVATE).edit().putBoolean(key, (Boolean) value).commit();
        }
        else if (value instanceof Float) {
            context.getSharedPreferences("com.cyrobex.tdlink.bp._preferences", Context.MODE_PRIVATE).edit().putFloat(key, (Float) value).commit();
        }
        else if (value instanceof Integer) {
            context.getSharedPreferences("com.cyrobex.tdlink.bp._preferences", Context.MODE_PRIVATE).edit().putInt(key, (Integer) value).commit();
        }
        else if (value instanceof Long) {
            context.getSharedPreferences("com.cyrobex.tdlink.bp._preferences", Context.MODE_PRIVATE).edit().putLong(key, (Long) value).commit();
        }
        else if (value instanceof String) {
            context.getSharedPreferences("com.cyrobex.tdlink.bp._preferences", Context.MODE_PRIVATE).edit().putString(key, (String) value).commit();
        }
        else {
            // Reached for a Double, a Short or null, so a caller has to convert such a value
            // before saving it.
            throw new RuntimeException("Save fail");
        }
    }
}
