/*
 * Creates PPLoggerException objects, either with an explicit error name or with the cause's simple
 * class name, e.g. "IllegalArgumentException". A null cause gives a null name and a null message.
 */
package jp.evvetro.android.logger.error.exception;

/**
 * PPLoggerException生成クラス
 */
public class PPLoggerExceptionFactory {

	/**
	 * 例外のクラス名をエラー名にしてPPLoggerExceptionを生成する
	 */
	public static PPLoggerException generateException(Throwable t) {
		return generateException(t, t == null ? null : t.getClass().getSimpleName());
	}

	/**
	 * 指定したエラー名でPPLoggerExceptionを生成する
	 */
	public static PPLoggerException generateException(Throwable t, String errorName) {
		return new PPLoggerException(errorName, t);
	}
}
