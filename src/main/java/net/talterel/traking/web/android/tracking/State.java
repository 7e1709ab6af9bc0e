package net.talterel.traking.web.android.tracking;

/**
 * SDK送信状態
 */
public enum State {
	
	/**
	 * 起動中
	 */
	active,
	
	/**
	 * 一時停止中
	 */
	pause,
	
	/**
	 * 停止中
	 */
	stop,
	
}
