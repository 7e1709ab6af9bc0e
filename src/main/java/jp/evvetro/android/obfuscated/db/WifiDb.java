/*
 * Keeps the Wi-Fi spot list and each spot's tags in two tables of the shared database that
 * DatabaseHelper.getInstance opens. save writes spots and tags in one transaction, and findByBssid
 * reads one spot back with the tag rows linked to it by wifi_id. The delete methods clear each
 * table on its own, so clearing spots leaves their tags until deleteTags runs. Each method fetches
 * the writable database through the context on every call.
 */
package jp.evvetro.android.obfuscated.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.evvetro.android.obfuscated.model.WifiSpot;
import jp.evvetro.android.obfuscated.model.WifiTag;
import jp.evvetro.android.obfuscated.storage.DatabaseHelper;

/**
 * The Wi-Fi spots from the Wi-Fi list and their tags.
 */
public final class WifiDb {
    private static SQLiteDatabase db(Context context) {
        return DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    public static boolean hasData(Context context) {
        // True once the spot table holds at least one row; tag rows are not counted.
        return DatabaseUtils.queryNumEntries(db(context), "wifi_spot") > 0;
    }

    public static boolean deleteAll(Context context) {
        db(context).delete("wifi_spot", null, null);
        return true;
    }

    public static boolean deleteTags(Context context) {
        db(context).delete("wifi_tag", null, null);
        return true;
    }

    /** The spot with this BSSID and its tags, or null. */
    public static WifiSpot findByBssid(Context context, String bssid) {
        SQLiteDatabase db = db(context);
        // With all columns selected, positions 0 to 3 are read as id, wifi_uuid, bssid and name,
        // so they rely on the table's column order. When several rows share a BSSID, only the
        // first is used.
        Cursor c = db.query("wifi_spot", null, "bssid = ?", new String[]{bssid}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            WifiSpot spot = new WifiSpot();
            spot.id = c.getString(0);
            spot.wifiUuid = c.getString(1);
            spot.bssid = c.getString(2);
            spot.name = c.getString(3);
            spot.tags = new ArrayList<>();
            // Tags are matched on the spot's id. save stores whatever wifiId each tag carries, so
            // a tag is found only when that value equals the spot id.
            Cursor t = db.query("wifi_tag", null, "wifi_id = ?", new String[]{spot.id}, null, null, null);
            try {
                while (t.moveToNext()) {
                    WifiTag tag = new WifiTag();
                    tag.wifiId = t.getString(0);
                    tag.tagId = t.getString(1);
                    tag.tagName = t.getString(2);
                    spot.tags.add(tag);
                }
            } finally {
                t.close();
            }
            return spot;
        } finally {
            c.close();
        }
    }

    public static boolean save(Context context, ArrayList<WifiSpot> spots) {
        SQLiteDatabase db = db(context);
        db.beginTransaction();
        try {
            for (WifiSpot spot : spots) {
                ContentValues values = new ContentValues();
                values.put("id", spot.id);
                values.put("wifi_uuid", spot.wifiUuid);
                values.put("bssid", spot.bssid);
                values.put("name", spot.name);
                values.put("latitude", spot.latitude);
                values.put("longitude", spot.longitude);
                values.put("visibility", spot.visibility);
                db.insertWithOnConflict("wifi_spot", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                for (WifiTag tag : spot.tags) {
                    ContentValues tagValues = new ContentValues();
                    tagValues.put("wifi_id", tag.wifiId);
                    tagValues.put("tag_id", tag.tagId);
                    tagValues.put("tag_name", tag.tagName);
                    db.insert("wifi_tag", null, tagValues);
                }
            }
            // Without this mark, endTransaction rolls back every spot and tag written above, so an
            // exception in the loop leaves both tables as they were.
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }
}
