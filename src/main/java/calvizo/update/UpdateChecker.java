/*
 * Asks a server whether newer versions of the running app exist and which notices apply to it,
 * then hands the parsed results to a callback on the main thread. checkForUpdates throttles calls
 * through the shared lastCheckTime and starts a CheckTask. Its background step reads the package's
 * version name, fetches the server's JSON via fetchServerResponse, and fills two lists in
 * parseServerResponse. Any failure in that chain, or in the callback, resets lastCheckTime to zero
 * so the next call is not throttled. init works on its own: it reads a stored termination time in
 * the "sds" preferences and reacts when that time is recent.
 */
package calvizo.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvizo.core.exception.CoreException;
import calvizo.core.net.DebugFlags;
import calvizo.core.net.HttpFetcher;
import calvizo.core.net.StringUtils;
import calvizo.core.net.UrlBuilder;

public class UpdateChecker {

    /**
     * Invoked on the main thread with two lists that are never null but may be empty.
     */
    public interface UpdateCallback {
        public void onResult(List<AppVersionInfo> versionInfoList,
                List<AppNotificationInfo> notificationInfoList);
    }

    /**
     * One notice from the server's notification array; the name/value pairs from its data array go
     * into propertyMap, and getValue returns null for a name that is absent.
     */
    public static class AppNotificationInfo {
        public int number;
        public String versionFrom;
        public String versionTo;
        public Date termFrom;
        public Date termTo;
        private final HashMap<String, String> propertyMap = new HashMap<String, String>();

        public String getValue(String key) {
            return propertyMap.get(key);
        }

        void putProperty(String key, String value) {
            propertyMap.put(key, value);
        }

        @Override
        public String toString() {
            return "AppNotificationInfo [termTo=" + termTo + ", termFrom="
                    + termFrom + ", versionTo=" + versionTo + ", versionFrom="
                    + versionFrom + ", number=" + number + ", propertyMap="
                    + propertyMap + "]";
        }
    }

    /**
     * One server version newer than the installed one, with the server's versionup_cd and
     * versionup_message strings.
     */
    public static class AppVersionInfo {
        public String message;
        public String version;
        public String versionUpCd;

        @Override
        public String toString() {
            return "AppVersionInfo [message=" + message + ", version="
                    + version + ", versionUpCd=" + versionUpCd + "]";
        }
    }

    /**
     * Read and written by checkForUpdates and by CheckTask on another thread; zero means the next
     * check is not throttled.
     */
    private static volatile long lastCheckTime = 0;
    private static volatile long checkIntervalMillis = 300000L; // 5 min.
    /**
     * Width of the window after a stored termination time in which init treats the current start
     * as immediate.
     */
    private static long terminationWindowMillis = 30000L;

    /**
     * Reads the R2_SDS_SERVER_URL meta-data of the package and appends "/application/", the id,
     * the version name and a freshly signed app key. It returns the response body decoded as
     * UTF-8.
     */
    private static String fetchServerResponse(PackageManager pm,
            String appIdText, String versionName) throws NameNotFoundException,
            CoreException {
        ApplicationInfo app = pm.getApplicationInfo(appIdText,
                PackageManager.GET_META_DATA);
        String address = app.metaData != null
                ? app.metaData.getString("R2_SDS_SERVER_URL") : null;

        if (DebugFlags.isEnabled()) {
            Log.d("r2core", "address:" + address);
        }

        // A missing meta-data bundle or a missing key ends up here and uses the built-in address.
        if (address == null) {
            address = "http://dev.server.example/sds-api";
        }

        String url = UrlBuilder.builder(address + "/application/").appendParam(
                "appIdText", appIdText).appendParam("versionName", versionName)
                .appendParam("appKey", ReportSender.sign(appIdText)).build();
        return HttpFetcher.fetchString(url, "UTF-8");
    }

    public static void init(Context context) {
        SharedPreferences pref = context.getSharedPreferences("sds",
                Context.MODE_PRIVATE);
        long prevTime = pref.getLong("sds_termination_time", 0L);
        long now = System.currentTimeMillis();
        // Example: a time stored 10000 ms ago gives delta 10000, inside the window; one stored 500
        // ms in the future gives -500, also inside, which tolerates a small clock difference; a
        // stored 0 gives delta equal to now, outside.
        long delta = now - prevTime;
        // the previous termination happened only moments ago
        if (delta >= -1000L && delta <= terminationWindowMillis) {
            // Below API 17 the process is killed outright; from API 17 on, the key is only
            // cleared.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (DebugFlags.isEnabled()) {
                    Log.d("r2core", "R2ExceptionHandler init called");
                }
                Process.killProcess(Process.myPid());
            } else {
                if (DebugFlags.isEnabled()) {
                    Log.d("r2core",
                            "R2ExceptionHandler.init prefkey remove");
                }
                pref.edit().remove("sds_termination_time").commit();
            }
        } else {
            // A stale time is cleared so later starts don't compare against it; prevTime is 0 when
            // no key was stored.
            if (prevTime > 0L) {
                if (DebugFlags.isEnabled()) {
                    Log.d("r2core",
                            "R2ExceptionHandler.init prefkey remove");
                }
                pref.edit().remove("sds_termination_time").commit();
            }
        }

    }

    /**
     * Returns true only when a task was started. In debug mode the interval is ignored. Otherwise,
     * with the last check at t, a call at t+200000 ms returns false at once and a call at t+300000
     * ms runs.
     */
    public static boolean checkForUpdates(Context context,
            UpdateCallback listener) {
        boolean started = false;
        if (DebugFlags.isEnabled()
                || System.currentTimeMillis() - lastCheckTime >= checkIntervalMillis) {
            // Set before the task starts, so callers are throttled while it runs; if execute
            // throws, the time stays set and started stays false.
            lastCheckTime = System.currentTimeMillis();
            try {
                new CheckTask<Void, Void, Void>(context, listener)
                        .execute(new Void[0]);
                started = true;
            } catch (Exception e) {
            }
        }
        return started;
    }

    /**
     * PackageInfo.versionName can be null; compareVersions then returns -1, so no server version
     * is reported as newer.
     */
    private static String getVersionName(PackageManager pm, String appIdText)
            throws NameNotFoundException {
        PackageInfo info = pm.getPackageInfo(appIdText, PackageManager.GET_META_DATA);

        String version = info.versionName;
        if (DebugFlags.isEnabled()) {
            Log.d("r2core", appIdText);
        }
        return version;
    }

    /**
     * Fills the two lists in place. A blank body leaves them empty, and a status other than OK
     * (case ignored) throws CoreException. Anything other than exactly one result with an
     * application object is only logged in debug mode.
     */
    private static void parseServerResponse(PackageManager pm,
            String appIdText, String versionName,
            List<AppVersionInfo> versionInfoList,
            List<AppNotificationInfo> notificationInfoList)
            throws CoreException, JSONException, NameNotFoundException {
        String response = fetchServerResponse(pm, appIdText, versionName);
        if (StringUtils.isBlank(response)) {
            return;
        }

        JSONObject results = new JSONObject(response).getJSONObject("results");

        String status = results.getString("status");
        if (!"OK".equalsIgnoreCase(status)) {
            throw new CoreException("Server status is " + status);
        }
        int resultsReturned = results.getInt("results_returned");

        if ((resultsReturned == 1) && (results.has("application"))) {
            JSONObject application = results.getJSONObject("application");

            if (application.has("version")) {
                JSONArray versionArray = application.getJSONArray("version");
                int versionCount = versionArray.length();
                // An entry without app_version is skipped. An entry without versionup_cd or
                // versionup_message throws JSONException, which ends the whole parse, so the
                // callback is never called.
                for (int i = 0; i < versionCount; ++i) {
                    JSONObject versionObj = versionArray.getJSONObject(i);
                    if (!versionObj.has("app_version")) {
                        continue;
                    }
                    String serverVersion = versionObj.getString("app_version");
                    // compareVersions returns 1 only when the server string is newer, so equal and
                    // older versions are left out.
                    if (VersionComparer.compareVersions(versionName, serverVersion) > 0) { // NEW VERSION
                        AppVersionInfo inf = new AppVersionInfo();
                        inf.version = serverVersion;
                        inf.versionUpCd = versionObj.getString("versionup_cd");
                        inf.message = versionObj
                                .getString("versionup_message");
                        versionInfoList.add(inf);
                    }

                }
            }

            if (application.has("notification")) {
                JSONArray notificationArray = application
                        .getJSONArray("notification");
                int count = notificationArray.length();
                for (int i = 0; i < count; ++i) {
                    // Each notification is parsed on its own, so a bad number, date or data entry
                    // drops only that one notification.
                    try {
                        JSONObject obj = notificationArray.getJSONObject(i);

                        AppNotificationInfo inf = new AppNotificationInfo();
                        inf.number = Integer.parseInt(obj.getString("number"));
                        if (obj.has("version_from")) {
                            inf.versionFrom = obj.getString("version_from");
                        }
                        if (obj.has("version_to")) {
                            inf.versionTo = obj.getString("version_to");
                        }

                        // The pattern needs milliseconds and a numeric zone offset such as +0900;
                        // a term without them throws ParseException here.
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        inf.termFrom = sdf.parse(obj.getString("term_from"));
                        inf.termTo = sdf.parse(obj.getString("term_to"));

                        JSONArray dataArray = obj.getJSONArray("data");
                        int count2 = dataArray.length();
                        for (int j = 0; j < count2; ++j) {
                            JSONObject dobj = dataArray.getJSONObject(j);
                            inf.putProperty(dobj.getString("name"),
                                    dobj.getString("value"));
                        }
                        notificationInfoList.add(inf);
                    } catch (Exception e) { // フォーマットエラーは無視
                        Log.w("r2core", e);
                    }
                }
            }
        } else {
            if (DebugFlags.isEnabled()) {
                Log.d("r2core", response);
            }
        }
    }

    /**
     * The type parameters are only passed through to AsyncTask; the task runs with no parameters
     * and returns null.
     */
    private static class CheckTask<Params, Progress, Result> extends
            AsyncTask<Params, Progress, Result> {

        private final Context appContext;
        private final UpdateCallback listener;

        public CheckTask(Context context, UpdateCallback listener) {
            appContext = context;
            this.listener = listener;
        }

        @Override
        protected Result doInBackground(Params... params) {

            try {
                PackageManager pm = appContext.getPackageManager();
                String appIdText = appContext.getPackageName();

                String versionName = getVersionName(pm, appIdText);

                final List<AppVersionInfo> versionInfoList = new ArrayList<AppVersionInfo>();
                final List<AppNotificationInfo> notificationInfoList = new ArrayList<AppNotificationInfo>();

                parseServerResponse(pm, appIdText, versionName,
                        versionInfoList, notificationInfoList);
                if (DebugFlags.isEnabled()) {
                    Log.d("r2core", "versionInfoList:"
                            + versionInfoList);
                    Log.d("r2core", "notificationInfoList:"
                            + notificationInfoList);
                }
                // Posting to the main looper lets listeners touch the UI; the lists are final so
                // the runnable can capture them.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (listener != null) {
                                listener.onResult(versionInfoList,
                                        notificationInfoList);
                            }
                        } catch (Exception e2) {
                            // A failing callback also resets the throttle.
                            lastCheckTime = 0;
                        }
                    }
                });
            } catch (Exception e) {
                if (DebugFlags.isEnabled()) {
                    Log.d("r2core", "Failed to send data.", e);
                }
                lastCheckTime = 0;
            }
            return null;
        }
    }

}
