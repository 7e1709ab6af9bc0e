/*
 * Maps a Nail model to and from the rows served under the trend_nail path of the app's content
 * provider. toContentValues turns the model into column/value pairs, and fromCursor reads one row
 * back into a new Nail by looking up the same column names. fromCursorToArray walks the whole
 * cursor through fromCursor. Numeric fields go out as strings and come back through parsing, so
 * any column added to one direction must be added to the other.
 */
package jp.co.solnevan.android.apps.nailap.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;

import jp.co.solnevan.android.apps.nailap.model.Nail;

/**
 * Nail({@link Nail}) タイプ用のContractクラス
 *
 */
public final class TrendNailContract implements BaseColumns {
	/**
	 * Content URI for these rows: the provider's base URI extended by the segment trend_nail.
	 */
	public static final Uri contentUri = NailapProvider.BASE_URI.buildUpon().appendPath("trend_nail").build();

	/**
	 * Zero-length array passed to toArray to fix the result type. It is returned as is only when
	 * no rows were read; otherwise toArray allocates a new array of the list's size.
	 */
	private static final Nail[] emptyNails = new Nail[0];

	public static ContentValues toContentValues(Nail nail) {
		ContentValues values = new ContentValues();

		values.put("category", nail.category);
		values.put("img", nail.img);
		values.put("title", nail.title);
		values.put("color", nail.color);
		// The long and int fields are written with String.valueOf, so a like_count of 42 is stored
		// as "42". fromCursor reverses this by parsing.
		values.put("created_at", String.valueOf(nail.created_at));
		values.put("comment_count", String.valueOf(nail.comment_count));
		values.put("like_count", String.valueOf(nail.like_count));
		values.put("twitter_name", nail.twitter_name);
		// The model field id is written to the nail_id column, not to the _id column from
		// BaseColumns.
		values.put("nail_id", nail.id);
		values.put("consented", nail.consented);
		values.put("design", nail.design);
		values.put("season", nail.season);
		values.put("operator", nail.operator);
		values.put("areacategory", nail.areacategory);
		values.put("parts", nail.parts);
		values.put("date", nail.date);
		values.put("nailist", String.valueOf(nail.nailist));
		values.put("user_id", nail.user_id);
		values.put("facebook_name", nail.facebook_name);
		values.put("account_type", nail.account_type);
		values.put("img_original", nail.img_original);
		values.put("img_100", nail.img_100);
		values.put("img_200", nail.img_200);
		values.put("gel_type", nail.gel_type);
		values.put("situation", nail.situation);

		return values;
	}

	public static Nail fromCursor(Cursor cursor) {
		Nail nail = new Nail();

		// Reads the row the cursor currently points at, looking up each column by name. The caller
		// positions the cursor first.
		nail.category = cursor.getString(cursor.getColumnIndex("category"));
		nail.img = cursor.getString(cursor.getColumnIndex("img"));
		nail.title = cursor.getString(cursor.getColumnIndex("title"));
		nail.color = cursor.getString(cursor.getColumnIndex("color"));
		// These parses need decimal text. A null or malformed value in created_at, comment_count,
		// like_count or nailist throws NumberFormatException out of this method.
		nail.created_at = Long.parseLong(cursor.getString(cursor.getColumnIndex("created_at")));
		nail.comment_count = Integer.parseInt(cursor.getString(cursor.getColumnIndex("comment_count")));
		nail.like_count = Integer.parseInt(cursor.getString(cursor.getColumnIndex("like_count")));
		nail.twitter_name = cursor.getString(cursor.getColumnIndex("twitter_name"));
		nail.id = cursor.getString(cursor.getColumnIndex("nail_id"));
		nail.consented = cursor.getString(cursor.getColumnIndex("consented"));
		nail.design = cursor.getString(cursor.getColumnIndex("design"));
		nail.season = cursor.getString(cursor.getColumnIndex("season"));
		nail.operator = cursor.getString(cursor.getColumnIndex("operator"));
		nail.areacategory = cursor.getString(cursor.getColumnIndex("areacategory"));
		nail.parts = cursor.getString(cursor.getColumnIndex("parts"));
		nail.date = cursor.getString(cursor.getColumnIndex("date"));
		nail.nailist = Integer.parseInt(cursor.getString(cursor.getColumnIndex("nailist")));
		nail.user_id = cursor.getString(cursor.getColumnIndex("user_id"));
		nail.facebook_name = cursor.getString(cursor.getColumnIndex("facebook_name"));
		nail.account_type = cursor.getString(cursor.getColumnIndex("account_type"));
		nail.img_original = cursor.getString(cursor.getColumnIndex("img_original"));
		nail.img_100 = cursor.getString(cursor.getColumnIndex("img_100"));
		nail.img_200 = cursor.getString(cursor.getColumnIndex("img_200"));
		nail.gel_type = cursor.getString(cursor.getColumnIndex("gel_type"));
		nail.situation = cursor.getString(cursor.getColumnIndex("situation"));

		return nail;
	}

	public static Nail[] fromCursorToArray(Cursor cursor) {
		ArrayList<Nail> list = new ArrayList<Nail>();
		// Moving to -1 places the cursor before the first row, so the loop reads all rows even if
		// the cursor was used before. An empty cursor produces an empty array.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			list.add(fromCursor(cursor));
		}
		return list.toArray(emptyNails);
	}
}
