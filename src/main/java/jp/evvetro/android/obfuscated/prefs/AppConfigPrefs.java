/*
 * Thin typed wrapper over Android SharedPreferences in which every call names the file as well as
 * the key, so one class serves several preference files. Each access reopens the file in private
 * mode. Writes go through apply, which commits in the background and reports no failure. An absent
 * key reads back as null for strings and as 0 for longs.
 */
package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept by preference file and key, such as "pp_logs_data", "pp_common_data" or
 * "pp_app_config".
 */
public final class AppConfigPrefs {
    private static SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String file, String key) {
        return prefs(context, file).getString(key, null);
    }

    /** A null value removes the key. */
    public static void putString(Context context, String file, String key, String value) {
        if (value == null) {
            prefs(context, file).edit().remove(key).apply();
        } else {
            prefs(context, file).edit().putString(key, value).apply();
        }
    }

    /** 0 when nothing is stored. */
    public static long getLong(Context context, String file, String key) {
        return prefs(context, file).getLong(key, 0L);
    }

    public static long getTimestamp(Context context, String file, String key) {
        return getLong(context, file, key);
    }

    /**
     * The put overloads are picked by the static type of value. Each key must be read with the
     * getter of that type: an int stored under a key makes a later getLong on it throw
     * ClassCastException.
     */
    public static void put(Context context, String file, String key, long value) {
        prefs(context, file).edit().putLong(key, value).apply();
    }

    public static void put(Context context, String file, String key, int value) {
        prefs(context, file).edit().putInt(key, value).apply();
    }

    public static void put(Context context, String file, String key, boolean value) {
        prefs(context, file).edit().putBoolean(key, value).apply();
    }

    /**
     * Routes through putString, so a null value removes the key instead of storing null.
     */
    public static void put(Context context, String file, String key, String value) {
        putString(context, file, key, value);
    }
}
