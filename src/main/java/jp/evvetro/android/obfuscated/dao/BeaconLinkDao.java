/*
 * Reads and writes beacon_link rows, each linking a beacon data id to a tag with a name and type.
 * Lookups by either id, inserts and deletes by type go straight to the given database.
 */
package jp.evvetro.android.obfuscated.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.model.BeaconTag;

/**
 * The beacon_link table: which tags a beacon has.
 */
public final class BeaconLinkDao {
    private final SQLiteDatabase db;

    public BeaconLinkDao(SQLiteDatabase db) {
        this.db = db;
    }

    /** column is "_beacon_data_id" or "_beacon_tag_id". */
    public List<BeaconTag> findBy(String column, String value) {
        List<BeaconTag> tags = new ArrayList<>();
        // NOCASE makes the match ignore ASCII case, so "ABC" finds "abc". The column name is
        // concatenated into the SQL, which is why it must be one of the two named columns.
        Cursor c = db.query("beacon_link", null, column + " = ? COLLATE NOCASE", new String[]{value}, null, null, null);
        try {
            while (c.moveToNext()) {
                BeaconTag tag = new BeaconTag();
                // Read by position: beacon data id, tag id, tag name, type.
                tag.beaconId = c.getString(0);
                tag.tagId = c.getString(1);
                // No match gives an empty list, not null.
                tag.tagName = c.getString(2);
                tag.type = c.getString(3);
                tags.add(tag);
            }
        } finally {
            c.close();
        }
        return tags;
    }

    public void insert(List<BeaconTag> tags) {
        for (BeaconTag tag : tags) {
            ContentValues values = new ContentValues();
            values.put("_beacon_data_id", tag.beaconId);
            values.put("_beacon_tag_id", tag.tagId);
            values.put("_tag_name", tag.tagName);
            values.put("_type", tag.type);
            // A plain insert: a repeated link becomes another row, and a failed insert returns -1
            // without throwing.
            db.insert("beacon_link", null, values);
        }
    }

    /** Deletes the links of one type, e.g. "i" for iBeacons. */
    public void delete(String type) {
        db.delete("beacon_link", "_type = ?", new String[]{type});
    }
}
