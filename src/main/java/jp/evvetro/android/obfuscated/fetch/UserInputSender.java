/*
 * Sends the device's identity, SDK version, push token, app member id and preset user data as one
 * JSON body to the user input endpoint. sendUserInput sets the URL and has buildRequestBody queue
 * the body in requestBody. It then adds a form content type header and posts the body, returning
 * true when a non-empty JSON reply comes back.
 */
package jp.evvetro.android.obfuscated.fetch;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

import jp.evvetro.android.obfuscated.error.ExceptionUtils;
import jp.evvetro.android.obfuscated.dispatch.LocationEventSender;
import jp.evvetro.android.obfuscated.file.DeviceInfo;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.json.JsonUtils;
import jp.evvetro.android.obfuscated.prefs.MemberStore;
import jp.evvetro.android.obfuscated.storage.CredentialPrefs;
import jp.evvetro.android.obfuscated.storage.PresetStore;
import jp.evvetro.android.obfuscated.core.CredentialStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザー情報送信通信処理<br>
 */
public final class UserInputSender extends BaseRequest {

    public UserInputSender(Context context) {
        super(context);
    }

    /**
     * ユーザー入力内容送信用のリクエストボディを作成する。
     */
    private void buildRequestBody() {
        // Any exception while building is only logged, and no body is added to requestBody, though
        // sendUserInput still sends the request.
        try {
            final JSONObject json = new JSONObject();

            //device information
            json.put("os", "android");
            json.put("app_id", DeviceInfo.getAppPackageName(appContext));
            json.put("uuid", CredentialStore.getInstance(appContext).getUuid());

            json.put("time_zone", DeviceInfo.getUtcOffsetHours());
            json.put("sdk_ver", String.valueOf(CredentialStore.getInstance(appContext).getSdkVersion()));
            json.put("pp_ver", "2");
            // デバイストークン
            if (TextUtils.isEmpty(CredentialPrefs.getDeviceToken(appContext))) {
                json.put("device_token", JSONObject.NULL);
            } else {
                json.put("device_token", CredentialPrefs.getDeviceToken(appContext));
            }
            // アプリ会員ID
            json.put("member_id", MemberStore.getExternalId(appContext));

            // Each preset value is wrapped in a one-element array, so {"k":"v"} becomes
            // {"k":["v"]}. With no preset map, Preset is sent as JSON null.
            HashMap<String, String> extraParams = PresetStore.getUserDataHash(appContext);
            if (extraParams != null) {
                final JSONObject presetJson = new JSONObject();
                for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                    final String key = entry.getKey();
                    final JSONArray presetArray = new JSONArray();
                    presetArray.put(entry.getValue());
                    presetJson.put(key, presetArray);
                }

                json.put("Preset", presetJson);
            } else {
                json.put("Preset", JSONObject.NULL);
            }

            String requestBodyString = json.toString();
            requestBody.add(requestBodyString);

        } catch (Exception e) {
            e.getMessage();
            e.fillInStackTrace();
            Logger.d();
        }
    }

    /**
     * ユーザー入力情報送信<br>
     */
    public final boolean sendUserInput() {
        // Without an app key the URL stays as the base class set it.
        if (appKey != null) {
            requestUrl = "https://api.vendor.example/asns/user/input";
        }

        buildRequestBody();

        headers.add(new Pair<>("Content-Type", "application/x-www-form-urlencoded"));

        boolean flg = false;
        try {
            String responseJson = apiClient.sendRequest(null, requestBody, requestUrl, null, null);
            // Success only needs a non-empty reply that parses as a JSON object; the parsed
            // fields, including any status code, are not checked.
            if (!TextUtils.isEmpty(responseJson)) {
                //JSON Parse
                JsonUtils.parseResponse(new JSONObject(responseJson));
                flg = true;
            }
        } catch (JSONException e) {//エラーが発生しても無視
        } catch (Exception e) {
            LocationEventSender.reportError(appContext, ExceptionUtils.toErrorInfo(e));
        }
        return flg;
    }
}
