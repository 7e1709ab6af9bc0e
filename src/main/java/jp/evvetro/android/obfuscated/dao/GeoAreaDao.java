/*
 * Stores geo-areas with id, name and coordinates. It counts rows inside latitude and longitude
 * ranges, fetches rows by id or name into maps, and replaces or empties the table.
 */
package jp.evvetro.android.obfuscated.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoAreaRecord;

/**
 * The geo_area_record table.
 */
public final class GeoAreaDao {
    private final SQLiteDatabase db;

    public GeoAreaDao(SQLiteDatabase db) {
        this.db = db;
    }

    /** Counts the rows inside any latitude range and any longitude range, each a (low, high) pair. */
    public Long countInRanges(List<Pair<Double, Double>> latRanges, List<Pair<Double, Double>> lngRanges) {
        List<String> args = new ArrayList<>();
        // The latitude clause is built first, so its arguments come first, matching the
        // placeholder order. For example, one latitude pair (35.0, 35.5) and two longitude pairs
        // give "(latitude BETWEEN ? AND ?) AND (longitude BETWEEN ? AND ? OR longitude BETWEEN ?
        // AND ?)" with six arguments. Both lists must be non-empty, because an empty list leaves
        // "()", which SQLite rejects.
        String where = "(" + rangeClause("latitude", latRanges, args) + ") AND (" + rangeClause("longitude", lngRanges, args) + ")";
        return DatabaseUtils.queryNumEntries(db, "geo_area_record", where, args.toArray(new String[0]));
    }

    private static String rangeClause(String column, List<Pair<Double, Double>> ranges, List<String> args) {
        StringBuilder clause = new StringBuilder();
        for (Pair<Double, Double> range : ranges) {
            if (clause.length() > 0) {
                clause.append(" OR ");
            }
            // BETWEEN includes both ends and needs the low value first. A pair given high first
            // matches nothing.
            clause.append(column).append(" BETWEEN ? AND ?");
            args.add(String.valueOf(range.first));
            args.add(String.valueOf(range.second));
        }
        return clause.toString();
    }

    public boolean hasRecords() {
        return count() > 0;
    }

    public Long count() {
        return DatabaseUtils.queryNumEntries(db, "geo_area_record");
    }

    public void insertAll(List<GeoAreaRecord> records) {
        for (GeoAreaRecord record : records) {
            ContentValues values = new ContentValues();
            values.put("geo_area_id", record.geoAreaId);
            values.put("name", record.name);
            values.put("latitude", record.latitude);
            values.put("longitude", record.longitude);
            // A row that clashes on a unique constraint is replaced by the new one.
            db.insertWithOnConflict("geo_area_record", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public void deleteAll() {
        db.delete("geo_area_record", null, null);
    }

    public HashMap<String, GeoAreaRecord> findByIds(List<String> ids) {
        return findBy("geo_area_id", ids, false);
    }

    /** Keyed by name. */
    public HashMap<String, GeoAreaRecord> findByNames(List<String> names) {
        return findBy("name", names, true);
    }

    /**
     * One query per value. Values with no row are simply absent from the map.
     */
    private HashMap<String, GeoAreaRecord> findBy(String column, List<String> values, boolean byName) {
        HashMap<String, GeoAreaRecord> records = new HashMap<>();
        for (String value : values) {
            Cursor c = db.query("geo_area_record", null, column + " = ?", new String[]{value}, null, null, null);
            try {
                while (c.moveToNext()) {
                    GeoAreaRecord record = new GeoAreaRecord();
                    // Read by position: id, name, latitude, longitude.
                    record.geoAreaId = c.getString(0);
                    record.name = c.getString(1);
                    record.latitude = c.getDouble(2);
                    record.longitude = c.getDouble(3);
                    // Map keys are unique, so when areas share a name, the last row read wins.
                    records.put(byName ? record.name : record.geoAreaId, record);
                }
            } finally {
                c.close();
            }
        }
        return records;
    }
}
