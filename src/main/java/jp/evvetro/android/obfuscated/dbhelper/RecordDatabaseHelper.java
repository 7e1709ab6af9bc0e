package jp.evvetro.android.obfuscated.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The event-log database: one row per stored report URL, with its log type and how often its
 * upload has failed.
 */
public final class RecordDatabaseHelper extends SQLiteOpenHelper {
    public static final String TABLE = "record";

    private static RecordDatabaseHelper instance;

    private RecordDatabaseHelper(Context context) {
        super(context, "pp_record.db", null, 1);
    }

    public static synchronized RecordDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RecordDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " url TEXT, type TEXT, failed INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
