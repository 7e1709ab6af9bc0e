/*
 * Stores error reports as rows with a creation time, and reads them back as ppm2_error upload
 * records whose URL is rebuilt from the stored columns. Counting, pruning and deleting by age,
 * code or id keep the table bounded.
 */
package jp.evvetro.android.obfuscated.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.dbhelper.LocationDatabase;
import jp.evvetro.android.obfuscated.file.UrlConverter;
import jp.evvetro.android.obfuscated.model.EntryRecord;
import jp.evvetro.android.obfuscated.model.LocationEntry;

/**
 * Reads and writes the error-log table. Rows are read back as upload records whose URL is the
 * error report's query string rebuilt from the stored values.
 */
public final class NearbyRecordDao {
    /**
     * Index i of PARAMS, of LocationDatabase.COLUMNS and of the values array in insert must name
     * the same field.
     */
    private static final String TABLE = LocationDatabase.TABLE;

    /** Query parameter of each column, in LocationDatabase.COLUMNS order. */
    private static final String[] PARAMS = {
            "ver", "rnd", "app_key", "ckp", "cp_app", "cp_time", "cp_date",
            "cp_tccm", "cp_loc_pm", "cp_sdk_push_pm", "cp_bl_pm",
            "cp_wf_pm", "sdk_started", "beacon_started", "geoarea_started", "wifi_started",
            "network_state", "total_storage_capacity", "free_storage_capacity", "stack_trace", "error_code",
            "error_name", "error_message"};

    private final SQLiteDatabase db;

    public NearbyRecordDao(SQLiteDatabase db) {
        this.db = db;
    }

    public long insert(LocationEntry entry) {
        // The order here must match LocationDatabase.COLUMNS, because values are stored by index.
        String[] values = {entry.version, entry.randomId, entry.appKey, entry.sessionKey,
                entry.appName, entry.time, entry.date, entry.deviceCode, entry.locationPermission,
                entry.sdkPushPermission, entry.bluetoothState, entry.wifiState, entry.sdkStarted,
                entry.beaconStarted, entry.geoareaStarted, entry.wifiStarted, entry.networkState,
                entry.totalStorage, entry.freeStorage, entry.stackTrace, entry.errorCode,
                entry.errorName, entry.errorMessage};
        ContentValues row = new ContentValues();
        // Milliseconds since the epoch, the unit deleteByTimestamp compares against.
        row.put("created", System.currentTimeMillis());
        for (int i = 0; i < values.length; i++) {
            row.put(LocationDatabase.COLUMNS[i], values[i]);
        }
        // Returns the row id, or -1 if the insert fails.
        return db.insert(TABLE, null, row);
    }

    public List<EntryRecord> findAll() {
        List<EntryRecord> records = new ArrayList<>();
        // _id is placed first, so stored column i sits at cursor index i + 1 in toUrl.
        String[] columns = new String[LocationDatabase.COLUMNS.length + 1];
        columns[0] = "_id";
        System.arraycopy(LocationDatabase.COLUMNS, 0, columns, 1, LocationDatabase.COLUMNS.length);
        // Ordered by _id, i.e. insertion order.
        Cursor cursor = db.query(TABLE, columns, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                EntryRecord record = new EntryRecord();
                record.id = cursor.getLong(0);
                record.type = "ppm2_error";
                record.url = toUrl(cursor);
                records.add(record);
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    /** The error report's parameters in the order ErrorReport writes them. */
    private static String toUrl(Cursor cursor) {
        Uri.Builder builder = new Uri.Builder();
        for (int i = 0; i < PARAMS.length; i++) {
            String value = cursor.getString(i + 1);
            // A null column becomes an empty parameter, so every name is always present.
            builder.appendQueryParameter(PARAMS[i], value == null ? "" : value);
            // Fixed parameters are slotted in after particular columns, giving the order ver, rnd,
            // os, app_key, …, cp_date, cp_type, cp_tccm, cp_act, and so on.
            if ("rnd".equals(PARAMS[i])) {
                builder.appendQueryParameter("os", "android");
            } else if ("cp_date".equals(PARAMS[i])) {
                builder.appendQueryParameter("cp_type", "error");
            } else if ("cp_tccm".equals(PARAMS[i])) {
                builder.appendQueryParameter("cp_act", "ppm2_error");
            }
        }
        // Always 0, because the rows hold no duplicate count.
        builder.appendQueryParameter("duplicate_count", "0");
        return UrlConverter.convert(builder.build().toString());
    }

    public int countAll() {
        return (int) DatabaseUtils.queryNumEntries(db, TABLE);
    }

    /** Number of stored errors whose message is the given text. */
    public int count(String errorMessage) {
        return (int) DatabaseUtils.queryNumEntries(db, TABLE, "error_message = ?", new String[]{errorMessage});
    }

    public void deleteByTimestamp(long timestamp) {
        // Removes rows created strictly before the given millisecond time.
        db.delete(TABLE, "created < ?", new String[]{String.valueOf(timestamp)});
    }

    public void deleteByCode(int code) {
        db.delete(TABLE, "error_code = ?", new String[]{String.valueOf(code)});
    }

    /** Keeps only the newest maxCount errors of the given name. */
    public void prune(String errorName, int maxCount) {
        // The subquery keeps the newest ids of that name. For example, with maxCount 3 and ids 2,
        // 4, 7, 9, 11, rows 2 and 4 are deleted. Other names are untouched. A maxCount of 0
        // deletes every row of the name, and a negative one means no limit in SQLite, so nothing
        // is deleted.
        db.delete(TABLE, "error_name = ? AND _id NOT IN (SELECT _id FROM " + TABLE
                        + " WHERE error_name = ? ORDER BY _id DESC LIMIT ?)",
                new String[]{errorName, errorName, String.valueOf(maxCount)});
    }

    public void remove(long id) {
        db.delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void clear() {
        db.delete(TABLE, null, null);
    }
}
