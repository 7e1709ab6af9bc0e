package jp.evvetro.android.obfuscated.storage;

import android.content.Context;

import jp.evvetro.android.obfuscated.prefs.AppConfigPrefs;

/**
 * The push device token, kept in "pp_common_data" once a push registration gives one.
 */
public final class CredentialPrefs {
    public static String getDeviceToken(Context context) {
        return AppConfigPrefs.getString(context, "pp_common_data", "pp_device_token");
    }
}
