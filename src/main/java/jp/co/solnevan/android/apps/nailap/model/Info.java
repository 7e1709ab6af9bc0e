/*
 * One notification entry with a user, time and value. The TYPE_ constants give the string values
 * its type field takes.
 */
package jp.co.solnevan.android.apps.nailap.model;

/**
 * インフォメーションデータ
 *
 */
public final class Info {
	/**
	 * 種類（comment, cute, follow）
	 */
	public String type;
	/**
	 * ユーザ名
	 */
	public String user_account;
	/**
	 * ユーザID
	 */
	public String user_id;
	/**
	 * 時間
	 */
	public long time;
	/**
	 * 値
	 */
	public long value;

	public static final String TYPE_FOLLOW  = "follow";
	public static final String TYPE_CUTE    = "cute";
	public static final String TYPE_COMMENT = "comment";

}
