/*
 * Returns the user's home, work and other geo-area tag ids and member group ids as string arrays,
 * calling the getuserinfo API at most once every five minutes. getUserInfo builds a JSON body
 * identifying the app and device. It then either rebuilds the map from raw JSON strings cached in
 * preferences, or posts the body and parses the response. After a successful fetch, the raw
 * strings and the fetch time are written back to preferences, which act as the cache for the next
 * call.
 */
package jp.evvetro.android.obfuscated.fetch;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;

import jp.evvetro.android.obfuscated.error.ExceptionUtils;
import jp.evvetro.android.obfuscated.dispatch.LocationEventSender;
import jp.evvetro.android.obfuscated.file.DeviceInfo;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.json.JsonUtils;
import jp.evvetro.android.obfuscated.prefs.AppConfigPrefs;
import jp.evvetro.android.obfuscated.core.CredentialStore;
import jp.evvetro.android.obfuscated.network.S3Signer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザー情報取得通信処理<br>
 */
public final class UserInfoFetcher extends BaseRequest {

    public UserInfoFetcher(Context context) {
        super(context);
    }

    /**
    ユーザー情報取得
     */
    public final HashMap<String, String[]> getUserInfo() {
        JSONObject json;
        if (appKey != null) {
            requestUrl = S3Signer.buildApiUrl("getuserinfo");
        }
        try {
            json = new JSONObject();

            //device information
            json.put("os", "android");
            json.put("app", DeviceInfo.getAppPackageName(appContext));
            json.put("app_key", appKey);
            json.put("uuid", CredentialStore.getInstance(appContext).getUuid());

            // The body is pretty-printed with four-space indentation and queued in requestBody
            // before the cache check, so it is built even when cached data is returned.
            String str = json.toString(4);
            requestBody.add(str);

        } catch (Exception e) {
            e.getMessage();
            e.fillInStackTrace();
            Logger.d();
        }
        headers.add(new Pair<>("Content-Type", "application/x-www-form-urlencoded"));

        HashMap<String, String> fields = new HashMap<>();
        HashMap<String, String[]> userInfo;
        String lastGetDate = "";
        long gap = 0;
        try{
            // The last fetch time is stored as a string of epoch milliseconds.
            lastGetDate = AppConfigPrefs.getString(appContext, "pref_user_info_data", "last_user_info_get_time");
            if (!TextUtils.isEmpty(lastGetDate)) {
                try {
                    // If that string is not a number, gap stays 0 and then becomes the current
                    // time itself, far above the limit, so the API is called.
                    gap = Long.parseLong(lastGetDate);
                } catch (NumberFormatException e) {
                }
                // E.g. stored 1000 and current 61000 give a gap of 60000, inside the window below.
                // A gap of zero or less, as when the clock moved back, falls through to a fetch.
                gap = System.currentTimeMillis() - gap;
                // 前回取得から5分以内であれば保存済みの情報を返す
                if (gap < 300000L && gap > 0) {
                    userInfo = new HashMap<>();
                    // Entries that are null or absent in the cached JSON are left out of the map.
                    // A JSON error returns whatever was added before it, possibly an empty map.
                    try {
                        if (AppConfigPrefs.getString(appContext, "pref_user_info_data", "poi_geoareatag_id") != null) {
                            JSONObject getData = new JSONObject(AppConfigPrefs.getString(appContext, "pref_user_info_data", "poi_geoareatag_id"));
                            if (!getData.isNull("home")) {
                                userInfo.put("home", JsonUtils.toStringArray(getData.getJSONArray("home")));
                            }
                            if (!getData.isNull("work")) {
                                userInfo.put("work", JsonUtils.toStringArray(getData.getJSONArray("work")));
                            }
                            if (!getData.isNull("other")) {
                                userInfo.put("other", JsonUtils.toStringArray(getData.getJSONArray("other")));
                            }
                        }
                        if (AppConfigPrefs.getString(appContext, "pref_user_info_data", "member_group_id") != null) {
                            JSONArray getData = new JSONArray(AppConfigPrefs.getString(appContext, "pref_user_info_data", "member_group_id"));
                            userInfo.put("member_group_id", JsonUtils.toStringArray(getData));
                        }
                    } catch (JSONException ignored) {
                    } catch (Exception e) {
                        LocationEventSender.reportError(appContext, ExceptionUtils.toErrorInfo(e));
                    }
                    return userInfo;
                }
            }

            String responseJson = apiClient.sendRequest(null, requestBody, requestUrl, null, null);
            int status = 0;
            if (!TextUtils.isEmpty(responseJson)) {
                //                JSON Parse
                fields = JsonUtils.parseResponse(new JSONObject(responseJson));
            }
            if(!TextUtils.isEmpty(fields.get("status_code"))){
                try {
                    status = Integer.parseInt(fields.get("status_code"));
                } catch (NumberFormatException ignored) {

                }
            }
            // Any status other than 2000, including 0 from a missing or unparseable status_code,
            // returns null rather than cached data.
            if (2000 != status) {
                return null;
            }

            userInfo = new HashMap<>();
        }catch(JSONException ignored){
            return null;
        } catch (Exception e) {
            LocationEventSender.reportError(appContext, ExceptionUtils.toErrorInfo(e));
            return null;
        }
        try {
            // Keys absent from the response stay out of the map.
            if (fields.get("poi_geoareatag_id") != null) {
                JSONObject getData = new JSONObject(fields.get("poi_geoareatag_id"));
                if (!getData.isNull("home")) {
                    userInfo.put("home", JsonUtils.toStringArray(getData.getJSONArray("home")));
                }
                if (!getData.isNull("work")) {
                    userInfo.put("work", JsonUtils.toStringArray(getData.getJSONArray("work")));
                }
                if (!getData.isNull("other")) {
                    userInfo.put("other", JsonUtils.toStringArray(getData.getJSONArray("other")));
                }
            }

            if (fields.get("member_group_id") != null) {
                userInfo.put("member_group_id", JsonUtils.toStringArray(new JSONArray(fields.get("member_group_id"))));
            }

            // These writes run only when all parsing above succeeded. A JSON error skips them and
            // leaves the old cache and timestamp, while the partly filled map is still returned.
            AppConfigPrefs.putString(appContext, "pref_user_info_data", "poi_geoareatag_id", fields.get("poi_geoareatag_id"));
            AppConfigPrefs.putString(appContext, "pref_user_info_data", "member_group_id", fields.get("member_group_id"));
            // Recording the time last means a call within the next five minutes reads these values
            // back instead of calling the API.
            AppConfigPrefs.putString(appContext, "pref_user_info_data", "last_user_info_get_time", Long.toString(System.currentTimeMillis()));
        }catch(JSONException ignored){
        } catch (Exception e) {
            LocationEventSender.reportError(appContext, ExceptionUtils.toErrorInfo(e));
        }
        return userInfo;
    }
}
