/*
 * Opens a named version-1 database and, when the file is first created, runs the subclass's CREATE
 * statements in the order given.
 */
package jp.evvetro.android.obfuscated.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * An SDK database made of the tables its subclass names.
 */
public abstract class DatabaseHelper extends SQLiteOpenHelper {
    private final String[] createSql;

    protected DatabaseHelper(Context context, String name, String... createSql) {
        super(context, name, null, 1);
        this.createSql = createSql;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : createSql) {
            db.execSQL(sql);
        }
    }

    /**
     * Nothing runs on upgrade, so an existing file keeps the tables it was created with even if a
     * subclass's statements change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
