/*
 * URL-encodes and decodes text with URLEncoder and URLDecoder, UTF-8 unless a charset is named;
 * null or empty input gives an empty string in both directions.
 */
package net.talterel.traking.web.android.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL変換
 */
public final class UrlCodec {

	/**
	 * UTF-8でのエンコード
	 * @param text
	 * @return
	 */
	public static String encode(String text) {
		return encodeWithCharset(text, "UTF-8");
	}

	/**
	 * 指定文字コードでのエンコード
	 * @param text
	 * @return
	 */
	public static String encodeWithCharset(String text, String charset) {
		String value;
		if (text == null || text.length() == 0)
			value = "";
		else {
			try {
				// Spaces become "+" and reserved characters are percent-escaped, e.g. "a b&c"
				// gives "a+b%26c".
				value = URLEncoder.encode(text, charset);
			} catch (UnsupportedEncodingException e) {
				// An unknown charset name is rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
		return value;
	}

	/**
	 * UTF-8でのデコード
	 * @param text
	 * @return
	 */
	public static String decode(String text) {
		return decodeWithCharset(text, "UTF-8");
	}
	
	/**
	 * 指定文字コードでのデコード
	 * @param text
	 * @return
	 */
	public static String decodeWithCharset(String text, String charset) {
		String value;
		if (text == null || text.length() == 0)
			value = "";
		else {
			try {
				// "+" decodes back to a space.
				value = URLDecoder.decode(text, charset);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		return value;
	}
	
}
