/*
 * Receives the outcome of the tag notification requests sent by the beacon, Wi-Fi and geo-area
 * receivers, and only logs it: either the returned notification list or an integer error code.
 */
package jp.co.solnevan.android.apps.nailap.ppsdk2;

import android.util.Log;

import java.util.List;

import jp.evvetro.android.PPNotification;
import jp.evvetro.android.PPNotificationListener;

public class PPNotificationLogger implements PPNotificationListener {
	private static PPNotificationLogger instance = null;
	/**
	 * Creates the single instance on the first call and returns that same object on every later
	 * call.
	 */
	public static PPNotificationLogger getInstance(){
		if(instance==null){ instance = new PPNotificationLogger(); }
		return instance;
	}
	/**
	 * 取得した拡張データNotificationを受け取る。
	 * @param sdkNotificationList 取得できたNotificationのリスト
	 */
	public void didReceiveExtraDataNotifications(
			List<PPNotification> sdkNotificationList) {
		Log.d("Debug",
				"didReceiveExtraDataNotifications Return Notification List:" + sdkNotificationList);
		
	}
	/**
	 * Notificationチェック中のエラーを受け取る。
	 * @param error エラーコード
	 */
	public void onFailureNotice(int error){
		Log.d("Debug",
				"onFailureNotice Return Code:" + error);
	}

}
