package jp.evvetro.android.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.obfuscated.dispatch.RequestDispatcher;

/**
 * Target of the "send_log_alarm" alarms set by LogAlarmScheduler: sends the log record with the
 * alarm's id (or, without a type, every pending record) through RequestDispatcher, off the main
 * thread.
 */
public class PPScheduleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"send_log_alarm".equals(intent.getAction())) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        final String type = intent.getStringExtra("intent_key_send_log_type");
        final long logId = intent.getLongExtra("intent_key_send_log_id", -1L);
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The dispatcher hands its second value to PrepareFeedbackTask.sendLog as the
                    // log id; a null type sends every pending record.
                    RequestDispatcher.getInstance(appContext).requestWithTimeout(type, logId);
                } finally {
                    result.finish();
                }
            }
        }).start();
    }
}
