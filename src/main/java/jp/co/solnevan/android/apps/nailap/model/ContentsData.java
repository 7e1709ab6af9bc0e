package jp.co.solnevan.android.apps.nailap.model;

/**
 * コンテンツデータ
 *
 */
public final class ContentsData {
	/**
	 * コンテンツID
	 */
	public String id;
	/**
	 * タイトル
	 */
	public String title;
	/**
	 * タイトル(英語)
	 */
	public String title_en;
	/**
	 * 画像URL
	 */
	public String url;
	/**
	 * 番号
	 */
	public String order;
	/**
	 * ZIP画像URL
	 */
	public String url_zip;
	/**
	 * 登録日時
	 */
	public String created_at;
}
