package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;

/** iBeacon event record with a tag and no beacon id. */
public final class BasicEventLog extends DetailedEventLog {
    public BasicEventLog(Context context, String appKey, String name, String value,
                         String deviceUUID, String protoTag, String title) {
        super(context, title, "cp_key", appKey, "cp_name", name, "cp_value", value, "cp_uuid", deviceUUID,
                "cp_tag", protoTag);
    }
}
