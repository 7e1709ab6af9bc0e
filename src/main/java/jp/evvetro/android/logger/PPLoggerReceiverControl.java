/*
 * Schedules and cancels one inexact repeating wake-up alarm per data source, and each alarm fires
 * PP_LOGGER_ACTION at PPLoggerReceiver with the source as extra. startAllTask always cancels
 * first, so calling it again replaces alarms instead of stacking them. taskIntent builds the same
 * PendingIntent for both scheduling and cancelling, so the two stay matched.
 */
package jp.evvetro.android.logger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Loggerの定期タスク(データソースごとのアラーム)の登録・解除
 * <br>有効なデータソースごとに、設定間隔(分)で PPLoggerReceiver へ PP_LOGGER_ACTION を送る。
 */
public class PPLoggerReceiverControl {

	public static final String ACTION_PP_LOGGER = "jp.evvetro.android.logger.action.PP_LOGGER_ACTION";
	public static final String EXTRA_DATA_SOURCE = "data_source";

	/**
	 * 全タスクを解除し、Loggerが有効なら有効なデータソースのタスクを登録し直す
	 */
	public static void startAllTask(Context context) {
		// Cancelling before reading the config removes the alarm of any source, or of the whole
		// logger, that has since been disabled.
		stopAllTask(context);
		PPLoggerCfgManager cfg = PPLoggerCfgManager.getManager(context);
		if (!cfg.getSysValue("logger_enable")) {
			return;
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (String source : PPLoggerCfgManager.DATA_SOURCES) {
			// The configured interval is in minutes, so 15 gives 15 * 60000 = 900000 ms. The long
			// literal makes the product long, and a result of 0 or less skips the source.
			long interval = cfg.getCfgInterval(source + "_interval") * 60000L;
			if (cfg.getSysValue(source) && interval > 0) {
				// The first fire comes one interval from now on the elapsed-time clock, so
				// wall-clock or time-zone changes do not move it.
				am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + interval, interval, taskIntent(context, source));
			}
		}
	}

	public static void stopAllTask(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (String source : PPLoggerCfgManager.DATA_SOURCES) {
			PendingIntent pi = taskIntent(context, source);
			am.cancel(pi);
			// Both the alarm and the PendingIntent itself are cancelled, so no stale intent object
			// remains.
			pi.cancel();
		}
	}

	private static PendingIntent taskIntent(Context context, String source) {
		Intent intent = new Intent(context, PPLoggerReceiver.class);
		intent.setAction(ACTION_PP_LOGGER);
		intent.putExtra(EXTRA_DATA_SOURCE, source);
		// The request code is the source's index, because intents that differ only in extras would
		// otherwise match one PendingIntent and overwrite each other's source.
		return PendingIntent.getBroadcast(context, PPLoggerCfgManager.DATA_SOURCES.indexOf(source), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
