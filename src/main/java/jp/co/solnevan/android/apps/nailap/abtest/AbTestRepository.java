/*
 * Keeps at most one A/B test case per app version, reading and writing it through AbTestProvider's
 * content URI. fetchFromServer first checks for a stored row for that version. When none exists,
 * it picks the staging or release host from resources according to debuggability and starts a
 * FetchTask thread. The thread asks the remote endpoint for a case and stores it through saveTest,
 * which inserts or updates the row keyed by version name. A "404" reply sets a preference flag
 * that stops every later request on this install.
 */
package jp.co.solnevan.android.apps.nailap.abtest;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.network.ApiRequestFactory;
import jp.co.solnevan.android.apps.nailap.preferences.AppLog;

import org.json.JSONObject;

import calvizo.core.net.HttpFetcher;
import calvizo.core.net.InstallationId;

public final class AbTestRepository {
    
    private final Context context;
    private final ContentResolver resolver;
    
    private AbTestRepository(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }
    
    public static AbTestRepository create(Context context) {
        return new AbTestRepository(context);
    }
    
    /**
     * Reads only the first matching row, which is the lowest _id under the provider's default
     * sort. Returns null when the cursor is null or has no rows, and always closes the cursor.
     */
    private AbTest queryByVersion(String versionName) {
        AbTest abTest = null;
        Cursor c = resolver.query(AbTestProvider.CONTENT_URI, null,
                "TEST_VERSION_NAME = ?", new String[] { versionName }, null);
        if(c != null) {
            try {
                if(c.moveToNext()) {
                    abTest = new AbTest();
                    abTest.id = c.getInt(c.getColumnIndex("_id"));
                    abTest.abAppId = c.getString(c.getColumnIndex("AB_APP_ID"));
                    abTest.caseName = c.getString(c.getColumnIndex("CASE_NAME"));
                    abTest.createDate = c.getLong(c.getColumnIndex("CREATE_DATE"));
                    abTest.testVersionName = c.getString(c.getColumnIndex("TEST_VERSION_NAME"));
                }
            } finally {
                if(!c.isClosed()) {
                    c.close();
                }
            }
        }
        return abTest;
    }
    
    /**
     * Returns exactly what queryByVersion finds, so the result is null when nothing is stored for
     * that version.
     */
    public AbTest getTest(String appVersion) {
        AbTest abTest = queryByVersion(appVersion);
        if (abTest == null) {
            return null;
        } else {
            return abTest;
        }
    }
    
    /**
     * CREATE_DATE is left out of the values because the provider stamps it on both insert and
     * update.
     */
    void saveTest(final AbTest abTest) {
        // CaseNameの保存
        ContentValues values = new ContentValues();
        values.put("CASE_NAME", abTest.caseName);
        values.put("AB_APP_ID", abTest.abAppId);
        
        AbTest existTest = queryByVersion(abTest.testVersionName);
        // A new row needs TEST_VERSION_NAME. An existing row already matches that version, so the
        // update only rewrites the case name and app id, addressed by the found row's _id.
        if(existTest == null) {
            values.put("TEST_VERSION_NAME", abTest.testVersionName);
            resolver.insert(AbTestProvider.CONTENT_URI, values);
        } else {
            //Update
            resolver.update(AbTestProvider.CONTENT_URI, values,
                    "_id=?", new String[] { Integer.toString(existTest.id) });
        }
    }
    
    /**
     * Does nothing once a row exists for this version, so a saved case is never fetched again.
     */
    public void fetchFromServer(final String appVersion) {
        AbTest abTest = queryByVersion(appVersion);
        if(abTest == null) {
            String host = ApiRequestFactory.isDebuggable(context) ?
                    context.getString(R.string.nailap_abtest_server_staging) + "/api" :
                        context.getString(R.string.nailap_abtest_server_release) + "/api";
            new FetchTask(context, host, InstallationId.getInstallationId(context), context.getPackageName(), appVersion).start();
        }
    }
    
    private final class FetchTask extends Thread {
        
        private final String deviceId;
        private final String appId;
        private final String host;
        private final String appVersion;
        private final Context context;

        public FetchTask(Context context, String host, String deviceId, String appId, String appVersion) {
            this.context = context;
            this.host = host;
            this.deviceId = deviceId;
            this.appId = appId;
            this.appVersion = appVersion;
        }
        
        @Override
        public void run() {
            try {
                // The flag defaults to 0; after a 404 it is 1, and the request is skipped.
                if(PreferenceManager.getDefaultSharedPreferences(context).getInt("AbTestTask_NOT_FOUND_CASE", 0) != 1) {
                    String url = "http://" + host + "/getcase.php?di=" + deviceId + "&an=" + appId + "&av=" + appVersion;
                    JSONObject json = new JSONObject(HttpFetcher.fetchString(url, "utf-8"));
                    String errorCode = json.getString("error_code"); 
                    // The error code is compared as a string: "0" means a case was returned.
                    if("0".equals(errorCode)) {
                        AbTest test = new AbTest();
                        test.caseName = json.getString("test_case");
                        test.abAppId = json.getString("ab_app_id");
                        test.testVersionName = appVersion;
                        saveTest(test);
                    } else if("404".equals(errorCode)) {
                        // commit writes synchronously, which runs on this background thread.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("AbTestTask_NOT_FOUND_CASE", 1).commit();
                    } else {
                        // Any other code is only logged together with error_msg; nothing is
                        // stored, so a later fetchFromServer call retries.
                        AppLog.error("abtest", json.getString("error_code") + ":" + json.getString("error_msg"));
                    }
                }
            } catch(Exception ignore) {}
        }
    }
}
