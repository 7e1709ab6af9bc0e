/*
 * Maps Nail objects to and from rows of the blacklist_nail table served by NailapProvider.
 * toContentValues writes each field under a column-name constant, fromCursor reads the same
 * columns back, and fromCursorList walks a whole cursor through fromCursor. created_at,
 * comment_count, like_count and nailist are stored as text and parsed back on reading, so both
 * directions must keep those conversions in step.
 */
package jp.co.solnevan.android.apps.nailap.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;

import jp.co.solnevan.android.apps.nailap.model.Nail;

/**
 * nailap/blacklist_nail
 */
public final class BlacklistNailColumns implements BaseColumns {
    /**
     * The provider's base URI plus the blacklist_nail path, which NailapProvider's matcher maps to
     * the blacklist table.
     */
    public static final Uri BLACKLIST_URI = NailapProvider.BASE_URI.buildUpon().appendPath("blacklist_nail").build();
    /**
     * Passed to toArray, which allocates a correctly sized array for a non-empty list. An empty
     * cursor returns this same shared zero-length array.
     */
    private static final Nail[] EMPTY_NAILS = {};

    /**
     * Each constant is used both when writing and when reading, so changing one renames the column
     * on both sides.
     */
    public static final String CATEGORY		= "category";
    public static final String IMG			= "img";
    public static final String TITLE		= "title";
    public static final String COLOR		= "color";
    public static final String CREATED_AT	= "created_at";
    public static final String COMMENT_COUNT= "comment_count";
    public static final String LIKE_COUNT	= "like_count";
    public static final String TWITTER_NAME	= "twitter_name";
    public static final String NAIL_ID		= "nail_id";
    public static final String CONSENTED	= "consented";
    public static final String DESIGN		= "design";
    public static final String SEASON		= "season";
    public static final String OPERATOR		= "operator";
    public static final String AREACATEGORY	= "areacategory";
    public static final String PARTS		= "parts";
    public static final String DATE			= "date";
    public static final String NAILIST		= "nailist";
    public static final String USER_ID		= "user_id";
    public static final String FACEBOOK_NAME= "facebook_name";
    public static final String ACCOUNT_TYPE	= "account_type";
    public static final String IMG_ORIGINAL	= "img_original";
    public static final String IMG_100		= "img_100";
    public static final String IMG_200		= "img_200";
    public static final String GEL_TYPE		= "gel_type";
    public static final String SITUATION	= "situation";

    /**
     * Builds the values for one row from every Nail field; the Nail's id is stored under the
     * nail_id column.
     */
    public static ContentValues toContentValues(Nail nail) {
		// DBに保存するデータを登録する
    	ContentValues values = new ContentValues();
    	values.put(CATEGORY, nail.category);
    	values.put(IMG, nail.img);
    	values.put(TITLE, nail.title);
    	values.put(COLOR, nail.color);
    	// Numeric fields are turned into text with String.valueOf; for example, a created_at of
    	// 1400000000000 is stored as "1400000000000".
    	values.put(CREATED_AT, String.valueOf(nail.created_at));
    	values.put(COMMENT_COUNT, String.valueOf(nail.comment_count));
    	values.put(LIKE_COUNT, String.valueOf(nail.like_count));
    	values.put(TWITTER_NAME, nail.twitter_name);
    	values.put(NAIL_ID, nail.id);
    	values.put(CONSENTED, nail.consented);
    	values.put(DESIGN, nail.design);
    	values.put(SEASON, nail.season);
    	values.put(OPERATOR, nail.operator);
    	values.put(AREACATEGORY, nail.areacategory);
    	values.put(PARTS, nail.parts);
    	values.put(DATE, nail.date);
    	values.put(NAILIST, String.valueOf(nail.nailist));
    	values.put(USER_ID, nail.user_id);
    	values.put(FACEBOOK_NAME, nail.facebook_name);
    	values.put(ACCOUNT_TYPE, nail.account_type);
    	values.put(IMG_ORIGINAL, nail.img_original);
    	values.put(IMG_100, nail.img_100);
    	values.put(IMG_200, nail.img_200);
    	values.put(GEL_TYPE, nail.gel_type);
    	values.put(SITUATION, nail.situation);
		return values;
    }
    
    /**
     * Reads the cursor's current row, so the caller must first position the cursor on a row. Every
     * column named here must be in the projection; otherwise getColumnIndex returns -1 and the
     * read fails.
     */
    public static Nail fromCursor(Cursor c) {
		// カーソルの現在行からデータを読み込む
    	Nail nail = new Nail();
    	nail.category       = c.getString(c.getColumnIndex(CATEGORY));
    	nail.img            = c.getString(c.getColumnIndex(IMG));
    	nail.title          = c.getString(c.getColumnIndex(TITLE));
    	nail.color          = c.getString(c.getColumnIndex(COLOR));
    	// Text columns are parsed back into numbers. "12" becomes 12, while a null or non-numeric
    	// value such as "abc" makes parseLong or parseInt throw NumberFormatException.
    	nail.created_at     = Long.parseLong(c.getString(c.getColumnIndex(CREATED_AT)));
    	nail.comment_count  = Integer.parseInt(c.getString(c.getColumnIndex(COMMENT_COUNT)));
    	nail.like_count     = Integer.parseInt(c.getString(c.getColumnIndex(LIKE_COUNT)));
    	nail.twitter_name   = c.getString(c.getColumnIndex(TWITTER_NAME));
    	nail.id             = c.getString(c.getColumnIndex(NAIL_ID));
    	nail.consented      = c.getString(c.getColumnIndex(CONSENTED));
    	nail.design         = c.getString(c.getColumnIndex(DESIGN));
    	nail.season         = c.getString(c.getColumnIndex(SEASON));
    	nail.operator       = c.getString(c.getColumnIndex(OPERATOR));
    	nail.areacategory   = c.getString(c.getColumnIndex(AREACATEGORY));
    	nail.parts          = c.getString(c.getColumnIndex(PARTS));
    	nail.date           = c.getString(c.getColumnIndex(DATE));
    	nail.nailist        = Integer.parseInt(c.getString(c.getColumnIndex(NAILIST)));
    	nail.user_id        = c.getString(c.getColumnIndex(USER_ID));
    	nail.facebook_name  = c.getString(c.getColumnIndex(FACEBOOK_NAME));
    	nail.account_type   = c.getString(c.getColumnIndex(ACCOUNT_TYPE));
    	nail.img_original   = c.getString(c.getColumnIndex(IMG_ORIGINAL));
    	nail.img_100        = c.getString(c.getColumnIndex(IMG_100));
    	nail.img_200        = c.getString(c.getColumnIndex(IMG_200));
    	nail.gel_type       = c.getString(c.getColumnIndex(GEL_TYPE));
    	nail.situation      = c.getString(c.getColumnIndex(SITUATION));
		return nail;
    }
    
    public static Nail[] fromCursorList(Cursor c) {
    	ArrayList<Nail> nails = new ArrayList<Nail>();
        // Moving to -1 first restarts before the first row wherever the cursor was left, so each
        // row is read once, in order. The cursor is not closed here.
        for (c.moveToPosition(-1); c.moveToNext(); ) {
        	nails.add(fromCursor(c));
        }
        return nails.toArray(EMPTY_NAILS);
    }
}
