package jp.evvetro.android.obfuscated.preference;

import android.content.Context;
import android.util.Log;

/**
 * Development log of the send-log alarms (only with PP_SDK_DEVELOP_FLAG).
 */
public final class AlarmLogger {
    public static void logScheduledAlarm(Context context, long when, String type, long logId) {
        Log.d("PPSDK", "send_log_alarm at " + when + " type=" + type + " id=" + logId);
    }
}
