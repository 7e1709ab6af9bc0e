/*
 * Handles geofence transition intents delivered to an IntentService. onHandleIntent posts the work
 * to a shared background thread, where the intent is parsed into a geofencing event and sent to
 * enter or exit handling according to its transition. Both paths pass each triggering request ID
 * that does not contain "PolyGeoArea" to the circle area handler, and pass the whole event to the
 * polygon geofence handler. They may then feed the triggering location into polygon detection. On
 * enter, a cooperation log of type 2 is sent when a circle or polygon handler reports a hit, and
 * any failure there is reported instead of thrown.
 */
package jp.evvetro.android.geoarea.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.obfuscated.dispatch.LocationEventSender;
import jp.evvetro.android.obfuscated.error.ExceptionUtils;
import jp.evvetro.android.obfuscated.polygon.PolygonDetectManager;
import jp.evvetro.android.tasks.CircleGeoAreaHandler;
import jp.evvetro.android.tasks.GeofenceEventHandler;
import jp.evvetro.android.tasks.HandlerThreadManager;
import jp.evvetro.android.tasks.LocationUpdateHandler;
import jp.evvetro.android.tasks.ProcessingLock;

public class PPGeoAreaService extends IntentService {

    public PPGeoAreaService() {
        super(PPGeoAreaService.class.getSimpleName());
    }

    private void geofenceEnter(GeofencingEvent geofencingEvent) {
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        if(triggeringGeofences == null || triggeringGeofences.size() == 0) {
            return;
        }

        // Polygon detection is on by default, and only a trigger whose ID is exactly
        // "PolyGeoAreaLarge" turns it off. For example, IDs {"PolyGeoAreaLarge","shop1"} skip
        // detection while {"PolyGeoArea1"} keep it. The circle flag is OR-accumulated, so a single
        // circle hit among several geofences is enough to send the log.
        boolean isPolygonGeoFencingFlag = true;
        boolean isCircleGeoFencingFlag = false;
        for (Geofence geofence : triggeringGeofences) {
            String requestIdFromGeofence = geofence.getRequestId();
            if(TextUtils.isEmpty(requestIdFromGeofence)) {
                continue;
            }

            if (requestIdFromGeofence.contains("PolyGeoArea")) {
                if(requestIdFromGeofence.equals("PolyGeoAreaLarge")) {
                    isPolygonGeoFencingFlag = false;
                }
                continue;
            }
            isCircleGeoFencingFlag |= CircleGeoAreaHandler.enterCircleGeoArea(getApplicationContext(), requestIdFromGeofence);
        }

        // ポリゴンジオフェンスの処理
        boolean isPolygonGeoFencingData = GeofenceEventHandler.handleGeofencingEvent(getApplicationContext(), geofencingEvent);

        // ポリゴン発動手順を開始する
        if (ProcessingLock.getInstance(getApplicationContext()).isLocked()) {
            // While the processing lock is held, polygon detection is reset instead of started
            // with the new location.
            PolygonDetectManager.getInstance().resetPolygonDetect(getApplicationContext());
        }  else {
            setGeoAreaForPolygonDetect(isPolygonGeoFencingFlag, geofencingEvent.getTriggeringLocation());
        }

        // ログ送信 (サークル、ポリゴン)
        if(isCircleGeoFencingFlag || isPolygonGeoFencingData) {
            try{
                Location trigger = geofencingEvent.getTriggeringLocation();
                PPLogger logger = PPLogger.getLogger(getApplicationContext());
                logger.sendCooperationLocation(trigger, 2);
            } catch(Exception e) {
                LocationEventSender.reportError(getApplicationContext(), ExceptionUtils.toErrorInfo(e));
            }
        }

    }

    private void geofenceExit(GeofencingEvent geofencingEvent) {
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        if(triggeringGeofences == null || triggeringGeofences.size() == 0) {
            return;
        }

        for (Geofence geofence : triggeringGeofences) {
            String requestIdFromGeofence = geofence.getRequestId();
            if (requestIdFromGeofence.contains("PolyGeoArea")) {
                continue;
            }
            CircleGeoAreaHandler.leaveCircleGeoArea(getApplicationContext(), requestIdFromGeofence);
        }

        GeofenceEventHandler.handleGeofencingEvent(getApplicationContext(), geofencingEvent);

        // Exit always asks for polygon detection, without the lock check used on enter.
        boolean isPolygonGeoFencingFlag = true;
        setGeoAreaForPolygonDetect(isPolygonGeoFencingFlag, geofencingEvent.getTriggeringLocation());
    }

    private void setGeoAreaForPolygonDetect(boolean isPolygonGeoFencingFlag, Location location) {
        if (isPolygonGeoFencingFlag) {
            boolean isGeofenceLocation = false;
            boolean isAsync = true;
            // The location is passed as not coming from a geofence, with asynchronous handling
            // requested.
            LocationUpdateHandler.handleLocationUpdate(getApplicationContext(), location, isGeofenceLocation, isAsync);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Parsing and dispatch run on the geo-area handler thread rather than the IntentService
        // worker, so onHandleIntent returns right after posting.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
                // Events that are null or carry an error are dropped silently, and transitions
                // other than enter and exit, such as dwell, are ignored.
                if (geofencingEvent == null || geofencingEvent.hasError()) {
                    return;
                }

                int geofenceTransition = geofencingEvent.getGeofenceTransition();
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    geofenceEnter(geofencingEvent);
                } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    geofenceExit(geofencingEvent);
                }
            }
        };
        HandlerThreadManager.getInstance(getApplicationContext()).postToGeoAreaThread(runnable);
    }
}
