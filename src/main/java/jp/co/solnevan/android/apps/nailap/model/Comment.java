package jp.co.solnevan.android.apps.nailap.model;

/**
 * コメントデータ
 *
 */
public final class Comment {
	/**
	 * ID
	 */
	public Integer id;
	/**
	 * ユーザID
	 */
	public String user_id;
	/**
	 * 投稿日時
	 */
	public Integer created_at;
	/**
	 * 送信者の表示名
	 */
	public String sender;
	/**
	 * コメント本文
	 */
	public String message;
}
