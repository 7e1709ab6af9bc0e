package jp.co.solnevan.android.apps.nailap.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * [Table：マスタ] <br>
 * マスタ情報を管理する
 */
public final class MasterTable implements BaseColumns {
	
	/** CONTENT_URI */
	public static final Uri CONTENT_URI = NailapProvider.BASE_URI.buildUpon().appendPath("master").build();
}
