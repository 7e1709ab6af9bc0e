/*
 * Checked exception that carries an error name beside its cause. The message is the cause's
 * toString, or null without a cause, and the error log writes it as its third column.
 */
package jp.evvetro.android.logger.error.exception;

/**
 * Loggerの例外
 * <br>errorNameは発生箇所(検証対象名など)を示す。
 */
public class PPLoggerException extends Exception {

	private static final long serialVersionUID = 1L;

	/** エラー名 */
	private final String errorName;

	public PPLoggerException(String errorName, Throwable cause) {
		super(cause == null ? null : cause.toString(), cause);
		this.errorName = errorName;
	}

	public String getErrorName() {
		return errorName;
	}
}
