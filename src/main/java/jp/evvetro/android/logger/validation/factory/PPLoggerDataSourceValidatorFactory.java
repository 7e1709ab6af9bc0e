/*
 * Builds a validator named "data_source" that accepts only a String equal to one entry of
 * PPLoggerCfgManager.DATA_SOURCES. It returns a failure for null, for non-strings and for unknown
 * names, and null on success.
 */
package jp.evvetro.android.logger.validation.factory;

import jp.evvetro.android.logger.PPLoggerCfgManager;
import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.validation.validator.PPLoggerAbstDataValidator;

/**
 * データソース(1件)のValidatorFactory
 * <br>PPLoggerCfgManager.DATA_SOURCESのいずれかと一致する文字列のみ通す。
 */
public class PPLoggerDataSourceValidatorFactory extends PPLoggerAbstValidatorFactory {

	@Override
	public PPLoggerAbstDataValidator validator() {
		return new PPLoggerAbstDataValidator("data_source") {
			@Override
			public PPLoggerException validation(Object value) {
				if (value == null) {
					return throwNullPointerException();
				}
				// contains compares with equals, so matching is case sensitive, and a non-String
				// value gets the same "Unknown data source" error.
				if (!(value instanceof String) || !PPLoggerCfgManager.DATA_SOURCES.contains(value)) {
					return PPLoggerExceptionFactory.generateException(
							new IllegalArgumentException("Unknown data source: " + value), errorName);
				}
				return null;
			}
		};
	}
}
