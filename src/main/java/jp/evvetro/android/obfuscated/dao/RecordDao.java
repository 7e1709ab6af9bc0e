/*
 * Stores report URLs with a type in the record table and reads them back in id order. insert adds
 * rows, trimByTag prunes them per type and delete removes them. archive raises a row's failed
 * count but leaves the row in place.
 */
package jp.evvetro.android.obfuscated.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.dbhelper.RecordDatabaseHelper;
import jp.evvetro.android.obfuscated.model.EntryRecord;

/**
 * Reads and writes the event-log table. A record stays queued until it is deleted once sent;
 * archive only counts a failed upload.
 */
public final class RecordDao {
    private static final String TABLE = RecordDatabaseHelper.TABLE;
    private static final String[] COLUMNS = {"_id", "url", "type"};

    private final SQLiteDatabase db;

    public RecordDao(SQLiteDatabase db) {
        this.db = db;
    }

    public long insert(EntryRecord record) {
        ContentValues values = new ContentValues();
        values.put("url", record.url);
        values.put("type", record.type);
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return db.insert(TABLE, null, values);
    }

    public List<EntryRecord> findAll() {
        return query(null, null);
    }

    public List<EntryRecord> findByTag(String tag) {
        if (tag == null) {
            // In SQL "= NULL" matches no row, so a null tag needs IS NULL.
            return query("type IS NULL", null);
        }
        return query("type = ?", new String[]{tag});
    }

    public EntryRecord findById(long id) {
        List<EntryRecord> records = query("_id = ?", new String[]{String.valueOf(id)});
        return records.isEmpty() ? null : records.get(0);
    }

    /** Keeps only the newest maxCount records of the type. */
    public void trimByTag(String tag, int maxCount) {
        // The subquery picks the maxCount highest ids of the type, and every other row of that
        // type is deleted. For example, ids 1 to 5 with maxCount 3 keep 3, 4 and 5 and delete 1
        // and 2. Rows of other types are never touched.
        db.delete(TABLE, "type = ? AND _id NOT IN (SELECT _id FROM " + TABLE
                        + " WHERE type = ? ORDER BY _id DESC LIMIT ?)",
                new String[]{tag, tag, String.valueOf(maxCount)});
    }

    public void delete(long id) {
        db.delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void archive(long id) {
        db.execSQL("UPDATE " + TABLE + " SET failed = failed + 1 WHERE _id = ?", new Object[]{id});
    }

    private List<EntryRecord> query(String selection, String[] args) {
        List<EntryRecord> records = new ArrayList<>();
        // Ordering by _id returns the oldest rows first, so findAll lists records in the order
        // they were inserted.
        Cursor cursor = db.query(TABLE, COLUMNS, selection, args, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                EntryRecord record = new EntryRecord();
                record.id = cursor.getLong(0);
                record.url = cursor.getString(1);
                record.type = cursor.getString(2);
                records.add(record);
            }
        } finally {
            cursor.close();
        }
        return records;
    }
}
