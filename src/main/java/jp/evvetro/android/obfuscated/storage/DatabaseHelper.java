/*
 * Single process-wide helper for the geo-area database file. It passes the base helper the file
 * name and the create statements for its eight tables.
 */
package jp.evvetro.android.obfuscated.storage;

import android.content.Context;

/**
 * Geo-areas (areas, points, tags), Wi-Fi spots and hit counts.
 */
public final class DatabaseHelper extends jp.evvetro.android.obfuscated.dbhelper.DatabaseHelper {
    private static DatabaseHelper instance;
    /**
     * The application context the current instance was built with.
     */
    private static Context owner;

    private DatabaseHelper(Context context) {
        super(context, "pp_geoarea.db",
                "CREATE TABLE geo_area (area_id INTEGER PRIMARY KEY, name TEXT, area_type INTEGER, shape_type INTEGER, sw_lat REAL, sw_lon REAL, ne_lat REAL, ne_lon REAL)",
                "CREATE TABLE geo_area_point (area_id INTEGER, name TEXT, latitude REAL, longitude REAL, radius INTEGER, flag TEXT)",
                "CREATE TABLE geo_area_tag (area_id INTEGER, name TEXT, value TEXT, flag TEXT)",
                "CREATE TABLE geo_area_record (geo_area_id TEXT PRIMARY KEY, name TEXT, latitude REAL, longitude REAL)",
                "CREATE TABLE geo_area_tag_value (_key TEXT, _value TEXT, geo_area_id TEXT)",
                "CREATE TABLE wifi_spot (id TEXT PRIMARY KEY, wifi_uuid TEXT, bssid TEXT, name TEXT, latitude TEXT, longitude TEXT, visibility TEXT)",
                "CREATE TABLE wifi_tag (wifi_id TEXT, tag_id TEXT, tag_name TEXT)",
                "CREATE TABLE hit_count (_key TEXT PRIMARY KEY, _count INTEGER)");
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        // Compared by reference. Calls from the same application object always get one instance,
        // while a different application object gets a new helper on the same file name.
        if (instance == null || owner != context.getApplicationContext()) {
            owner = context.getApplicationContext();
            instance = new DatabaseHelper(owner);
        }
        return instance;
    }
}
