/*
 * Stand-in for the ad-conversion tracking SDK's LtvManager (jp.appAdForce.android), which is not
 * served and whose tracking service is not rebuilt. The conversion is only logged.
 */
package jp.appAdForce.android;

import android.util.Log;

public class LtvManager {

    private final AdManager adManager;

    public LtvManager(AdManager adManager) {
        this.adManager = adManager;
    }

    public void sendLtvConversion(int conversionId) {
        Log.i("LtvManager", "LTV conversion " + conversionId + " from " + adManager.context.getPackageName());
    }
}
