/*
 * Checks that a service start fails with a specific error code when the app id is empty or when
 * there is no active network. It also checks that a failed start leaves no processing lock, no
 * started flag, and no geofence or Wi-Fi detection running. The second test checks that a tag
 * notification is refused with an error code while notifications are off, and delivered once they
 * are on. Start attempts use ServiceSyncTest.start, which idles the main looper until the start
 * listener answers.
 */
package jp.evvetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jp.evvetro.android.obfuscated.core.ServiceController;
import jp.evvetro.android.obfuscated.network.NetworkManager;
import jp.evvetro.android.tasks.ProcessingLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startFailsWithoutAnAppIdOrWithoutTheServerAndStartsNoDetection() throws Exception {
        // An empty app id is expected to fail as ERROR_INVALID_APP_ID, and no server is published
        // for this case.
        assertEquals(ServiceController.ERROR_INVALID_APP_ID, ServiceSyncTest.start(app, ""));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadowed connectivity manager reports no active network, so the start that follows
        // is expected to end as ERROR_SYNC_FAILED.
        shadowOf(cm).setActiveNetworkInfo(null);
        NetworkManager.getInstance(app);
        assertEquals(ServiceController.ERROR_SYNC_FAILED, ServiceSyncTest.start(app, "app-key"));
        // The failed start must leave the processing lock released and the service not marked as
        // started.
        assertFalse(ProcessingLock.getInstance(app).isLocked());
        assertFalse(PPSDKManager.isServiceStarted(app));

        // Both detectors are asked to start while the service is not started, and the asserts
        // below require that neither is reported as started.
        PPSDKManager.startGeofenceMonitoring(app);
        PPSDKManager.startWifiDetection(app);
        assertFalse(PPSDKManager.isGeoAreaStarted(app));
        assertFalse(PPSDKManager.isWifiStarted(app));
    }

    @Test
    public void tagNotificationIsRefusedWhileNotificationsAreOff() {
        // Holds the last outcome. 0 means no callback yet, -1 means a notification list arrived,
        // and any other value is the error passed to onFailureNotice.
        final AtomicInteger failure = new AtomicInteger();
        PPNotificationListener listener = new PPNotificationListener() {
            @Override
            public void didReceiveExtraDataNotifications(List<PPNotification> notifications) {
                failure.set(-1);
            }

            @Override
            public void onFailureNotice(int error) {
                failure.set(error);
            }
        };
        // failure is read straight after the call with no looper idling, so the refusal has to
        // reach onFailureNotice before sendTagNotification returns.
        PPSettingsManager.setIsActiveNotification(app, false);
        PPSDKManager.sendTagNotification(app, new PPGeoAreaTag("7", "cafe"), listener);
        assertEquals(ServiceController.ERROR_NOTIFICATION_INACTIVE, failure.get());
        PPSettingsManager.setIsActiveNotification(app, true);
        // With notifications on, the same tag is expected to reach
        // didReceiveExtraDataNotifications, which overwrites the earlier error code with -1.
        PPSDKManager.sendTagNotification(app, new PPGeoAreaTag("7", "cafe"), listener);
        assertEquals(-1, failure.get());
    }
}
