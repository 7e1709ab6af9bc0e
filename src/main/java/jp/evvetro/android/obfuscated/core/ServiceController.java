/*
 * Starts and stops the SDK's service and its beacon, geo-area and Wi-Fi detection for the public
 * manager, and keeps each started state as a boolean in preferences. A service start is checked
 * and recorded on the caller's thread, then runs its network sync on one shared worker thread, so
 * overlapping starts run one after another in submission order. Every start result is posted
 * through one main-looper handler. Each detection start does nothing until the service flag has
 * been set by a successful start, while the stop methods run whatever the state. Tag notifications
 * and GCM sender ids go through preferences, the notification system and the event sender without
 * touching the worker.
 */
package jp.evvetro.android.obfuscated.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.evvetro.android.PPNotification;
import jp.evvetro.android.PPNotificationListener;
import jp.evvetro.android.PPSDKClickUserAppNotificationListener;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.obfuscated.beacon.BeaconScanController;
import jp.evvetro.android.obfuscated.dispatch.LocationEventSender;
import jp.evvetro.android.obfuscated.fetch.AppConfigRequest;
import jp.evvetro.android.obfuscated.fetch.BeaconListLoader;
import jp.evvetro.android.obfuscated.fetch.GeoAreaListRequest;
import jp.evvetro.android.obfuscated.fetch.TokenRequest;
import jp.evvetro.android.obfuscated.fetch.UserInputSender;
import jp.evvetro.android.obfuscated.fetch.WifiListLoader;
import jp.evvetro.android.obfuscated.file.LocationUtils;
import jp.evvetro.android.obfuscated.file.MetaDataFlags;
import jp.evvetro.android.obfuscated.preference.ServiceState;
import jp.evvetro.android.obfuscated.prefs.AppConfigPrefs;
import jp.evvetro.android.obfuscated.prefs.MemberStore;
import jp.evvetro.android.obfuscated.prefs.SdkStatus;
import jp.evvetro.android.obfuscated.wifi.WifiScanController;
import jp.evvetro.android.tasks.LocationUpdateHandler;
import jp.evvetro.android.tasks.PPScheduleReceiver;
import jp.evvetro.android.tasks.ProcessingLock;

/**
 * What PPSDKManager forwards to. Service start keeps the app id as the app key, then on a worker
 * thread fetches the token and app config and syncs the geo-area, beacon and Wi-Fi lists and the
 * user input, holding ProcessingLock meanwhile; the listener hears the result on the main
 * thread. Start arms the daily PrepareFeedbackTask's alarm, stop cancels it. The started flags
 * live in "pp_common_data", where preference.ServiceState reads them.
 */
public final class ServiceController {
    /**
     * Failure codes given to onFailureServiceStart, and code 4 to onFailureNotice; none is 0,
     * because notifyStart treats 0 as success.
     */
    public static final int ERROR_INVALID_APP_ID = 1;
    public static final int ERROR_REMOTE_STOPPED = 2;
    public static final int ERROR_SYNC_FAILED = 3;
    public static final int ERROR_NOTIFICATION_INACTIVE = 4;

    /**
     * Created eagerly with the class, so the worker thread and handler below exist once per
     * process.
     */
    private static final ServiceController INSTANCE = new ServiceController();

    /**
     * A single thread: a second start submitted during a sync waits until the first finishes.
     * Nothing here shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so listener callbacks run on the main thread whichever thread made
     * the call.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public static ServiceController getInstance() {
        return INSTANCE;
    }

    /**
     * Keys used here are pp_service_started, pp_beacon_started, pp_geoarea_started and
     * pp_wifi_started.
     */
    private static void setStarted(Context context, String key, boolean started) {
        AppConfigPrefs.put(context, "pp_common_data", key, started);
    }

    public void serviceStartWithAppId(Context context, String appId, final PPSDKManagerListener listener) {
        // The application context is what the worker runnable holds, so an Activity passed in is
        // not kept alive by the sync.
        final Context app = context.getApplicationContext();
        // A null or empty id fails with 1 before anything is stored or locked.
        if (TextUtils.isEmpty(appId)) {
            notifyStart(listener, ERROR_INVALID_APP_ID);
            return;
        }
        if (SdkStatus.isDisabled(app)) {
            notifyStart(listener, ERROR_REMOTE_STOPPED);
            return;
        }
        // Written both to preferences, where CredentialStore.getInstance reads it in a later
        // process, and into the live instance, so the token and config requests on the worker
        // already see the new key.
        AppConfigPrefs.putString(app, "pp_common_data", "app_auth_key", appId);
        CredentialStore.getInstance(app).appKey = appId;
        // Taken on the caller's thread before the task is queued, and released only in the
        // worker's finally block, so the lock covers queueing time as well as the sync.
        ProcessingLock.getInstance(app).lock();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                boolean synced;
                try {
                    // Short-circuit order: when the auth-disuse flag is set, no token is
                    // requested, and a failed token request skips the app config. For example,
                    // flag false, token true and config false give synced false, and no list is
                    // synced.
                    synced = (MetaDataFlags.isS3AuthDisuseFlag(app) || new TokenRequest(app).requestToken())
                            && new AppConfigRequest(app).requestAppConfig();
                    // The four list syncs run only after the config succeeds. Their outcomes do
                    // not change synced.
                    if (synced) {
                        new GeoAreaListRequest(app).startApiRequest();
                        new BeaconListLoader(app).updateBeaconList();
                        new WifiListLoader(app).updateWifiList();
                        new UserInputSender(app).sendUserInput();
                    }
                } finally {
                    // If any request throws, the lock is still released, but the exception leaves
                    // run before the code below, so the listener hears nothing and no flag
                    // changes.
                    ProcessingLock.getInstance(app).release();
                }
                // The disable state is read again after the requests, so a disable recorded during
                // the sync reports 2 instead of success.
                if (synced && !SdkStatus.isDisabled(app)) {
                    // Set before the success is posted, so ServiceState.isSdkStarted is already
                    // true inside the listener's onSuccessServiceStart, which
                    // callNotificationForWifi depends on.
                    setStarted(app, "pp_service_started", true);
                    LocationEventSender.scheduleUserSend(app);
                    PPScheduleReceiver.startTask(app);
                    notifyStart(listener, 0);
                } else {
                    // A failed sync reports 2 if the SDK is now disabled, otherwise 3.
                    notifyStart(listener, SdkStatus.isDisabled(app) ? ERROR_REMOTE_STOPPED : ERROR_SYNC_FAILED);
                }
            }
        });
    }

    /** 0 reports success. */
    private void notifyStart(final PPSDKManagerListener listener, final int error) {
        // Without a listener the result is dropped and nothing is posted.
        if (listener == null) {
            return;
        }
        // Posted, not called directly, so even the early failures run after serviceStartWithAppId
        // has returned.
        main.post(new Runnable() {
            @Override
            public void run() {
                if (error == 0) {
                    listener.onSuccessServiceStart();
                } else {
                    listener.onFailureServiceStart(error);
                }
            }
        });
    }

    /**
     * Each detection stop clears its own flag before the service flag is cleared and the alarm is
     * cancelled. The app key and stored credentials stay as they are.
     */
    public void serviceStop(Context context) {
        stopBeaconDetection(context);
        stopGeofenceMonitoring(context);
        stopWifiDetection(context);
        setStarted(context, "pp_service_started", false);
        PPScheduleReceiver.stopTask(context);
    }

    /** Service start that turns Wi-Fi detection on once the service runs. */
    public void callNotificationForWifi(final Context context, String appId, final PPSDKManagerListener listener) {
        // Wraps the caller's listener. Failures pass through with the same code.
        serviceStartWithAppId(context, appId, new PPSDKManagerListener() {
            @Override
            public void onSuccessServiceStart() {
                // Runs on the main thread after the service flag is set, so startWifiDetection's
                // isSdkStarted check passes. Wi-Fi starts before the caller hears success.
                startWifiDetection(context);
                if (listener != null) {
                    listener.onSuccessServiceStart();
                }
            }

            @Override
            public void onFailureServiceStart(int error) {
                if (listener != null) {
                    listener.onFailureServiceStart(error);
                }
            }
        });
    }

    /** Records the click on an app notification (a CLICK log) and tells the listener. */
    public void didClickUserAppNotification(Context context, String url, PPSDKClickUserAppNotificationListener listener) {
        // The click log is sent whether or not a listener is given, and the listener gets the same
        // url.
        LocationEventSender.sendClick(context, url);
        if (listener != null) {
            listener.onClickUserAppNotification(url);
        }
    }

    public void registerSenderIdOfGCM(Context context, HashMap<String, Class<? extends BroadcastReceiver>> senderIds) throws IllegalArgumentException {
        // An empty map is rejected. Only the keys are stored, and the receiver classes in the map
        // values are not used.
        if (context == null || senderIds == null || senderIds.isEmpty()) {
            throw new IllegalArgumentException("No sender id.");
        }
        // The set returned by getStringSet must not be modified, so the ids are copied into a new
        // HashSet. Ids already stored appear once.
        Set<String> ids = new HashSet<>(context.getSharedPreferences("pp_common_data", Context.MODE_PRIVATE).getStringSet("pp_gcm_sender_ids", new HashSet<String>()));
        ids.addAll(senderIds.keySet());
        context.getSharedPreferences("pp_common_data", Context.MODE_PRIVATE).edit().putStringSet("pp_gcm_sender_ids", ids).apply();
    }

    public void unregisterSenderIdOfGCM(Context context, List<String> senderIds) throws IllegalArgumentException {
        if (context == null || senderIds == null) {
            throw new IllegalArgumentException("No sender id.");
        }
        Set<String> ids = new HashSet<>(context.getSharedPreferences("pp_common_data", Context.MODE_PRIVATE).getStringSet("pp_gcm_sender_ids", new HashSet<String>()));
        // Ids that are not stored are ignored. An empty list rewrites the same set.
        ids.removeAll(senderIds);
        context.getSharedPreferences("pp_common_data", Context.MODE_PRIVATE).edit().putStringSet("pp_gcm_sender_ids", ids).apply();
    }

    /** The tag's notification, while notifications are active. */
    public void sendTagNotification(Context context, PPTagInf tag, PPNotificationListener listener) {
        // With no listener, nothing is shown or logged, not even for a valid tag.
        if (listener == null) {
            return;
        }
        // A null tag or disabled push gives failure 4, and no notification is built.
        if (tag == null || !MemberStore.isPushEnabled(context)) {
            listener.onFailureNotice(ERROR_NOTIFICATION_INACTIVE);
            return;
        }
        PPNotification notification = new PPNotification(tag.getTagId(), tag.getTargetTagDir());
        // With the custom-push flag set, nothing is shown or logged, but the listener still
        // receives the notification.
        if (!MetaDataFlags.isCustomPushNotification(context)) {
            showNotification(context, notification);
        }
        List<PPNotification> notifications = new ArrayList<>();
        notifications.add(notification);
        listener.didReceiveExtraDataNotifications(notifications);
    }

    /**
     * Shows the tag's notification with the icons the app set (PPSettingsManager) and records its
     * impression (an IMP log), unless the app shows notifications itself (PP_CUSTOM_PUSH_NOTIFICATION).
     */
    private static void showNotification(Context caller, PPNotification notification) {
        // Uses the application context for the notification manager, resources and label.
        Context context = caller.getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title is the app's label.
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(notification.toString())
                .setAutoCancel(true);
        // Android 8.0 and later need a channel. Creating the pp_tag channel again on later calls
        // keeps the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("pp_tag", title, NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId("pp_tag");
        }
        // Zero means no icon has been set, so the app's launcher icon is used instead.
        int smallIcon = MemberStore.getNotificationSmallIcon(context);
        builder.setSmallIcon(smallIcon != 0 ? smallIcon : context.getApplicationInfo().icon);
        // The large icon is set only when an icon id has been stored.
        if (MemberStore.getNotificationLargeIcon(context) != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), MemberStore.getNotificationLargeIcon(context)));
        }
        // The id is the tag id's hash, so a new notification for the same tag replaces the one
        // still shown.
        manager.notify(notification.getTagId().hashCode(), builder.build());
        // the report's values in its own order: notification id, title, message, push type, detect kind and tag id
        LocationEventSender.sendImpression(context, notification.getTagId(), title.toString(), notification.toString(),
                "local", notification.getMessage(), notification.getTagId(), null);
    }

    /**
     * Before a successful service start this returns silently and leaves the flag unset. The same
     * applies to geofence and Wi-Fi start.
     */
    public void startBeaconDetection(Context context) {
        if (ServiceState.isSdkStarted(context)) {
            setStarted(context, "pp_beacon_started", true);
            LocationEventSender.sendServiceStart(context);
            BeaconScanController.getInstance().start(context);
        }
    }

    /**
     * Runs even when the service never started, clearing the flag and stopping the scanner.
     */
    public void stopBeaconDetection(Context context) {
        setStarted(context, "pp_beacon_started", false);
        BeaconScanController.getInstance().stop(context);
    }

    /** Registers the geofences of the areas around the last known position. */
    public void startGeofenceMonitoring(Context context) {
        if (ServiceState.isSdkStarted(context)) {
            setStarted(context, "pp_geoarea_started", true);
            LocationEventSender.sendServiceStartGeo(context);
            // The geofences are chosen from the best last known location at the moment of the
            // call.
            LocationUpdateHandler.handleForcedLocation(context, LocationUtils.getBestLastKnownLocation(context));
        }
    }

    /**
     * Clears the flag first, then removes the registered geo-areas.
     */
    public void stopGeofenceMonitoring(Context context) {
        setStarted(context, "pp_geoarea_started", false);
        LocationUpdateHandler.clearGeoAreas(context);
    }

    public void startWifiDetection(Context context) {
        if (ServiceState.isSdkStarted(context)) {
            setStarted(context, "pp_wifi_started", true);
            LocationEventSender.sendServiceStartWifi(context);
            WifiScanController.getInstance().start(context);
        }
    }

    public void stopWifiDetection(Context context) {
        setStarted(context, "pp_wifi_started", false);
        WifiScanController.getInstance().stop(context);
    }
}
