/*
 * Keeps one count per key in the hit_count table of the shared database. find returns null when
 * the key has no row. save writes the given count as it is and does not add it to the stored
 * value.
 */
package jp.evvetro.android.obfuscated.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.evvetro.android.obfuscated.model.HitCountRecord;

/**
 * Hit counts by key.
 */
public class HitStore {

    public HitCountRecord find(Context context, String key) {
        // Columns 0 and 1 are read as key and count. If several rows match, only the first is
        // used.
        Cursor c = GeoAreaProvider.db(context, false).query("hit_count", null, "_key = ?", new String[]{key}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            HitCountRecord record = new HitCountRecord();
            record.key = c.getString(0);
            record.count = c.getInt(1);
            return record;
        } finally {
            c.close();
        }
    }

    public void save(Context context, HitCountRecord record) {
        ContentValues values = new ContentValues();
        values.put("_key", record.key);
        values.put("_count", record.count);
        // With CONFLICT_REPLACE, a row that violates a unique constraint replaces the older row
        // instead of failing.
        GeoAreaProvider.db(context, true).insertWithOnConflict("hit_count", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
