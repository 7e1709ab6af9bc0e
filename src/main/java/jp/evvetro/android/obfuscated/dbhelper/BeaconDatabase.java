/*
 * Opens pp_beacon.db, which creates the beacon_entry and beacon_link tables the first time the
 * file is made, and hands out one shared helper.
 */
package jp.evvetro.android.obfuscated.dbhelper;

import android.content.Context;

/**
 * Beacons from the beacon list and the links between beacons and tags.
 */
public final class BeaconDatabase extends DatabaseHelper {
    private static BeaconDatabase instance;
    private static Context owner;

    private BeaconDatabase(Context context) {
        super(context, "pp_beacon.db",
                "CREATE TABLE beacon_entry (uuid TEXT, major TEXT, minor TEXT, name TEXT, property TEXT, latitude REAL, longitude REAL)",
                "CREATE TABLE beacon_link (_beacon_data_id TEXT, _beacon_tag_id TEXT, _tag_name TEXT, _type TEXT)");
    }

    public static synchronized BeaconDatabase getInstance(Context context) {
        // The helper is rebuilt whenever a different application context arrives, compared by
        // reference. The same context keeps the existing helper and its open database.
        if (instance == null || owner != context.getApplicationContext()) {
            owner = context.getApplicationContext();
            instance = new BeaconDatabase(owner);
        }
        return instance;
    }
}
