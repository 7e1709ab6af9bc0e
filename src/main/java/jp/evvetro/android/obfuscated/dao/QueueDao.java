/*
 * Reads and writes key-value rows of a "queue" table through a database handle that the caller
 * opens and owns. findAll loads every row, and saveAll replays a list of store-or-remove commands
 * in list order.
 */
package jp.evvetro.android.obfuscated.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.model.QueueItem;

/**
 * The queue table.
 */
public final class QueueDao {
    private final SQLiteDatabase db;

    public QueueDao(SQLiteDatabase db) {
        this.db = db;
    }

    public List<QueueItem> findAll() {
        List<QueueItem> items = new ArrayList<>();
        // With null columns every column is selected, so indexes 0 and 1 below depend on the
        // table's column order: key first, then value.
        Cursor c = db.query("queue", null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                QueueItem item = new QueueItem();
                item.key = c.getString(0);
                item.value = c.getString(1);
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }

    /** A pair whose Boolean is true stores its item; false removes it. */
    public void saveAll(List<Pair<Boolean, QueueItem>> items) {
        for (Pair<Boolean, QueueItem> pair : items) {
            // Boolean.TRUE.equals treats a null flag like false, so such a pair removes its key.
            if (Boolean.TRUE.equals(pair.first)) {
                ContentValues values = new ContentValues();
                values.put("_key", pair.second.key);
                values.put("_value", pair.second.value);
                db.insertWithOnConflict("queue", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } else {
                db.delete("queue", "_key = ?", new String[]{pair.second.key});
            }
        }
    }
}
