package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;

public final class SdkStatus {
    /** True once the server has stopped the SDK remotely; no error logs are kept then. */
    public static boolean isDisabled(Context context) {
        return context.getSharedPreferences("pp_common_data", Context.MODE_PRIVATE).getBoolean("sdk_disabled", false);
    }
}
