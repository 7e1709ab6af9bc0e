/*
 * Content provider serving the app's nail tables through one SQLite helper created in onCreate.
 * Each request URI is matched against seven registered paths, each naming one table. Query, update
 * and delete turn the URI into a SelectionBuilder for that table and apply the caller's selection,
 * while insert and bulkInsert write through the database directly. Writes notify observers of the
 * changed URI, and query cursors register for notifications on their request URI. Unknown URIs
 * raise an exception, and getType throws for every URI.
 */
package jp.co.solnevan.android.apps.nailap.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;

import jp.co.solnevan.android.apps.nailap.preferences.AppLog;

public final class NailapProvider extends ContentProvider{
	/**
	 * Evaluated once when the class loads. The debug lines in insert, update, delete and query
	 * only appear when the NailapProvider log tag allows VERBOSE.
	 */
	private static final boolean debugLogging = Log.isLoggable("NailapProvider", Log.VERBOSE);
	private static final UriMatcher URI_MATCHER = buildUriMatcher();
	/**
	 * Set in onCreate and used by every request method, each of which asks it for a readable or
	 * writable database.
	 */
	private SQLiteOpenHelper dbHelper;
	/**
	 * Uses the same authority the matcher registers; column classes such as BlacklistNailColumns
	 * append their table path to it.
	 */
	static final Uri BASE_URI = Uri.parse("content://jp.co.solnevan.nailap");

	
	
    /**
     * マッチする必要のある URLS
     */
    private static final int PATH_MASTER = 1;
    /**
     * Together with PATH_MASTER, these are the match codes URI_MATCHER returns. buildQuery maps
     * each to one table, so the values only need to be distinct.
     */
    private static final int PATH_CUTE_NAIL = 2;
    private static final int PATH_TOP_NAIL = 3;
    private static final int PATH_PAGE_NAIL = 4;
    private static final int PATH_TREND_NAIL = 5;
    private static final int PATH_BLACKLIST_NAIL = 6;
    private static final int PATH_BOOKMARK = 7;
    
    /**
     * 各テーブルのパスに対応する UriMatcher を作成します。
     *
     * @return UriMatcher
     */
    private static UriMatcher buildUriMatcher(){
        // With NO_MATCH as the default, any unregistered URI is treated as unknown, including one
        // with an extra id segment such as cute_nail/5.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "jp.co.solnevan.nailap";

        matcher.addURI(authority, "master", PATH_MASTER);
        matcher.addURI(authority, "cute_nail", PATH_CUTE_NAIL);
        matcher.addURI(authority, "top_nail", PATH_TOP_NAIL);
        matcher.addURI(authority, "page_nail", PATH_PAGE_NAIL);
        matcher.addURI(authority, "trend_nail", PATH_TREND_NAIL);
        matcher.addURI(authority, "blacklist_nail", PATH_BLACKLIST_NAIL);
        matcher.addURI(authority, "bookmark_nail", PATH_BOOKMARK);
        return matcher;
    }

    
    /*
     * @see android.content.ContentProvider#bulkInsert(android.net.Uri, android.content.ContentValues[])
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
    	// Each supported path writes all rows in one transaction. If an insert throws,
    	// setTransactionSuccessful is skipped and endTransaction in finally discards the whole
    	// batch. On success the count is values.length; for example, 3 rows return 3.
    	int retInsertCount = 0;

        // Only master, top_nail, page_nail, trend_nail and bookmark_nail are handled here.
        // cute_nail and blacklist_nail URIs reach the default and throw IllegalArgumentException.
        switch (URI_MATCHER.match(uri)) {
	        case PATH_MASTER: {
	            final SQLiteDatabase db = dbHelper.getWritableDatabase();
	            db.beginTransaction();
	            try {
	                // ContentValues が存在する場合、列を作成し値を入れる
	            	NailapDatabaseHelper.replaceMasterRows(db, values);
	                db.setTransactionSuccessful();
	            } finally {
	                db.endTransaction();
	            }
	            // Runs only after the transaction ends without an exception, so observers are not
	            // told about a batch that was rolled back.
	            getContext().getContentResolver().notifyChange(uri, null);
	            retInsertCount = values.length;
	        } break;
	        case PATH_TOP_NAIL: {
	        	final SQLiteDatabase db = dbHelper.getWritableDatabase();
	        	db.beginTransaction();
	        	try {
	        		// ContentValues が存在する場合、列を作成し値を入れる
	        		for (ContentValues inserts : values) {
	        			// insertOrThrow throws SQLException on a failing row, which leaves the
	        			// loop and aborts the transaction.
	        			db.insertOrThrow(Tables.TOP_NAIL, null, inserts);
	        		}
	        		db.setTransactionSuccessful();
	        	} finally {
	        		db.endTransaction();
	        	}
	        	getContext().getContentResolver().notifyChange(uri, null);
	        	retInsertCount = values.length;
	        } break;
	        case PATH_PAGE_NAIL: {
	        	final SQLiteDatabase db = dbHelper.getWritableDatabase();
	        	db.beginTransaction();
	        	try {
	        		// ContentValues が存在する場合、列を作成し値を入れる
	        		for (ContentValues inserts : values) {
	        			db.insertOrThrow(Tables.PAGE_NAIL, null, inserts);
	        		}
	        		db.setTransactionSuccessful();
	        	} finally {
	        		db.endTransaction();
	        	}
	        	getContext().getContentResolver().notifyChange(uri, null);
	        	retInsertCount = values.length;
	        } break;
	        case PATH_TREND_NAIL: {
	        	final SQLiteDatabase db = dbHelper.getWritableDatabase();
	        	db.beginTransaction();
	        	try {
	        		// ContentValues が存在する場合、列を作成し値を入れる
	        		for (ContentValues inserts : values) {
	        			db.insertOrThrow(Tables.TREND_NAIL, null, inserts);
	        		}
	        		db.setTransactionSuccessful();
	        	} finally {
	        		db.endTransaction();
	        	}
	        	getContext().getContentResolver().notifyChange(uri, null);
	        	retInsertCount = values.length;
	        } break;
	        case PATH_BOOKMARK: {
	        	final SQLiteDatabase db = dbHelper.getWritableDatabase();
	        	db.beginTransaction();
	        	try {
	        		// ContentValues が存在する場合、列を作成し値を入れる
	        		for (ContentValues inserts : values) {
	        			db.insertOrThrow(Tables.BOOKMARK_NAIL, null, inserts);
	        		}
	        		db.setTransactionSuccessful();
	        	} finally {
	        		db.endTransaction();
	        	}
	        	getContext().getContentResolver().notifyChange(uri, null);
	        	retInsertCount = values.length;
	        } break;
            default: {
                throw new IllegalArgumentException("Unknown uri: " + uri);
            }
        }
        
        return retInsertCount;
    }
    
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (debugLogging) {
            AppLog.debug("NailapProvider", "delete(uri=" + uri + ")");
        }
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final SelectionBuilder builder = buildQuery(uri);
        // The URI picks the table and the caller's selection limits the rows. Observers of the URI
        // are notified even when no rows were deleted.
        int retval = builder.where(selection, selectionArgs).delete2(db);
        getContext().getContentResolver().notifyChange(uri, null);
        return retval;
	}

	/*
	 * 
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
        // Every URI, registered or not, throws here, so no MIME type is ever reported.
        throw new UnsupportedOperationException("Unknown uri: " + uri);
	}

	/*
	 * 
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
        if (debugLogging) {
            AppLog.debug("NailapProvider", "insert(uri=" + uri + ", values=" + values.toString() + ")");
        }
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Unlike bulkInsert, this accepts cute_nail and blacklist_nail but not master, which falls
        // to the default and throws.
        final int match = URI_MATCHER.match(uri);
        Uri result;
        switch (match) {
        case PATH_CUTE_NAIL: {
            final long id = db.insertOrThrow(Tables.CUTE_NAIL, null, values);
            if (id == -1) {
                throw new SQLException("Failed to insert row into " + uri);
            }
            // The new row id is appended to the request URI; for example, row id 42 on the
            // top_nail URI gives that URI with /42 added. Observers are notified of this id URI.
            result = Uri.withAppendedPath(uri, String.valueOf(id));
    		getContext().getContentResolver().notifyChange(result, null);
            break;
        }
        case PATH_TOP_NAIL: {
            final long id = db.insertOrThrow(Tables.TOP_NAIL, null, values);
            if (id == -1) {
                throw new SQLException("Failed to insert row into " + uri);
            }
            result = Uri.withAppendedPath(uri, String.valueOf(id));
    		getContext().getContentResolver().notifyChange(result, null);
            break;
        }
        case PATH_PAGE_NAIL: {
        	final long id = db.insertOrThrow(Tables.PAGE_NAIL, null, values);
        	if (id == -1) {
        		throw new SQLException("Failed to insert row into " + uri);
        	}
        	result = Uri.withAppendedPath(uri, String.valueOf(id));
        	getContext().getContentResolver().notifyChange(result, null);
        	break;
        }
        case PATH_TREND_NAIL: {
        	final long id = db.insertOrThrow(Tables.TREND_NAIL, null, values);
        	if (id == -1) {
        		throw new SQLException("Failed to insert row into " + uri);
        	}
        	result = Uri.withAppendedPath(uri, String.valueOf(id));
        	getContext().getContentResolver().notifyChange(result, null);
        	break;
        }
        case PATH_BLACKLIST_NAIL: {
        	final long id = db.insertOrThrow(Tables.BLACKLIST_NAIL, null, values);
        	if (id == -1) {
        		throw new SQLException("Failed to insert row into " + uri);
        	}
        	result = Uri.withAppendedPath(uri, String.valueOf(id));
        	getContext().getContentResolver().notifyChange(result, null);
        	break;
        }
        case PATH_BOOKMARK: {
        	final long id = db.insertOrThrow(Tables.BOOKMARK_NAIL, null, values);
        	if (id == -1) {
        		throw new SQLException("Failed to insert row into " + uri);
        	}
        	result = Uri.withAppendedPath(uri, String.valueOf(id));
        	getContext().getContentResolver().notifyChange(result, null);
        	break;
        }
        default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return result;
	}

	
	/*
	 * 
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		// Only constructs the helper. SQLiteOpenHelper opens or creates the database on the first
		// getReadableDatabase or getWritableDatabase call, and returning true reports a successful
		// start.
		dbHelper = new NailapDatabaseHelper(getContext());
        return true;
	}

	/*
	 * 
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
        if (debugLogging) {
            AppLog.debug("NailapProvider", "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
        }
        // Reads use a readable database. The returned cursor stays open and is registered for
        // change notifications on the request URI, so the write methods' notifyChange calls on
        // that URI reach its observers.
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final SelectionBuilder builder = buildQuery(uri);
        Cursor cursor = builder.where(selection, selectionArgs).queryOrdered(db, projection, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (debugLogging) {
            AppLog.debug("NailapProvider", "update(uri=" + uri + ", values=" + values.toString() + ")");
        }
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final SelectionBuilder builder = buildQuery(uri);
        // As in delete, the URI picks the table and the caller's selection limits the rows. The
        // count comes from update2, and observers are notified whatever it is.
        int retVal = builder.where(selection, selectionArgs).update2(db, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return retVal;
	}

	
    /**
     * Builds up a SelectionBuilder based on the incoming URI.
     */
    private static SelectionBuilder buildQuery(Uri uri) {
        // Creates a fresh builder on each call and sets only its table; the caller adds the where
        // clause. Unknown URIs throw UnsupportedOperationException before any row is read or
        // written.
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = URI_MATCHER.match(uri);
        switch (match) {
            case PATH_MASTER: {
                return builder.setTable(Tables.MASTER);
            }
            case PATH_CUTE_NAIL: {
                return builder.setTable(Tables.CUTE_NAIL);
            }
            case PATH_TOP_NAIL: {
            	return builder.setTable(Tables.TOP_NAIL);
            }
            case PATH_PAGE_NAIL: {
            	return builder.setTable(Tables.PAGE_NAIL);
            }
            case PATH_TREND_NAIL: {
            	return builder.setTable(Tables.TREND_NAIL);
            }
            case PATH_BLACKLIST_NAIL: {
            	return builder.setTable(Tables.BLACKLIST_NAIL);
            }
            case PATH_BOOKMARK: {
            	return builder.setTable(Tables.BOOKMARK_NAIL);
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }


    /**
     * テーブル名です。
     */
    interface Tables {
        /**
         * Each table name is the same string as the URI path registered for its match code in
         * buildUriMatcher.
         */
        String CUTE_NAIL = "cute_nail";
        String TOP_NAIL = "top_nail";
        String PAGE_NAIL = "page_nail";
        String MASTER = "master";
        String TREND_NAIL = "trend_nail";
        String BLACKLIST_NAIL = "blacklist_nail";
        String BOOKMARK_NAIL = "bookmark_nail";
    }

}
