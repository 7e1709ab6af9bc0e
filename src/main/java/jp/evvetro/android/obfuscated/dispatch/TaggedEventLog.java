package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;

/** Wi-Fi event record with the access point's MAC address, SSID and tag. */
public final class TaggedEventLog extends DetailedEventLog {
    public TaggedEventLog(Context context, String appKey, String name, String value,
                          String macAddress, String ssid, String eventCode, String title) {
        super(context, title, "cp_key", appKey, "cp_name", name, "cp_value", value, "cp_mac", macAddress,
                "cp_ssid", ssid, "cp_event_code", eventCode);
    }

    @Override
    protected String getType() {
        return "wifi_proximity";
    }
}
