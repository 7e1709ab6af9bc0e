/*
 * Reads single values by key from geo_area_tag_value and deletes its rows for one geo-area or for
 * all of them.
 */
package jp.evvetro.android.obfuscated.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The geo_area_tag_value table: values by key, per geo-area.
 */
public final class GeoAreaTagDao {
    private final SQLiteDatabase db;

    public GeoAreaTagDao(SQLiteDatabase db) {
        this.db = db;
    }

    public String findValueByKey(String key) {
        // The key is matched across every geo-area. The first matching row's value is returned, or
        // null if none matches.
        Cursor c = db.query("geo_area_tag_value", new String[]{"_value"}, "_key = ?", new String[]{key}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public void deleteByGeoAreaId(String geoAreaId) {
        db.delete("geo_area_tag_value", "geo_area_id = ?", new String[]{geoAreaId});
    }

    public void deleteAll() {
        db.delete("geo_area_tag_value", null, null);
    }
}
