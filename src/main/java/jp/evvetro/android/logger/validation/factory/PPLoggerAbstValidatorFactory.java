/*
 * Base for factories that each build one data validator. logGenerator passes a failure returned by
 * that validator to the error log, so subclasses only provide validator().
 */
package jp.evvetro.android.logger.validation.factory;

import android.content.Context;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;
import jp.evvetro.android.logger.validation.validator.PPLoggerAbstDataValidator;

/**
 * ValidatorFactory基底クラス
 */
public abstract class PPLoggerAbstValidatorFactory {

	public abstract PPLoggerAbstDataValidator validator();

	/**
	 * 検証失敗をエラーログに出力する
	 */
	public void logGenerator(Context context, PPLoggerException exception) {
		// A null context or exception is ignored here by generateErrorLog.
		PPLoggerErrorLogTask.generateErrorLog(context, exception);
	}
}
