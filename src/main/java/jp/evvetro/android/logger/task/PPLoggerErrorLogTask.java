/*
 * Appends one tab-separated line per exception to the error log: current date, error name and
 * message. Null arguments, a set stop flag in PPLoggerTCCMPreferences, or any failure while
 * checking or writing each end the call without output, so logging never throws to its callers.
 */
package jp.evvetro.android.logger.task;

import android.content.Context;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.util.PPLoggerDateUtil;
import jp.evvetro.android.logger.util.PPLoggerFileUtil;
import jp.evvetro.android.logger.util.preferences.PPLoggerTCCMPreferences;

/**
 * エラーログ生成
 * <br>アプリのfilesディレクトリ配下 pplogger/error_log.txt に1件1行で追記する。
 * <br>PPLogger.setStopFlagOfErrorLog(true)の間は出力しない。
 */
public class PPLoggerErrorLogTask {

	public static final String ERROR_LOG_DIR = "/pplogger/";
	public static final String ERROR_LOG_FILE = "error_log.txt";

	public static void generateErrorLog(Context context, PPLoggerException exception) {
		if (context == null || exception == null) {
			return;
		}
		try {
			if (new PPLoggerTCCMPreferences(context).isStopErrorLog()) {
				return;
			}
			// With a validator failure the line reads date, then "data_source", then
			// "java.lang.IllegalArgumentException: Unknown data source: x", one tab between each.
			String line = PPLoggerDateUtil.getFormattedStringCurrentDate(PPLoggerDateUtil.PP_DATE_FORMAT_YYYYMMDDHHMMSS_SLASH)
					+ "\t" + exception.getErrorName() + "\t" + exception.getMessage();
			PPLoggerFileUtil.saveStringToFile(context.getFilesDir().getPath() + ERROR_LOG_DIR, ERROR_LOG_FILE, line);
		} catch (Exception e) {
			// エラーログ出力の失敗は無視する
		}
	}
}
