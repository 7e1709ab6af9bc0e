package jp.co.solnevan.android.apps.nailap.preferences;

import android.graphics.Bitmap;

/**
 * Decoding options for devices short of bitmap memory. When enabled, images are decoded
 * purgeable and in RGB_565.
 */
public final class BitmapConfig {

    private static boolean enabled;

    private BitmapConfig() {
    }

    public static void configureForDevice(boolean lowMemoryDevice) {
        enabled = lowMemoryDevice;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isPurgeable() {
        return true;
    }

    public static Bitmap.Config getPreferredConfig() {
        return Bitmap.Config.RGB_565;
    }
}
