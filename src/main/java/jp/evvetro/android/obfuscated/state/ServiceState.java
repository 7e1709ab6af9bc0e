package jp.evvetro.android.obfuscated.state;

import android.content.Context;

/**
 * Ready when the SDK service runs.
 */
public class ServiceState {
    public boolean isReady(Context context) {
        return jp.evvetro.android.obfuscated.preference.ServiceState.isSdkStarted(context);
    }
}
