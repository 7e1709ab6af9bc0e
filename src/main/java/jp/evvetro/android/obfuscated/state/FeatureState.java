package jp.evvetro.android.obfuscated.state;

import android.content.Context;

import jp.evvetro.android.obfuscated.file.LocationUtils;

/**
 * The geo-area feature: the device check is required when the app config limits geo-area
 * detection, and the feature is ready when the geofence library is there.
 */
public class FeatureState {
    public boolean isRequired(Context context) {
        return context.getSharedPreferences("pp_app_config", Context.MODE_PRIVATE).getBoolean("pp_geoarea_detect_limit_enable", false);
    }

    public boolean isReady(Context context) {
        return LocationUtils.isLibraryAvailable(context);
    }
}
