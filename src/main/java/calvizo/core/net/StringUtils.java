package calvizo.core.net;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * 文字列ユーティリティ。
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class StringUtils {

    /**
     * 複数スペースを一つのスペースに置き換え、前後の空白を除去します。
     * <p>
     * 例：" 1  2   3    4  " ⇒ "1 2 3 4"
     * </p>
     * 
     * @param input
     *            入力
     * @return 置換後
     */
    public static String normalizeSpaces(final String input) {
        // Only runs of two or more whitespace chars become one space, so a single tab or newline
        // stays as it is; null is returned as null.
        return (input != null ? input.replaceAll("\\s{2,}", " ").trim()
                : input);
    }

    /**
     * null、または空文字・タブ、半角スペース、復帰改行と言った空白しか含まれていない場合trueを返す。
     * 
     * @param str
     *            文字列
     * @return 空白かどうか
     */
    public static boolean isBlank(final CharSequence str) {
        if (str == null || str.length() == 0) {
            return true;
        }
        for (int i = 0; i < str.length(); ++i) {
            // Character.isWhitespace does not count U+00A0, so a string of non-breaking spaces is
            // not blank.
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null安全な文字列の比較を行なう。.
     * 
     * @param str1
     *            STR1
     * @param str2
     *            STR2
     * @return　文字列が同一かどうか。
     */
    public static boolean nullSafeEquals(final String str1, final String str2) {
        return (str1 == null ? str2 == null : str1.equals(str2));
    }

    /**
     * Nullや空白文字でなければtrue を返す。
     * 
     * @param str
     *            STR
     * 
     * @return　文字列が空白でないかどうか。
     */
    public static boolean isNotBlank(final CharSequence str) {
        return !isBlank(str);
    }

    /**
     * Nullまたは空のStringの場合、trueを返します。それ以外の場合、falseを返します。
     * 
     * @param str
     *            文字列
     * @return boolean .
     */
    public static final boolean isEmpty(final CharSequence str) {
        // Unlike isBlank, a string of spaces is not empty.
        return str == null || str.length() == 0;
    }
}
