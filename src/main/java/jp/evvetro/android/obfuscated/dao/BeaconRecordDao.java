/*
 * Stores beacon entries keyed by UUID, major and minor, with name, property and coordinates. It
 * finds one entry, reports whether any exist, inserts lists and empties the table.
 */
package jp.evvetro.android.obfuscated.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.evvetro.android.obfuscated.model.BeaconEntry;

/**
 * The beacon_entry table.
 */
public final class BeaconRecordDao {
    private final SQLiteDatabase db;

    public BeaconRecordDao(SQLiteDatabase db) {
        this.db = db;
    }

    public BeaconEntry find(String uuid, String major, String minor) {
        // Only the UUID ignores case. Major and minor are compared as text, so they must be plain
        // decimals as written by insert, e.g. "1" and not "01".
        Cursor c = db.query("beacon_entry", null, "uuid = ? COLLATE NOCASE AND major = ? AND minor = ?", new String[]{uuid, major, minor}, null, null, null);
        try {
            // No match gives null. Duplicate keys return whichever row comes first.
            if (!c.moveToFirst()) {
                return null;
            }
            BeaconEntry entry = new BeaconEntry();
            // Columns are looked up by name, so the table's column order does not matter here.
            entry.uuid = c.getString(c.getColumnIndexOrThrow("uuid"));
            // Throws NumberFormatException if the stored text is not an integer.
            entry.major = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("major")));
            entry.minor = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("minor")));
            entry.name = c.getString(c.getColumnIndexOrThrow("name"));
            entry.property = c.getString(c.getColumnIndexOrThrow("property"));
            entry.latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
            entry.longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
            return entry;
        } finally {
            c.close();
        }
    }

    public boolean hasRecords() {
        return DatabaseUtils.queryNumEntries(db, "beacon_entry") > 0;
    }

    public void insert(List<BeaconEntry> entries) {
        for (BeaconEntry entry : entries) {
            ContentValues values = new ContentValues();
            values.put("uuid", entry.uuid);
            // Stored as decimal strings so that find's text comparison matches them.
            values.put("major", String.valueOf(entry.major));
            values.put("minor", String.valueOf(entry.minor));
            values.put("name", entry.name);
            values.put("property", entry.property);
            values.put("latitude", entry.latitude);
            values.put("longitude", entry.longitude);
            // No conflict handling: inserting an entry twice keeps both rows.
            db.insert("beacon_entry", null, values);
        }
    }

    public void deleteAll() {
        db.delete("beacon_entry", null, null);
    }
}
