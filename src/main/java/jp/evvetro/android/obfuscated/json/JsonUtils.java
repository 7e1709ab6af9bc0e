package jp.evvetro.android.obfuscated.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Flattens an API response: each top-level key maps to its value as text, nested arrays and
 * objects as their JSON text.
 */
public final class JsonUtils {
    public static HashMap<String, String> parseResponse(JSONObject json) {
        HashMap<String, String> fields = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            fields.put(key, json.isNull(key) ? null : String.valueOf(json.opt(key)));
        }
        return fields;
    }

    public static String[] toStringArray(JSONArray array) throws JSONException {
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getString(i);
        }
        return values;
    }
}
