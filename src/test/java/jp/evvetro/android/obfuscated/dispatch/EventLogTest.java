/*
 * Covers how events are queued for upload. Custom events and clicks are stored as records whose
 * url carries the event as query parameters. Error reports build the same kind of url and are
 * stored on the log thread. The request dispatcher answers with a status instead of sending while
 * offline, and keeps records whose upload fails. Records are looked up by type and id through
 * RecordStore2 and listed in full through RecordStore. Before each test, the alarm scheduler's
 * static instance is cleared by reflection.
 */
package jp.evvetro.android.obfuscated.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.obfuscated.database.RecordStore;
import jp.evvetro.android.obfuscated.database.RecordStore2;
import jp.evvetro.android.obfuscated.error.ErrorInfo;
import jp.evvetro.android.obfuscated.error.ExceptionUtils;
import jp.evvetro.android.obfuscated.model.EntryRecord;
import jp.evvetro.android.tasks.HandlerThreadManager;
import jp.evvetro.android.tasks.LogAlarmScheduler;
import jp.evvetro.android.tasks.PPScheduleReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The alarm scheduler keeps the first context it is given; this test's app is a new process. */
    @Before
    public void newProcess() throws ReflectiveOperationException {
        // Setting the private static field "instance" to null means the next scheduler is built
        // with this test's application. Without it, alarms would go through an earlier context,
        // and this test's shadow alarm manager would not list them.
        java.lang.reflect.Field instance = LogAlarmScheduler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Sends a custom event with the single parameter shop=12. Returns the stored "custom" record
     * whose cp_act equals name, or null when none matches.
     */
    private EntryRecord storeCustomEvent(String name) {
        HashMap<String, String> params = new HashMap<>();
        params.put("shop", "12");
        LocationEventSender.sendCustomEvent(app, params, name, "open");
        for (EntryRecord record : RecordStore2.findRecords(app, "custom")) {
            if (name.equals(Uri.parse(record.url).getQueryParameter("cp_act"))) {
                return record;
            }
        }
        return null;
    }

    @Test
    public void recordIsStoredReadBackAndLeavesTheQueueOnlyWhenSent() {
        // The stored url carries cp_type "custom" and the event's own parameters, and reading the
        // record back by id gives the same url.
        EntryRecord record = storeCustomEvent("coupon");
        assertNotNull(record);
        Uri uri = Uri.parse(record.url);
        assertEquals("custom", uri.getQueryParameter("cp_type"));
        assertEquals("12", uri.getQueryParameter("shop"));
        assertEquals(record.url, RecordStore2.findRecord(app, record.id).url);

        // a failed upload marks the record but keeps it queued; a sent one is gone
        assertTrue(RecordStore2.archiveRecord(app, record.id));
        assertNotNull(RecordStore2.findRecord(app, record.id));
        assertTrue(RecordStore2.deleteRecord(app, record.id));
        assertNull(RecordStore2.findRecord(app, record.id));
    }

    @Test
    public void errorReportQueryStringIsKeptInTheErrorLog() throws Exception {
        // The error name is the exception's class name, and the message is the exception's message
        // and the detail joined by a newline.
        ErrorInfo error = ExceptionUtils.toErrorInfo(new IllegalStateException("boom"));
        Uri uri = Uri.parse(new ErrorReport(app, error, "detail").getUrl());
        assertEquals("error", uri.getQueryParameter("cp_type"));
        assertEquals("ppm2_error", uri.getQueryParameter("cp_act"));
        assertEquals("java.lang.IllegalStateException", uri.getQueryParameter("error_name"));
        assertEquals("boom\ndetail", uri.getQueryParameter("error_message"));
        // Once read back, stack_trace is expected to begin with the class name followed by the
        // literal text "%2d".
        assertTrue(uri.getQueryParameter("stack_trace").startsWith("java.lang.IllegalStateException%2d"));

        // the stored copy is uploaded with the same parameters in the same order
        LocationEventSender.reportErrorWithDetail(app, error, "detail");
        // reports are stored on the log thread; wait until it has run what was posted before
        CountDownLatch done = new CountDownLatch(1);
        // postLogCreate queues the countDown behind the store work posted earlier. The await,
        // limited to 10 seconds, ensures that work has run before RecordStore is read.
        HandlerThreadManager.getInstance(app).postLogCreate(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        List<EntryRecord> stored = RecordStore.getAllEntries(app);
        // The last entry of getAllEntries is taken as the report just stored.
        Uri storedUri = Uri.parse(stored.get(stored.size() - 1).url);
        // Names are compared as ordered lists, so the stored url must have the same parameters in
        // the same order.
        assertEquals(new ArrayList<>(uri.getQueryParameterNames()), new ArrayList<>(storedUri.getQueryParameterNames()));
        assertEquals("boom\ndetail", storedUri.getQueryParameter("error_message"));
        assertEquals(uri.getQueryParameter("stack_trace"), storedUri.getQueryParameter("stack_trace"));
    }

    @Test
    public void uploadsWaitForTheNetworkAndFailedOnesStayQueued() throws Exception {
        EntryRecord record = storeCustomEvent("failed-upload");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network, request returns JSON text whose status_code is "10001".
        shadowOf(cm).setActiveNetworkInfo(null);
        String offline = RequestDispatcher.getInstance(app).request(null);
        assertEquals("10001", new JSONObject(offline).getString("status_code"));

        // the upload host cannot be reached here, so the upload fails
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Once connected, the upload is attempted and fails with "REQUEST_NG", and the record is
        // still stored.
        assertEquals("REQUEST_NG", RequestDispatcher.getInstance(app).request(null));
        assertNotNull(RecordStore2.findRecord(app, record.id));

        // a click with no send interval is sent by an alarm carrying its record id
        LocationEventSender.sendClick(app, "n1");
        // The last CLICK record is taken as the one just sent. Among all scheduled alarms, the
        // last one whose saved intent has log type "CLICK" is kept.
        List<EntryRecord> clicks = RecordStore2.findRecords(app, "CLICK");
        long clickId = clicks.get(clicks.size() - 1).id;
        Intent alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(scheduled.operation).getSavedIntent();
            if ("CLICK".equals(intent.getStringExtra("intent_key_send_log_type"))) {
                alarm = intent;
            }
        }
        // That alarm targets PPScheduleReceiver and carries the record id. The default of -1 would
        // fail the compare if the extra were missing.
        assertEquals(PPScheduleReceiver.class.getName(), alarm.getComponent().getClassName());
        assertEquals(clickId, alarm.getLongExtra("intent_key_send_log_id", -1));
    }
}
