package jp.evvetro.android.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import jp.evvetro.android.obfuscated.dispatch.LocationEventSender;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.error.ExceptionUtils;

/**
 * Class to execute processing on new thread. The thread that has launched the function is not used.
 */
public final class HandlerThreadManager {
    // Instance
    private static HandlerThreadManager debouncing = null;
    // Main thread
    private static HandlerThread mainThread = null;
    // Beacon task thread
    private static HandlerThread beaconThread = null;
    // Wi-Fi task thread
    private static HandlerThread wifiThread = null;
    // Notification task thread
    private static HandlerThread notificationThread = null;
    // Geo-area task thread
    private static HandlerThread geoAreaThread = null;
    // Log create task thread.
    private static HandlerThread logCreateThread = null;
    // Application context
    private static Context appContext;

    /**
     * Private: obtain the single instance through getInstance.
     */
    private HandlerThreadManager() {
    }

    /**
     * Create or return log create task thread if it is already created.
     * @return The task thread.
     */
    private static synchronized HandlerThread getLogCreateThread() {
        // Threads are created lazily on first use and reused after that. Nothing in this class
        // ever quits them.
        if (logCreateThread == null) {
            logCreateThread = new HandlerThread("pp_log_create_thread");
            logCreateThread.start();
        }
        String state = "##### sLogCreateHandlerThread.isAlive(): " +
                logCreateThread.isAlive() + ", State: " +
                logCreateThread.getState();
        Logger.debug();
        return logCreateThread;
    }

    /**
     * Returns null when the thread was never created, e.g. when creating it threw.
     */
    private static String describeThread(String thread, HandlerThread thread1) {
        if(null == thread1) {
            return null;
        }else {
            return new StringBuilder(thread)
                    .append(" isAlive:")
                    .append(thread1.isAlive())
                    .append(", State:")
                    .append(thread1.getState())
                    .toString();
        }
    }

    /**
     * Get instance of this class.
     * @param context Application context.
     * @return instance of this class.
     */
    public synchronized static HandlerThreadManager getInstance(
            Context context) {
        // synchronized so concurrent first calls share one instance. Each call with a non-null
        // context stores that context's application context, which outlives any Activity. A null
        // context keeps the previous one.
        if (debouncing == null) {
            debouncing = new HandlerThreadManager();
        }
        if(null != context) {
            appContext = context.getApplicationContext();
        }
        return debouncing;
    }

    /**
     * Post with main thread.
     */
    public void postToMainThread(Runnable task) {
        try {
            if (mainThread == null) {
                mainThread = new HandlerThread("ppsdk_main_thread");
                mainThread.start();
            }
            String state = "##### sMainHandlerThread.isAlive(): " +
                    mainThread.isAlive() + ", State: " +
                    mainThread.getState();
            Logger.debug();
            // getLooper waits until a started thread has its looper, and returns null once the
            // thread has ended. A task posted after that is dropped without error.
            Looper looper = mainThread.getLooper();
            if (null != task && null != looper) {
                // The return value of post is ignored here, so a quitting looper drops the task
                // silently.
                new Handler(looper).post(task);
            }
        }catch (Exception e) {
            // appContext is still null if getInstance has only ever been called with a null
            // context.
            LocationEventSender
                    .reportErrorWithDetail(
                            appContext,
                            ExceptionUtils.toErrorInfo(e),
                            describeThread("MainHandlerThread", mainThread));
        }
    }

    /**
     * Post with beacon task thread.
     */
    public void postToBeaconThread(Runnable task) {
        try {
            if (beaconThread == null) {
                beaconThread = new HandlerThread("ppsdk_beacon_thread");
                beaconThread.start();
            }
            Looper looper = beaconThread.getLooper();
            if (null != task && null != looper) {
                new Handler(looper).post(task);
            }
        }catch (Exception e) {
            LocationEventSender
                    .reportErrorWithDetail(
                            appContext,
                            ExceptionUtils.toErrorInfo(e),
                            describeThread("BeaconHandlerThread", beaconThread));
        }
    }

    /**
     * Post to log create task thread with a delay of 60 seconds.
     * @param task The task to execute.
     * @param delay Not used; the delay is always 60 seconds.
     * @return true if the Runnable was successfully placed in to the task queue.  Returns false on failure,
     * usually because the looping thread is quitting. return false when it is null.
     */
    public boolean postLogCreateDelayed(Runnable task, int delay) {
        boolean isPost = false;
        try {
            // Delayed and immediate log tasks share this one thread, so they run one at a time in
            // queue order.
            HandlerThread htt = getLogCreateThread();
            Looper looper = htt.getLooper();
            if (null != task && null != looper) {
                isPost = new Handler(looper).postDelayed(task, 60000L);
            }
        }catch (Exception e) {
            LocationEventSender
                    .reportErrorWithDetail(appContext,
                            ExceptionUtils.toErrorInfo(e),
                            describeThread("LogCreateHandlerThread", logCreateThread));
        }
        return isPost;
    }

    /**
     * Post to log create task thread
     * @param task The task to execute.
     * @return return true true if the Runnable was successfully placed in to the task queue. Returns false on failure,
     * usually because the looping thread is quitting. return false when it is null.
     */
    public boolean postLogCreate(Runnable task) {
        boolean isPost = false;
        try {
            HandlerThread htt = getLogCreateThread();
            Looper looper = htt.getLooper();
            if (null != task && null != looper) {
                isPost = new Handler(looper).post(task);
            }
        }catch (Exception e) {
            LocationEventSender
                    .reportErrorWithDetail(appContext,
                            ExceptionUtils.toErrorInfo(e),
                            describeThread("LogCreateHandlerThread", logCreateThread));
        }
        return isPost;
    }

    /**
     * Post to Wi-Fi task thread.
     * @param task The task to execute.
     */
    public void postToWifiThread(Runnable task) {
        try {
            if (wifiThread == null) {
                wifiThread = new HandlerThread("ppsdk_wifi_thread");
                wifiThread.start();
            }
            String state = "##### sWifiHandlerThread.isAlive(): " +
                    wifiThread.isAlive() + ", State: " +
                    wifiThread.getState();
            Logger.debug();
            Looper looper = wifiThread.getLooper();
            if (null != task && null != looper) {
                new Handler(looper).post(task);
            }
        }catch (Exception e) {
            LocationEventSender.reportErrorWithDetail(appContext,
                    ExceptionUtils.toErrorInfo(e),
                    describeThread("WifiHandlerThread", wifiThread));
        }
    }

    /**
     * Post to notification task thread.
     * @param task The task to execute.
     */
    public void postToNotificationThread(Runnable task) {
        try {
            if (notificationThread == null) {
                notificationThread = new HandlerThread("pp_notification");
                notificationThread.start();
            }
            String state = "##### sNotificationHandlerThread.isAlive(): " +
                    notificationThread.isAlive() + ", State: " +
                    notificationThread.getState();
            Logger.debug();
            Looper looper = notificationThread.getLooper();
            if (null != task && null != looper) {
                new Handler(looper).post(task);
            }
        }catch (Exception e) {
            LocationEventSender
                    .reportErrorWithDetail(
                            appContext,
                            ExceptionUtils.toErrorInfo(e),
                            describeThread("NotificationHandlerThread", notificationThread));
        }
    }

    /**
     * Post to geo-area task thread.
     * @param task The task to execute.
     */
    public synchronized void postToGeoAreaThread(Runnable task) {
        try {
            if (geoAreaThread == null) {
                geoAreaThread = new HandlerThread("pp_geo_area_thread");
                geoAreaThread.start();
            }
            String state = "##### sGeoAreaHandlerThread.isAlive(): " +
                    geoAreaThread.isAlive() + ", State: " +
                    geoAreaThread.getState();
            Logger.debug();
            Looper looper = geoAreaThread.getLooper();
            if (null != task && null != looper) {
                new Handler(looper).post(task);
            }
        }catch (Exception e) {
            LocationEventSender
                    .reportErrorWithDetail(
                            appContext,
                            ExceptionUtils.toErrorInfo(e),
                            describeThread("GeoAreaHandlerThread", geoAreaThread));
        }
    }
}
