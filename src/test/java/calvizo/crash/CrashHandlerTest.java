/*
 * Robolectric tests of crash reporting against a local stub server. A crash on a background thread
 * is written to R2EXCEPTION.txt in the app's files, and the next install of the handler uploads
 * it, deleting the file only after a successful upload. Each launch is simulated by clearing the
 * handler's static instance by reflection, installing again and waiting for AsyncTask's serial
 * executor to drain. The default uncaught-exception handler is saved when the test object is built
 * and restored after each test, so the crash handler does not stay installed for other tests.
 */
package calvizo.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.AsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** An uncaught exception is written to a file, which the next install sends to the SDS server. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File report = app.getFileStreamPath("R2EXCEPTION.txt");
    /**
     * Read when the test object is built, before any install replaces the default handler.
     */
    private final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
    private StubServer server;

    @Before
    public void startServer() {
        // a fresh server, whatever an earlier test left running
        StubServer.stop();
        server = StubServer.start();
    }

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        StubServer.stop();
    }

    /** As at the start of a new process: the handler is not installed yet. */
    private void installOnLaunch() throws Exception {
        Field instance = CrashHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CrashHandler.installDefault(app);
        // the upload runs on AsyncTask's serial executor: wait for it to finish
        CountDownLatch done = new CountDownLatch(1);
        // Tasks on the serial executor run one after another, so the latch counts down only after
        // the upload queued before it has finished, or the assertion fails after 20 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private void crash() throws Exception {
        // The exception escapes on a thread of its own, so the installed default handler receives
        // it while the test thread only waits in join.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("shutter jammed");
        });
        thread.start();
        thread.join();
    }

    @Test
    public void crashIsWrittenThenSentOnTheNextLaunchAndDeletedAfter200() throws Exception {
        installOnLaunch();
        crash();
        // The report file holds the exception class right after "stackTrace:", ending that line.
        assertTrue(new String(Files.readAllBytes(report.toPath()))
                .contains("stackTrace:java.lang.IllegalStateException\n"));

        installOnLaunch();
        // The first launch had no file to send, so exactly one report shows that the second launch
        // sent the crash once.
        assertEquals(1, server.sds.reports.size());
        Map<String, String> sent = server.sds.reports.get(0);
        assertEquals(app.getPackageName(), sent.get("appIdText"));
        assertEquals("1.0", sent.get("versionName"));
        assertEquals("java.lang.IllegalStateException", sent.get("errorName"));
        assertTrue(sent.get("stackTrace").contains("shutter jammed"));
        assertFalse(sent.get("appKey").isEmpty());
        assertFalse(report.exists());
    }

    @Test
    public void reportIsKeptWhenTheServerFails() throws Exception {
        installOnLaunch();
        crash();
        // While the server is down, the file must survive the upload attempt. The next launch,
        // with the server back, must then send it and delete it.
        server.sds.down = true;
        installOnLaunch();
        assertTrue(report.exists());
        assertTrue(server.sds.reports.isEmpty());

        server.sds.down = false;
        installOnLaunch();
        assertEquals(1, server.sds.reports.size());
        assertFalse(report.exists());
    }
}
