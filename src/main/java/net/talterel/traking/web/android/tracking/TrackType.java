package net.talterel.traking.web.android.tracking;

/**
 * 送信するトラックのタイプ
 */
public enum TrackType {
	
	/**
	 * トラック
	 */
	track,
	
	/**
	 * イベント
	 */
	event,
	
	virgin,
	
	/**
	 * コース
	 */
	course,
	
	/**
	 * 情報
	 */
	information,
	
	/**
	 * ステータス
	 */
	status,

	/**
	 * オーダー
	 */
	order,
	
	/**
	 * リファラー
	 */
	referrer,
	
}
