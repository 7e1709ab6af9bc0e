/*
 * Validates a "|"-separated list of data sources. The string is split and passed to
 * PPLoggerListValidator, which requires at least one element and checks each element with the
 * single data-source validator, all under the name "data_sources".
 */
package jp.evvetro.android.logger.validation.factory;

import java.util.Arrays;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.validation.validator.PPLoggerAbstDataValidator;
import jp.evvetro.android.logger.validation.validator.PPLoggerListValidator;

/**
 * データソース一覧("|"区切り)のValidatorFactory
 * <br>1件以上あり、各要素がデータソースとして正しいことを確認する。
 */
public class PPLoggerDataSourcesValidatorFactory extends PPLoggerAbstValidatorFactory {

	@Override
	public PPLoggerAbstDataValidator validator() {
		return new PPLoggerAbstDataValidator("data_sources") {
			@Override
			public PPLoggerException validation(Object value) {
				if (value == null) {
					return throwNullPointerException();
				}
				if (!(value instanceof String)) {
					return PPLoggerExceptionFactory.generateException(
							new ClassCastException(value.getClass().getName() + " is not a String."), errorName);
				}
				PPLoggerListValidator listValidator = new PPLoggerListValidator(errorName);
				listValidator.setListElementMinimumRange(1);
				listValidator.setElementValidator(new PPLoggerDataSourceValidatorFactory().validator());
				// The pipe is escaped because split takes a regex. "gps|wifi" gives [gps, wifi],
				// trailing empties are dropped so "gps|" gives [gps], and "" gives one empty
				// element that must still pass the element check.
				return listValidator.validation(Arrays.asList(((String) value).split("\\|")));
			}
		};
	}
}
