package jp.evvetro.android.obfuscated.core;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.UUID;

import jp.evvetro.android.obfuscated.prefs.AppConfigPrefs;

/**
 * The SDK's identity: the values every report carries (SDK version, session key, one per process,
 * and carrier code), the installation's UUID, the app key and the server credentials that
 * TokenRequest fetches.
 */
public final class CredentialStore {
    private static final String SDK_VERSION = "2.0.0";

    private static CredentialStore instance;
    private static Context appContext;

    private final String sessionKey = UUID.randomUUID().toString();

    public String appKey;
    public String accessKeyId;
    public String secretAccessKey;
    public String sessionToken;
    public String expiration;

    private CredentialStore() {
    }

    public static synchronized CredentialStore getInstance(Context context) {
        if (instance == null) {
            instance = new CredentialStore();
        }
        if (context != null) {
            appContext = context.getApplicationContext();
            if (instance.appKey == null) {
                instance.appKey = AppConfigPrefs.getString(appContext, "pp_common_data", "app_auth_key");
            }
        }
        return instance;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    /** Made once per installation and kept in "pp_common_data". */
    public synchronized String getUuid() {
        String uuid = AppConfigPrefs.getString(appContext, "pp_common_data", "pp_uuid");
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            AppConfigPrefs.putString(appContext, "pp_common_data", "pp_uuid", uuid);
        }
        return uuid;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * The network operator's MCC+MNC as a number. Throws NumberFormatException when there is no
     * operator.
     */
    public static int getTccm() {
        TelephonyManager tm = (appContext == null) ? null
                : (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        return Integer.parseInt(tm == null ? "" : tm.getNetworkOperator());
    }
}
