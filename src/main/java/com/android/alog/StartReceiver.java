/*
 * Passes the location broadcast on to ServiceStateManagement. onReceive matches the action, and
 * startAlogService copies the location-data extra into a new service intent with the same action.
 */
package com.android.alog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 位置情報アクション受信クラス
 * 位置情報アクションを受け取るとサービスを実行します。
 */
public class StartReceiver extends BroadcastReceiver
{
	private static final String TAG = "StartReceiver";

	/**
	 * 位置情報サービス起動処理
	 * @param context  引数
	 * @param intent   引数
	 */
	private void startAlogService(Context context, Intent intent)
	{
		DebugLog.debugLog(TAG, "start - startAlogService(Context, Intent)");
		Bundle bundle = intent.getExtras();
		// An intent with no extras is ignored, so the service is started only when a bundle is
		// present.
		if(bundle != null)
		{
			//受信データをKey指定で取り出し
			String result = intent.getStringExtra("pp_location_data");
			//サービス起動Intentの生成
			Intent serviceIntent = new Intent(context, ServiceStateManagement.class);
			// The service intent carries the same action string and the extra unchanged, which may
			// be null if the bundle lacks that key.
			serviceIntent.setAction("jp.evvetro.location.android.PP_LOCATION_ACTION");
			serviceIntent.putExtra("pp_location_data", result);
			context.startService(serviceIntent);
			DebugLog.debugLog(TAG, "send Intent");
		}
		DebugLog.debugLog(TAG, "end - startAlogService(Context, Intent)");
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		DebugLog.debugLog(TAG, "start - onReceive(Context, Intent)");
		// A null intent is ignored; any other action falls through to the default case and does
		// nothing.
		if(intent != null)
		{
			String action = intent.getAction();
			DebugLog.debugLog(TAG, "action = " + action);
			
			switch (action)
			{
				case "jp.evvetro.location.android.PP_LOCATION_ACTION":
					startAlogService(context, intent);
					break;
					
				default:
					break;
			}
		}
		DebugLog.debugLog(TAG, "end - onReceive(Context, Intent)");
	}
}
