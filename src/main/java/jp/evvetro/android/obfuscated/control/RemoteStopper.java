package jp.evvetro.android.obfuscated.control;

import android.content.Context;

import jp.evvetro.android.obfuscated.core.ServiceController;
import jp.evvetro.android.obfuscated.prefs.AppConfigPrefs;

/**
 * Applies the server's remote-stop state: any state but 0 (the token API gives -1 with status
 * 9999) disables the SDK and stops its service; 0 enables it again.
 */
public final class RemoteStopper {
    public void stop(Context context, int state) {
        AppConfigPrefs.put(context, "pp_common_data", "sdk_disabled", state != 0);
        if (state != 0) {
            ServiceController.getInstance().serviceStop(context);
        }
    }
}
