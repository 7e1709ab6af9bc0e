/*
 * Builds a "wifi_detect" report from a Wi-Fi info map and an optional detection time and location.
 * Each of these is appended to BaseReport's builder only when non-null. The constructor copies the
 * map, so later changes by the caller do not alter the report. addParams serializes the copy as a
 * single JSON parameter.
 */
package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

public final class WifiDetectLog extends BaseReport {
    private HashMap<String, String> wifiInfo;
    private String detectTime;
    private String detectLocation;

    public WifiDetectLog(Context context, HashMap<String, String> wifiInfo, String detectTime, String detectLocation) {
        super(context);
        if (null != wifiInfo) {
            this.wifiInfo  = new HashMap<>(wifiInfo);
        }
        this.detectTime = detectTime;
        this.detectLocation = detectLocation;
    }

    @Override
    protected final void addParams() {
        builder.appendQueryParameter("cp_act", "wifi_detect");

        if (null != wifiInfo) {
            // Each map entry becomes a string field of one JSON object, e.g. {"k":"v"}. A null map
            // omits cp_wifi_info_json entirely.
            JSONObject obj = new JSONObject(wifiInfo);
            builder.appendQueryParameter("cp_wifi_info_json", obj.toString());
        }

        if (detectTime != null) {
            builder.appendQueryParameter("cp_detect_time", detectTime);
        }

        if (detectLocation != null) {
            builder.appendQueryParameter("cp_detect_location", detectLocation);
        }
    }

    @Override
    protected final String getType() {
        return "wifi_detect";
    }
}
