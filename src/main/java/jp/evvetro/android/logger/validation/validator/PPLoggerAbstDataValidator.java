/*
 * Base for validators that are named by errorName, which labels every PPLoggerException they
 * produce. throwNullPointerException supplies the shared failure for a null input.
 */
package jp.evvetro.android.logger.validation.validator;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;

/**
 * Validator基底クラス
 * <br>validation()は検証失敗時に例外を返し(送出はしない)、成功時はnullを返す。
 */
public abstract class PPLoggerAbstDataValidator {

	/** エラー名(検証対象名) */
	protected String errorName;
	/** nullを許容するか(既定は許容しない) */
	protected boolean isNullable = false;

	public PPLoggerAbstDataValidator(String name) {
		this.errorName = name;
	}

	public abstract PPLoggerException validation(Object value);

	/**
	 * 対象がnullであることを示す例外を生成する
	 */
	protected PPLoggerException throwNullPointerException() {
		// The NullPointerException is only wrapped and returned, not thrown. Under the name
		// "data_source" its message is "data_source is Null object."
		return PPLoggerExceptionFactory.generateException(
				new NullPointerException(errorName + " is Null object."), errorName);
	}
}
