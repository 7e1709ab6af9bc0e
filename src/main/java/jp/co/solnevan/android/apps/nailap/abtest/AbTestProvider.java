/*
 * Stores A/B test assignment rows in one SQLite table and serves them through a ContentProvider.
 * It accepts two URI shapes: the whole table, or one row addressed by numeric id. onCreate builds
 * the DatabaseHelper, and every CRUD method later asks that helper for a readable or writable
 * database; the helper creates the table on first open. Insert and update stamp CREATE_DATE with
 * the current time. Every write notifies observers of the affected URI, and query registers its
 * cursor on the URI it was given, so open cursors learn of changes.
 */
package jp.co.solnevan.android.apps.nailap.abtest;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public final class AbTestProvider extends ContentProvider {
    
    /**
     * Authority and path must match what buildUriMatcher registers; otherwise every repository
     * call resolves to NO_MATCH and throws IllegalArgumentException.
     */
    static final Uri CONTENT_URI = Uri.parse("content://jp.co.solnevan.nailap.abtest/AbTest");
    
    private static final UriMatcher uriMatcher = buildUriMatcher();
    /**
     * Each exposed column maps to itself. With a projection map set, SQLiteQueryBuilder accepts
     * only columns listed here, and a null projection selects all of them, so a new schema column
     * must also be added here.
     */
    private static final HashMap<String, String> projectionMap = new HashMap<String, String>();
    
    static {
        projectionMap.put("_id", "_id");
        projectionMap.put("AB_APP_ID", "AB_APP_ID");
        projectionMap.put("CASE_NAME", "CASE_NAME");
        projectionMap.put("CREATE_DATE", "CREATE_DATE");
        projectionMap.put("TEST_VERSION_NAME", "TEST_VERSION_NAME");
    }
    
    /**
     * Code 1 is the whole table and code 2 is a single row; "#" matches only a numeric segment, so
     * "AbTest/7" gives 2 while "AbTest/abc" gives NO_MATCH.
     */
    private static UriMatcher buildUriMatcher() {
        final String authority = "jp.co.solnevan.nailap.abtest";
        
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(authority, "AbTest", 1);
        matcher.addURI(authority, "AbTest/#", 2);
        return matcher;
    }
    
    /**
     * Set in onCreate; every CRUD method dereferences it, so none may run before the provider is
     * created.
     */
    private SQLiteOpenHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        int count = 0;
        
        switch(uriMatcher.match(uri)) {
        case 1:
            count = db.delete("AbTest", selection, selectionArgs);
            break;
        case 2:
            // For "AbTest/7" the path segments are ["AbTest", "7"], so index 1 is the row id.
            String rowId = uri.getPathSegments().get(1);
            String where = "_id = " + rowId;
            // The caller's selection is ANDed with the id, e.g. "_id = 7 AND CASE_NAME = ?";
            // selectionArgs fill only the caller's placeholders.
            if(selection != null) {
                where += " AND " + selection;
            }
            count = db.delete("AbTest", where, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported; this throws for every URI, including the two matched shapes.
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are only accepted on the table URI, never on a row URI.
        if(uriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // This overrides any CREATE_DATE the caller supplied and satisfies the column's NOT NULL
        // rule; it also modifies the caller's ContentValues object.
        values.put("CREATE_DATE", System.currentTimeMillis());

        long rowId = db.insert("AbTest", null, values);
        // SQLiteDatabase.insert returns -1 on failure, so only a positive id counts as success.
        if(rowId > 0) {
            Uri insertUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(insertUri, null);
            return insertUri;
        }
        
        throw new SQLException("insert error!");
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        // The database itself opens lazily on the first getReadableDatabase or getWritableDatabase
        // call.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("AbTest");
        
        switch(uriMatcher.match(uri)) {
        case 1:
            qb.setProjectionMap(projectionMap);
            break;
        case 2:
            qb.setProjectionMap(projectionMap);
            // The builder combines this id condition with the caller's selection using AND.
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // With no order given, rows come back by ascending _id.
        if(TextUtils.isEmpty(sortOrder)) {
            sortOrder = "_id";
        }
        
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Because every update rewrites CREATE_DATE, the column holds the time of the last write,
        // not the time of creation.
        values.put("CREATE_DATE", System.currentTimeMillis());

        int count = 0;
        switch(uriMatcher.match(uri)) {
        case 1:
            count = db.update("AbTest", values, selection, selectionArgs);
            break;
        case 2:
            String where = "_id = " + uri.getPathSegments().get(1);
            if(selection != null) {
                where += " AND " + selection;
            }
            count = db.update("AbTest", values, where, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private final static class DatabaseHelper extends SQLiteOpenHelper {
        
        public DatabaseHelper(Context ctx) {
            super(ctx, "AbTest", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE ").append("AbTest").append(" (");
            sql.append("_id");
            // An INTEGER PRIMARY KEY aliases SQLite's rowid, so the id returned by insert equals
            // _id.
            sql.append(" INTEGER PRIMARY KEY,");
            sql.append("AB_APP_ID").append(" TEXT NOT NULL,");
            sql.append("CASE_NAME").append(" TEXT NOT NULL,");
            sql.append("CREATE_DATE").append(" INTEGER NOT NULL,");
            sql.append("TEST_VERSION_NAME").append(" TEXT NOT NULL");
            sql.append(");");
            
            db.execSQL(sql.toString());
        }

        /**
         * Any version change drops the table and recreates it, discarding all stored assignments;
         * the DDL below must match onCreate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // やけくそマイグレーション
            db.execSQL("DROP TABLE " + "AbTest");
            
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE ").append("AbTest").append(" (");
            sql.append("_id");
            sql.append(" INTEGER PRIMARY KEY,");
            sql.append("AB_APP_ID").append(" TEXT NOT NULL,");
            sql.append("CASE_NAME").append(" TEXT NOT NULL,");
            sql.append("CREATE_DATE").append(" INTEGER NOT NULL,");
            sql.append("TEST_VERSION_NAME").append(" TEXT NOT NULL");
            sql.append(");");
            db.execSQL(sql.toString());
        }
    }
}
