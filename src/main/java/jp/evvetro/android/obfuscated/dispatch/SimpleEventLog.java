package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;

/** Event record with an SSID or event code in place of the beacon id. */
public final class SimpleEventLog extends DetailedEventLog {
    public SimpleEventLog(Context context, String appKey, String name, String value,
                          String deviceUUID, String ssid, String title) {
        super(context, title, "cp_key", appKey, "cp_name", name, "cp_value", value, "cp_uuid", deviceUUID,
                "cp_ssid", ssid);
    }
}
