/*
 * Stores and reads rows of the geo_area_point table. save replaces the whole table in one
 * transaction, parsing numbers from string rows. Every reader goes through query, which orders by
 * rowid so points come back in the order they were inserted. getAround filters by a square box
 * around a location, and getCoordinates numbers one area's points from 1.
 */
package jp.evvetro.android.obfuscated.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoAreaCoordinate;

/**
 * The points of the geo-areas (circle centres and polygon vertices, in saved order).
 */
public class GeoAreaPointProvider {

    /** Half the side of the box getAround searches, in degrees (about 50 km). */
    private static final double AROUND_DEGREES = 0.5;

    /**
     * Reads columns by position, so the table's first five columns must be area_id, name,
     * latitude, longitude and radius, in that order. The cursor is closed even if a read throws.
     */
    private static List<GeoAreaCoordinate> query(Context context, String where, String[] args) {
        List<GeoAreaCoordinate> points = new ArrayList<>();
        Cursor c = GeoAreaProvider.db(context, false).query("geo_area_point", null, where, args, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                GeoAreaCoordinate point = new GeoAreaCoordinate();
                point.areaId = c.getInt(0);
                point.name = c.getString(1);
                point.latitude = c.getDouble(2);
                point.longitude = c.getDouble(3);
                point.radius = c.getInt(4);
                points.add(point);
            }
        } finally {
            c.close();
        }
        return points;
    }

    public List<GeoAreaCoordinate> getAll(Context context) {
        return query(context, null, null);
    }

    /**
     * The box is a square in degrees, not a distance. At latitude 35.0 and longitude 139.0, it
     * spans latitudes 34.5 to 35.5 and longitudes 138.5 to 139.5, with both ends inclusive.
     */
    public List<GeoAreaCoordinate> getAround(Context context, double latitude, double longitude) {
        return query(context, "latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ?", new String[]{
                String.valueOf(latitude - AROUND_DEGREES), String.valueOf(latitude + AROUND_DEGREES),
                String.valueOf(longitude - AROUND_DEGREES), String.valueOf(longitude + AROUND_DEGREES)});
    }

    /**
     * num follows rowid order, so an area's first saved vertex gets 1 and its third gets 3. The
     * value is not stored in the table.
     */
    public List<GeoAreaCoordinate> getCoordinates(Context context, int areaId) {
        List<GeoAreaCoordinate> points = query(context, "area_id = ?", new String[]{String.valueOf(areaId)});
        for (int i = 0; i < points.size(); i++) {
            points.get(i).num = i + 1;
        }
        return points;
    }

    /** Rows of areaId, name, latitude, longitude, radius and a flag; they replace all earlier points. */
    public boolean save(Context context, List<List<String>> rows) {
        SQLiteDatabase db = GeoAreaProvider.db(context, true);
        db.beginTransaction();
        try {
            db.delete("geo_area_point", null, null);
            for (List<String> row : rows) {
                ContentValues values = new ContentValues();
                // Bad number text throws NumberFormatException, and a row with fewer than six
                // entries throws IndexOutOfBoundsException. Either one aborts the transaction, and
                // the deleted rows come back.
                values.put("area_id", Integer.valueOf(row.get(0)));
                values.put("name", row.get(1));
                values.put("latitude", Double.valueOf(row.get(2)));
                values.put("longitude", Double.valueOf(row.get(3)));
                values.put("radius", Integer.valueOf(row.get(4)));
                values.put("flag", row.get(5));
                // insert returns -1 on a constraint error instead of throwing, so such a row is
                // skipped without notice.
                db.insert("geo_area_point", null, values);
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }
}
