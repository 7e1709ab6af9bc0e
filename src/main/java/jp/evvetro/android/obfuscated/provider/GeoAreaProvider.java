/*
 * Reads rows of the geo_area table into GeoArea objects and supplies, through db, the shared
 * database that the sibling providers and HitStore use. Every read goes through query, ordered by
 * area_id, and fills only the row's own columns, leaving tags and coordinates null. findGeoAreas
 * selects the polygon areas whose stored box contains a location.
 */
package jp.evvetro.android.obfuscated.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.storage.DatabaseHelper;

/**
 * Reads geo-area rows (without tags and points) from the geo_area table.
 */
public class GeoAreaProvider {

    /**
     * Package-private so the other providers reach the same DatabaseHelper singleton. write
     * selects the writable database, and false selects the readable one.
     */
    static SQLiteDatabase db(Context context, boolean write) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        return write ? helper.getWritableDatabase() : helper.getReadableDatabase();
    }

    private static List<GeoArea> query(Context context, String where, String[] args) {
        List<GeoArea> areas = new ArrayList<>();
        // Reads columns by index 0 to 7, so the geo_area column order must match the order the
        // fields are filled in below.
        Cursor c = db(context, false).query("geo_area", null, where, args, null, null, "area_id");
        try {
            while (c.moveToNext()) {
                GeoArea area = new GeoArea();
                area.id = c.getInt(0);
                area.name = c.getString(1);
                area.areaType = c.getInt(2);
                area.shapeType = c.getInt(3);
                area.southWestLat = c.getDouble(4);
                area.southWestLon = c.getDouble(5);
                area.northEastLat = c.getDouble(6);
                area.northEastLon = c.getDouble(7);
                areas.add(area);
            }
        } finally {
            c.close();
        }
        return areas;
    }

    public GeoArea getGeoArea(Context context, int areaId) {
        List<GeoArea> areas = query(context, "area_id = ?", new String[]{String.valueOf(areaId)});
        // Returns null when no row has that id. If several rows share the id, the first one
        // returned is used.
        return areas.isEmpty() ? null : areas.get(0);
    }

    /** The polygon areas (shape type 2) whose outline box holds the location; all of them for a null location. */
    public List<GeoArea> findGeoAreas(Context context, Location location) {
        if (location == null) {
            return query(context, "shape_type = 2", null);
        }
        // Coordinates are bound as text arguments. BETWEEN is inclusive, and it matches only when
        // sw is not greater than ne. For example, latitude 35.68 falls inside a box with sw_lat
        // 35.6 and ne_lat 35.7.
        String lat = String.valueOf(location.getLatitude());
        String lon = String.valueOf(location.getLongitude());
        return query(context, "shape_type = 2 AND ? BETWEEN sw_lat AND ne_lat AND ? BETWEEN sw_lon AND ne_lon", new String[]{lat, lon});
    }

    /**
     * Counts every row, circles and polygons alike, and narrows the long result to int.
     */
    public int getGeoAreaCount(Context context) {
        return (int) DatabaseUtils.queryNumEntries(db(context, false), "geo_area");
    }
}
