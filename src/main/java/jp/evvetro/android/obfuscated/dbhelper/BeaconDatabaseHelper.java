/*
 * Opens pp_beacon_data.db with a single beacon table keyed by _beacon_data_id and hands out one
 * shared helper instance.
 */
package jp.evvetro.android.obfuscated.dbhelper;

import android.content.Context;

/**
 * Beacon rows by data id and key; their tag links are in BeaconDatabase.
 */
public final class BeaconDatabaseHelper extends DatabaseHelper {
    private static BeaconDatabaseHelper instance;
    private static Context owner;

    private BeaconDatabaseHelper(Context context) {
        super(context, "pp_beacon_data.db",
                "CREATE TABLE beacon (_beacon_data_id TEXT PRIMARY KEY, _beacon_key TEXT, _name TEXT)");
    }

    public static synchronized BeaconDatabaseHelper getInstance(Context context) {
        // A new instance is made only when none exists or the application context differs by
        // reference from the stored owner.
        if (instance == null || owner != context.getApplicationContext()) {
            owner = context.getApplicationContext();
            instance = new BeaconDatabaseHelper(owner);
        }
        return instance;
    }
}
