package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;

/**
 * Beacon, Wi-Fi and geo-area event record (arrive, depart, visit, at, left ...). cp_proximity is
 * the event; each given value follows under its own name, and null values are left out. The
 * other event logs differ only in which values they carry and in their type.
 */
public class DetailedEventLog extends BaseReport {
    private final String event;
    private final String[] params;

    public DetailedEventLog(Context context, String appKey, String name, String value,
                            String deviceUUID, String ibeaconId, String eventCode, String title, String protoTag) {
        this(context, title, "cp_key", appKey, "cp_name", name, "cp_value", value, "cp_uuid", deviceUUID,
                "cp_ibeacon_id", ibeaconId, "cp_event_code", eventCode, "cp_tag", protoTag);
    }

    /** params holds name, value, name, value ... */
    protected DetailedEventLog(Context context, String event, String... params) {
        super(context);
        this.event = event;
        this.params = params;
    }

    @Override
    protected final void addParams() {
        builder.appendQueryParameter("cp_proximity", event);
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                builder.appendQueryParameter(params[i], params[i + 1]);
            }
        }
    }

    @Override
    protected String getType() {
        return "ibeacon_proximity";
    }
}
