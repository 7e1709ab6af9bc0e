/*
 * Copies every entry of the user-data preferences into a new map, turning each value into text
 * with String.valueOf. A stored number or boolean therefore comes back as its text form.
 */
package jp.evvetro.android.obfuscated.storage;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The user data the app set with PPSettingsManager.setUserDataWithKey ("pp_user_segments").
 */
public final class PresetStore {
    public static HashMap<String, String> getUserDataHash(Context context) {
        HashMap<String, String> data = new HashMap<>();
        for (Map.Entry<String, ?> entry : context.getSharedPreferences("pp_user_segments", Context.MODE_PRIVATE).getAll().entrySet()) {
            data.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return data;
    }
}
