/*
 * Stand-in for the ad-conversion tracking SDK's AdManager (jp.appAdForce.android), which is not
 * served and whose tracking service is not rebuilt. The conversion URL is only logged.
 */
package jp.appAdForce.android;

import android.content.Context;
import android.util.Log;

public class AdManager {

    final Context context;

    public AdManager(Context context) {
        this.context = context;
    }

    /** Sends a conversion URL; here it is logged. */
    public void a(String url) {
        Log.i("AdManager", "conversion " + url);
    }
}
