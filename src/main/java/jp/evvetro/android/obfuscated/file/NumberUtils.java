package jp.evvetro.android.obfuscated.file;

import android.text.TextUtils;

public final class NumberUtils {
    /**
     * Splits text by a regular expression; null or empty text gives null.
     */
    public static String[] split(String text, String regex) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        return text.split(regex);
    }
}
