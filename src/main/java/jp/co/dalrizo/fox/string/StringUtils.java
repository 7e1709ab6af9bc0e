package jp.co.dalrizo.fox.string;

/**
 * {@link String} のユーティリティクラスです。
 */
public final class StringUtils {

	/**
	 * 文字列が空かを判定します。
	 * @param str 判定する文字列。
	 * @return 空の場合 true。
	 */
	public static boolean isEmpty(String str) {
		// True for null and for a zero-length string. A string of only whitespace counts as
		// non-empty.
		return (str == null || str.length() == 0);
	}
}
