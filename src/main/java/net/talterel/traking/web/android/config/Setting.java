/*
 * Fixed string settings of the SDK, each read through getValue; for example metaData prefixes
 * every ParamKey and preference names the SharedPreferences file Prefs opens.
 */
package net.talterel.traking.web.android.config;

/**
 * TalteRel SDK の基本設定
 */
public enum Setting {
	
	/**
	 * 名前
	 */
	name("TalteRel"),
	
	/**
	 * ブラウザドメイン
	 */
	browserDomain("web.ad.talterel.net"),
	
	/**
	 * Socketドメイン
	 */
	socketDomain("web.ad.talterel.net"),
	
	/**
	 * メタデータ
	 */
	metaData("TALTEREL"),
	
	/**
	 * プリファレンス名
	 */
	preference("TalteRelSharedPreference");
	
	private String value = null;
	
	private Setting(String value) {
		this.value = value;
	}
	
	/**
	 * 値の取得
	 * @return
	 */
	public final String getValue() {
		return value;
	}
	
}
