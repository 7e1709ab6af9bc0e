/*
 * Downloads the beacon list JSON from a signed S3 URL and replaces the locally stored beacons and
 * their "i" tags with it. updateBeaconList prepares the token, auth headers and URL, sends the
 * request, and reads status_code from the parsed body. On 2000 it compares the body's created time
 * with the stored one and calls saveBeaconList only when they differ. saveBeaconList parses the
 * data and tags arrays, clears the store and writes the new entries. Both methods return a boolean
 * and report or log failures instead of throwing.
 */
package jp.evvetro.android.obfuscated.fetch;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.database.BeaconStore;
import jp.evvetro.android.obfuscated.error.ExceptionUtils;
import jp.evvetro.android.obfuscated.dispatch.LocationEventSender;
import jp.evvetro.android.obfuscated.file.DateUtils;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.file.MetaDataFlags;
import jp.evvetro.android.obfuscated.file.NumberUtils;
import jp.evvetro.android.obfuscated.json.JsonUtils;
import jp.evvetro.android.obfuscated.model.BeaconEntry;
import jp.evvetro.android.obfuscated.model.BeaconTag;
import jp.evvetro.android.obfuscated.prefs.AppConfigPrefs;
import jp.evvetro.android.obfuscated.prefs.LogPrefs;
import jp.evvetro.android.obfuscated.network.S3Signer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beaconリスト通信処理<br>
 * last_modifiedヘッダ値をもとにカレントデータの更新をする。<br>
 */
public final class BeaconListLoader extends BaseRequest {

    public BeaconListLoader(Context context) {
        super(context);
    }

    /**
     * Beaconリスト取得し、DB登録する。
     * @param fields フィールド
     */
    @SuppressWarnings("unchecked")
    private static boolean saveBeaconList(HashMap<String, String> fields) {

        // Stays false unless saveBeaconData succeeds. A JSONException anywhere in parsing silently
        // returns false, while any other exception, such as a non-string tag id failing the cast,
        // is reported first.
        boolean flag = false;
        try {
            ArrayList<BeaconEntry> parseList = new ArrayList<>();

            JSONArray dataItemList = new JSONArray(fields.get("data"));
            JSONArray tagItemList = new JSONArray(fields.get("tags"));
            JSONObject dataItem;
            JSONObject tagItem;

            // Maps each tag id to its name, because beacon entries list only tag ids; a later
            // duplicate id overwrites the earlier name.
            HashMap<String, String> TagMap = new HashMap<>();
            for (int i = 0; i < tagItemList.length(); i++) {
                tagItem = tagItemList.getJSONObject(i);
                TagMap.put(tagItem.getString("id"), tagItem.getString("name"));
            }

            for (int i = 0; i < dataItemList.length(); i++) {
                dataItem = dataItemList.getJSONObject(i);
                JSONArray beaconTags = new JSONArray(dataItem.getString("beacon_tags"));
                String name = dataItem.getString("name");
                String beaconUuid = dataItem.getString("beacon_uuid");
                int major;
                int minor;
                // A beacon whose major or minor is not an integer is skipped on its own, and the
                // rest of the list is still saved.
                try {
                    major = Integer.parseInt(dataItem.getString("beacon_major"));
                    minor = Integer.parseInt(dataItem.getString("beacon_minor"));
                } catch (NumberFormatException e) {
                    continue;
                }
                String property = dataItem.getString("property");
                // Key shared by the beacon and its tags, e.g. uuid "U" with major 1 and minor 2
                // gives "U_1_2".
                String beaconId = beaconUuid + "_" + major + "_" + minor;
                ArrayList<BeaconTag> tagList = new ArrayList<>();
                for (int j = 0; j < beaconTags.length(); j++) {
                    BeaconTag tag = new BeaconTag();
                    tag.beaconId = beaconId;
                    tag.tagId = (String) beaconTags.get(j);
                    // The lookup uses the raw array element, and an id missing from the tags list
                    // leaves tagName null.
                    tag.tagName = TagMap.get(beaconTags.get(j));
                    tag.type = "i";
                    tagList.add(tag);
                }

                BeaconEntry beacon = new BeaconEntry();
                beacon.uuid = beaconUuid;
                beacon.name = name;
                beacon.major = major;
                beacon.minor = minor;
                beacon.latitude = NumberUtils.parseCoordinate(dataItem.getString("latitude"));
                beacon.longitude = NumberUtils.parseCoordinate(dataItem.getString("longitude"));
                beacon.property = property;
                beacon.tags = tagList;
                parseList.add(beacon);
            }
            // Old rows are cleared only when some exist, and if either delete fails the new list
            // is not saved. Because of short-circuiting, "i" tags are not deleted when deleting
            // the beacons fails.
            if (BeaconStore.hasBeacons(appContext) && (!BeaconStore.deleteAllBeacons(appContext) || !BeaconStore.deleteBeaconTag(appContext, "i"))) {
                return false;
            }
            flag = BeaconStore.saveBeaconData(appContext, parseList);
            // On success the current beacon_list_last_modified value is copied to
            // beacon_list_db_save_date. On failure the saved value is written back into
            // beacon_list_last_modified.
            if (flag) {
                LogPrefs.setLastModified(appContext, "beacon_list_db_save_date", AppConfigPrefs.getLong(appContext, "pp_logs_data", "beacon_list_last_modified"));
            } else {
                LogPrefs.setLastModified(appContext, "beacon_list_last_modified", AppConfigPrefs.getLong(appContext, "pp_logs_data", "beacon_list_db_save_date"));
            }
        } catch (JSONException ignored) {
        } catch (Exception e) {
            LocationEventSender.reportError(appContext, ExceptionUtils.toErrorInfo(e));
        }
        return flag;
    }

    /**
     * Beaconリスト取得<br>
     */
    public final boolean updateBeaconList() {

        boolean ret = false;
        // Unless the S3 auth flag turns this off, a valid token is needed: one is requested when
        // missing, and a failed request returns false before any download.
        if (!MetaDataFlags.isS3AuthDisuseFlag(appContext)){
            if (!hasValidToken()) {
                TokenRequest tokenRequest = new TokenRequest(appContext);
                if (!tokenRequest.requestToken()) {
                    return ret;
                }
            }
            addAuthHeaders("beacon", "beacon_list.json.gz", true);
        }
        // Without an app key, requestUrl keeps whatever value the base class set.
        if (appKey != null) {
            requestUrl = S3Signer.buildS3Url(appKey, "beacon", "beacon_list.json.gz", uuid);
        }

        int status = 0;
        HashMap<String, String> fields = new HashMap<>();
        try {
            String responseJson;

            try {
                // The beacon_list_last_modified key and headHeaders go along with the request. An
                // IOException is reported and then handled like an empty response.
                responseJson = apiClient.sendRequest(headers, null, requestUrl, "beacon_list_last_modified", headHeaders);
            } catch (IOException e) {
                LocationEventSender.reportError(appContext, ExceptionUtils.toErrorInfo(e));
                responseJson = "";
            }

            if (!TextUtils.isEmpty(responseJson)) {
                //JSON Parse
                fields = JsonUtils.parseResponse(new JSONObject(responseJson));
            }

            // A missing or non-numeric status_code leaves status at 0, which matches neither
            // success branch, so an empty response ends in false.
            if(!TextUtils.isEmpty(fields.get("status_code"))){
                try {
                    status = Integer.parseInt(fields.get("status_code"));
                } catch (NumberFormatException ignored) {

                }
            }

            if (2000 == status) {
                // When the created time equals the stored one, e.g. both parse to 1000 ms, the
                // stored list is current and is kept without saving.
                if ((AppConfigPrefs.getLong(appContext, "pp_logs_data", "beacon_list_created_date") == DateUtils.parseToMillis(fields.get("created"), "yyyy-MM-dd HH:mm:ss"))) {
                    ret = true;
                } else {
                    if (saveBeaconList(fields)) {
                        // The created time is stored only after a successful save, so the next
                        // response is compared against the older value if saving failed.
                        LogPrefs.setCreatedDate(appContext, "beacon_list_created_date", DateUtils.parseToMillis(fields.get("created"), "yyyy-MM-dd HH:mm:ss"));
                        ret = true;
                    }
                }
            } else if (204 == status) {
                ret = true;
            }
        } catch (ParseException e) {
            e.getMessage();
            Logger.d();
        } catch (JSONException e) {
            String exp = "JSONException" + e.getMessage();
            Logger.d();
        } catch (NullPointerException e) {
            String exp = "NullPointerException" + e.getMessage();
            Logger.d();
            LocationEventSender.reportError(appContext, ExceptionUtils.toErrorInfo(e));
        } catch (Exception e) {
            LocationEventSender.reportError(appContext, ExceptionUtils.toErrorInfo(e));
        }
        return ret;
    }
}
