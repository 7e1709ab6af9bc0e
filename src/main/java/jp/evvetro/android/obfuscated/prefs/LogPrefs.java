package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;

/**
 * Times and pending history of the event log, all in the "pp_logs_data" file.
 */
public final class LogPrefs {
    private static final String FILE = "pp_logs_data";

    public static String getLocationHistoryKeys(Context context) {
        return AppConfigPrefs.getString(context, FILE, "location_history_key");
    }

    public static String getDetailLocationHistoryKeys(Context context) {
        return AppConfigPrefs.getString(context, FILE, "detail_location_history_key");
    }

    public static String getToBeLocationHistoryKeys(Context context) {
        return AppConfigPrefs.getString(context, FILE, "to_be_location_history_key");
    }

    /** Time of the last visit record for a key; read back with AppConfigPrefs.getTimestamp. */
    public static void saveLastLogTime(Context context, String key, long time) {
        AppConfigPrefs.put(context, FILE, key, time);
    }

    public static void saveLastWifiLogTime(Context context, String key, long time) {
        AppConfigPrefs.put(context, FILE, key, time);
    }

    /** Time the records of a log type were last sent; 0 when never. */
    public static long getLastLogTime(Context context, String type) {
        return AppConfigPrefs.getLong(context, FILE, "last_send_time_" + type);
    }

    public static void saveLastTime(Context context, String type, long time) {
        AppConfigPrefs.put(context, FILE, "last_send_time_" + type, time);
    }

    public static void setLastModified(Context context, String key, long lastModified) {
        AppConfigPrefs.put(context, FILE, key, lastModified);
    }

    public static void setCreatedDate(Context context, String key, long created) {
        AppConfigPrefs.put(context, FILE, key, created);
    }

    /** Keeps the figures of the last upload (debug history). */
    public static void recordUploadResult(Context context, int sentLength, int failedLength, String batchType, boolean cancelled) {
        AppConfigPrefs.putString(context, FILE, "last_upload_result", System.currentTimeMillis()
                + "," + batchType + "," + sentLength + "," + failedLength + "," + cancelled);
    }
}
