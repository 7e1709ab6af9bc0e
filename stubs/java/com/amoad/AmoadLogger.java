// Stand-in for the AMoAd ad SDK's logger (com.amoad.AmoadLogger), which no registry serves:
// only the two calls com.amoad.compat makes, writing to android.util.Log.
package com.amoad;

import android.util.Log;

public final class AmoadLogger {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logException(String tag, Exception e) {
        Log.w(tag, e);
    }
}
