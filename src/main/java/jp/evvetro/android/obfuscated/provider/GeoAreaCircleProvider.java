/*
 * Adds saving to the geo_area reads that GeoAreaProvider offers. save runs in one transaction: it
 * empties the table, then inserts each area as a row. If an exception is thrown, the earlier rows
 * stay in place.
 */
package jp.evvetro.android.obfuscated.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoArea;

/**
 * Writes and reads geo-area rows; a saved list replaces all earlier areas.
 */
public class GeoAreaCircleProvider extends GeoAreaProvider {

    public GeoArea get(Context context, int areaId) {
        return getGeoArea(context, areaId);
    }

    public boolean save(Context context, List<GeoArea> areas) {
        SQLiteDatabase db = db(context, true);
        db.beginTransaction();
        try {
            // Deleting first makes the list a full replacement, so an empty list leaves the table
            // empty.
            db.delete("geo_area", null, null);
            for (GeoArea area : areas) {
                // Only the area's own columns are written; this method does not store the area's
                // tags and coordinates lists.
                ContentValues values = new ContentValues();
                values.put("area_id", area.id);
                values.put("name", area.name);
                values.put("area_type", area.areaType);
                values.put("shape_type", area.shapeType);
                values.put("sw_lat", area.southWestLat);
                values.put("sw_lon", area.southWestLon);
                values.put("ne_lat", area.northEastLat);
                values.put("ne_lon", area.northEastLon);
                // With CONFLICT_REPLACE, a row that violates a unique constraint replaces the
                // older row instead of aborting the transaction.
                db.insertWithOnConflict("geo_area", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
            // Returns true only after success is marked. Failures surface as exceptions, never as
            // false.
            return true;
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran; otherwise it rolls back
            // the delete as well.
            db.endTransaction();
        }
    }
}
