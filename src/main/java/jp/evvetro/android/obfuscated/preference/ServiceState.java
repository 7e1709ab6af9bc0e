/*
 * Reads four boolean flags from the private "pp_common_data" preferences file. Each public method
 * names one key and passes it to get, so a key that was never written reads as false, meaning not
 * running.
 */
package jp.evvetro.android.obfuscated.preference;

import android.content.Context;

/**
 * Whether the SDK and each of its detections is running, as kept in "pp_common_data".
 */
public final class ServiceState {
    /**
     * Opens the preferences by name on every call and caches nothing. A null context throws
     * NullPointerException here.
     */
    private static boolean get(Context context, String key) {
        return context.getSharedPreferences("pp_common_data", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static boolean isSdkStarted(Context context) {
        return get(context, "pp_service_started");
    }

    public static boolean isBeaconStarted(Context context) {
        return get(context, "pp_beacon_started");
    }

    public static boolean isGeoAreaStarted(Context context) {
        return get(context, "pp_geoarea_started");
    }

    public static boolean isWifiStarted(Context context) {
        return get(context, "pp_wifi_started");
    }
}
