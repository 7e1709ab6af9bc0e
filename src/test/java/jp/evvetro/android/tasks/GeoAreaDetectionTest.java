/*
 * Drives geo-area detection for a circle and a polygon area that NearbySpotStore saves before each
 * test. The circle test hands a geofence transition to PPGeoAreaService the way Play services
 * delivers it, then waits for a new broadcast and for the geo-area thread. The polygon test calls
 * GeofenceEventHandler directly with a GeofencingEvent. Results are read from the newest broadcast
 * with the AT or LEFT action. Sessions are read from GeoSessionStore, and each session must keep
 * its id from entering to leaving and be gone afterwards.
 */
package jp.evvetro.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.PPGeoAreaCircle;
import jp.evvetro.android.PPGeoAreaListener;
import jp.evvetro.android.PPGeoAreaPolygon;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.geoarea.service.PPGeoAreaService;
import jp.evvetro.android.obfuscated.database.NearbySpotStore;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaCoordinate;
import jp.evvetro.android.obfuscated.model.GeoAreaTag;
import jp.evvetro.android.obfuscated.session.GeoSessionStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GeoAreaDetectionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds one point of an area. Polygon corners get radius 0, and the circle's centre gets 200.
     */
    private static GeoAreaCoordinate point(int areaId, double lat, double lon, int radius) {
        GeoAreaCoordinate c = new GeoAreaCoordinate();
        c.areaId = areaId;
        c.name = "p";
        c.latitude = lat;
        c.longitude = lon;
        c.radius = radius;
        return c;
    }

    /**
     * Builds an area with exactly one tag, whose value is tagId and whose name is "tag" plus
     * tagId. The lists are wrapped in ArrayList because the lists from Arrays.asList have a fixed
     * size.
     */
    private static GeoArea area(int id, String name, int shapeType, String tagId, GeoAreaCoordinate... points) {
        GeoArea area = new GeoArea();
        area.id = id;
        area.name = name;
        area.shapeType = shapeType;
        GeoAreaTag tag = new GeoAreaTag();
        tag.areaId = id;
        tag.name = "tag" + tagId;
        tag.value = tagId;
        area.tags = new ArrayList<>(Arrays.asList(tag));
        area.coordinates = new ArrayList<>(Arrays.asList(points));
        return area;
    }

    @Before
    public void saveAreas() {
        // Area 12 is a circle (shape 1) of radius 200. Area 30 is a square polygon (shape 2) from
        // 35.0 to 35.1 latitude and 139.0 to 139.1 longitude, with its outline box set to the same
        // bounds.
        GeoArea circle = area(12, "Station", 1, "7", point(12, 35.6580, 139.7016, 200));
        GeoArea polygon = area(30, "Park", 2, "9",
                point(30, 35.0, 139.0, 0), point(30, 35.0, 139.1, 0), point(30, 35.1, 139.1, 0), point(30, 35.1, 139.0, 0));
        polygon.southWestLat = 35.0;
        polygon.southWestLon = 139.0;
        polygon.northEastLat = 35.1;
        polygon.northEastLon = 139.1;
        // Asserting the save makes a storage failure show up here rather than as a missing area
        // later.
        assertTrue(NearbySpotStore.saveNearbyRecords(app, Arrays.asList(circle, polygon)));
    }

    /**
     * Walks the broadcasts from newest to oldest and returns the EXTRA_RESULT of the first one
     * with the given action, or null.
     */
    private PPGeoAreaResult lastResult(String action) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (action.equals(intents.get(i).getAction())) {
                return intents.get(i).getParcelableExtra(PPGeoAreaListener.EXTRA_RESULT);
            }
        }
        return null;
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Debug")) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The intent carries only the transition and the triggering location. In the tests, 1 and 2
     * are Geofence.GEOFENCE_TRANSITION_ENTER and EXIT.
     */
    private static GeofencingEvent event(int transition, double lat, double lon) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lon);
        Intent intent = new Intent();
        intent.putExtra("com.google.android.location.intent.extra.transition", transition);
        intent.putExtra("com.google.android.location.intent.extra.triggering_location", location);
        return GeofencingEvent.fromIntent(intent);
    }

    /** A geofence transition as Play services hands it to PPGeoAreaService; waits for its result. */
    private PPGeoAreaResult transition(int transition, String fenceId, String action) throws InterruptedException {
        Location location = new Location("fused");
        location.setLatitude(35.6580);
        location.setLongitude(139.7016);
        ArrayList<byte[]> fences = new ArrayList<>();
        // A circular fence with request id fenceId, centred on area 12's point with radius 200, is
        // serialized into the byte list the geofence_list extra holds.
        fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) new Geofence.Builder().setRequestId(fenceId)
                .setCircularRegion(35.6580, 139.7016, 200).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build()));
        Intent intent = new Intent(app, PPGeoAreaService.class);
        intent.putExtra("com.google.android.location.intent.extra.transition", transition);
        intent.putExtra("com.google.android.location.intent.extra.geofence_list", fences);
        intent.putExtra("com.google.android.location.intent.extra.triggering_location", location);
        // The broadcast count is taken first. The loop then waits up to 200 rounds of 50 ms for a
        // new broadcast, idling the main looper in each round.
        int before = shadowOf(app).getBroadcastIntents().size();
        Robolectric.buildService(PPGeoAreaService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 200 && shadowOf(app).getBroadcastIntents().size() == before; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the service's work is under way on the geo-area thread: wait for it to finish
        CountDownLatch done = new CountDownLatch(1);
        // The countDown runs only after the work already posted to the geo-area thread, so the
        // result is complete when lastResult reads it.
        HandlerThreadManager.getInstance(app).postToGeoAreaThread(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return lastResult(action);
    }

    @Test
    public void circleAreaIsEnteredOncePerSessionAndLeft() throws Exception {
        // The first enter of fence "12" reports AT with the circle's name, radius, centre and tag
        // "7".
        PPGeoAreaResult at = transition(Geofence.GEOFENCE_TRANSITION_ENTER, "12", PPGeoAreaListener.ACTION_AT);
        assertNotNull(at);
        PPGeoAreaCircle circle = (PPGeoAreaCircle) at.getPpGeoArea();
        assertEquals("Station", circle.getGeoAreaName());
        assertEquals(200, circle.getRadius());
        assertEquals(35.6580, circle.getCenter().getLatitude(), 1e-9);
        assertEquals("7", circle.getTags().get(0).getTagId());
        // the app's receiver gets it and asks for the tag's notification
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("didReceiveExtraDataNotifications Return Notification List:[7:geoarea_tag_id]"));
        // and the SDK shows it
        assertEquals(1, shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).size());

        // a second enter within the session is not reported again
        assertFalse(CircleGeoAreaHandler.enterCircleGeoArea(app, "12"));

        PPGeoAreaResult left = transition(Geofence.GEOFENCE_TRANSITION_EXIT, "12", PPGeoAreaListener.ACTION_LEFT);
        // Leaving gives the LEFT status with the session id from AT, and removes the stored
        // session.
        assertEquals(PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_LEFT, left.getStatus());
        assertEquals(at.getGeoAreaSessionID(), left.getGeoAreaSessionID());
        assertNull(GeoSessionStore.loadGeoSession(app, "12"));

        // an unknown area gives no session
        assertFalse(CircleGeoAreaHandler.enterCircleGeoArea(app, "99"));
    }

    @Test
    public void polygonAreaIsEnteredAndLeftFromItsStoredSession() {
        // without location permission nothing is detected
        assertFalse(GeofenceEventHandler.handleGeofencingEvent(app, event(1, 35.05, 139.05)));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // The point 35.05, 139.05 lies inside the square, so entering returns true and broadcasts
        // AT. The stored polygon session keeps the area's coordinates.
        assertTrue(GeofenceEventHandler.handleGeofencingEvent(app, event(1, 35.05, 139.05)));
        PPGeoAreaResult at = lastResult(PPGeoAreaListener.ACTION_AT);
        PPGeoAreaPolygon polygon = (PPGeoAreaPolygon) at.getPpGeoArea();
        assertEquals("Park", polygon.getGeoAreaName());
        assertEquals("9", polygon.getTags().get(0).getTagId());
        assertNotNull(GeoSessionStore.loadGeoPolygonSession(app, "30").getArea().coordinates);

        // still inside: the session stays and no second AT comes
        assertFalse(GeofenceEventHandler.handleGeofencingEvent(app, event(1, 35.06, 139.06)));
        assertNotNull(GeoSessionStore.loadGeoPolygonSession(app, "30"));

        // outside the outline box the area comes only from the stored session
        assertFalse(GeofenceEventHandler.handleGeofencingEvent(app, event(2, 35.5, 139.5)));
        // The LEFT result carries AT's session id and the area's name, and the polygon session is
        // removed afterwards.
        PPGeoAreaResult left = lastResult(PPGeoAreaListener.ACTION_LEFT);
        assertEquals(at.getGeoAreaSessionID(), left.getGeoAreaSessionID());
        assertEquals("Park", left.getPpGeoArea().getGeoAreaName());
        assertNull(GeoSessionStore.loadGeoPolygonSession(app, "30"));
    }
}
