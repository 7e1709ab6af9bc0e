/*
 * Keeps the flag that stops error logging in the "pp_logger_tccm" preferences, and
 * PPLoggerErrorLogTask reads it before every write. An unset flag reads as false, so logging is on
 * by default.
 */
package jp.evvetro.android.logger.util.preferences;

import android.content.Context;

/**
 * Logger制御情報Preferences(エラーログ出力停止フラグ)
 */
public class PPLoggerTCCMPreferences extends PPLoggerSharedPreferences {

	private static final String PREFERENCES_NAME = "pp_logger_tccm";
	private static final String KEY_STOP_ERROR_LOG = "stop_error_log";

	public PPLoggerTCCMPreferences(Context context) {
		super(context, PREFERENCES_NAME);
	}

	public boolean commitPutStopErrorLog(boolean flag) throws Exception {
		return commitPutBoolean(KEY_STOP_ERROR_LOG, flag);
	}

	public boolean isStopErrorLog() throws Exception {
		return getBoolean(KEY_STOP_ERROR_LOG, false);
	}
}
