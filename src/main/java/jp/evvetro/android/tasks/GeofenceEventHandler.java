/*
 * Reconciles a geofencing event's triggering location with polygon geo-areas, producing AT and
 * LEFT results, events and sessions. A first pass walks every stored polygon session and checks
 * the location against the area saved with it. That keeps the session when the location is inside
 * and ends it through `handleLeftPolygon` when outside. A second pass loads the areas near the
 * location from the providers and closes each polygon. It then opens a session, saves an AT result
 * and sends the enter event for a containing area that has none. Sessions live in
 * `GeoSessionStore` keyed by area ID; new entries also depend on `ProcessingLock` being unlocked
 * and call release on it afterwards.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.GeofencingEvent;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.evvetro.android.PPGeoAreaPolygon;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.obfuscated.factory.CheckerFactory;
import jp.evvetro.android.obfuscated.file.DateUtils;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaCoordinate;
import jp.evvetro.android.obfuscated.permission.PermissionChecker;
import jp.evvetro.android.obfuscated.provider.GeoAreaPointProvider;
import jp.evvetro.android.obfuscated.provider.GeoAreaProvider;
import jp.evvetro.android.obfuscated.provider.GeoAreaTagProvider;
import jp.evvetro.android.obfuscated.session.GeoAreaGeometry;
import jp.evvetro.android.obfuscated.session.GeoAreaSessionRecord;
import jp.evvetro.android.obfuscated.session.GeoPolygonSession;
import jp.evvetro.android.obfuscated.session.GeoSessionStore;
import jp.evvetro.android.obfuscated.store.GeoAreaResultStore;

public final class GeofenceEventHandler extends GeoAreaTaskBase {

    /**
     * Handle geofencing event
     * @param context application's context
     * @param event event
     * @return true when the location is in a geo-area that has no session yet
     */
    public static boolean handleGeofencingEvent(Context context, GeofencingEvent event){
        // Suspend the task for geofence when the permissionChecker is denied.
        if(!PermissionChecker.isPermitted(context)) {
            // Without permission, no stored session is checked and no area is loaded.
            return false;
        }

        Location location = event.getTriggeringLocation();

        // Checking stored sessions first means an area the provider no longer returns near this
        // location can still produce a LEFT event.
        List<GeoPolygonSession> sessions = GeoSessionStore.loadAllGeoPolygonSessions(context);
        if(sessions != null && context != null) {
            for (GeoPolygonSession geoPolygonSession : sessions) {
                GeoArea geoArea = geoPolygonSession.getArea();
                if (geoArea != null) {
                    // The session is reloaded by the area's ID. It is written back when the
                    // location is inside and handed to `handleLeftPolygon` when outside.
                    GeoPolygonSession session = GeoSessionStore
                            .loadGeoPolygonSession(context, String.valueOf(geoArea.id));
                    // The containment test uses the coordinates stored with the session's area,
                    // not fresh provider data.
                    if (GeoAreaGeometry.containsLocation(geoArea.coordinates, location)) {
                        GeoSessionStore.saveGeoPolygonSession(context, session);
                    }else {
                        handleLeftPolygon(context, geoArea, session);
                    }
                }
            }
        }

        // Load the geo-areas around the location with their tags and coordinates
        List<GeoArea> geoAreas = null;
        GeoAreaProvider geoAreaProvider = CheckerFactory.getGeoAreaProvider(context);
        if (geoAreaProvider != null) {
            geoAreas = geoAreaProvider.findGeoAreas(context, location);
            if (geoAreas != null && geoAreas.size() != 0) {
                GeoAreaTagProvider tagProvider = CheckerFactory.getTagProvider(context);
                GeoAreaPointProvider pointProvider = CheckerFactory.getPointProvider(context);
                // If either the tag provider or the point provider is unavailable, every found
                // area is dropped, so no enter can happen and the method returns false.
                if (tagProvider != null && pointProvider != null) {
                    for (GeoArea geoArea : geoAreas) {
                        geoArea.tags = tagProvider.getTags(context, geoArea.id);
                        geoArea.coordinates = pointProvider.getCoordinates(context, geoArea.id);
                    }
                } else {
                    geoAreas = null;
                }
            } else {
                geoAreas = null;
            }
        }
        if(geoAreas != null && geoAreas.size() > 0){
            for (GeoArea geoArea : geoAreas) {
                List<GeoAreaCoordinate> coordinates = geoArea.coordinates;
                // Areas without coordinates cannot be tested for containment and are skipped.
                if(coordinates == null || coordinates.size() == 0){
                    continue;
                }

                GeoPolygonSession session = GeoSessionStore
                        .loadGeoPolygonSession(context, String.valueOf(geoArea.id));

                // Appends the first vertex to close the ring, e.g. A,B,C becomes A,B,C,A. This
                // mutates `geoArea.coordinates`, so the closed list is also what `buildPolygon`
                // and `saveGeoPolygonSessionAt` receive.
                coordinates.add(coordinates.get(0));

                if (GeoAreaGeometry.containsLocation(coordinates, location)) {
                    if (session == null) {
                        // check PP Library initialize process lock
                        if (!ProcessingLock.getInstance(context).isLocked()) {
                            String geoAreaID = String.valueOf(geoArea.id);
                            // handle enter
                            Date endTime = new Date();
                            String geoAreaSessionID = UUID.randomUUID().toString();
                            // A fresh entry has one Date as both start and end, and a dwell time
                            // of 0.
                            PPGeoAreaResult result = new PPGeoAreaResult(
                                    geoAreaSessionID,
                                    endTime,
                                    endTime,
                                    0,
                                    PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT,
                                    buildPolygon(context, geoAreaID, geoArea)
                            );
                            // When `buildPolygon` yields null, nothing is saved or sent, and the
                            // lock is not released.
                            if (result != null && result.getPpGeoArea() != null) {
                                // save result
                                GeoAreaResultStore.saveAtResult(context, result);

                                // Send PP_GEO_AREA_AT Event
                                sendEnterNotification(context, geoAreaID, result);

                                // session data
                                GeoSessionStore.saveGeoPolygonSessionAt(
                                        context,
                                        geoAreaID,
                                        result.getGeoAreaSessionID(),
                                        result.getStartTime(),
                                        geoArea);

                                // release process lock
                                ProcessingLock.getInstance(context).release();
                            }
                        }
                        // Returns true as soon as a containing area without a session is found,
                        // whether or not the lock allowed processing. Areas later in the list are
                        // not examined in this call.
                        return true;
                    }
                    // Already inside with an open session: the session is written back and no
                    // event is sent.
                    GeoSessionStore.saveGeoPolygonSession(context, session);
                } else if(session != null){
                    // Outside an area that still has a session, so it is closed with a LEFT
                    // result.
                    handleLeftPolygon(context, geoArea, session);
                }
            }
            // Reached when no containing area without a session was found among the loaded areas.
            return false;
        }

        return false;
    }

    /**
     * Handle LEFT of the area
     * @param context application's context
     * @param geoArea geo-area
     * @param info session info
     */
    private static void handleLeftPolygon(Context context,
                                          GeoArea geoArea,
                                          GeoAreaSessionRecord info) {
        // The result uses the session's own geo-area ID rather than `geoArea.id`, and that ID is
        // also the one sent in the LEFT event.
        PPGeoAreaResult result = createPolygonLeftResult(
                context,
                info.getGeoAreaId(),
                geoArea,
                info);
        if (result.getPpGeoArea() != null) {
            // save result
            GeoAreaResultStore.saveLeftResult(context, result);

            // Send GEO_AREA_LEFT EVent
            sendLeaveNotification(context, info.getGeoAreaId(), result);
        }

        // The session is deleted even when the polygon could not be built and no LEFT result was
        // sent.
        GeoSessionStore.deleteGeoPolygonSession(context, info.getSessionId());
    }

    /**
     * Create left result of geo-area polygon
     * @param context application's context
     * @param geoAreaID geo-area ID
     * @param geoArea geo-area
     * @param info session information
     * @return result
     */
    private static PPGeoAreaResult createPolygonLeftResult(Context context,
                                                           String geoAreaID,
                                                           GeoArea geoArea,
                                                           GeoAreaSessionRecord info) {
        Date endTime = new Date();
        Date startTime = null;
        String geoAreaSessionId = null;
        long dwellTime = 0;

        // Without a session, a LEFT result still gets a random session ID and zero dwell time.
        // With one, the dwell time comes from `DateUtils.diffMillis` of now and the start time
        // parsed in the "yyyy/MM/dd HH:mm:ss.SSS" pattern.
        if (info == null) {
            // create geo-area session data
            startTime = new Date();
            geoAreaSessionId = UUID.randomUUID().toString();
        }else {
            geoAreaSessionId = info.getSessionId();
            try {
                // On a parse failure, only `Logger.error` is called and `startTime` stays null.
                startTime = DateUtils.parseDate(info.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
            } catch (Exception e) {
                e.getLocalizedMessage();
                Logger.error();
            }
            dwellTime = DateUtils.diffMillis(endTime, startTime);
        }

        return new PPGeoAreaResult(
                geoAreaSessionId,
                startTime,
                endTime,
                dwellTime,
                PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_LEFT,
                buildPolygon(context, geoAreaID, geoArea)
        );
    }

    /**
     * Build the geo-area polygon from the geo-area.
     * @param context application's context.
     * @param geoAreaID geo-area ID.
     * @param geoArea geo-area
     * @return The {@link jp.evvetro.android.PPGeoAreaPolygon} object, or null.
     */
    private static PPGeoAreaPolygon buildPolygon(Context context,
                                                 String geoAreaID,
                                                 GeoArea geoArea) {
        PPGeoAreaPolygon geoAreaPolygon = null;

        // Returns null for an empty ID, a null context or a null area. Null tag or coordinate
        // lists become empty lists through `toTags` and `toLocations`.
        if (TextUtils.isEmpty(geoAreaID) || null == context || geoArea == null) {
            return geoAreaPolygon;
        }

        // Each vertex becomes a `Location` whose provider name is the geo-area ID.
        geoAreaPolygon = new PPGeoAreaPolygon(
                geoAreaID,
                geoArea.name,
                toTags(geoArea.tags),
                toLocations(geoAreaID, geoArea.coordinates)
        );

        return geoAreaPolygon;
    }
}
