/*
 * Checks how HomeActivity starts the geo-area SDK and what follows on a stub server. Each test
 * builds a fresh AppRun, publishes Wi-Fi tag or area lists on the server, grants location, passes
 * launch and opt-in, then waits for the SDK's start line in ShadowLog. Tests then feed Wi-Fi scan
 * results, fire scheduled alarms, send geofence transitions through the PlayServicesGeofencing
 * shadow or restart Home, and read the results from log lines, notifications, the SDK's queued
 * records and the server's uploaded logs. The server outlives each test, so tests clear what they
 * read, and the After method stops Wi-Fi detection and reopens uploads.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.android.gms.location.Geofence;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.HostShadows.PlayServicesGeofencing;
import jp.co.solnevan.android.apps.nailap.R;
import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.geoarea.service.PPGeoAreaService;
import jp.evvetro.android.obfuscated.core.CredentialStore;
import jp.evvetro.android.obfuscated.database.RecordStore;
import jp.evvetro.android.obfuscated.database.RecordStore2;
import jp.evvetro.android.obfuscated.dbhelper.RecordDatabaseHelper;
import jp.evvetro.android.obfuscated.factory.CheckerFactory;
import jp.evvetro.android.tasks.HandlerThreadManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;

/** The geo-area SDK as HomeActivity starts it, on a Japanese user's phone with location on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
public class PpSdkHomeTest {
    private AppRun run;

    /**
     * One Wi-Fi spot whose bssid matches the scan result in scanLounge and whose wifi_tags entry 5
     * refers to the tag that home() publishes with it.
     */
    private static final String LOUNGE = "[{\"id\":\"w1\",\"wifi_uuid\":\"u1\",\"bssid\":\"aa:bb:cc:dd:ee:ff\",\"name\":\"Lounge\","
            + "\"latitude\":\"35.0\",\"longitude\":\"139.0\",\"visibility\":\"1\",\"wifi_tags\":[\"5\"]}]";

    /** Launch, agree to the opt-in, and wait on Home until the SDK's start listener has run. */
    private Activity home() throws Exception {
        // A fresh app per call; the server behind run.server is shared with earlier tests.
        run = new AppRun();
        // earlier credentials belong to an earlier server instance
        CredentialStore.getInstance(run.app).sessionToken = null;
        // Published before launch so the SDK's first start fetches this Wi-Fi list.
        run.server.pp.publish(run.app.getString(R.string.pp_app_id), "wifi", "[{\"id\":\"5\",\"name\":\"lounge\"}]", LOUNGE);
        // Location is granted before Home starts the SDK.
        shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity home = Accounts.home(run);
        awaitStart();
        return home;
    }

    private void awaitStart() throws InterruptedException {
        // Up to 400 settles for the start line; the assert after the loop turns a timeout into a
        // failure.
        for (int i = 0; i < 400 && !logged("PPM2 service start success"); i++) {
            run.settle();
        }
        assertTrue(logged("PPM2 service start success"));
    }

    /** The scan's spots in sight outlive the app; a new process starts with none. */
    @After
    public void stopWifiDetection() {
        PPSDKManager.stopWifiDetection(run.app);
        run.server.pp.uploadsDown = false;
    }

    /**
     * Matches a prefix of any message under any tag, so callers clear ShadowLog before a restart,
     * or an earlier start line would end awaitStart at once.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.startsWith(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when nothing was logged under the tag.
     */
    private static String lastLogged(String tag) {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            last = item.msg;
        }
        return last;
    }

    @Test
    public void homeStartsTheSdkWhichEnablesAlogAndHandsTheConversionUrlToAdTracking() throws Exception {
        home();
        // The SDK reports itself started and the log records the enable line with 0.
        assertTrue(PPSDKManager.isServiceStarted(run.app));
        assertTrue(logged("### AlogLib enable : 0"));
        assertTrue(run.app.getSharedPreferences("alog_agreement", 0).getBoolean("alog_agreement_on", false));

        // the URL the ad-tracking stand-in was handed is the SDK's conversion URL for the app's scheme
        Uri url = Uri.parse(lastLogged("AdManager").replaceFirst("^conversion ", ""));
        assertEquals("api.service.example", url.getHost());
        assertEquals("nailappp://", url.getQueryParameter("callback"));
        assertEquals("nailap_Param_Value", url.getQueryParameter("nailap_Param_Key"));
        // The token in the URL must equal the one the SDK stored for conversion in
        // pp_ad_manager.cfg.
        assertEquals(run.app.getSharedPreferences("pp_ad_manager.cfg", Context.MODE_PRIVATE)
                .getString("pp_latest_token_for_conversion", null), url.getQueryParameter("token"));
    }

    /** The phone sees the lounge's Wi-Fi spot of the published list. */
    private void scanLounge() {
        // The scan result's name and bssid match the LOUNGE spot, which is what the SDK compares
        // against its list.
        shadowOf((WifiManager) run.app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("lounge", "aa:bb:cc:dd:ee:ff", "", 0, 2412)));
        // The broadcast tells the SDK that scan results are ready; the settle lets it read and act
        // on them.
        run.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        run.settle();
    }

    @Test
    public void wifiTagArrivalShowsTheTagNotificationAndTheAppLogsIt() throws Exception {
        home();
        scanLounge();
        NotificationManager manager = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, for the lounge's tag.
        assertEquals(1, shadowOf(manager).size());
        android.app.Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // with the icon HomeActivity set for the SDK's notifications
        assertEquals(R.drawable.ic_launcher, shown.getSmallIcon().getResId());
        // The app's log line lists tag 5 with the key wifi_tag_id.
        assertTrue(logged("didReceiveExtraDataNotifications Return Notification List:[5:wifi_tag_id]"));
    }

    @Test
    public void eventLogsAreUploadedOnTheirAlarmAndFailedUploadsStayQueued() throws Exception {
        // the server keeps what earlier tests uploaded
        stubserver.StubServer.start().pp.uploadedLogs.clear();
        stubserver.StubServer.start().pp.uploadsDown = true;
        Activity home = home();
        // the service start logs went up at once, failed, and stay queued
        assertTrue(RecordStore2.findRecords(run.app, "servicestart_wifi").size() > 0);
        assertTrue(run.server.pp.uploadedLogs.isEmpty());
        run.server.pp.uploadsDown = false;

        // the spot's arrival goes up at once; the notification's impression on an alarm, as Android fires it
        scanLounge();
        // The arrival leaves one impression record of type IMP queued on an alarm.
        assertEquals(1, RecordStore2.findRecords(run.app, "IMP").size());
        // Sending the alarm's PendingIntent does what Android would do when the alarm fires.
        alarm(run.app, "IMP").operation.send();
        // Waits for two uploads: the arrival's and the impression's.
        for (int i = 0; i < 100 && run.server.pp.uploadedLogs.size() < 2; i++) {
            run.settle();
        }
        // Each uploaded log is a query string; prefixing ? lets Uri parse its parameters.
        assertEquals("5", Uri.parse("?" + run.server.pp.uploadedLogs.get(0)).getQueryParameter("cp_event_code"));
        assertEquals("IMP", Uri.parse("?" + run.server.pp.uploadedLogs.get(1)).getQueryParameter("cp_act"));
        assertEquals(0, RecordStore2.findRecords(run.app, "IMP").size());

        // the queued start logs go up with the next start's
        int queued = RecordStore2.findRecords(run.app, "servicestart_wifi").size();
        assertTrue(queued > 0);
        // Cleared so awaitStart waits for the new start line, not the first one.
        ShadowLog.clear();
        // Calling onStart again on the same Home restarts the SDK as coming back to the front
        // does.
        new android.app.Instrumentation().callActivityOnStart(home);
        awaitStart();
        assertEquals(0, RecordStore2.findRecords(run.app, "servicestart_wifi").size());
        int sent = 0;
        for (String line : run.server.pp.uploadedLogs) {
            sent += "servicestart_wifi".equals(Uri.parse("?" + line).getQueryParameter("cp_proximity")) ? 1 : 0;
        }
        // Each queued start log plus one from this start: with 2 queued, 3 uploads must carry
        // cp_proximity servicestart_wifi.
        assertEquals(queued + 1, sent);
    }

    /** The pending alarm whose intent has the log type, or the action, given; null when none. */
    static ShadowAlarmManager.ScheduledAlarm alarm(Context context, String typeOrAction) {
        // Returns the first match in the shadow's list of scheduled alarms.
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // An alarm with no PendingIntent is given an empty Intent, which matches neither test
            // below.
            Intent intent = alarm.operation == null ? new Intent() : shadowOf(alarm.operation).getSavedIntent();
            // Log alarms carry their type in the intent_key_send_log_type extra; task alarms are
            // matched on the intent action.
            if (typeOrAction.equals(intent.getStringExtra("intent_key_send_log_type")) || typeOrAction.equals(intent.getAction())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void impressionLeftQueuedByItsFailedAlarmGoesUpWithTheDailyFeedbackTask() throws Exception {
        home();
        // Clears earlier uploads and refuses new ones before the arrival, so the impression's
        // alarm upload fails.
        run.server.pp.uploadedLogs.clear();
        run.server.pp.uploadsDown = true;
        scanLounge();
        alarm(run.app, "IMP").operation.send();
        // the impression's upload is refused: it is counted failed and stays queued
        SQLiteDatabase db = RecordDatabaseHelper.getInstance(run.app).getReadableDatabase();
        String failed = "SELECT failed FROM " + RecordDatabaseHelper.TABLE + " WHERE type = ?";
        // Polls until the failed count turns nonzero, at most 100 settles.
        for (int i = 0; i < 100 && DatabaseUtils.longForQuery(db, failed, new String[] {"IMP"}) == 0; i++) {
            run.settle();
        }
        assertEquals(1, DatabaseUtils.longForQuery(db, failed, new String[] {"IMP"}));
        run.server.pp.uploadsDown = false;

        // The daily feedback task's alarm, found by its action and sent by hand.
        ShadowAlarmManager.ScheduledAlarm daily = alarm(run.app, "prepare.send.feedback.task");
        daily.operation.send();
        // Waits until the queued impression has been sent and removed.
        for (int i = 0; i < 100 && RecordStore2.findRecords(run.app, "IMP").size() > 0; i++) {
            run.settle();
        }
        assertEquals(0, RecordStore2.findRecords(run.app, "IMP").size());
        boolean sent = false;
        for (String line : run.server.pp.uploadedLogs) {
            sent |= "IMP".equals(Uri.parse("?" + line).getQueryParameter("cp_act"));
        }
        assertTrue(sent);
        // and the task's alarm is set again, a day on
        assertTrue(alarm(run.app, "prepare.send.feedback.task").triggerAtTime > daily.triggerAtTime);
    }

    @Test
    public void emptyAreaListStartsTheSdkAndAnExpiringTokenIsRenewedOnTheNextStart() throws Exception {
        Activity home = home();
        // Only the Wi-Fi list was published, so the SDK holds no geo areas yet.
        assertEquals(0, CheckerFactory.getGeoAreaProvider(run.app).getGeoAreaCount(run.app));

        // ten minutes before it expires the token counts as spent: the next start asks for a new one
        CredentialStore store = CredentialStore.getInstance(run.app);
        String oldKey = store.accessKeyId;
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // Sets the expiration five minutes ahead, in UTC ISO-8601 form, which lies inside the ten
        // minutes the SDK treats as already spent.
        store.expiration = format.format(new java.util.Date(System.currentTimeMillis() + 5 * 60 * 1000L));
        // Published before the restart so the renewed credentials fetch this area list.
        run.server.pp.publish(run.app.getString(R.string.pp_app_id), "geoarea", "[{\"id\":\"7\",\"name\":\"cafe\"}]",
                "[{\"geoarea_id\":\"12\",\"name\":\"Station\",\"area_type\":1,\"shape_type\":1,\"geoarea_tags\":[\"7\"],"
                + "\"geoarea_detail\":{\"radius\":\"200\",\"coordinate_list\":[{\"num\":1,\"latitude\":\"35.658\",\"longitude\":\"139.7016\"}]}}]");
        // Cleared so awaitStart waits for the restart's own start line.
        ShadowLog.clear();
        new android.app.Instrumentation().callActivityOnStart(home);
        awaitStart();
        // A changed access key shows the token was renewed.
        assertNotEquals(oldKey, store.accessKeyId);
        // and the list published since is fetched with them
        assertEquals(1, CheckerFactory.getGeoAreaProvider(run.app).getGeoAreaCount(run.app));
    }

    /** Play services sends the fence's transition; Android starts PPGeoAreaService with it, which hands it to the app. */
    private void cross(String fence, int transition, double lat, double lon, String received) throws Exception {
        // The position reported with the transition; exit calls use a point outside each area.
        Location at = new Location("fused");
        at.setLatitude(lat);
        at.setLongitude(lon);
        ShadowLog.clear();
        // Transition 1 is Geofence's enter and 2 its exit, which the app logs as onGeoAreaAt and
        // onGeoAreaLeft.
        PlayServicesGeofencing.cross(fence, transition, at);
        // The last service started is the one the transition's PendingIntent launched,
        // PPGeoAreaService.
        List<Intent> started = shadowOf(run.app).getAllStartedServices();
        // The service is built with that intent and handed one start command, since Robolectric
        // does not run started services on its own.
        Robolectric.buildService(PPGeoAreaService.class, started.get(started.size() - 1)).create().startCommand(0, 1);
        for (int i = 0; i < 100 && !logged(received); i++) {
            run.settle();
        }
        assertTrue(logged(received));
        // the service's work on the geo-area thread (the fences registered anew) is done
        CountDownLatch done = new CountDownLatch(1);
        // A task posted to the geo-area thread runs after the work already queued there, so its
        // countdown shows that work done; the wait is capped at 10 seconds.
        HandlerThreadManager.getInstance(run.app).postToGeoAreaThread(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void startRegistersTheAreasFencesWhoseTransitionsReachTheApp() throws Exception {
        // Published before Home so the first start registers both areas: area 12, a circle of
        // radius 200 around one point, and area 30, a polygon of four corners with its bounds.
        stubserver.StubServer.start().pp.publish(RuntimeEnvironment.getApplication().getString(R.string.pp_app_id), "geoarea", "[{\"id\":\"7\",\"name\":\"cafe\"},{\"id\":\"9\",\"name\":\"park\"}]",
                "[{\"geoarea_id\":\"12\",\"name\":\"Station\",\"area_type\":1,\"shape_type\":1,\"geoarea_tags\":[\"7\"],"
                + "\"geoarea_detail\":{\"radius\":\"200\",\"coordinate_list\":[{\"num\":1,\"latitude\":\"35.658\",\"longitude\":\"139.7016\"}]}},"
                + "{\"geoarea_id\":\"30\",\"name\":\"Park\",\"area_type\":1,\"shape_type\":2,\"geoarea_tags\":[\"9\"],\"geoarea_detail\":{\"radius\":\"0\","
                + "\"coordinate_list\":[{\"num\":1,\"latitude\":\"35.60\",\"longitude\":\"139.60\"},{\"num\":2,\"latitude\":\"35.60\",\"longitude\":\"139.62\"},"
                + "{\"num\":3,\"latitude\":\"35.62\",\"longitude\":\"139.62\"},{\"num\":4,\"latitude\":\"35.62\",\"longitude\":\"139.60\"}],\"outline_top_coordinate\":"
                + "{\"north_east\":{\"latitude\":\"35.62\",\"longitude\":\"139.62\"},\"south_west\":{\"latitude\":\"35.60\",\"longitude\":\"139.60\"}}}}]");
        Activity home = home();
        fencesAreRegistered();
        // The enter point is the circle's own centre.
        cross("12", 1, 35.658, 139.7016, "onGeoAreaAt:");
        cross("12", 2, 35.66, 139.71, "onGeoAreaLeft:");
        // The polygon's fence id has PolyGeoArea in front of its area id, and 35.61,139.61 lies
        // inside its corners.
        cross("PolyGeoArea30", 1, 35.61, 139.61, "onGeoAreaAt:");
        cross("PolyGeoArea30", 2, 35.63, 139.63, "onGeoAreaLeft:");
        // An empty RecordStore after the four crossings is taken as no error recorded.
        assertEquals(0, RecordStore.getAllEntries(run.app).size());

        // Home comes to the front again: the SDK starts again and registers the fences anew
        PlayServicesGeofencing.request = null;
        ShadowLog.clear();
        new android.app.Instrumentation().callActivityOnStart(home);
        awaitStart();
        fencesAreRegistered();
        cross("12", 1, 35.658, 139.7016, "onGeoAreaAt:");
        // and the SDK logged no error
        assertEquals(0, RecordStore.getAllEntries(run.app).size());
    }

    /** Play services was asked for one fence per area, sent to PPGeoAreaService. */
    private void fencesAreRegistered() {
        // Two fences, in the published order: the circle by its area id, then the polygon under
        // its PolyGeoArea id, with the PendingIntent aimed at PPGeoAreaService.
        List<Geofence> fences = PlayServicesGeofencing.request.getGeofences();
        assertEquals(2, fences.size());
        assertEquals("12", fences.get(0).getRequestId());
        assertEquals("PolyGeoArea30", fences.get(1).getRequestId());
        assertEquals(PPGeoAreaService.class.getName(), shadowOf(PlayServicesGeofencing.intent).getSavedIntent().getComponent().getClassName());
    }
}
