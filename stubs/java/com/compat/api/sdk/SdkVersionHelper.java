/*
 * Stand-in for the compat library's SdkVersionHelper (com.compat.api.sdk), which is not served:
 * the platform's SDK level.
 */
package com.compat.api.sdk;

import android.os.Build;

public final class SdkVersionHelper {

    private SdkVersionHelper() {
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }
}
