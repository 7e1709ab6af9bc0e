package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;

/** Geo-area event record (at, left): area id, name, tag ids, dwell time and session id. */
public final class OptionalEventLog extends DetailedEventLog {
    public OptionalEventLog(Context context, String appKey, String name, String value,
                            String deviceUUID, String eventCode, String type) {
        super(context, type, "cp_key", appKey, "cp_name", name, "cp_value", value, "cp_uuid", deviceUUID,
                "cp_event_code", eventCode);
    }

    @Override
    protected String getType() {
        return "geo_proximity";
    }
}
