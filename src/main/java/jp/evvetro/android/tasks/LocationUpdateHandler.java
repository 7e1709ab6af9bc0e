package jp.evvetro.android.tasks;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.obfuscated.database.NearbySpotStore;
import jp.evvetro.android.obfuscated.factory.CheckerFactory;
import jp.evvetro.android.obfuscated.file.LocationUtils;
import jp.evvetro.android.obfuscated.file.MetaDataFlags;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.provider.GeoAreaProvider;
import jp.evvetro.android.obfuscated.session.GeoAreaManager;
import jp.evvetro.android.obfuscated.session.GeoSessionStore;

/**
 * Location handler class
 */
public final class LocationUpdateHandler {
    // The location of the previous update.
    private static Location sLastLocation = null;

    /**
     * Handle locations
     * @param context application's context
     * @param location The current location.
     * @param force Use a boolean value to forcibly execute
     * @param shouldAggregate Whether to aggregate afterwards
     */
    public static void handleLocationUpdate(Context context,
                                            Location location,
                                            boolean force,
                                            boolean shouldAggregate) {
        // Do not proceed when it has not been initialized.
        boolean isAvailable = LocationUtils.isLibraryAvailable(context);
        if(!isAvailable) {
            return;
        }

        // Unless forced, ignore a location close in time and distance to the last one.
        boolean ignoreLocation = false;
        // Throttling applies only when the call is not forced and some geo-areas are registered.
        // Otherwise every location is handled.
        if (!force && GeoAreaManager.getInstance(context).hasGeoAreas()) {
            Location oldLocation = sLastLocation;
            // A null location, or the absence of a previous one, is never ignored.
            if (location != null && oldLocation != null) {
                // time-lapsed
                boolean isOverTwelveHours = false;
                // Uses the previous location's fix time, not the time it was handled. A time of 0
                // skips the age check, so only distance decides.
                long lastSendTime = oldLocation.getTime();
                // 43200 seconds is 12 hours.
                long second = 43200L;
                if (0L < lastSendTime && 0L < second) {
                    Date nowDate = new Date();
                    long millis = TimeUnit.SECONDS.toMillis(second);
                    // 一定時間以上経過しているか
                    isOverTwelveHours = nowDate.getTime() - lastSendTime > millis;
                }
                // Whether moved from the previous location.
                float[] results = new float[1];
                // distanceBetween gives metres, so a location within 3000 m (3 km) of the last one
                // counts as the same.
                Location.distanceBetween(location.getLatitude(),
                        location.getLongitude(),
                        oldLocation.getLatitude(),
                        oldLocation.getLongitude(),
                        results);

                // true if it is the same location.
                boolean isSameLocation = results[0] <= 3000.0F;
                // Ignore if it is within a certain distance and a certain time.
                ignoreLocation = !isOverTwelveHours && isSameLocation;
            }
        }

        // The last location is updated only for handled locations, so distance is measured from
        // the last handled one, not the last received one.
        if (!ignoreLocation) {
            // Load nearby geo-areas
            List<GeoArea> areas = NearbySpotStore.getNearbyRecords(context, location);

            // Keep the last location information.
            sLastLocation = location;

            broadcastLocation(context, areas, location);

            // Register the geo-areas.
            GeoAreaManager.getInstance(context).updateGeoAreas(areas);
        }

        // Aggregation runs even when the location was ignored.
        if (shouldAggregate) {
            GeoAreaManager.getInstance(context).aggregate();
        }
    }

    private static void broadcastLocation(Context context, List<GeoArea> areas, Location location) {
        // Broadcasts only when the debug meta-data flag is set. If the area list is not
        // Serializable, the cast throws, the exception is caught and nothing is broadcast.
        if (context != null && MetaDataFlags.isDebugGeoAreaKey(context)) {
            try {
                Intent intent = new Intent();
                intent.setAction("jp.evvetro.location.android.PP_GEO_AREA_ACTION");
                intent.putExtra("pp_geo_area_location_list", location);
                intent.putExtra("pp_geo_area_list", (Serializable) areas);
                context.sendBroadcast(intent);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Location monitoring is executed regardless of geo-area.
     * @param context application's context
     * @param location The current location.
     * @return true if the update was processed.
     */
    public static boolean handleForcedLocation(Context context, Location location){
        // Skips the time and distance throttle but still needs at least one geo-area in the
        // provider. A null context or a missing provider counts as none.
        boolean isAvailable = LocationUtils.isLibraryAvailable(context);
        if(!isAvailable) {
            return false;
        }

        // Execute the update when any geo-area is registered.
        boolean processed = false;
        int geoAreaCount;
        if (context == null) {
            geoAreaCount = 0;
        } else {
            GeoAreaProvider geoAreaProvider = CheckerFactory.getGeoAreaProvider(context);
            geoAreaCount = geoAreaProvider == null ? 0 : geoAreaProvider.getGeoAreaCount(context);
        }
        // Also sets the last location, so the next normal update is throttled against this one. It
        // runs aggregateChecking rather than aggregate.
        if(geoAreaCount != 0){
            // Load nearby geo-areas
            List<GeoArea> areas = NearbySpotStore.getNearbyRecords(context, location);

            // Keep the last location information.
            sLastLocation = location;

            broadcastLocation(context, areas, location);

            // Register the geo-areas.
            GeoAreaManager.getInstance(context).updateGeoAreas(areas);
            // aggregate checking events
            GeoAreaManager.getInstance(context).aggregateChecking();
            processed = true;
        }
        return processed;
    }

    /**
     * Clears the geo-area data and the geo session data.
     *
     * @param context Application context.
     */
    public static void clearGeoAreas(Context context) {
        boolean isAvailable = LocationUtils.isLibraryAvailable(context);
        if(!isAvailable) {
            return;
        }

        // Clear geo-area data
        GeoAreaManager.getInstance(context).clear();
        // clear must run before the release so it acts on the instance that holds the data.
        GeoAreaManager.releaseInstance();

        // Clear geo session data
        GeoSessionStore.clearGeoSessions(context);
    }
}
