package jp.evvetro.android.obfuscated.state;

import android.content.Context;

import jp.evvetro.android.obfuscated.permission.PermissionChecker;

/**
 * Ready when the app may use fine location.
 */
public class SettingState {
    public boolean isReady(Context context) {
        return PermissionChecker.isPermitted(context);
    }
}
