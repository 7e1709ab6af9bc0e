/*
 * Tests that UpdateChecker.checkForUpdates asks a local StubServer and passes the version and
 * notice entries the server holds to its callback. Before each test a fresh server starts and the
 * static lastCheckTime is set to 0 by reflection. check() runs the call, waits for the AsyncTask
 * serial executor to drain, then idles the main looper, and requires exactly one callback. hold()
 * queues JSON on the server's SDS part, keyed by the app's package name and a kind.
 */
package calvizo.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The update and notice check asks the SDS server, and the callback gets what it holds. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * Filled by the callback and checked after check() returns; results counts how many times the
     * callback ran.
     */
    private final List<UpdateChecker.AppVersionInfo> versions = new ArrayList<>();
    private final List<UpdateChecker.AppNotificationInfo> notices = new ArrayList<>();
    private int results;

    @Before
    public void startServer() throws Exception {
        // a fresh server, whatever an earlier test left running
        StubServer.stop();
        server = StubServer.start();
        // as in a new process: the last check is not within the interval
        Field last = UpdateChecker.class.getDeclaredField("lastCheckTime");
        last.setAccessible(true);
        last.set(null, 0L);
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    private void check() throws Exception {
        // The true return is required: it shows the check was started rather than refused.
        assertTrue(UpdateChecker.checkForUpdates(app, (v, n) -> {
            versions.addAll(v);
            notices.addAll(n);
            results++;
        }));
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in the order they were given, so this latch
        // opens only after every task queued on it before, such as one started by a plain
        // AsyncTask.execute.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // One callback per check, however many entries the server held.
        assertEquals(1, results);
    }

    private void hold(String kind, String json) {
        server.sds.hold(app.getPackageName(), kind, json);
    }

    @Test
    public void newerVersionsAndNoticesHeldByTheServerReachTheCallback() throws Exception {
        // Against an installed version of 1.0 (see the second test), 0.9 is older and is dropped,
        // so of these two only 1.1 reaches the callback.
        hold("version", "{\"app_version\":\"0.9\",\"versionup_cd\":\"1\",\"versionup_message\":\"old\"}");
        hold("version", "{\"app_version\":\"1.1\",\"versionup_cd\":\"2\",\"versionup_message\":\"Please update\"}");
        hold("notification", "{\"number\":\"3\",\"term_from\":\"2026-01-01T00:00:00.000+0900\","
                + "\"term_to\":\"2099-01-01T00:00:00.000+0900\",\"data\":[{\"name\":\"title\",\"value\":\"Sale\"}]}");
        // a notice whose date is not in the server's pattern is skipped
        hold("notification", "{\"number\":\"4\",\"term_from\":\"2026-01-01\",\"term_to\":\"2099-01-01\",\"data\":[]}");
        check();

        assertEquals(1, versions.size());
        assertEquals("1.1", versions.get(0).version);
        assertEquals("2", versions.get(0).versionUpCd);
        assertEquals("Please update", versions.get(0).message);
        assertEquals(1, notices.size());
        // The notice's number arrives as the string "3" and is read as the int 3.
        assertEquals(3, notices.get(0).number);
        assertEquals("Sale", notices.get(0).getValue("title"));
    }

    @Test
    public void answerWithNoNewerVersionGivesEmptyLists() throws Exception {
        // A server version equal to the app's own, 1.0 against 1.0, is not newer, so nothing is
        // reported.
        hold("version", "{\"app_version\":\"1.0\",\"versionup_cd\":\"2\",\"versionup_message\":\"same\"}");
        check();
        assertTrue(versions.isEmpty());
        assertTrue(notices.isEmpty());
    }
}
