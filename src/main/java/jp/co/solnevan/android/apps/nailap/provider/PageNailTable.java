/*
 * Maps a Nail model to and from rows of the page_nail table, whose content URI is that path
 * appended to NailapProvider.BASE_URI. toContentValues writes each field as a column value,
 * storing the numeric fields as strings because the table is all TEXT. fromCursor reads the
 * columns back by name and parses the numbers, and fromCursorList walks a whole cursor from its
 * first row into an array. The columns must match NailapDatabaseHelper.createPageNailTable, and
 * onUpgrade rebuilds that table empty on each upgrade.
 */
package jp.co.solnevan.android.apps.nailap.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.android.apps.nailap.model.Nail;

/**
 * [Table：ページネイル] <br>
 * ページネイル情報を保持する
 */
public final class PageNailTable implements BaseColumns {
	
	/** CONTENT_URI */
	public static final Uri CONTENT_URI = NailapProvider.BASE_URI.buildUpon().appendPath("page_nail").build();

	/**
	 * Passed to List.toArray; an empty list returns this same shared instance, a non-empty one a
	 * new array sized to the list.
	 */
	private static final Nail[] EMPTY_ARRAY = new Nail[0];
	
	/**
	 * ネイルアートをContentValuesに変換して登録
	 * @param nail
	 * @return
	 */
	public static ContentValues toContentValues(Nail nail) {
		
		ContentValues cv = new ContentValues();
		cv.put("category", nail.category);
		cv.put("img", nail.img);
		cv.put("title", nail.title);
		cv.put("color", nail.color);
		// created_at, comment_count, like_count and nailist are written with String.valueOf, for
		// example a like_count of 12 becomes "12", and fromCursor parses them back.
		cv.put("created_at", String.valueOf(nail.created_at));
		cv.put("comment_count", String.valueOf(nail.comment_count));
		cv.put("like_count", String.valueOf(nail.like_count));
		cv.put("twitter_name", nail.twitter_name);
		// Nail.id goes to nail_id; since that column is UNIQUE ON CONFLICT REPLACE, inserting the
		// same nail again replaces its earlier row and gives it a new _id.
		cv.put("nail_id", nail.id);
		cv.put("consented", nail.consented);
		cv.put("design", nail.design);
		cv.put("season", nail.season);
		cv.put("operator", nail.operator);
		cv.put("areacategory", nail.areacategory);
		cv.put("parts", nail.parts);
		cv.put("date", nail.date);
		cv.put("nailist", String.valueOf(nail.nailist));
		cv.put("user_id", nail.user_id);
		cv.put("facebook_name", nail.facebook_name);
		cv.put("account_type", nail.account_type);
		cv.put("img_original", nail.img_original);
		cv.put("img_100", nail.img_100);
		cv.put("img_200", nail.img_200);
		cv.put("gel_type", nail.gel_type);
		cv.put("situation", nail.situation);
		return cv;
	}

	/**
	 * カーソルからネイルアートに変換
	 * @param cursor
	 * @return
	 */
	public static Nail fromCursor(Cursor cursor) {
		
		Nail nail = new Nail();
		// Reads the cursor's current row; each named column must be in the projection, because
		// getColumnIndex returns -1 when a name is absent.
		nail.category = cursor.getString(cursor.getColumnIndex("category"));
		nail.img = cursor.getString(cursor.getColumnIndex("img"));
		nail.title = cursor.getString(cursor.getColumnIndex("title"));
		nail.color = cursor.getString(cursor.getColumnIndex("color"));
		// A null or non-numeric created_at, comment_count, like_count or nailist makes the parse
		// throw NumberFormatException; values written by toContentValues are always numeric text.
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

	/**
	 * カーソルからネイルアートリストに変換
	 * @param cursor
	 * @return
	 */
	public static Nail[] fromCursorList(Cursor cursor) {
		
		// カーソルからリストに変換
		List<Nail> nailList = new ArrayList<Nail>();
		// Moves before the first row so the loop covers every row no matter where the cursor was;
		// the cursor is left past the end and stays open for the caller to close.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			Nail nail = PageNailTable.fromCursor(cursor);
			nailList.add(nail);
		}
		return nailList.toArray(EMPTY_ARRAY);
	}
	
	
}
