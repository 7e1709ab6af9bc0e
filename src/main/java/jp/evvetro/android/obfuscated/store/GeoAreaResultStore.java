/*
 * Nothing is stored here. Each result is broadcast with the listener's AT or LEFT action and
 * carries the result as an extra.
 */
package jp.evvetro.android.obfuscated.store;

import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.PPGeoAreaListener;
import jp.evvetro.android.PPGeoAreaResult;

/**
 * Hands AT and LEFT results to the app's PPGeoAreaListener receivers.
 */
public final class GeoAreaResultStore {
    public static void saveAtResult(Context context, PPGeoAreaResult result) {
        send(context, PPGeoAreaListener.ACTION_AT, result);
    }

    public static void saveLeftResult(Context context, PPGeoAreaResult result) {
        send(context, PPGeoAreaListener.ACTION_LEFT, result);
    }

    private static void send(Context context, String action, PPGeoAreaResult result) {
        Intent intent = new Intent(action);
        // Limiting the broadcast to the app's own package means only this app's receivers get the
        // area results.
        intent.setPackage(context.getPackageName());
        intent.putExtra(PPGeoAreaListener.EXTRA_RESULT, result);
        context.sendBroadcast(intent);
    }
}
