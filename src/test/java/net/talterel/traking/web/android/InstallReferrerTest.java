/*
 * Robolectric tests that deliver an INSTALL_REFERRER broadcast to the app's own package, then
 * check what the tracker keeps in the "TalteRelSharedPreference" preferences, which activity it
 * starts, and what reaches the stub tracking server. Each test gets a fresh StubServer and a
 * real-time device clock before it runs, and stops the server afterwards. The tracking event is
 * expected asynchronously, so the tests poll the server's event list instead of asserting on it at
 * once.
 */
package net.talterel.traking.web.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.time.Instant;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import stubserver.TrackingServer;

/** The Play Store's INSTALL_REFERRER broadcast reaches the tracker through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is Context.MODE_PRIVATE; the test reads the preference file the receiver writes.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("TalteRelSharedPreference", 0);
    private StubServer server;

    @Before
    public void startServer() {
        // a fresh server, whatever an earlier test left running
        StubServer.stop();
        server = StubServer.start();
        // Robolectric's device clock starts in 1970, a year in which the SDK sends nothing
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    private void installReferrer(String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", referrer));
        // Runs the queued receiver on the main looper; without it the preferences would still be
        // empty when the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void markIsKeptAndSentWithTheAccessCodeAndTheBrowserOpens() throws Exception {
        // the referrer equals the manifest's TALTEREL_REFERRER, whose TALTEREL_BROWSER asks for
        // the browser
        installReferrer("nailap%23campaign7%23");
        assertEquals("campaign7", prefs.getString("Mark", null));
        assertEquals("nailap", prefs.getString("Referrer", null));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://web.ad.talterel.net/app/virgin?xa="));
        assertTrue(prefs.getBoolean("OpenedBrowser", false));

        // Waits up to 20 seconds, checking every 50 ms, for the first event to reach the server.
        long deadline = System.currentTimeMillis() + 20000;
        while (server.tracking.events.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        TrackingServer.Event sent = server.tracking.events.get(0);
        assertEquals("referrer", sent.type);
        assertEquals("nailap", sent.auth);
        // With no mode or padding given, the JDK uses AES/ECB/PKCS5Padding.
        Cipher aes = Cipher.getInstance("AES");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES"));
        String event = new String(aes.doFinal(Base64.decode(sent.xa, Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
        // Wrapping the query in '&' matches a whole pair even when it comes first or last, and
        // rejects a longer key such as xmk.
        assertTrue(event, ("&" + event + "&").contains("&mk=campaign7&"));
        assertTrue(event, ("&" + event + "&").contains("&accessCode=nailap&"));

        // a later broadcast without a mark does not send the kept mark again
        installReferrer("utm_source=ad");
        // A shorter wait, since no second event is expected; it gives one time to arrive before
        // the count is checked.
        deadline = System.currentTimeMillis() + 3000;
        while (server.tracking.events.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(1, server.tracking.events.size());
    }

    @Test
    public void referrerWithoutMarkIsKeptAndSendsNothing() {
        installReferrer("utm_source=ad");
        // The referrer is kept URL-encoded: '=' becomes %3D.
        assertEquals("utm_source%3Dad", prefs.getString("Referrer", null));
        assertFalse(prefs.contains("Mark"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(server.tracking.events.isEmpty());
    }
}
