/*
 * Looks up single beacons by data id or key, and counts, inserts and empties the rows of the
 * beacon table.
 */
package jp.evvetro.android.obfuscated.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.evvetro.android.obfuscated.model.Beacon;

/**
 * The beacon table.
 */
public final class BeaconDao {
    private final SQLiteDatabase db;

    public BeaconDao(SQLiteDatabase db) {
        this.db = db;
    }

    private Beacon findOne(String column, String value) {
        // The column name is concatenated into the SQL, so callers must pass a real column name.
        // The value is bound as an argument.
        Cursor c = db.query("beacon", null, column + " = ?", new String[]{value}, null, null, null);
        try {
            // No match gives null. With several matches, only the first row is read.
            if (!c.moveToFirst()) {
                return null;
            }
            Beacon beacon = new Beacon();
            // Columns are read by position, so the table's column order must be data id, key,
            // name.
            beacon.beaconDataId = c.getString(0);
            beacon.beaconKey = c.getString(1);
            beacon.name = c.getString(2);
            return beacon;
        } finally {
            c.close();
        }
    }

    public Beacon findByDataId(String dataId) {
        return findOne("_beacon_data_id", dataId);
    }

    public Beacon findByKey(String key) {
        return findOne("_beacon_key", key);
    }

    public boolean hasData() {
        return DatabaseUtils.queryNumEntries(db, "beacon") > 0;
    }

    public long insert(Beacon beacon) {
        ContentValues values = new ContentValues();
        values.put("_beacon_data_id", beacon.beaconDataId);
        values.put("_beacon_key", beacon.beaconKey);
        values.put("_name", beacon.name);
        // On a constraint conflict, the clashing row is replaced by this one. Returns the new row
        // id, or -1 on error.
        return db.insertWithOnConflict("beacon", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void insertAll(List<Beacon> beacons) {
        // Each beacon is inserted separately, so a failure partway leaves the earlier rows
        // written.
        for (Beacon beacon : beacons) {
            insert(beacon);
        }
    }

    public void deleteAll() {
        db.delete("beacon", null, null);
    }
}
