package stubserver;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings: the hosts file and the trust store reach the stand-in server over https. */
@RunWith(RobolectricTestRunner.class)
public class StubServerTest {

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    private static String call(String method, String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void keepsAPostedReportAndReturnsHeldVersions() throws Exception {
        StubServer server = StubServer.start();
        call("POST", "https://sds.localhost/sds-api/report/", "appIdText=app&stackTrace=trace%0A");
        assertEquals("trace\n", server.sds.reports.get(0).get("stackTrace"));

        call("POST", "https://sds.localhost/sds-api/application/?appIdText=app&kind=version",
                "{\"app_version\":\"2.0\"}");
        assertEquals("{\"results\":{\"status\":\"OK\",\"results_returned\":1,\"application\":"
                + "{\"version\":[{\"app_version\":\"2.0\"}]}}}",
                call("GET", "https://sds.localhost/sds-api/application/?appIdText=app", null));
    }
}
