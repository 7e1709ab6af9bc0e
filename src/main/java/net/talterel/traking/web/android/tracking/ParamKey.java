package net.talterel.traking.web.android.tracking;

import net.talterel.traking.web.android.config.Setting;

/**
 * トラッキングのパラメータキー
 */
public enum ParamKey {
	
	/**
	 * 遷移URL
	 */
	RedirectUrl("_REDIRECT_URL"),
	
	/**
	 * サイトID
	 */
	AccessCode("_ACCESS_CODE"),
	
	/**
	 * ログ<br/>
	 * デフォルトはfalse
	 */
	Log("_LOG"),
	
	/**
	 * リファラー
	 */
	referrer("_REFERRER"),
	
	/**
	 * Webブラウザ
	 */
	blowser("_BROWSER"),
	
	/**
	 * 利用デバイスID<br/>
	 * デフォルトはIMEI
	 */
	deviceId("_DEVICE_ID"),
	
	/**
	 * 利用デバイスIDハッシュ<br/>
	 * デフォルトはtrue
	 */
	hash("_DEVICE_ID_HASH"),
	
	// アラート表示用パラメータ
	
	/**
	 * アラートタイトル
	 */
	alertTitle("_ALERT_TITLE"),
	
	/**
	 * アラート説明文
	 */
	alertDescription("_ALERT_DESCRIPTION"),
	
	/**
	 * アラート不許可選択時のメッセージ
	 */
	alertDenySelection("_ALERT_DENY_MSG"),
	
	/**
	 * アラート閉じるボタン
	 */
	alertButtonClose("_ALERT_BUTTON_CLOSE"),
	
	/**
	 * アラートYesボタン
	 */
	alertButtonYes("_ALERT_BUTTON_YES"),
	
	/**
	 * アラートNoボタン
	 */
	alertButtonNo("_ALERT_BUTTON_NO"),
	
	/**
	 * 節約モード
	 */
	EconomyMode("_ECONOMY_MODE");
	
	private String key = null;
	
	private ParamKey(String key) {
		// Every key gets the Setting.metaData prefix, e.g. deviceId becomes "TALTEREL_DEVICE_ID".
		// Prefs uses this full key for both preferences and manifest meta-data.
		this.key = Setting.metaData.getValue() + key;
	}
	
	/**
	 * キーの取得
	 * @return
	 */
	public final String getKey() {
		return key;
	}
	
}
