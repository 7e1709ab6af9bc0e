package jp.co.solnevan.android.apps.nailap.model;

/**
 * コンテンツ
 *
 */
public final class Contents {
	/**
	 * 項目タイトル
	 */
	public String sectiontitle;
	/**
	 * 項目タイトル(英語)
	 */
	public String sectiontitle_en;
	/**
	 * 項目ID
	 */
	public String section_id;
	/**
	 * 項目番号
	 */
	public String order;
	/**
	 * コンテンツデータの配列
	 */
	public ContentsData[] data;
}
