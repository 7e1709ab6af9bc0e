/*
 * Downloads the Wi-Fi spot list JSON from a signed S3 URL and replaces the spots and tags stored
 * in WifiDb with it. updateWifiList prepares the token and auth headers and sends the request.
 * When the body's status_code is 2000 and its created time differs from the stored one, it calls
 * saveWifiList to parse the data and optional tags arrays and rewrite the database. A successful
 * save records the new created time, and 204 or an unchanged time also count as success.
 */
package jp.evvetro.android.obfuscated.fetch;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.db.WifiDb;
import jp.evvetro.android.obfuscated.error.ExceptionUtils;
import jp.evvetro.android.obfuscated.dispatch.LocationEventSender;
import jp.evvetro.android.obfuscated.file.DateUtils;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.file.MetaDataFlags;
import jp.evvetro.android.obfuscated.json.JsonUtils;
import jp.evvetro.android.obfuscated.model.WifiSpot;
import jp.evvetro.android.obfuscated.model.WifiTag;
import jp.evvetro.android.obfuscated.prefs.AppConfigPrefs;
import jp.evvetro.android.obfuscated.prefs.LogPrefs;
import jp.evvetro.android.obfuscated.network.S3Signer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wi-Fiリスト通信処理<br>
 * last_modifiedヘッダ値をもとにカレントデータの更新をする。<br>
 */
public final class WifiListLoader extends BaseRequest {

    public WifiListLoader(Context context) {
        super(context);
    }

    /**
     * Wi-Fiリスト取得し、DB登録する。
     * @param fields フィールド
     */
    @SuppressWarnings("unchecked")
    private static boolean saveWifiList(HashMap<String, String> fields) {

        // Any exception makes the method return false without reporting. Parse failures happen
        // before the delete step, so stored data is kept in that case.
        boolean flag = false;
        try {
            ArrayList<WifiSpot> parseList = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(fields.get("data"));

            // The tags array is optional; without it the map stays empty and every tag name is
            // null.
            JSONArray jsonArray2 = new JSONArray();
            if (fields.get("tags") != null) {
                jsonArray2 = new JSONArray(fields.get("tags"));
            }
            JSONObject jsonObj;

            HashMap<String, String> TagMap = new HashMap<>();
            for (int i = 0; i < jsonArray2.length(); i++) {
                jsonObj = jsonArray2.getJSONObject(i);
                TagMap.put(jsonObj.getString("id"), jsonObj.getString("name"));
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObj = jsonArray.getJSONObject(i);

                ArrayList<WifiTag> tempWifiTagList = new ArrayList<>();

                // A spot with a null or missing wifi_tags field is saved with an empty tag list.
                if (!jsonObj.isNull("wifi_tags")) {
                    JSONArray jsonArrayTag = new JSONArray(jsonObj.getString("wifi_tags"));
                    for (int j = 0; j < jsonArrayTag.length(); j++) {
                        WifiTag wifiTag = new WifiTag();
                        // Tags refer to their spot by the spot's id field.
                        wifiTag.wifiId = jsonObj.getString("id");
                        wifiTag.tagId = (String) jsonArrayTag.get(j);
                        wifiTag.tagName = TagMap.get(jsonArrayTag.get(j));
                        tempWifiTagList.add(wifiTag);
                    }
                }
                WifiSpot geoArea = new WifiSpot();
                geoArea.id = jsonObj.getString("id");
                geoArea.wifiUuid = jsonObj.getString("wifi_uuid");
                geoArea.bssid = jsonObj.getString("bssid");
                geoArea.name = jsonObj.getString("name");
                // Coordinates are kept as the raw strings from the response, with no numeric
                // parsing.
                geoArea.latitude = jsonObj.getString("latitude");
                geoArea.longitude = jsonObj.getString("longitude");
                geoArea.visibility = jsonObj.getString("visibility");
                geoArea.tags = tempWifiTagList;
                parseList.add(geoArea);
            }
            // Old rows are deleted only if some exist, and a failed delete stops the save. If
            // deleting the spots fails, deleteTags is never called.
            if (WifiDb.hasData(appContext) && (!WifiDb.deleteAll(appContext) || !WifiDb.deleteTags(appContext))) {
                return false;
            }
            flag = WifiDb.save(appContext, parseList);
        } catch (Exception ignored) {

        }
        return flag;
    }

    /**
     * Wi-Fiリスト取得<br>
     */
    public final boolean updateWifiList() {

        boolean ret = false;
        // A missing token is requested first; if that fails, nothing is downloaded and false is
        // returned.
        if (!MetaDataFlags.isS3AuthDisuseFlag(appContext)){
            if (!hasValidToken()) {
                TokenRequest tokenRequest = new TokenRequest(appContext);
                if (!tokenRequest.requestToken()) {
                    return ret;
                }
            }
            addAuthHeaders("wifi", "wifi_list.json.gz", true);
        }

        if (appKey != null) {
            requestUrl = S3Signer.buildS3Url(appKey, "wifi", "wifi_list.json.gz", uuid);
        }

        int status = 0;
        HashMap<String, String> fields = new HashMap<>();

        try {
            String responseJson;

            try {
                // An IOException is reported and treated as an empty response, which leaves status
                // at 0 and the result false.
                responseJson = apiClient.sendRequest(headers, null, requestUrl, "wifi_list_last_modified", headHeaders);
            } catch (IOException e) {
                LocationEventSender.reportError(appContext, ExceptionUtils.toErrorInfo(e));
                responseJson = "";
            }

            if (!TextUtils.isEmpty(responseJson)) {
                //JSON Parse
                fields = JsonUtils.parseResponse(new JSONObject(responseJson));
            }

            if(!TextUtils.isEmpty(fields.get("status_code"))){
                try {
                    status = Integer.parseInt(fields.get("status_code"));
                } catch (NumberFormatException ignored) {

                }
            }

            if (2000 == status) {
                // Equal created times, both as epoch milliseconds, mean the stored list is current
                // and no save is needed.
                if ((AppConfigPrefs.getLong(appContext, "pp_logs_data", "wifi_list_created_date") == DateUtils.parseToMillis(fields.get("created"), "yyyy-MM-dd HH:mm:ss"))) {
                    ret = true;

                } else {
                    if (saveWifiList(fields)) {

                        // The created time is stored only after the save succeeds, so a later
                        // response with the same created time still triggers a save after a
                        // failure.
                        LogPrefs.setCreatedDate(appContext, "wifi_list_created_date", DateUtils.parseToMillis(fields.get("created"), "yyyy-MM-dd HH:mm:ss"));
                        ret = true;
                    }
                }
            } else if (204 == status) {
                ret = true;
            }
        } catch (ParseException e) {
            Logger.d();
        } catch (JSONException e) {
            Logger.d();
        } catch (NullPointerException e) {

            Logger.d();
            LocationEventSender.reportError(appContext, ExceptionUtils.toErrorInfo(e));
        } catch (Exception e) {
            LocationEventSender.reportError(appContext, ExceptionUtils.toErrorInfo(e));
        }
        return ret;
    }
}
