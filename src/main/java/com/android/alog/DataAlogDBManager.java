/*
 * Stores log records as blobs keyed by a text ID in an SQLite database file, in a main table and,
 * when UtilConstants.LOG_SEND_FUNCTION is set, a second table of the same shape. Most static
 * methods open the database through one shared static helper, which also creates any missing
 * table, then do one operation and close it again. Because the helper and its open database are
 * shared static state, one caller's close ends another's session. The static getAlogCursor neither
 * opens nor closes, so callers must open first and close after reading. An SQL error during a
 * delete or execSQL deletes the whole database file.
 */
package com.android.alog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

class DataAlogDBManager {

    /**
     * Define of table
     */
    private static final String DATABASE_NAME = "alog.db";
    /**
     * onUpgrade and onDowngrade only log, so changing this version leaves existing tables as they
     * are.
     */
    private static final int DB_VERSION = 1;
    public static final String TABLE_NAME = "alogtable";
    private static final String COLUMN_NAME_ALOGID = "alogid";
    /**
     * Index 0 and index 1 match the column order in CREATE_TABLE and in the projection used by
     * getAlogCursor when it reads all rows.
     */
    public static final int COLUMN_INDEX_ALOGID = 0;
    private static final String COLUMN_NAME_ALOG = "alogdata";
    public static final int COLUMN_INDEX_ALOG = 1;
    /**
     * alogid is the primary key, so one ID can have only one row; setAlog therefore updates an
     * existing row instead of inserting a second one.
     */
    private static final String CREATE_TABLE = "create table " + TABLE_NAME + " ( " + COLUMN_NAME_ALOGID + " text primary key," + COLUMN_NAME_ALOG + " blob not null );";

    public static final String TABLE_NAME_SEND = "alogsendtable";
    private static final String CREATE_TABLE_SEND = "create table " + TABLE_NAME_SEND + " ( " + COLUMN_NAME_ALOGID + " text primary key," + COLUMN_NAME_ALOG + " blob not null );";
    /**
     * COUNT(*) over sqlite_master gives one row whose value is 1 when the table exists and 0
     * otherwise; isTableExist reads it.
     */
    private static final String CHECK_TABLE_SEND_EXIST = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='" + TABLE_NAME_SEND + "';";

    private static final String CHECK_TABLE_EXIST = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='" + TABLE_NAME + "';";

    /**
     * Define about debug
     */
    private static final String TAG = "DataAlogDBManager";

    /**
     * AlogSQLiteOpenHelper
     */
    private static AlogSQLiteOpenHelper mAlogIDSQLiteHelper = null;

    /**
     * Holds at most one open database in mSQLiteDatabase, from openDataBase until closeDataBase.
     * Each operation returns false or null when that field is null or the database is closed.
     */
    private static class AlogSQLiteOpenHelper extends SQLiteOpenHelper {

        private static final String TAG = "AlogIDSQLiteOpenHelper";

        private SQLiteDatabase mSQLiteDatabase = null;
        private Context mContext = null;

        public AlogSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DB_VERSION);
            mContext = context;
        }

        /**
         * alogIDs must already be a quoted, comma-separated list; it and tableName go into the SQL
         * text as given. A null or empty value for either returns false without touching the
         * database. On SQLException the whole database file is deleted and false is returned.
         */
        private boolean deleteExecute(String alogIDs, String tableName) {

            DebugLog.debugLog(TAG, "start - deleteExecute in:" + alogIDs);

            if (null == alogIDs || alogIDs.equals("")) {
                return false;
            }

            if (tableName == null || tableName.equals("")) {
                return false;
            }

            // create statement
            String statement = "DELETE FROM " + tableName + " WHERE alogid IN (" + alogIDs + ")";
            DebugLog.debugLog(TAG, "deleteAlogID statement:" + statement);

            // delete
            try {
                // execute does not report how many rows matched, so true is returned even when no
                // ID existed.
                mSQLiteDatabase.compileStatement(statement).execute();
            } catch (SQLException e) {
                DebugLog.errorLog(TAG, "SQLException", e);
                deleteDataBase(mContext);
                return false;
            }

            DebugLog.debugLog(TAG, "end - deleteExecute");

            return true;
        }

        public void closeDataBase() {

            DebugLog.debugLog(TAG, "start - closeDataBase");

            if (null != mSQLiteDatabase) {
                mSQLiteDatabase.close();
                // Clearing the field makes later operations see the database as closed and return
                // early.
                mSQLiteDatabase = null;
            }

            DebugLog.debugLog(TAG, "end - closeDataBase");
        }

        /**
         * The ID is wrapped in single quotes, and each quote inside it is doubled: a'b becomes
         * 'a''b'. A null ID becomes the text 'null' through String.valueOf.
         */
        public boolean deleteAlog(String alogID, String tableName) {

            DebugLog.debugLog(TAG, "start - deleteAlogID");

            if (null == mSQLiteDatabase || !mSQLiteDatabase.isOpen()) {
                DebugLog.debugLog(TAG, "deleteAlogID mSQLiteDatabase == null");
                return false;
            }

            // create statement (quotes inside the ID are escaped for SQL)
            StringBuilder statement = new StringBuilder();
            statement.append("'"); // 1
            statement.append(String.valueOf(alogID).replace("'", "''")); // 2
            statement.append("'"); // 3

            DebugLog.debugLog(TAG, "deleteAlog in:" + statement);

            boolean isSuccess = deleteExecute(statement.toString(), tableName);
            DebugLog.debugLog(TAG, "end - deleteAlogID");

            return isSuccess;
        }

        /**
         * An empty list builds an empty ID string, which deleteExecute rejects, so the result is
         * false.
         */
        public boolean deleteAlog(List<String> alogIDList, String tableName) {

            DebugLog.debugLog(TAG, "start - deleteAlog");

            if (null == mSQLiteDatabase || !mSQLiteDatabase.isOpen()
                    || null == alogIDList || tableName == null || tableName.equals("")) {
                DebugLog.debugLog(TAG, "deleteAlog mSQLiteDatabase == null");
                return false;
            }

            // create statement (quotes inside the IDs are escaped for SQL)
            boolean isSuccess = false;
            StringBuilder statementIDs = new StringBuilder();

            for (int i = 0; i < alogIDList.size(); i++) {

                String alogID = alogIDList.get(i); // 1
                statementIDs.append("'"); // 2
                statementIDs.append(String.valueOf(alogID).replace("'", "''")); // 3
                statementIDs.append("'"); // 4
                // A comma goes only between items: ["1","2"] gives '1','2'.
                if (i < alogIDList.size() - 1) {
                    statementIDs.append(","); // 5
                }
            }

            DebugLog.debugLog(TAG, "deleteAlog in:" + statementIDs);
            isSuccess = deleteExecute(statementIDs.toString(), tableName);

            DebugLog.debugLog(TAG, "end - deleteAlog");

            return isSuccess;
        }

        /**
         * MIN over the text column alogid picks the smallest ID in string order, so "10" comes
         * before "9". That ID is then deleted through the single-ID deleteAlog.
         */
        public boolean deleteMostOldAlog(String table) {

            DebugLog.debugLog(TAG, "start - deleteMostOldAlog table = " + table);

            if (null == mSQLiteDatabase || !mSQLiteDatabase.isOpen()) {
                DebugLog.debugLog(TAG, "deleteMostOldAlog mSQLiteDatabase == null");
                return false;
            }

            // create statement
            String statement = "SELECT MIN(alogid) FROM " + table;
            DebugLog.debugLog(TAG, "deleteMostOldAlog statement:" + statement);

            // delete
            boolean isSuccess = false;
            // The table name is concatenated into the SQL as given, and the cursor is closed below
            // in every case.
            Cursor cursor = mSQLiteDatabase.rawQuery(statement, null);

            if (null != cursor && cursor.getCount() > 0) {

                cursor.moveToFirst();
                String oldAlogID = cursor.getString(0);
                isSuccess = deleteAlog(oldAlogID, table);
            }

            if (null != cursor) {
                cursor.close();
            }

            DebugLog.debugLog(TAG, "end - deleteMostOldAlog");

            return isSuccess;
        }

        /**
         * Runs one SQL statement. Any SQLException deletes the database file and returns false.
         */
        public boolean execSQL(String query) {

            DebugLog.debugLog(TAG, "start - execSQL(String) query = " + query);

            if (null == mSQLiteDatabase || !mSQLiteDatabase.isOpen()) {
                DebugLog.debugLog(TAG, "execSQL mSQLiteDatabase == null");
                return false;
            }

            // exec
            boolean isSuccess = true;

            try {
                mSQLiteDatabase.execSQL(query);
            } catch (SQLException e) {
                DebugLog.errorLog(TAG, "SQLException", e);
                deleteDataBase(mContext);
                isSuccess = false;
            }

            DebugLog.debugLog(TAG, "end - execSQL(String)");

            return isSuccess;
        }

        /**
         * A null list selects every row with both columns. Otherwise only rows whose IDs are in
         * the quoted list are selected; an empty list gives IN (), which SQLite treats as matching
         * nothing. The cursor stays tied to the open database, and the caller must close it.
         */
        public Cursor getAlogCursor(List<String> alogIDList, String tableName) {

            DebugLog.debugLog(TAG, "start - getAlogCursor");

            Cursor cursor = null;

            if (null == mSQLiteDatabase || !mSQLiteDatabase.isOpen()) {
                DebugLog.debugLog(TAG, "getAlogCursor mSQLiteDatabase == null");
                return null;
            }

            if (null == alogIDList) {

                cursor = mSQLiteDatabase.query(tableName, new String[] {
                    COLUMN_NAME_ALOGID,
                    COLUMN_NAME_ALOG
                }, null, null, null, null, null);
            } else {

                StringBuilder statementIDs = new StringBuilder();

                for (int i = 0; i < alogIDList.size(); i++) {
                    String alogID = alogIDList.get(i); // 1
                    statementIDs.append("'"); // 2
                    statementIDs.append(String.valueOf(alogID).replace("'", "''")); // 3
                    statementIDs.append("'"); // 4
                    if (i < alogIDList.size() - 1) {
                        statementIDs.append(","); // 5
                    }
                }

                String statement = "SELECT * FROM " + tableName + " WHERE " + COLUMN_NAME_ALOGID + " IN (" + statementIDs.toString() + ")";
                cursor = mSQLiteDatabase.rawQuery(statement, null);
            }

            DebugLog.debugLog(TAG, "end - getAlogCursor");
            return cursor;
        }

        /**
         * The ID is bound as a query argument rather than concatenated. Because alogid is the
         * primary key, the count is 0 or 1.
         */
        public boolean isExist(String alogID, String tableName) {

            DebugLog.debugLog(TAG, "start - isExist");
            if (null == mSQLiteDatabase || !mSQLiteDatabase.isOpen()) {
                DebugLog.debugLog(TAG, "isExist mSQLiteDatabase == null");
                return false;
            }

            boolean ret = false;
            Cursor cursor = mSQLiteDatabase.query(tableName, new String[] {
                    COLUMN_NAME_ALOGID
            }, COLUMN_NAME_ALOGID + " = ?", new String[] {
                    alogID
            }, null, null, null);

            if (cursor == null) {

                DebugLog.debugLog(TAG, "isExist query Cursor == null");
            } else {

                int count = cursor.getCount();
                DebugLog.debugLog(TAG, "isExist count:" + count);
                cursor.close();

                if (count > 0) {
                    ret = true;
                } else {
                    ret = false;
                }

                DebugLog.debugLog(TAG, "end - isExist ret:" + ret);
            }
            return ret;
        }

        /**
         * The query must return its count in the first column; only the exact text "1" counts as
         * existing. moveToFirst is safe because COUNT(*) always returns one row.
         */
        public boolean isTableExist(String query) {

            DebugLog.debugLog(TAG, "start - isTableExist query = " + query);

            if (null == mSQLiteDatabase || !mSQLiteDatabase.isOpen()) {
                DebugLog.debugLog(TAG, "isTableExist mSQLiteDatabase == null");
                return false;
            }

            boolean ret = false;
            Cursor cursor = mSQLiteDatabase.rawQuery(query, null);

            if (cursor != null) {
                cursor.moveToFirst();

                String count = cursor.getString(0);
                ret = count.equals("1");

                cursor.close();
            }

            DebugLog.debugLog(TAG, "end - isTableExist ret = " + ret);
            return ret;
        }

        /**
         * Runs only when the database file is first created. Errors are only logged, so a missing
         * table is created later by openAlogDataBase's checks.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            DebugLog.debugLog(TAG, "onCreate");

            try {
                db.execSQL(CREATE_TABLE);

                if (UtilConstants.LOG_SEND_FUNCTION) {
                    db.execSQL(CREATE_TABLE_SEND);
                }
            } catch (SQLException e) {
                DebugLog.errorLog(TAG, "SQLException", e);
            }

            DebugLog.debugLog(TAG, "end - onCreate");
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            DebugLog.debugLog(TAG, "onDowngrade");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            DebugLog.debugLog(TAG, "onUpgrade");
        }

        /**
         * onlyRead chooses getReadableDatabase; setAlog refuses a database that reports read-only.
         * A SQLiteException returns false and leaves mSQLiteDatabase as it was.
         */
        public boolean openDataBase(boolean onlyRead) {

            DebugLog.debugLog(TAG, "start - openDataBase");

            boolean ret = false;

            try {
                if (onlyRead) {
                    mSQLiteDatabase = super.getReadableDatabase();
                    DebugLog.debugLog(TAG, "openDataBase getReadableDatabase = " + mSQLiteDatabase);
                } else {
                    mSQLiteDatabase = super.getWritableDatabase();
                    DebugLog.debugLog(TAG, "openDataBase getWritableDatabase = " + mSQLiteDatabase);
                }
            } catch (SQLiteException e) {

                DebugLog.errorLog(TAG, "SQLiteException", e);
                DebugLog.debugLog(TAG, "end1 - openDataBase(boolean)");
                return ret;
            }

            if (null == mSQLiteDatabase) {

                DebugLog.debugLog(TAG, "mSQLiteDatabase get err");
                DebugLog.debugLog(TAG, "end1 - openDataBase");
            } else {

                DebugLog.debugLog(TAG, "end - openDataBase");
                ret = true;
            }

            return ret;
        }

        /**
         * Inserts or updates: isExist decides between update and insert. The update's affected-row
         * count is not checked, so that path always returns true. An insert returning a negative
         * row ID means failure.
         */
        public boolean setAlog(String alogID, byte[] alogByte, String tableName) {

            DebugLog.debugLog(TAG, "start - setAlog");

            boolean isSuccess = false;
            if (null == mSQLiteDatabase || !mSQLiteDatabase.isOpen() || mSQLiteDatabase.isReadOnly()) {

                DebugLog.debugLog(TAG, "setAlogID mSQLiteDatabase err");
                return isSuccess;
            }

            ContentValues values = new ContentValues();

            if (isExist(alogID, tableName)) {

                DebugLog.debugLog(TAG, "setAlog update db");

                values.put(COLUMN_NAME_ALOG, alogByte);
                mSQLiteDatabase.update(tableName, values, COLUMN_NAME_ALOGID + " = ?", new String[] {
                    alogID
                });
            } else {

                DebugLog.debugLog(TAG, "setAlog insert db");

                values.put(COLUMN_NAME_ALOGID, alogID);
                values.put(COLUMN_NAME_ALOG, alogByte);
                long ret = mSQLiteDatabase.insert(tableName, null, values);

                if (ret < 0) {
                    DebugLog.debugLog(TAG, "setAlog insert db error");
                    return isSuccess;
                }
            }
            DebugLog.debugLog(TAG, "end - setAlog");
            isSuccess = true;
            return isSuccess;
        }
    }

    /**
     * closeAlogDataBase
     */
    public static void closeAlogDataBase() {

        DebugLog.debugLog(TAG, "start - closeAlogDataBase");

        if (null != mAlogIDSQLiteHelper) {
            mAlogIDSQLiteHelper.closeDataBase();
        }
        DebugLog.debugLog(TAG, "end - closeAlogDataBase");
    }

    /**
     * delete
     */
    public static boolean delete(Context context, List<String> alogIDList, String tableName) {

        // Deletes all listed IDs with one DELETE statement. A null list is rejected here; an empty
        // list reaches the helper and yields false.
        DebugLog.debugLog(TAG, "start - delete");

        boolean isSuccess = false;
        if (null == context || null == alogIDList || tableName == null || tableName.equals("")) {
            DebugLog.debugLog(TAG, "delete param error ret:" + isSuccess);
            return isSuccess;
        }

        // open db
        if (!openAlogDataBase(context, false)) {
            DebugLog.debugLog(TAG, "delete openAlogIDDataBase error");
            return isSuccess;
        }

        // delete
        isSuccess = mAlogIDSQLiteHelper.deleteAlog(alogIDList, tableName);

        // close db
        closeAlogDataBase();

        DebugLog.debugLog(TAG, "end - delete ret:" + isSuccess);
        return isSuccess;
    }

    /**
     * delete
     */
    public static boolean delete(Context context, String alogID, String tableName) {

        // Deletes one row. Unlike the list form, an empty ID is rejected before the database is
        // opened.
        DebugLog.debugLog(TAG, "start - delete");

        boolean isSuccess = false;
        if (null == context || null == alogID || alogID.equals("")) {
            DebugLog.debugLog(TAG, "delete param error ret:" + isSuccess);
            return isSuccess;
        }

        if (tableName == null || tableName.equals("")) {
            DebugLog.debugLog(TAG, "delete param error ret:" + isSuccess);
            return isSuccess;
        }

        // open db
        if (!openAlogDataBase(context, false)) {
            DebugLog.debugLog(TAG, "delete openAlogIDDataBase error");
            return isSuccess;
        }

        // delete
        isSuccess = mAlogIDSQLiteHelper.deleteAlog(alogID, tableName);

        // close db
        closeAlogDataBase();

        DebugLog.debugLog(TAG, "end - delete ret:" + isSuccess);
        return isSuccess;
    }

    /**
     * Context.deleteDatabase removes the file and reports whether it was deleted. The helper's
     * handle is not closed here. The helper calls this on SQL errors, and openAlogDataBase calls
     * it when opening fails.
     */
    public static boolean deleteDataBase(Context context) {

        DebugLog.debugLog(TAG, "start - deleteDataBase(Context)");

        boolean isSuccess = false;
        isSuccess = context.deleteDatabase(DATABASE_NAME);
        DebugLog.debugLog(TAG, "end - deleteDataBase(Context) ret = " + isSuccess);

        return isSuccess;
    }

    /**
     * Opens writable, removes the row with the smallest ID in string order, and closes again. It
     * returns false for a missing context or table name, or when the database cannot be opened.
     */
    public static boolean deleteMostOldAlog(Context context, String tableName) {

        DebugLog.debugLog(TAG, "start - deleteMostOldAlog");

        boolean isSuccess = false;
        if (null == context) {
            DebugLog.debugLog(TAG, "deleteMostOldAlog param error ret:" + isSuccess);
            return isSuccess;
        }

        if (tableName == null || tableName.equals("")) {
            DebugLog.debugLog(TAG, "deleteMostOldAlog param error ret:" + isSuccess);
            return isSuccess;
        }

        // open db
        if (!openAlogDataBase(context, false)) {
            DebugLog.debugLog(TAG, "deleteMostOldAlog openAlogIDDataBase error");
            return isSuccess;
        }

        // delete
        isSuccess = mAlogIDSQLiteHelper.deleteMostOldAlog(tableName);

        // close db
        closeAlogDataBase();

        DebugLog.debugLog(TAG, "end - deleteMostOldAlog ret:" + isSuccess);
        return isSuccess;
    }

    /**
     * getAlogCursor
     */
    public static Cursor getAlogCursor(Context context, List<String> alogIDList, String tableName) {

        // Requires a successful earlier openAlogDataBase, because this neither creates the helper
        // nor opens the database. The caller closes the cursor and then calls closeAlogDataBase.
        DebugLog.debugLog(TAG, "start - getAlogCursor");

        if (null == context || tableName == null || tableName.equals("")) {
            DebugLog.debugLog(TAG, "getAlogCursor param error");
            return null;
        }

        Cursor cursor = null;
        cursor = mAlogIDSQLiteHelper.getAlogCursor(alogIDList, tableName);

        DebugLog.debugLog(TAG, "end - getAlogCursor");
        return cursor;
    }

    /**
     * getAlogIDList
     */
    public static List<String> getAlogIDList(Context context, String tableName) {

        // Reads every ID from the table. A table with no rows gives an empty list, while bad
        // parameters, an open failure or a null cursor give null.
        DebugLog.debugLog(TAG, "start - getAlogIDList");

        if (null == context || tableName == null || tableName.equals("")) {
            DebugLog.debugLog(TAG, "getAlogIDList param error");
            return null;
        }

        List<String> alogIDList = null;

        // open db
        if (!openAlogDataBase(context, true)) {
            DebugLog.debugLog(TAG, "getAlogIDList openAlogIDDataBase error");
            return null;
        }

        // get cursor
        Cursor cursor = mAlogIDSQLiteHelper.getAlogCursor(null, tableName);

        if (null == cursor) {
            DebugLog.debugLog(TAG, "getAlogIDList Cursor null");
            closeAlogDataBase();
            return null;
        }

        // list add
        alogIDList = new ArrayList<String>();
        int count = cursor.getCount();

        DebugLog.debugLog(TAG, "getAlogIDList count:" + count);

        // The loop runs exactly count times, moving forward after each read; with count 0 no row
        // is read.
        cursor.moveToFirst();
        for (int i = 0; i < count; i++) {
            String alogID = cursor.getString(COLUMN_INDEX_ALOGID);

            DebugLog.debugLog(TAG, "getAlogIDList alogID:" + alogID);

            alogIDList.add(alogID);
            cursor.moveToNext();
        }

        cursor.close();

        // close db
        closeAlogDataBase();

        DebugLog.debugLog(TAG, "end - getAlogIDList");
        return alogIDList;
    }

    /**
     * getAlogIDListNum
     */
    public static int getAlogIDListNum(Context context, String tableName) {

        // Returns 0 both on errors and for an empty table, so a caller cannot tell the two apart.
        DebugLog.debugLog(TAG, "start - getAlogIDListNum");

        if (null == context || tableName == null || tableName.equals("")) {
            DebugLog.debugLog(TAG, "getAlogIDListNum param err");
            return 0;
        }

        int alogIDListNum = 0;

        // open db
        if (!openAlogDataBase(context, true)) {
            DebugLog.debugLog(TAG, "getAlogIDListNum openAlogIDDataBase error");
            return 0;
        }

        // get cursor
        Cursor cursor = mAlogIDSQLiteHelper.getAlogCursor(null, tableName);

        if (null == cursor) {
            DebugLog.debugLog(TAG, "getAlogIDListNum Cursor null");
            closeAlogDataBase();
            return 0;
        }

        alogIDListNum = cursor.getCount();
        cursor.close();

        // close db
        closeAlogDataBase();

        DebugLog.debugLog(TAG, "end - getAlogIDListNum alogIDListNum:" + alogIDListNum);

        return alogIDListNum;
    }

    /**
     * openAlogDataBase
     */
    public static boolean openAlogDataBase(Context context, boolean onlyRead) {

        DebugLog.debugLog(TAG, "start - openAlogDataBase");

        // The helper is created once, with the first context passed in; later contexts are used
        // only for deleteDataBase.
        if (null == mAlogIDSQLiteHelper) {
            mAlogIDSQLiteHelper = new AlogSQLiteOpenHelper(context);
            if (null == mAlogIDSQLiteHelper) {
                DebugLog.debugLog(TAG, "end1 - openAlogDataBase");
                deleteDataBase(context);
                return false;
            }
        }

        boolean ret = mAlogIDSQLiteHelper.openDataBase(onlyRead);

        if (ret) {

            // Tables are checked on every open because onCreate ignores its errors. ret ends up
            // holding the result of the last create statement run.
            if (!mAlogIDSQLiteHelper.isTableExist(CHECK_TABLE_EXIST)) {
                DebugLog.debugLog(TAG, "alogtable not exist");
                ret = mAlogIDSQLiteHelper.execSQL(CREATE_TABLE);
            }

            if (UtilConstants.LOG_SEND_FUNCTION) {
                if (!mAlogIDSQLiteHelper.isTableExist(CHECK_TABLE_SEND_EXIST)) {
                    DebugLog.debugLog(TAG, "alogsendtable not exist");
                    ret = mAlogIDSQLiteHelper.execSQL(CREATE_TABLE_SEND);
                }
            }
        } else {
            // A failed open deletes the database file, so the next open starts from a new file and
            // onCreate runs again.
            deleteDataBase(context);
        }

        DebugLog.debugLog(TAG, "end - openAlogDataBase");

        return ret;
    }

    /**
     * setAlog
     */
    public static boolean setAlog(Context context, String alogID, byte[] alogByte, String tableName) {

        // Writes one record. A null or empty ID, a null byte array, or a missing table name is
        // rejected before the database is opened.
        DebugLog.debugLog(TAG, "start - setAlog setAlog:" + alogID);

        boolean isSuccess = false;
        if (null == context || null == alogID || alogID.equals("") || null == alogByte || tableName == null || tableName.equals("")) {
            DebugLog.debugLog(TAG, "setAlog param error ret:" + isSuccess);
            return isSuccess;
        }

        // open db
        if (!openAlogDataBase(context, false)) {
            DebugLog.debugLog(TAG, "setAlog openAlogIDDataBase error");
            return isSuccess;
        }

        // set
        isSuccess = mAlogIDSQLiteHelper.setAlog(alogID, alogByte, tableName);

        // close db
        closeAlogDataBase();

        DebugLog.debugLog(TAG, "end - setAlog ret:" + isSuccess);
        return isSuccess;
    }
}
