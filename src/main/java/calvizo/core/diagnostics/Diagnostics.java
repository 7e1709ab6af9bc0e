package calvizo.core.diagnostics;

import android.util.Log;

import calvizo.core.net.DebugFlags;

/**
 * Diagnostic hooks of the core library.
 */
public class Diagnostics {

    /**
     * Called once, when the installation id is first created.
     */
    public static void onFirstLaunch() {
        if (DebugFlags.isEnabled()) {
            Log.d("r2core", "first launch");
        }
    }
}
