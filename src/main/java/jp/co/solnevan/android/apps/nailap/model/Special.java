package jp.co.solnevan.android.apps.nailap.model;

/**
 * 特集
 *
 */
public final class Special {
	/**
	 * コンテンツ
	 */
	public Contents[] contents;
	/**
	 *　ヘッダー
	 */
	public String headertitle;
	/**
	 * ヘッダー(英語)
	 */
	public String headertitle_en;
	/**
	 *　フッター
	 */
	public String footertitle;
	/**
	 *　フッター（英語）
	 */
	public String footertitle_en;
	/**
	 *　最終更新日
	 */
	public String lastupdate;

}
