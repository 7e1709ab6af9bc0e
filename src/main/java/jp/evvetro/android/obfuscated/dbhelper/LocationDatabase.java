/*
 * Holds error reports in the error_log table of pp_error_log.db. Each entry of COLUMNS gets a TEXT
 * column, added after an auto-increment _id and an integer created column. One helper per process
 * is shared, built from the application context of the first caller.
 */
package jp.evvetro.android.obfuscated.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The error-log database: one row per error report, one column per report value.
 */
public final class LocationDatabase extends SQLiteOpenHelper {
    public static final String TABLE = "error_log";

    /** The report values in the order the error report sends them. */
    public static final String[] COLUMNS = {
            "version", "random_id", "app_key", "session_key", "app_name", "time", "date",
            "device_code", "location_permission", "sdk_push_permission", "bluetooth_state",
            "wifi_state", "sdk_started", "beacon_started", "geoarea_started", "wifi_started",
            "network_state", "total_storage", "free_storage", "stack_trace", "error_code",
            "error_name", "error_message"};

    private static LocationDatabase instance;

    private LocationDatabase(Context context) {
        super(context, "pp_error_log.db", null, 1);
    }

    public static synchronized LocationDatabase getInstance(Context context) {
        // Unlike the other helpers, later calls with another context still get the first instance.
        if (instance == null) {
            instance = new LocationDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The statement grows to "CREATE TABLE error_log (_id ..., created INTEGER, version TEXT,
        // random_id TEXT, ..., error_message TEXT)", 25 columns in all. Reordering COLUMNS changes
        // the column order only in newly created files.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER");
        for (String column : COLUMNS) {
            sql.append(", ").append(column).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
