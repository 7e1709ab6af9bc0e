package jp.evvetro.android.obfuscated.state;

import android.content.Context;

import jp.evvetro.android.obfuscated.prefs.ServiceStatus;

/**
 * Ready when the device's location service is on.
 */
public class ServiceState {
    public boolean isReady(Context context) {
        return ServiceStatus.isLocationServiceOn(context);
    }
}
