/*
 * Returns a stored numeric identifier kept in two copies: a SharedPreferences entry and a text
 * file in the app's external documents directory. The preference copy wins when it is present.
 * Otherwise the file copy restores it. When both are empty, a new 16-character value is generated
 * and written to the file first, then to preferences.
 */
package app.ble;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.UUID;

public final class UuidStore {
    public static String getUuid(Context context) {
        // Copy kept in external storage
        String extUuid = "";
        // Try to read the external copy before restoring or generating one
        File docDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File file = new File(docDir, "iFORA_BP_UUID.txt");

        if (file.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String line = "";

                // Only the last line of the file is kept.
                while ((line = reader.readLine()) != null)
                    extUuid = line;

                reader.close();
            } catch (IOException ignored) {}
        }

        // Copy kept in SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences("com.taidoc.pclinklibrary", Context.MODE_PRIVATE);
        String value = prefs.getString("iFORA_BP_UUID", "");

        if (value.isEmpty()) {
            if (extUuid.isEmpty()) {
                // The leading digit runs from 1 to 9, since Math.random is below 1. The rest is
                // the absolute hash of a random UUID padded to 15 digits, so code 123456 with a
                // leading 7 gives 7000000000123456.
                int leading = (int)((9 * Math.random()) + 1);
                String suffix = UUID.randomUUID().toString();
                int code = suffix.hashCode();

                if (code < 0)
                    code = -code;

                suffix = String.format("%015d", code);
                value = String.valueOf(leading) + suffix;
                // Save to external storage first
                if (saveUuid(context, value)) {
                    // Then save as SharedPreferences
                    prefs.edit().putString("iFORA_BP_UUID", value).commit();
                }
            } else {
                prefs.edit().putString("iFORA_BP_UUID", extUuid).commit();
                value = extUuid;
            }
        } else if (!extUuid.equals(value)) {
            // A file that holds another value is left untouched, because saveUuid writes only when
            // no file exists.
            saveUuid(context, value);
        }

        return value;
    }

    /**
     * Returns true only when it created the file. An existing file is never overwritten, and a
     * write error returns false.
     */
    public static boolean saveUuid(Context context, String uuid) {
        // Write the external copy only if none exists yet
        File docDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File uuidFile = new File(docDir, "iFORA_BP_UUID.txt");

        if (!uuidFile.exists()) {
            try {
                FileOutputStream stream = new FileOutputStream(uuidFile);
                PrintStream writer = new PrintStream(stream);
                writer.println(uuid);
                writer.close();
                return true;
            } catch (IOException ignored) {}
        }

        return false;
    }
}
