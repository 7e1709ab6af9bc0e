/*
 * Holds the content URI for the cute_nail table, formed by appending that path to
 * NailapProvider.BASE_URI, plus a shared zero-length Nail array.
 */
package jp.co.solnevan.android.apps.nailap.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import jp.co.solnevan.android.apps.nailap.model.Nail;

/**
 * [Table：キュートネイル] <br>
 * 一覧情報を保持する
 */
public final class CuteNailTable implements BaseColumns {
	
	/** CONTENT_URI */
	public static final Uri CONTENT_URI = NailapProvider.BASE_URI.buildUpon().appendPath("cute_nail").build();
	
	private static final Nail[] EMPTY_ARRAY = new Nail[0];
}
