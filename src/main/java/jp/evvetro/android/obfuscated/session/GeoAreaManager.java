/*
 * Turns a list of geo-areas into Play services geofences, all routed to one service PendingIntent,
 * and remembers the ids it registered. updateGeoAreas clears the previous set first, then builds
 * the fences, registers them in one request and records their ids only if that call does not
 * throw. clear removes fences by PendingIntent, not by id. updateGeoAreas, clear and hasGeoAreas
 * share registeredIds under the object's lock. aggregate and aggregateChecking only forward to the
 * event sender.
 */
package jp.evvetro.android.obfuscated.session;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.evvetro.android.geoarea.service.PPGeoAreaService;
import jp.evvetro.android.obfuscated.dispatch.LocationEventSender;
import jp.evvetro.android.obfuscated.error.ExceptionUtils;
import jp.evvetro.android.obfuscated.file.LocationUtils;
import jp.evvetro.android.obfuscated.model.GeoArea;

/**
 * Registers the geofences of the nearby geo-areas with Play services; their transitions start
 * PPGeoAreaService. A circle's fence id is its area id, a polygon's is "PolyGeoArea" + its area
 * id (a fence around its outline box), and "PolyGeoAreaLarge" is a 3 km fence around the last
 * known position, whose exit asks for a new look at the areas around.
 */
public final class GeoAreaManager {
    private static final float LARGE_RADIUS = 3000f;
    private static GeoAreaManager instance;

    private final Context context;
    /**
     * Ids of the fences last handed to addGeofences. When it is empty, nothing counts as
     * registered and clear skips the remove call.
     */
    private final List<String> registeredIds = new ArrayList<>();

    private GeoAreaManager(Context context) {
        this.context = context;
    }

    public static synchronized GeoAreaManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, not the caller's own context. Contexts passed on
            // later calls are ignored until releaseInstance.
            instance = new GeoAreaManager(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        instance = null;
    }

    public synchronized boolean hasGeoAreas() {
        return !registeredIds.isEmpty();
    }

    private PendingIntent pendingIntent() {
        Intent intent = new Intent(context, PPGeoAreaService.class);
        // Request code 0 and the same intent give an equal PendingIntent on every call, so
        // removeGeofences with it removes every fence added with it. The intent is mutable so the
        // location service can add the transition details to it.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    private static Geofence fence(String id, double latitude, double longitude, float radius) {
        return new Geofence.Builder().setRequestId(id)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    /** Replaces the registered fences by those of the given areas. */
    public synchronized void updateGeoAreas(List<GeoArea> areas) {
        clear();
        if (areas == null || areas.isEmpty()) {
            return;
        }
        // Keyed by fence id, so a repeated area id keeps one fence, the later one, while the map
        // keeps the areas' order.
        Map<String, Geofence> fences = new LinkedHashMap<>();
        for (GeoArea area : areas) {
            // Shape type 2 gets a circle centred on the middle of its outline box. The radius is
            // the distance from that centre to the north-east corner, at least 100 m. For example,
            // a box 0.01° of latitude high and 0° wide at the equator gives about 556 m.
            if (area.shapeType == 2) {
                double lat = (area.southWestLat + area.northEastLat) / 2;
                double lon = (area.southWestLon + area.northEastLon) / 2;
                float[] half = new float[1];
                Location.distanceBetween(lat, lon, area.northEastLat, area.northEastLon, half);
                fences.put("PolyGeoArea" + area.id, fence("PolyGeoArea" + area.id, lat, lon, Math.max(half[0], 100f)));
            } else if (area.coordinates != null && !area.coordinates.isEmpty()) {
                String id = String.valueOf(area.id);
                fences.put(id, fence(id, area.coordinates.get(0).latitude, area.coordinates.get(0).longitude, area.coordinates.get(0).radius));
            }
        }
        Location last = LocationUtils.getBestLastKnownLocation(context);
        if (last != null) {
            // Re-added on every update around the freshest known position, so moving 3 km away
            // from it produces an exit transition. With no known position, this fence is skipped.
            fences.put("PolyGeoAreaLarge", fence("PolyGeoAreaLarge", last.getLatitude(), last.getLongitude(), LARGE_RADIUS));
        }
        try {
            // INITIAL_TRIGGER_ENTER makes Play services report an enter at once for fences the
            // device is already inside.
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofences(new ArrayList<>(fences.values())).build();
            LocationServices.getGeofencingClient(context).addGeofences(request, pendingIntent());
            // Ids are recorded once addGeofences returns without throwing. The outcome of the
            // returned task is not checked here.
            registeredIds.addAll(fences.keySet());
        } catch (RuntimeException | LinkageError e) {
            LocationEventSender.reportError(context, ExceptionUtils.toErrorInfo(e));
        }
    }

    /** Sends the stored location history. */
    public void aggregate() {
        LocationEventSender.flushLocationHistory(context);
    }

    /** Sends the stored history of locations being checked. */
    public void aggregateChecking() {
        LocationEventSender.flushToBeLocationHistory(context);
    }

    public synchronized void clear() {
        if (registeredIds.isEmpty()) {
            return;
        }
        // The ids are dropped before the remove call, so even a failed removal leaves hasGeoAreas
        // false.
        registeredIds.clear();
        try {
            LocationServices.getGeofencingClient(context).removeGeofences(pendingIntent());
        } catch (RuntimeException | LinkageError e) {
            LocationEventSender.reportError(context, ExceptionUtils.toErrorInfo(e));
        }
    }
}
