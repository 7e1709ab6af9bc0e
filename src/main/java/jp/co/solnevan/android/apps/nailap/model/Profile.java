package jp.co.solnevan.android.apps.nailap.model;

/**
 * プロフィール情報
 *
 */
public final class Profile {
	/**
	 * ネイリスト
	 */
	public int nailist; // 0,1
	/**
	 * サイト
	 */
	public String url;
	/**
	 * 職場
	 */
	public String place; // 店の名前
	/**
	 * 　住所
	 */
	public String address;
	/**
	 * 電話番号
	 */
	public String phone;
	/**
	 * プロフィール
	 */
	public String pr;

	/**
	 * FB アカウント
	 */
	public String facebook_name;
	/**
	 * twitter アカウント
	 */
	public String twitter_name;
	/**
	 *　メール
	 */
	public String e_mail;

	/**
	 * ネイルの登録数
	 */
	public String nail_count;
	/**
	 * ブックマークの登録数
	 */
	public String bookmark_count;
	/**
	 * ユーザID
	 */
	public String user_id;
	/**
	 * 都道府県
	 */
	public String prefecture;
	/**
	 * サロン
	 */
	public String salon;
	/**
	 * 担当
	 */
	public String charge;
	/**
	 * アカウント種別
	 */
	public String account_type;

}
