/*
 * Sends the same name-value pairs as SimpleEventLog (key, name, value, uuid and SSID, with the
 * title as the event) but with the type wifi_proximity.
 */
package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;

/** Wi-Fi event record without a tag. */
public final class WifiEventLog extends DetailedEventLog {
    public WifiEventLog(Context context, String appKey, String name, String value,
                        String deviceUUID, String ssid, String title) {
        super(context, title, "cp_key", appKey, "cp_name", name, "cp_value", value, "cp_uuid", deviceUUID,
                "cp_ssid", ssid);
    }

    @Override
    protected String getType() {
        return "wifi_proximity";
    }
}
