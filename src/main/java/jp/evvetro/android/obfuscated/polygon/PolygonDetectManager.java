package jp.evvetro.android.obfuscated.polygon;

import android.content.Context;

import jp.evvetro.android.obfuscated.session.GeoAreaManager;

/**
 * Resets polygon detection while the SDK initialises: the fences are dropped, and the next
 * location update registers them anew.
 */
public final class PolygonDetectManager {
    private static final PolygonDetectManager INSTANCE = new PolygonDetectManager();

    public static PolygonDetectManager getInstance() {
        return INSTANCE;
    }

    public void resetPolygonDetect(Context context) {
        GeoAreaManager.getInstance(context).clear();
    }
}
