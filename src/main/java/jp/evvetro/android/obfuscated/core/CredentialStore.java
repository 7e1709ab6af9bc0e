package jp.evvetro.android.obfuscated.core;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * The values every report carries about this SDK and device: the SDK version, the session key
 * (one per process) and the carrier code.
 */
public final class CredentialStore {
    private static final String SDK_VERSION = "2.0.0";

    private static CredentialStore instance;
    private static Context appContext;

    private final String sessionKey = UUID.randomUUID().toString();

    private CredentialStore() {
    }

    public static synchronized CredentialStore getInstance(Context context) {
        if (instance == null) {
            instance = new CredentialStore();
        }
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        return instance;
    }

    public String getSessionKey() {
        return sessionKey;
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
