/*
 * Turns enter and leave signals for a circular geo-area into stored results, events and session
 * records. On enter, `enterCircleGeoArea` runs only while `ProcessingLock` is unlocked. It loads
 * any session for the area, builds an AT result and, for a first entry, saves that result, sends
 * the enter event, records a new session and calls release on the lock. On leave,
 * `leaveCircleGeoArea` builds a LEFT result from the stored session, saves and sends it when the
 * circle could be built, and then deletes the session. Both paths share `GeoSessionStore` state
 * keyed by geo-area ID, and both use `buildCircle` to load the area's name, tags and centre
 * through the providers.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.evvetro.android.PPGeoAreaCircle;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.PPGeoAreaTag;
import jp.evvetro.android.obfuscated.dispatch.LocationEventSender;
import jp.evvetro.android.obfuscated.factory.CheckerFactory;
import jp.evvetro.android.obfuscated.file.DateUtils;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.provider.GeoAreaPointProvider;
import jp.evvetro.android.obfuscated.provider.GeoAreaProvider;
import jp.evvetro.android.obfuscated.provider.GeoAreaTagProvider;
import jp.evvetro.android.obfuscated.session.GeoAreaSessionRecord;
import jp.evvetro.android.obfuscated.session.GeoSessionStore;
import jp.evvetro.android.obfuscated.store.GeoAreaResultStore;
import jp.evvetro.android.obfuscated.error.ExceptionUtils;

public final class CircleGeoAreaHandler extends GeoAreaTaskBase {
    /**
     * Returns true only when a new session was opened for an area with no stored session; it
     * returns false when the lock is held, when the circle cannot be built, or when a session
     * already exists.
     */
    public static boolean enterCircleGeoArea(Context context, String geoAreaID) {
        boolean isProcessed = false;

        // check PP Library initialize process lock
        if (!ProcessingLock.getInstance(context).isLocked()) {
            GeoAreaSessionRecord info = GeoSessionStore.loadGeoSession(context, geoAreaID);
            PPGeoAreaResult result = createEnterResult(context, geoAreaID, info);
            // When `buildCircle` returns null (for example an ID that is not numeric or a provider
            // that is missing), nothing is saved, sent or recorded, and the lock is not touched.
            if (result != null && result.getPpGeoArea() != null) {
                if (info == null) {
                    // save result
                    GeoAreaResultStore.saveAtResult(context, result);

                    // Send GEO_AREA_AT Event
                    sendEnterNotification(context, geoAreaID, result);

                    // session data
                    GeoSessionStore.saveGeoSessionAt(context,
                            geoAreaID, result.getGeoAreaSessionID(), result.getStartTime());
                    isProcessed = true;

                    // release process lock
                    ProcessingLock.getInstance(context).release();
                }else {
                    // The area was already entered, so no AT event is sent and the loaded record
                    // is written back through `saveGeoSession`.
                    GeoSessionStore.saveGeoSession(context, info);
                }
            }
        }

        return isProcessed;
    }

    /**
     * Builds an AT result whose dwell time is 0 for a new session. For an existing session, the
     * dwell time comes from `DateUtils.diffMillis` of now and the stored start time.
     */
    private static PPGeoAreaResult createEnterResult(Context context, String geoAreaID, GeoAreaSessionRecord info) {

        Date endTime = new Date();
        Date startTime = null;
        String geoAreaSessionId = null;
        long dwellTime = 0;

        // A missing session gets a random UUID and a start time taken at this call; the end time
        // is a separate Date taken just before, so both are "now".
        if (info == null) {
            // create geo-area session data
            startTime = new Date();
            geoAreaSessionId = UUID.randomUUID().toString();

        }else {
            // return geo-area session
            geoAreaSessionId = info.getSessionId();
            try {
                // The stored start time must match the pattern "yyyy/MM/dd HH:mm:ss.SSS". If
                // parsing throws, the error is reported and `startTime` stays null going into
                // `diffMillis`.
                startTime = DateUtils.parseDate(info.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
            } catch (Exception e) {
                LocationEventSender.reportError(
                        context,
                        ExceptionUtils.toErrorInfo(e));
            }
            dwellTime = DateUtils.diffMillis(endTime, startTime);
        }

        return new PPGeoAreaResult(
                geoAreaSessionId,
                startTime,
                endTime,
                dwellTime,
                PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT,
                buildCircle(context, geoAreaID)
        );
    }

    /**
     * Sends LEFT even when no session is stored, in which case the result has a fresh session ID
     * and zero dwell time.
     */
    public static void leaveCircleGeoArea(Context context, String geoAreaID) {
        GeoAreaSessionRecord info = GeoSessionStore.loadGeoSession(context, geoAreaID);

        PPGeoAreaResult result = createLeftResult(context, geoAreaID, info);

        // A null circle means the area could not be loaded, so no LEFT result is saved or sent.
        // The session deletion below still runs.
        if (result.getPpGeoArea() != null) {
            // save results
            GeoAreaResultStore.saveLeftResult(context, result);

            sendLeaveNotification(context, geoAreaID, result);
        }

        if (info != null) {
            GeoSessionStore.deleteGeoSession(context, info.getSessionId());
        }
    }

    /**
     * Same derivation as `createEnterResult`, but with LEFT status. A parse failure here is only
     * logged through `Logger.error`, not reported.
     */
    private static PPGeoAreaResult createLeftResult(Context context, String geoAreaID, GeoAreaSessionRecord info) {
        Date endTime = new Date();
        Date startTime = null;
        String geoAreaSessionId = null;
        long dwellTime = 0;

        if (info == null) {
            // create geo-area session data
            startTime = new Date();
            geoAreaSessionId = UUID.randomUUID().toString();
        }else {
            // return geo-area session
            geoAreaSessionId = info.getSessionId();
            try {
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
                buildCircle(context, geoAreaID)
        );
    }

    /**
     * Returns null for an empty ID, a null context, an ID that does not parse as an int (e.g. "12"
     * → 12, but "a1" → null), or when any of the three providers is unavailable.
     */
    private static PPGeoAreaCircle buildCircle(Context context, String geoAreaID) {
        PPGeoAreaCircle circle = null;

        if (TextUtils.isEmpty(geoAreaID) || null == context) {
            return circle;
        }

        int id = 0;
        try {
            id = Integer.valueOf(geoAreaID);
        }catch (NumberFormatException nf) {
            return null;
        }
        String geoAreaName = null;
        List<PPGeoAreaTag> tagList = new ArrayList<>();
        Location location = null;
        int radius = 0;

        // Load the geo-area with its tags and coordinates
        GeoArea geoArea = null;
        GeoAreaProvider geoAreaProvider = CheckerFactory.getGeoAreaProvider(context);
        // Tags and coordinates are written onto the loaded `GeoArea` model. A missing tag or point
        // provider discards the whole area rather than returning a partial one.
        if (geoAreaProvider != null) {
            geoArea = geoAreaProvider.getGeoArea(context, id);
            if (geoArea != null) {
                GeoAreaTagProvider tagProvider = CheckerFactory.getTagProvider(context);
                if (tagProvider == null) {
                    geoArea = null;
                } else {
                    geoArea.tags = tagProvider.getTags(context, id);
                    GeoAreaPointProvider pointProvider = CheckerFactory.getPointProvider(context);
                    if (pointProvider == null) {
                        geoArea = null;
                    } else {
                        geoArea.coordinates = pointProvider.getCoordinates(context, id);
                    }
                }
            }
        }
        if (geoArea != null) {
            geoAreaName = geoArea.name;
            // Set Tag
            tagList = toTags(geoArea.tags);
            // Set radius and location
            List<Location> locations = toLocations(geoAreaID, geoArea.coordinates);
            // The first coordinate is taken as the circle's centre and supplies the radius. With
            // no coordinates, the circle is still built, with a null location and radius 0.
            if (locations != null
                    && locations.size() > 0) {
                location = locations.get(0);
                radius = geoArea.coordinates.get(0).radius;
            }

            circle = new PPGeoAreaCircle(
                    geoAreaID, geoAreaName, tagList, location, radius);
        }

        return circle;
    }
}
