/*
 * Wraps android.util.Log. Verbose and debug lines pass only while debuggable is set, and the other
 * levels always pass. Each message goes through String.valueOf, so a null message prints as
 * "null".
 */
package jp.co.solnevan.android.apps.nailap.preferences;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The app's logger. Debug and verbose lines are written only when the app is debuggable; info,
 * warnings and errors always.
 */
public final class AppLog {

    /**
     * Starts true, so debug output shows until initialize reads the real flag from the application
     * info.
     */
    private static boolean debuggable = true;

    private AppLog() {
    }

    public static void initialize(Context context) {
        // FLAG_DEBUGGABLE mirrors the manifest's debuggable attribute, so a build not marked
        // debuggable turns off debug and verbose logging.
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void verbose(String tag, String msg) {
        if (debuggable) Log.v(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        if (debuggable) Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg, Throwable t) {
        if (debuggable) Log.d(tag, String.valueOf(msg), t);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
