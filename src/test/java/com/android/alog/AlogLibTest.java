/*
 * Robolectric tests of the alog SDK's entry points. enable() returns -2 without fine location
 * permission and 0 with it; on success it stores the agreement flag and starts
 * ServiceStateManagement with the ENABLE action. A location handed over through
 * PPLoggerCooperationManager reaches that service as a start intent. LogIOManager's read that
 * follows an activeCancel gets only its own result.
 */
package com.android.alog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.evvetro.android.logger.cooperation.PPLoggerCooperationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AlogLibTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void enableRecordsTheAgreementAndStartsTheService() {
        // No ACCESS_FINE_LOCATION has been granted yet, so enable refuses with -2.
        assertEquals(-2, AlogLib.getInstantce().enable(app));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(0, AlogLib.getInstantce().enable(app));
        // The agreement is kept in the "alog_agreement" preferences under "alog_agreement_on".
        assertTrue(app.getSharedPreferences("alog_agreement", 0).getBoolean("alog_agreement_on", false));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.android.alog.ENABLE", service.getAction());
        assertEquals(ServiceStateManagement.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void locationHandOffReachesTheServiceThroughStartReceiver() throws Exception {
        Location loc = new Location("gps");
        loc.setLatitude(35.68);
        loc.setLongitude(139.76);
        loc.setTime(System.currentTimeMillis());
        PPLoggerCooperationManager.getInstance(app).sendLocationInfo(loc, 3);
        // Idling runs the work posted to the main looper by the hand-off before the started
        // service is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals("jp.evvetro.location.android.PP_LOCATION_ACTION", service.getAction());
        // The location travels as a string extra; the check only needs the latitude text to appear
        // in it.
        assertTrue(service.getStringExtra("pp_location_data").contains("35.68"));

        // The SDK collects only on API 17 to 25: here the service stops itself at that gate.
        ServiceStateManagement running = Robolectric.buildService(ServiceStateManagement.class, service)
                .create().startCommand(0, 1).get();
        // Idling lets the service's queued work run so that it reaches its stopSelf.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(running).isStoppedBySelf());
    }

    @Test
    public void aReadStartedAfterAnActiveCancelGetsItsOwnResult() {
        // PausedExecutorService keeps submitted tasks until runAll, so both reads are queued and
        // the cancel happens while the first is still pending.
        PausedExecutorService pool = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(pool);
        LogIOManager io = LogIOManager.getLogIOManager();
        final List<Integer> results = new ArrayList<Integer>();
        // A return of 0 means the read was accepted; this callback fails the test if the cancelled
        // read ever answers.
        assertEquals(0, io.read(app, (status, logs) -> fail("the cancelled read answered " + status), null, "alogtable"));
        io.activeCancel(app);
        assertEquals(0, io.read(app, (status, logs) -> results.add(status), null, "alogtable"));

        shadowOf(Looper.getMainLooper()).idle();
        // The queued background work runs only here, and the looper idles before and after it so
        // that results posted to the main thread are delivered.
        pool.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one result, status 0, and it comes from the second read.
        assertEquals(Arrays.asList(0), results);
    }
}
