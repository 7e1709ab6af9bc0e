/*
 * Reads and writes the member settings in the private "pp_member_data" file. Send intervals live
 * under the key "send_log_" plus a type name. They are written as ints through AppConfigPrefs.put
 * and read back with getInt. Each interval getter has a setter that uses the same type name;
 * renaming one side alone makes reads fall back to the default. The remaining keys hold beacon
 * detection, notification, error-notice and Wi-Fi settings, each stored as an int or a boolean
 * under its own key.
 */
package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;

/**
 * The member settings that PPSettingsManager stores and the SDK reads: the send interval of each
 * log type (seconds; 0, the default, sends at once), the gap between two visit records, the
 * external member id and the notification switch.
 */
public final class MemberStore {
    /**
     * Writes pass this name to AppConfigPrefs, and reads pass it straight to getSharedPreferences,
     * so both reach the same file.
     */
    private static final String FILE = "pp_member_data";

    /**
     * The key is built from the type; for example, type "arrive" gives "send_log_arrive". A
     * missing key yields 0. It reads with getInt because setInterval stores ints.
     */
    private static int getInterval(Context context, String type) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt("send_log_" + type, 0);
    }

    /**
     * Uses the int overload of AppConfigPrefs.put to match the getInt in getInterval. Storing a
     * long here would make later reads throw ClassCastException.
     */
    private static void setInterval(Context context, String type, int seconds) {
        AppConfigPrefs.put(context, FILE, "send_log_" + type, seconds);
    }

    public static int serviceStartIntervalSeconds(Context context) {
        return getInterval(context, "servicestart");
    }

    public static int serviceStartWifiIntervalSeconds(Context context) {
        return getInterval(context, "servicestart_wifi");
    }

    public static int serviceStartGeoIntervalSeconds(Context context) {
        return getInterval(context, "servicestart_geo");
    }

    public static int atIntervalSeconds(Context context) {
        return getInterval(context, "at");
    }

    public static int leftIntervalSeconds(Context context) {
        return getInterval(context, "left");
    }

    public static int arriveIntervalSeconds(Context context) {
        return getInterval(context, "arrive");
    }

    public static int arriveWifiIntervalSeconds(Context context) {
        return getInterval(context, "arrive_wifi");
    }

    public static int departIntervalSeconds(Context context) {
        return getInterval(context, "depart");
    }

    public static int departWifiIntervalSeconds(Context context) {
        return getInterval(context, "depart_wifi");
    }

    public static int visitIntervalSeconds(Context context) {
        return getInterval(context, "visit");
    }

    public static int visitWifiIntervalSeconds(Context context) {
        return getInterval(context, "visit_wifi");
    }

    /**
     * Stored as "send_log_visit_gap" beside the send intervals, although it is the gap between two
     * visit records. setCreateLogBeaconSighting writes it.
     */
    public static int visitGapSeconds(Context context) {
        return getInterval(context, "visit_gap");
    }

    public static int visitWifiGapSeconds(Context context) {
        return getInterval(context, "visit_wifi_gap");
    }

    /**
     * Type names are case-sensitive: "IMP" and "CLICK" stay upper case, while the other types are
     * lower case.
     */
    public static int impressionIntervalSeconds(Context context) {
        return getInterval(context, "IMP");
    }

    public static int clickIntervalSeconds(Context context) {
        return getInterval(context, "CLICK");
    }

    /**
     * The stored int is widened to long. The key is "send_log_ppm2_error", which setSendLogError
     * writes.
     */
    public static long getErrorLogSendInterval(Context context) {
        return getInterval(context, "ppm2_error");
    }

    /**
     * Setter names follow the public settings rather than the getters, and the shared type string
     * pairs them. Here "servicestart" links setSendLogBeaconStart to serviceStartIntervalSeconds.
     */
    public static void setSendLogBeaconStart(Context context, int seconds) {
        setInterval(context, "servicestart", seconds);
    }

    public static void setSendLogWifiStart(Context context, int seconds) {
        setInterval(context, "servicestart_wifi", seconds);
    }

    public static void setSendLogGeoAreaStart(Context context, int seconds) {
        setInterval(context, "servicestart_geo", seconds);
    }

    /**
     * "at" and "left" pair with atIntervalSeconds and leftIntervalSeconds.
     */
    public static void setSendLogGeoAreaAt(Context context, int seconds) {
        setInterval(context, "at", seconds);
    }

    public static void setSendLogGeoAreaLeft(Context context, int seconds) {
        setInterval(context, "left", seconds);
    }

    public static void setSendLogBeaconArrive(Context context, int seconds) {
        setInterval(context, "arrive", seconds);
    }

    public static void setSendLogWifiArrive(Context context, int seconds) {
        setInterval(context, "arrive_wifi", seconds);
    }

    public static void setSendLogBeaconDepart(Context context, int seconds) {
        setInterval(context, "depart", seconds);
    }

    public static void setSendLogWifiDepart(Context context, int seconds) {
        setInterval(context, "depart_wifi", seconds);
    }

    /**
     * "Sighting" maps to the visit type, so this value is what visitIntervalSeconds returns.
     */
    public static void setSendLogBeaconSighting(Context context, int seconds) {
        setInterval(context, "visit", seconds);
    }

    public static void setSendLogWifiSighting(Context context, int seconds) {
        setInterval(context, "visit_wifi", seconds);
    }

    /**
     * The create-log setters write the gap keys that visitGapSeconds and visitWifiGapSeconds read.
     */
    public static void setCreateLogBeaconSighting(Context context, int seconds) {
        setInterval(context, "visit_gap", seconds);
    }

    public static void setCreateLogWifiSighting(Context context, int seconds) {
        setInterval(context, "visit_wifi_gap", seconds);
    }

    public static void setSendLogImp(Context context, int seconds) {
        setInterval(context, "IMP", seconds);
    }

    public static void setSendLogClick(Context context, int seconds) {
        setInterval(context, "CLICK", seconds);
    }

    public static void setSendLogError(Context context, int seconds) {
        setInterval(context, "ppm2_error", seconds);
    }

    /** The member id the app set with PPSettingsManager.setCustomId. */
    public static String getExternalId(Context context) {
        // Null until an id is stored, and null again after setCustomId(null), because an absent
        // key reads as null.
        return AppConfigPrefs.getString(context, FILE, "custom_id");
    }

    /**
     * A null customId removes the key, since AppConfigPrefs.putString treats null as a delete.
     */
    public static void setCustomId(Context context, String customId) {
        AppConfigPrefs.putString(context, FILE, "custom_id", customId);
    }

    /** On until PPSettingsManager.setIsActiveNotification turns it off. */
    public static boolean isPushEnabled(Context context) {
        // When the key is absent, the default true applies.
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean("is_active_notification", true);
    }
    /** The value the app set with PPSettingsManager.setAppValue. */
    public static String getAppValue(Context context) {
        // Null while no value has been stored.
        return AppConfigPrefs.getString(context, FILE, "app_value");
    }

    // Detection and notification settings, kept for the parts that detect and notify.

    public static void setArriveRSSIThreshold(Context context, int value) {
        // These keys carry no "send_log_" prefix, so they never collide with the interval keys.
        // They are stored as ints and must be read with getInt.
        AppConfigPrefs.put(context, FILE, "arrive_rssi_threshold", value);
    }

    public static void setDepartRSSIThreshold(Context context, int value) {
        AppConfigPrefs.put(context, FILE, "depart_rssi_threshold", value);
    }

    /**
     * Read back by getBeaconDepartDecision, which falls back to 90 when nothing is stored.
     */
    public static void setBeaconDepartDecision(Context context, int value) {
        AppConfigPrefs.put(context, FILE, "beacon_depart_decision", value);
    }

    /**
     * Read back by getBeaconDetectExecutionTime, which falls back to 5.
     */
    public static void setBeaconDetectExecutionTime(Context context, int value) {
        AppConfigPrefs.put(context, FILE, "beacon_detect_execution_time", value);
    }

    /**
     * Read back by getBeaconDetectIntervalTime, which falls back to 60.
     */
    public static void setBeaconDetectIntervalTime(Context context, int value) {
        AppConfigPrefs.put(context, FILE, "beacon_detect_interval_time", value);
    }

    public static void setNoticeErrorIntervalTime(Context context, int value) {
        AppConfigPrefs.put(context, FILE, "notice_error_interval_time", value);
    }

    public static void setNoticeErrorLimitCountPerDay(Context context, int value) {
        AppConfigPrefs.put(context, FILE, "notice_error_limit_count_per_day", value);
    }

    public static void setNotificationLargeIcon(Context context, int value) {
        AppConfigPrefs.put(context, FILE, "notification_large_icon", value);
    }

    public static void setNotificationSmallIcon(Context context, int value) {
        AppConfigPrefs.put(context, FILE, "notification_small_icon", value);
    }

    /**
     * Works like getInterval, but the caller chooses the default and the key is used as given,
     * without the "send_log_" prefix.
     */
    private static int getInt(Context context, String key, int fallback) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(key, fallback);
    }

    /** The beacon scan (seconds): how long each scan lasts, how often one starts, and how long an unseen beacon stays. */
    public static int getBeaconDetectExecutionTime(Context context) {
        // Returns 5 until setBeaconDetectExecutionTime stores a value; the next two getters return
        // 60 and 90 in the same way.
        return getInt(context, "beacon_detect_execution_time", 5);
    }

    public static int getBeaconDetectIntervalTime(Context context) {
        return getInt(context, "beacon_detect_interval_time", 60);
    }

    public static int getBeaconDepartDecision(Context context) {
        return getInt(context, "beacon_depart_decision", 90);
    }

    /** The icons of the SDK's notifications; 0 while the app has set none. */
    public static int getNotificationLargeIcon(Context context) {
        return getInt(context, "notification_large_icon", 0);
    }

    public static int getNotificationSmallIcon(Context context) {
        return getInt(context, "notification_small_icon", 0);
    }

    /**
     * Stored as an int, so any reader of this key must use getInt.
     */
    public static void setWifiHighScanInterval(Context context, int value) {
        AppConfigPrefs.put(context, FILE, "wifi_high_scan_interval", value);
    }

    public static void setWifiLowScanInterval(Context context, int value) {
        AppConfigPrefs.put(context, FILE, "wifi_low_scan_interval", value);
    }

    /**
     * These flags go through the boolean overload, so their keys must be read with getBoolean.
     */
    public static void setFlagForAddDetailLocParamToAreaLog(Context context, boolean value) {
        AppConfigPrefs.put(context, FILE, "flag_for_add_detail_loc_param_to_area_log", value);
    }

    public static void setWifiCreateDetectLogFlag(Context context, boolean value) {
        AppConfigPrefs.put(context, FILE, "wifi_create_detect_log_flag", value);
    }

    public static void setWifiNoCreateVisitLogFlag(Context context, boolean value) {
        AppConfigPrefs.put(context, FILE, "wifi_no_create_visit_log_flag", value);
    }
}
