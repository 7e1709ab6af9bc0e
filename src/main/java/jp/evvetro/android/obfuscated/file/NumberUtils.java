package jp.evvetro.android.obfuscated.file;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONObject;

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

    /**
     * A latitude or longitude as the server sends it ("35.681236"). Throws NumberFormatException
     * for text that is no number.
     */
    public static double parseCoordinate(String text) {
        return Double.parseDouble(text.trim());
    }

    /** The map as a JSON object whose values are all strings. */
    public static String toJson(Map<String, String> map) {
        return new JSONObject(map).toString();
    }
}
