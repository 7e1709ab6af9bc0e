/*
 * Turns the logger's broadcasts into work. A periodic PP_LOGGER_ACTION alarm maps its data source
 * extra to location providers and passes the chosen last known fix to PPLoggerCooperationManager.
 * Any other action re-registers all periodic alarms through PPLoggerReceiverControl.
 */
package jp.evvetro.android.logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import jp.evvetro.android.logger.cooperation.PPLoggerCooperationManager;

/**
 * Loggerのレシーバ
 * <br>PP_LOGGER_ACTION(定期タスク): データソースに応じた最終位置情報を連携先へ渡す。
 * <br>起動完了・アプリ更新・時刻変更: 定期タスクを登録し直す。
 */
public class PPLoggerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return;
		}
		if (PPLoggerReceiverControl.ACTION_PP_LOGGER.equals(intent.getAction())) {
			String source = intent.getStringExtra(PPLoggerReceiverControl.EXTRA_DATA_SOURCE);
			PPLoggerCooperationManager manager = PPLoggerCooperationManager.getInstance(context);
			// "gps" queries only the GPS provider, and "network" and "wifi" both query the network
			// provider.
			if ("gps".equals(source)) {
				manager.sendLastKnownLocation(LocationManager.GPS_PROVIDER);
			} else if ("network".equals(source) || "wifi".equals(source)) {
				manager.sendLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} else {
				// A missing or unrecognised source asks both providers, and getBestLocation
				// decides between their fixes.
				manager.sendLastKnownLocation(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);
			}
		} else {
			PPLoggerReceiverControl.startAllTask(context);
		}
	}
}
