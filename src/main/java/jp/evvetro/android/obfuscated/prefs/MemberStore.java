package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;

/**
 * The member settings that PPSettingsManager stores and the SDK reads: the send interval of each
 * log type (seconds; 0, the default, sends at once), the gap between two visit records, the
 * external member id and the notification switch.
 */
public final class MemberStore {
    private static final String FILE = "pp_member_data";

    private static int getInterval(Context context, String type) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt("send_log_" + type, 0);
    }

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

    public static int visitGapSeconds(Context context) {
        return getInterval(context, "visit_gap");
    }

    public static int visitWifiGapSeconds(Context context) {
        return getInterval(context, "visit_wifi_gap");
    }

    public static int impressionIntervalSeconds(Context context) {
        return getInterval(context, "IMP");
    }

    public static int clickIntervalSeconds(Context context) {
        return getInterval(context, "CLICK");
    }

    public static long getErrorLogSendInterval(Context context) {
        return getInterval(context, "ppm2_error");
    }

    public static void setSendLogBeaconStart(Context context, int seconds) {
        setInterval(context, "servicestart", seconds);
    }

    public static void setSendLogWifiStart(Context context, int seconds) {
        setInterval(context, "servicestart_wifi", seconds);
    }

    public static void setSendLogGeoAreaStart(Context context, int seconds) {
        setInterval(context, "servicestart_geo", seconds);
    }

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

    public static void setSendLogBeaconSighting(Context context, int seconds) {
        setInterval(context, "visit", seconds);
    }

    public static void setSendLogWifiSighting(Context context, int seconds) {
        setInterval(context, "visit_wifi", seconds);
    }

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
        return AppConfigPrefs.getString(context, FILE, "custom_id");
    }

    public static void setCustomId(Context context, String customId) {
        AppConfigPrefs.putString(context, FILE, "custom_id", customId);
    }

    /** On until PPSettingsManager.setIsActiveNotification turns it off. */
    public static boolean isPushEnabled(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean("is_active_notification", true);
    }
}
