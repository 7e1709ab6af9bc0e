package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;

/**
 * Keeps the S3 credentials from the token API in "pp_common_data", where CredentialStore loads
 * them.
 */
public final class CredentialPrefs {
    public static void put(Context context, String key, String value) {
        AppConfigPrefs.putString(context, "pp_common_data", key, value);
    }
}
