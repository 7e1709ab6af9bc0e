package jp.evvetro.android.obfuscated.dbhelper;

import android.content.Context;

/**
 * The event-log database: one row per stored report URL, with its log type and how often its
 * upload has failed.
 */
public final class RecordDatabaseHelper extends DatabaseHelper {
    public static final String TABLE = "record";

    private static RecordDatabaseHelper instance;
    private static Context owner;

    private RecordDatabaseHelper(Context context) {
        super(context, "pp_record.db", "CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " url TEXT, type TEXT, failed INTEGER NOT NULL DEFAULT 0)");
    }

    public static synchronized RecordDatabaseHelper getInstance(Context context) {
        if (instance == null || owner != context.getApplicationContext()) {
            owner = context.getApplicationContext();
            instance = new RecordDatabaseHelper(owner);
        }
        return instance;
    }
}
