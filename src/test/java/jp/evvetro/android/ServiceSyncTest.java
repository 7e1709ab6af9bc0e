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

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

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

/**
 * Service start against an in-test HTTPS server for the token API and S3, reached through a
 * CONNECT proxy on loopback with a certificate made by keytool for the SDK's host names.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceSyncTest {
    private static final String PASS = "changeit";
    private static final String CREATED = "2026-12-01 10:00:00";
    private static final String AREAS = "{\"status_code\":\"2000\",\"created\":\"" + CREATED + "\","
            + "\"tags\":[{\"id\":\"7\",\"name\":\"cafe\"},{\"id\":\"9\",\"name\":\"park\"}],\"data\":["
            + "{\"geoarea_id\":\"12\",\"name\":\"Station\",\"area_type\":1,\"shape_type\":1,\"geoarea_tags\":[\"7\"],"
            + "\"geoarea_detail\":{\"radius\":\"200\",\"coordinate_list\":[{\"num\":1,\"latitude\":\"35.658\",\"longitude\":\"139.7016\"}]}},"
            + "{\"geoarea_id\":\"30\",\"name\":\"Park\",\"area_type\":1,\"shape_type\":2,\"geoarea_tags\":[\"9\",\"7\"],"
            + "\"geoarea_detail\":{\"radius\":\"0\",\"coordinate_list\":[{\"num\":1,\"latitude\":\"35.0\",\"longitude\":\"139.0\"},"
            + "{\"num\":2,\"latitude\":\"35.0\",\"longitude\":\"139.1\"},{\"num\":3,\"latitude\":\"35.1\",\"longitude\":\"139.1\"}],"
            + "\"outline_top_coordinate\":{\"north_east\":{\"latitude\":\"35.1\",\"longitude\":\"139.1\"},"
            + "\"south_west\":{\"latitude\":\"35.0\",\"longitude\":\"139.0\"}}}},"
            + "{\"geoarea_id\":\"x\",\"name\":\"Broken\",\"area_type\":1,\"shape_type\":1,\"geoarea_tags\":[\"7\"],"
            + "\"geoarea_detail\":{\"radius\":\"50\",\"coordinate_list\":[]}}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> authorizations = Collections.synchronizedList(new ArrayList<String>());
    private volatile String userInput;
    private volatile String tokenStatus = "2000";
    private HttpsServer server;
    private ServerSocket proxy;
    private SSLSocketFactory previousFactory;

    private static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private byte[] answer(String method, String path) throws Exception {
        if (path.endsWith("/api/gettoken/")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return ("{\"status_code\":\"" + tokenStatus + "\",\"access_key_id\":\"AK\",\"secret_access_key\":\"SK\",\"session_token\":\"ST\","
                    + "\"expiration\":\"" + format.format(new Date(System.currentTimeMillis() + 86400000L)) + "\"}").getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/app_config.json.gz")) {
            return gzip("{\"status_code\":\"2000\",\"created\":\"" + CREATED + "\",\"geoarea_detect_limit\":\"0\"}");
        } else if (path.endsWith("/geoarea/geoarea_list.json.gz")) {
            return gzip(AREAS);
        } else if (path.endsWith("/beacon/beacon_list.json.gz")) {
            return gzip("{\"status_code\":\"2000\",\"created\":\"" + CREATED + "\",\"tags\":[{\"id\":\"3\",\"name\":\"entrance\"}],"
                    + "\"data\":[{\"name\":\"Door\",\"beacon_uuid\":\"e2c56db5-dffb-48d2-b060-d0f5a71096e0\",\"beacon_major\":\"1\","
                    + "\"beacon_minor\":\"258\",\"property\":\"\",\"latitude\":\"35.0\",\"longitude\":\"139.0\",\"beacon_tags\":[\"3\"]}]}");
        } else if (path.endsWith("/wifi/wifi_list.json.gz")) {
            return gzip("{\"status_code\":\"2000\",\"created\":\"" + CREATED + "\",\"tags\":[{\"id\":\"5\",\"name\":\"lounge\"}],"
                    + "\"data\":[{\"id\":\"w1\",\"wifi_uuid\":\"u1\",\"bssid\":\"aa:bb:cc:dd:ee:ff\",\"name\":\"Lounge\","
                    + "\"latitude\":\"35.0\",\"longitude\":\"139.0\",\"visibility\":\"1\",\"wifi_tags\":[\"5\"]}]}");
        } else if (path.endsWith("/asns/user/input")) {
            return "{}".getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void pump(final InputStream in, final OutputStream out) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void tunnel(Socket client) throws Exception {
        InputStream in = client.getInputStream();
        // skip the CONNECT request up to its blank line
        for (int last4 = 0, c; (c = in.read()) >= 0 && (last4 = (last4 << 8 | c)) != 0x0d0a0d0a; ) {
        }
        Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        pump(in, target.getOutputStream());
        pump(target.getInputStream(), client.getOutputStream());
    }

    @Before
    public void startServer() throws Exception {
        File keys = new File(Files.createTempDirectory("pp-tls").toFile(), "keys.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=stand-in",
                "-ext", "SAN=dns:s3-ap-northeast-1.amazonaws.com,dns:api.service.example,dns:api.vendor.example",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", PASS, "-keypass", PASS)
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASS.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                String requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (exchange.getRequestURI().getPath().endsWith("/asns/user/input")) {
                    userInput = requestBody;
                }
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (authorization != null) {
                    authorizations.add(authorization);
                }
                byte[] body = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath());
                if (body == null) {
                    body = "not here".getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(404, body.length);
                    exchange.getResponseBody().write(body);
                } else if ("HEAD".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();

        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    tunnel(proxy.accept());
                }
            } catch (Exception ignored) {
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        NetworkManager.getInstance(app);
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        proxy.close();
        server.stop(0);
    }

    /** Starts the service and waits for the listener; -1 means success. */
    private int start() throws InterruptedException {
        final AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
        PPSDKManager.serviceStartWithAppId(app, "app-key", new PPSDKManagerListener() {
            @Override
            public void onSuccessServiceStart() {
                result.set(-1);
            }

            @Override
            public void onFailureServiceStart(int error) {
                result.set(error);
            }
        });
        for (int i = 0; i < 600 && result.get() == Integer.MIN_VALUE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return result.get();
    }

    @Test
    public void serviceStartFetchesTokenAndConfigAndStoresTheParsedAreaList() throws Exception {
        ProfileUserData.setUserData1002(app, true);
        assertEquals(-1, start());
        assertTrue(PPSDKManager.isServiceStarted(app));
        assertTrue(authorizations.size() > 0 && authorizations.get(0).startsWith("AWS AK:"));
        // the app's user data goes to the server as presets
        assertEquals("true", new JSONObject(userInput).getJSONObject("Preset").getJSONArray("1002").getString(0));

        // the area with a non-numeric id is skipped, the others are stored with their tags
        assertEquals(2, CheckerFactory.getGeoAreaProvider(app).getGeoAreaCount(app));
        GeoArea station = CheckerFactory.getGeoAreaProvider(app).getGeoArea(app, 12);
        assertEquals("Station", station.name);
        List<GeoAreaTag> tags = CheckerFactory.getTagProvider(app).getTags(app, 30);
        assertEquals(2, tags.size());
        assertEquals("park", tags.get(0).name);
        assertEquals(9, tags.get(0).id);
        GeoArea park = CheckerFactory.getGeoAreaProvider(app).getGeoArea(app, 30);
        assertEquals(2, park.shapeType);
        assertEquals(35.1, park.northEastLat, 1e-9);
        assertEquals(3, CheckerFactory.getPointProvider(app).getCoordinates(app, 30).size());
        assertEquals(200, CheckerFactory.getPointProvider(app).getCoordinates(app, 12).get(0).radius);
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Debug")) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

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

        scan(ShadowScanResult.newInstance("other", "11:22:33:44:55:66", "", 0, 2412),
                ShadowScanResult.newInstance("lounge", "aa:bb:cc:dd:ee:ff", "", 0, 2412));
        assertTrue(logged("onWifiArrive:w1"));
        // the tag's arrival asks for the tag's notification
        assertTrue(logged("didReceiveExtraDataNotifications Return Notification List:[5:wifi_tag_id]"));

        scan();
        assertTrue(logged("onWifiDepart:w1"));
        PPSDKManager.stopWifiDetection(app);
    }

    @Test
    public void beaconOfTheListArrivesAtTheAppsReceiver() throws Exception {
        assertEquals(-1, start());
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
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new android.bluetooth.le.ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -60, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("didReceiveExtraDataNotifications Return Notification List:[3:beacon_tag_id]"));
        PPSDKManager.stopBeaconDetection(app);
    }

    @Test
    public void remoteStopFromTheTokenApiStopsTheService() throws Exception {
        tokenStatus = "9999";
        CredentialStore.getInstance(app).sessionToken = null;
        assertEquals(ServiceController.ERROR_REMOTE_STOPPED, start());
        assertFalse(PPSDKManager.isServiceStarted(app));
        // and stays stopped for the next start
        assertEquals(ServiceController.ERROR_REMOTE_STOPPED, start());
    }
}
