package jp.evvetro.android.tasks;

import android.content.Context;

import jp.evvetro.android.obfuscated.prefs.AppConfigPrefs;

/**
 * Time each batch task last ran, by name.
 */
public final class BatchTimeStore {
    public static void saveTime(Context context, String name, long time) {
        AppConfigPrefs.put(context, "pp_batch_time", name, time);
    }
}
