/*
 * Builds an ibeacon_proximity report whose pairs end at cp_event_code, with no cp_tag. The title
 * becomes cp_proximity, and null values are dropped.
 */
package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;

/** iBeacon event record without a tag. */
public final class FlaggedEventLog extends DetailedEventLog {
    public FlaggedEventLog(Context context, String appKey, String name, String value,
                           String deviceUUID, String ibeaconId, String eventCode, String title) {
        super(context, title, "cp_key", appKey, "cp_name", name, "cp_value", value, "cp_uuid", deviceUUID,
                "cp_ibeacon_id", ibeaconId, "cp_event_code", eventCode);
    }
}
