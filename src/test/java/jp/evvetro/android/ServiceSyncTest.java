/*
 * Runs service starts against the local test server from StubServer and checks what a successful
 * start stores and what the detectors then report. Before each test the session token is cleared,
 * and geo-area, beacon and Wi-Fi lists with their tag lists are published under "app-key". After
 * each test the server is stopped. The static start helper calls serviceStartWithAppId and idles
 * the main looper until the listener answers; ServiceStartTest reuses it. Detection results are
 * checked through exact "Debug" log messages found by logged.
 */
package jp.evvetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.solnevan.android.apps.nailap.pp.ProfileUserData;
import jp.evvetro.android.obfuscated.core.CredentialStore;
import jp.evvetro.android.obfuscated.core.ServiceController;
import jp.evvetro.android.obfuscated.factory.CheckerFactory;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaTag;
import jp.evvetro.android.obfuscated.network.NetworkManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;

import stubserver.PpServer;
import stubserver.StubServer;

/** Service start against the stand-in server (stubs/java/stubserver/PpServer). */
@RunWith(RobolectricTestRunner.class)
public class ServiceSyncTest {
    /**
     * Three areas: circle 12 with one centre and radius "200"; polygon 30 with three corners, an
     * outline box and tags "9" then "7"; and area "x", whose id is not numeric and whose
     * coordinate list is empty. The first test expects only 12 and 30 to be stored.
     */
    private static final String AREAS = "["
            + "{\"geoarea_id\":\"12\",\"name\":\"Station\",\"area_type\":1,\"shape_type\":1,\"geoarea_tags\":[\"7\"],"
            + "\"geoarea_detail\":{\"radius\":\"200\",\"coordinate_list\":[{\"num\":1,\"latitude\":\"35.658\",\"longitude\":\"139.7016\"}]}},"
            + "{\"geoarea_id\":\"30\",\"name\":\"Park\",\"area_type\":1,\"shape_type\":2,\"geoarea_tags\":[\"9\",\"7\"],"
            + "\"geoarea_detail\":{\"radius\":\"0\",\"coordinate_list\":[{\"num\":1,\"latitude\":\"35.0\",\"longitude\":\"139.0\"},"
            + "{\"num\":2,\"latitude\":\"35.0\",\"longitude\":\"139.1\"},{\"num\":3,\"latitude\":\"35.1\",\"longitude\":\"139.1\"}],"
            + "\"outline_top_coordinate\":{\"north_east\":{\"latitude\":\"35.1\",\"longitude\":\"139.1\"},"
            + "\"south_west\":{\"latitude\":\"35.0\",\"longitude\":\"139.0\"}}}},"
            + "{\"geoarea_id\":\"x\",\"name\":\"Broken\",\"area_type\":1,\"shape_type\":1,\"geoarea_tags\":[\"7\"],"
            + "\"geoarea_detail\":{\"radius\":\"50\",\"coordinate_list\":[]}}]";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        // Each test's @Before starts the server and publishes its lists again, so stopping here
        // keeps one test's server from carrying into the next.
        StubServer.stop();
    }

    @Before
    public void publishLists() {
        // credentials of an earlier server instance are unknown to this one; the network is this app's
        CredentialStore.getInstance(app).sessionToken = null;
        // The network manager is obtained for this test's application before the server starts,
        // matching the comment above.
        NetworkManager.getInstance(app);
        PpServer server = StubServer.start().pp;
        // Each publish call gets the app key, a list type, a tag list and an item list. The tag
        // ids inside the items ("7", "9", "3", "5") refer to the tag list published with them.
        server.publish("app-key", "geoarea", "[{\"id\":\"7\",\"name\":\"cafe\"},{\"id\":\"9\",\"name\":\"park\"}]", AREAS);
        server.publish("app-key", "beacon", "[{\"id\":\"3\",\"name\":\"entrance\"}]",
                "[{\"name\":\"Door\",\"beacon_uuid\":\"e2c56db5-dffb-48d2-b060-d0f5a71096e0\",\"beacon_major\":\"1\","
                + "\"beacon_minor\":\"258\",\"property\":\"\",\"latitude\":\"35.0\",\"longitude\":\"139.0\",\"beacon_tags\":[\"3\"]}]");
        server.publish("app-key", "wifi", "[{\"id\":\"5\",\"name\":\"lounge\"}]",
                "[{\"id\":\"w1\",\"wifi_uuid\":\"u1\",\"bssid\":\"aa:bb:cc:dd:ee:ff\",\"name\":\"Lounge\","
                + "\"latitude\":\"35.0\",\"longitude\":\"139.0\",\"visibility\":\"1\",\"wifi_tags\":[\"5\"]}]");
    }

    /**
     * Shorthand for a start with the key the lists were published under.
     */
    private int start() throws InterruptedException {
        return start(app, "app-key");
    }

    /** Starts the service and waits for the listener; -1 means success. */
    static int start(Application app, String appKey) throws InterruptedException {
        // Integer.MIN_VALUE marks that no callback has run yet. -1 is written on success, and
        // otherwise the error code from the failure callback is written.
        final AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
        PPSDKManager.serviceStartWithAppId(app, appKey, new PPSDKManagerListener() {
            @Override
            public void onSuccessServiceStart() {
                result.set(-1);
            }

            @Override
            public void onFailureServiceStart(int error) {
                result.set(error);
            }
        });
        // Waits at most 600 rounds of 50 ms, about 30 seconds, and idles the main looper in each
        // round so callbacks posted there can run. If no callback comes, MIN_VALUE is returned and
        // the caller's assert fails.
        for (int i = 0; i < 600 && result.get() == Integer.MIN_VALUE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return result.get();
    }

    @Test
    public void serviceStartFetchesTokenAndConfigAndStoresTheParsedAreaList() throws Exception {
        // User data item 1002 is set before the start. Below, it is read back from the server's
        // stored user input for this device's uuid.
        ProfileUserData.setUserData1002(app, true);
        assertEquals(-1, start());
        assertTrue(PPSDKManager.isServiceStarted(app));
        // the app's user data goes to the server as presets
        String userInput = StubServer.start().pp.userInputs.get(CredentialStore.getInstance(app).getUuid());
        // The preset is sent as the text "true" inside an array under key "1002", so getString(0)
        // compares strings, not booleans.
        assertEquals("true", new JSONObject(userInput).getJSONObject("Preset").getJSONArray("1002").getString(0));

        // the area with a non-numeric id is skipped, the others are stored with their tags
        assertEquals(2, CheckerFactory.getGeoAreaProvider(app).getGeoAreaCount(app));
        GeoArea station = CheckerFactory.getGeoAreaProvider(app).getGeoArea(app, 12);
        assertEquals("Station", station.name);
        // Area 30 gets both tags, and the first one returned is "park" with id 9, the same order
        // as its geoarea_tags ["9","7"].
        List<GeoAreaTag> tags = CheckerFactory.getTagProvider(app).getTags(app, 30);
        assertEquals(2, tags.size());
        assertEquals("park", tags.get(0).name);
        assertEquals(9, tags.get(0).id);
        GeoArea park = CheckerFactory.getGeoAreaProvider(app).getGeoArea(app, 30);
        // The polygon keeps shape type 2, and the outline box's north_east latitude "35.1" is
        // parsed into a double.
        assertEquals(2, park.shapeType);
        assertEquals(35.1, park.northEastLat, 1e-9);
        // Area 30 keeps all three points of its coordinate_list, and area 12's single centre
        // carries the radius "200" parsed as 200.
        assertEquals(3, CheckerFactory.getPointProvider(app).getCoordinates(app, 30).size());
        assertEquals(200, CheckerFactory.getPointProvider(app).getCoordinates(app, 12).get(0).radius);
    }

    /**
     * Matches whole messages only, across every item logged under the "Debug" tag during the test.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Debug")) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the shadow Wi-Fi manager's scan results, broadcasts SCAN_RESULTS_AVAILABLE_ACTION,
     * and idles the main looper so receivers run before the log is checked. With no arguments, the
     * scan is empty.
     */
    private void scan(ScanResult... results) {
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(results));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiSpotOfTheListArrivesAndDepartsAtTheAppsReceiver() throws Exception {
        assertEquals(-1, start());
        PPSDKManager.startWifiDetection(app);
        assertTrue(PPSDKManager.isWifiStarted(app));

        // Only the second result's BSSID equals the published spot w1, so only w1 is expected to
        // arrive.
        scan(ShadowScanResult.newInstance("other", "11:22:33:44:55:66", "", 0, 2412),
                ShadowScanResult.newInstance("lounge", "aa:bb:cc:dd:ee:ff", "", 0, 2412));
        assertTrue(logged("onWifiArrive:w1"));
        // the tag's arrival asks for the tag's notification
        assertTrue(logged("didReceiveExtraDataNotifications Return Notification List:[5:wifi_tag_id]"));

        // An empty scan no longer shows w1, and its departure is expected in the log.
        scan();
        assertTrue(logged("onWifiDepart:w1"));
        PPSDKManager.stopWifiDetection(app);
    }

    @Test
    public void beaconOfTheListArrivesAtTheAppsReceiver() throws Exception {
        assertEquals(-1, start());
        // The shadow adapter is switched on before detection starts. The test then takes the first
        // LE scan callback registered on the scanner and calls it itself.
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        PPSDKManager.startBeaconDetection(app);
        shadowOf(Looper.getMainLooper()).idle();
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        // flags, then Apple's iBeacon data: uuid E2C56DB5-..., major 1, minor 258 (0x0102), power
        byte[] record = new byte[] {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15,
                (byte) 0xe2, (byte) 0xc5, 0x6d, (byte) 0xb5, (byte) 0xdf, (byte) 0xfb, 0x48, (byte) 0xd2,
                (byte) 0xb0, 0x60, (byte) 0xd0, (byte) 0xf5, (byte) 0xa7, 0x10, (byte) 0x96, (byte) 0xe0,
                0x00, 0x01, 0x01, 0x02, (byte) 0xc5};
        // The record is parsed by ScanRecord and delivered with RSSI -60 and timestamp 0. The
        // expected log line carries tag 3 of the published "Door" beacon.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new android.bluetooth.le.ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -60, 0));
        // Idling runs the work posted to the main looper by the scan result before the log line is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("didReceiveExtraDataNotifications Return Notification List:[3:beacon_tag_id]"));
        PPSDKManager.stopBeaconDetection(app);
    }

    @Test
    public void remoteStopFromTheTokenApiStopsTheService() throws Exception {
        // Listing "stopped-key" in stoppedApps makes the server answer with a remote stop for that
        // key.
        StubServer.start().pp.stoppedApps.add("stopped-key");
        assertEquals(ServiceController.ERROR_REMOTE_STOPPED, start(app, "stopped-key"));
        assertFalse(PPSDKManager.isServiceStarted(app));
        // and stays stopped for the next start
        assertEquals(ServiceController.ERROR_REMOTE_STOPPED, start(app, "app-key"));
    }
}
