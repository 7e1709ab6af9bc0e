/*
 * Accumulates a table name and a WHERE clause with its positional arguments, then runs delete,
 * update or query against a given SQLiteDatabase. where appends each non-empty clause in
 * parentheses joined by AND and adds its arguments in the same order, so the ? placeholders line
 * up with getSelectionArgs. setTable must be called before any operation, or checkTableSpecified
 * throws IllegalStateException. Nothing is reset after an operation, so further where calls keep
 * extending the same clause.
 */
package jp.co.solnevan.android.apps.nailap.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.co.solnevan.android.apps.nailap.preferences.AppLog;

/**
 * SelectionBuilderクラス
 */
final class SelectionBuilder {

	/**
	 * Verbose logging of each operation is on only if the class's simple name is loggable at
	 * VERBOSE when the class loads.
	 */
	private static final boolean DEBUG = Log.isLoggable(SelectionBuilder.class.getSimpleName(), Log.VERBOSE);
	/** Table */
	private String mTable = null;
	/** Aliesmap */
	private final HashMap<String, String> mColumnAliases = new HashMap<String, String>();
	/** StringBuilder */
	private final StringBuilder mSelection = new StringBuilder();
	/** ArrayList */
	private final ArrayList<String> mSelectionArgs = new ArrayList<String>();

	/**
	 * map columns
	 * @param columns
	 */
	private void mapColumns(String[] columns) {
		// Rewrites the caller's array in place: with an entry a mapped to "x AS a", {"a","b"}
		// becomes {"x AS a","b"}; names without an entry are left as they are.
		final int size = columns.length;
		for (int i = 0; i < size; i++) {
			final String target = columns[i];
			final String alias = mColumnAliases.get(target);
			if (alias != null) {
				columns[i] = alias;
			}
		}
	}

	/**
	 * check table specified
	 */
	private void checkTableSpecified() {
		if (mTable == null) {
			throw new IllegalStateException("Table not specified");
		}
	}

	/**
	 * delete sql
	 * @param db
	 * @return
	 */
	public int delete2(SQLiteDatabase db) {
		checkTableSpecified();
		if (DEBUG) AppLog.verbose("SelectionBuilder", "delete() " + this);
		// With no where clauses the selection is "" and the arguments empty, so every row of the
		// table is deleted.
		return db.delete(mTable, getSelection(), getSelectionArgs());
	}

	/**
	 * update sql
	 * @param db
	 * @param values
	 * @return
	 */
	public int update2(SQLiteDatabase db, ContentValues values) {
		checkTableSpecified();
		if (DEBUG) AppLog.verbose("SelectionBuilder", "update() " + this);
		return db.update(mTable, values, getSelection(), getSelectionArgs());
	}

	/**
	 * query ordered
	 * @param db
	 * @param columns
	 * @param sortOrder
	 * @return
	 */
	public Cursor queryOrdered(SQLiteDatabase db, String[] columns, String sortOrder) {
		// Passes null for groupBy, having and limit, so only the sort order is added to the
		// accumulated selection.
		return query2(db, columns, null, null, sortOrder, null);
	}

	/**
	 * query
	 * @param db
	 * @param columns
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 * @param limit
	 * @return
	 */
	public Cursor query2(SQLiteDatabase db, String[] columns, String groupBy, String having,
			String orderBy, String limit) {
		checkTableSpecified();
		// A null projection selects all columns and skips alias mapping.
		if (columns != null) {
			mapColumns(columns);
		}
		if (DEBUG) AppLog.verbose("SelectionBuilder", "query(columns=" + Arrays.toString(columns) + ") "
				+ this);
		return db.query(mTable, columns, getSelection(), getSelectionArgs(), groupBy, having,
				orderBy, limit);
	}

	/**
	 * get selection
	 * @return
	 */
	public String getSelection() {
		return mSelection.toString();
	}
	
	/**
	 * set table
	 * @param table
	 * @return
	 */
	public SelectionBuilder setTable(String table) {
		mTable = table;
		return this;
	}

	/**
	 * and where
	 * @param selection
	 * @param selectionArgs
	 * @return
	 */
	public SelectionBuilder where(String selection, String... selectionArgs) {
		// An empty or null clause is ignored unless it comes with arguments, which would leave
		// placeholders unmatched, so that case throws. For example
		// where("a=?","1").where("b=?","2") yields "(a=?) AND (b=?)" with arguments ["1","2"].
		if (TextUtils.isEmpty(selection)) {
			if (selectionArgs != null && selectionArgs.length > 0) {
				throw new IllegalArgumentException(
						"Valid selection required when including arguments=");
			}
		} else {
			if (mSelection.length() > 0) {
				mSelection.append(" AND ");
			}

			// The parentheses keep an OR inside one clause from binding to its neighbours: "x=1 OR
			// y=2" followed by "z=3" becomes "(x=1 OR y=2) AND (z=3)".
			mSelection.append("(").append(selection).append(")");
			// A varargs array is null only when the caller passes null explicitly; then the clause
			// is added with no arguments.
			if (selectionArgs != null) {
				for (String arg : selectionArgs) {
					mSelectionArgs.add(arg);
				}
			}
		}
		return this;
	}
	/**
	 * get selectionArgs
	 * @return
	 */
	public String[] getSelectionArgs() {
		// Returns a new array on each call; with no arguments it is zero-length.
		return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
	}

	@Override
	public String toString() {
		// Used by the verbose logs in delete2, update2 and query2 to show the table, clause and
		// arguments.
		return "SelectionBuilder[table=" + mTable + ", selection=" + getSelection()
				+ ", selectionArgs=" + Arrays.toString(getSelectionArgs()) + "]";
	}
}
