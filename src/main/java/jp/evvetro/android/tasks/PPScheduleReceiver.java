package jp.evvetro.android.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.obfuscated.dispatch.RequestDispatcher;

/**
 * Target of the "send_log_alarm" alarms set by LogAlarmScheduler: sends the log record with the
 * alarm's id (or, without a type, every pending record) through RequestDispatcher, off the main
 * thread. Also the target of the daily PrepareFeedbackTask's alarm (its task name as action),
 * which the SDK's start arms and its stop cancels: the task runs, then its alarm is set again
 * after its repeat interval, or its retry interval when the run does not give 1.
 */
public class PPScheduleReceiver extends BroadcastReceiver {
    private static final ScheduledTask TASK = new PrepareFeedbackTask();

    @Override
    public void onReceive(Context context, Intent intent) {
        final boolean task = TASK.getTaskName().equals(intent.getAction());
        if (!task && !"send_log_alarm".equals(intent.getAction())) {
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
                    if (task) {
                        setTaskAlarm(appContext, TASK.run(appContext) == 1 ? TASK.getRepeatInterval() : TASK.getRetryInterval());
                    } else {
                        // The dispatcher hands its second value to PrepareFeedbackTask.sendLog as
                        // the log id; a null type sends every pending record.
                        RequestDispatcher.getInstance(appContext).requestWithTimeout(type, logId);
                    }
                } finally {
                    result.finish();
                }
            }
        }).start();
    }

    /** Arms the task's alarm a repeat interval from now, unless it is already armed. */
    public static void startTask(Context context) {
        if (taskAlarm(context, PendingIntent.FLAG_NO_CREATE) == null) {
            setTaskAlarm(context, TASK.getRepeatInterval());
        }
    }

    public static void stopTask(Context context) {
        PendingIntent alarm = taskAlarm(context, 0);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
        alarm.cancel();
    }

    private static void setTaskAlarm(Context context, long delay) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + delay, taskAlarm(context, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private static PendingIntent taskAlarm(Context context, int flag) {
        Intent intent = new Intent(context, PPScheduleReceiver.class).setAction(TASK.getTaskName());
        return PendingIntent.getBroadcast(context, 0, intent, flag | PendingIntent.FLAG_IMMUTABLE);
    }
}
