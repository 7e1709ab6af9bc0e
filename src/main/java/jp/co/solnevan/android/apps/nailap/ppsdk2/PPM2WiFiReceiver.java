/*
 * Receives Wi-Fi events from the SDK. Every callback logs its visit under the Debug tag, and a tag
 * arrival also sends a tag notification that reports to the shared PPNotificationLogger.
 */
package jp.co.solnevan.android.apps.nailap.ppsdk2;

import android.content.Context;
import android.util.Log;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPWifiListener;
import jp.evvetro.android.PPWifiTagVisit;
import jp.evvetro.android.PPWifiVisit;

public class PPM2WiFiReceiver extends PPWifiListener {

	@Override
	public void onWifiArrive(Context context, PPWifiVisit ppWifiVisit) {
		Log.d("Debug", "onWifiArrive:" + ppWifiVisit);
	}
	@Override
	public void onWifiDepart(Context context, PPWifiVisit ppWifiVisit) {
		Log.d("Debug", "onWifiDepart:" + ppWifiVisit);
	}
	@Override
	public void onWifiSighting(Context context, PPWifiVisit ppWifiVisit) {
		Log.d("Debug", "onWifiSighting:" + ppWifiVisit);
	}
	@Override
	public void onWifiTagArrive(Context context, PPWifiTagVisit ppWifiTagVisit) {
		// A null context, visit or tag ends the call early, so neither the log line nor the
		// notification happens. Unlike the beacon receiver, the context is passed on as given
		// rather than as its application context.
		if (context == null || ppWifiTagVisit == null || ppWifiTagVisit.getPPWifiTag() == null)
			return;
		Log.d("Debug", "onWifiTagArrive:" + ppWifiTagVisit);
		// タグ通知を送信する。
		PPSDKManager.sendTagNotification(context,
				ppWifiTagVisit.getPPWifiTag(), PPNotificationLogger.getInstance());
	}
	@Override
	public void onWifiTagDepart(Context context, PPWifiTagVisit ppWifiTagVisit) {
		Log.d("Debug", "onWifiTagDepart:" + ppWifiTagVisit);
	}
	@Override
	public void onWifiTagSighting(Context context, PPWifiTagVisit ppWifiTagVisit) {
		Log.d("Debug", "onWifiTagSighting:" + ppWifiTagVisit);
	}
}
