/*
 * Holds a runtime receiver for screen-on broadcasts while the service runs. Each screen-on sends
 * the best last known GPS or network fix through PPLoggerCooperationManager. The receiver is
 * registered in onCreate and unregistered in onDestroy, matching the service's lifetime.
 */
package jp.evvetro.android.logger.cooperation;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

/**
 * 画面点灯(ACTION_SCREEN_ON、マニフェストでは受けられない)を受け、その時点の最終位置情報を連携先へ渡すサービス
 */
public class PPLoggerScreenReceiverService extends Service {

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				PPLoggerCooperationManager.getInstance(context)
						.sendLastKnownLocation(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		// From API 33 the registration passes an explicit export flag, and RECEIVER_NOT_EXPORTED
		// still lets system broadcasts such as screen-on arrive.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(screenReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, and onCreate
		// then registers the receiver again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
