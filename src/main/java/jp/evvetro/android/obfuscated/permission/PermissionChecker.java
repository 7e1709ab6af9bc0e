package jp.evvetro.android.obfuscated.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the app may use fine location, which geo-area detection needs.
 */
public final class PermissionChecker {
    public static boolean isPermitted(Context context) {
        return context != null
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
