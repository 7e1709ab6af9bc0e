/*
 * Keeps geo-area tags in the geo_area_tag table. get reads one area's tags in rowid order, which
 * is the order they were saved, and derives each tag's numeric id from its value text; getTags
 * makes the same call. save replaces all rows in one transaction.
 */
package jp.evvetro.android.obfuscated.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoAreaTag;

/**
 * The tags of the geo-areas: name and value (the tag id).
 */
public class GeoAreaTagProvider {

    public List<GeoAreaTag> get(Context context, int areaId) {
        List<GeoAreaTag> tags = new ArrayList<>();
        // Columns 0 to 2 are read by position as area_id, name and value.
        Cursor c = GeoAreaProvider.db(context, false).query("geo_area_tag", null, "area_id = ?", new String[]{String.valueOf(areaId)}, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                GeoAreaTag tag = new GeoAreaTag();
                tag.areaId = c.getInt(0);
                tag.name = c.getString(1);
                tag.value = c.getString(2);
                // Value "42" gives id 42. A null or non-numeric value such as "12a" gives id 0
                // instead of failing the whole read.
                try {
                    tag.id = Integer.parseInt(tag.value);
                } catch (NumberFormatException e) {
                    tag.id = 0;
                }
                tags.add(tag);
            }
        } finally {
            c.close();
        }
        return tags;
    }

    public List<GeoAreaTag> getTags(Context context, int areaId) {
        return get(context, areaId);
    }

    /** Rows of areaId, name, value and a flag; they replace all earlier tags. */
    public boolean save(Context context, List<List<String>> rows) {
        SQLiteDatabase db = GeoAreaProvider.db(context, true);
        db.beginTransaction();
        try {
            // The delete and the inserts share one transaction. A failing row, such as non-numeric
            // area_id text or a row with fewer than four entries, rolls the table back to the
            // previous tags.
            db.delete("geo_area_tag", null, null);
            for (List<String> row : rows) {
                ContentValues values = new ContentValues();
                values.put("area_id", Integer.valueOf(row.get(0)));
                values.put("name", row.get(1));
                values.put("value", row.get(2));
                values.put("flag", row.get(3));
                // insert returns -1 on a constraint error instead of throwing, which skips that
                // row.
                db.insert("geo_area_tag", null, values);
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }
}
