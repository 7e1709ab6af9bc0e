package jp.evvetro.android.obfuscated.core;

import android.content.Context;

import jp.evvetro.android.obfuscated.prefs.AppConfigPrefs;

/**
 * The settings PPSettingsManager hands on: the app value and notification switch (member data,
 * "pp_member_data") and the user data ("pp_user_segments", sent as presets by UserInputSender).
 */
public final class SettingsHelper {
    public static void clearUserData(Context context) {
        context.getSharedPreferences("pp_user_segments", Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static void setAppValue(Context context, String value) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("Context is null.");
        }
        AppConfigPrefs.putString(context, "pp_member_data", "app_value", value);
    }

    public static void setIsActiveNotification(Context context, boolean active) {
        AppConfigPrefs.put(context, "pp_member_data", "is_active_notification", active);
    }

    /** A null value removes the key. */
    public static void setUserDataWithKey(Context context, String key, String value) throws IllegalArgumentException {
        if (context == null || key == null) {
            throw new IllegalArgumentException("Context or key is null.");
        }
        AppConfigPrefs.putString(context, "pp_user_segments", key, value);
    }
}
