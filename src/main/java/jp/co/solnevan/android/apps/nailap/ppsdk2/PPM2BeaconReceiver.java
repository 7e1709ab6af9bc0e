/*
 * Receives beacon events from the SDK. Every callback logs its visit under the Debug tag. Only a
 * tag arrival also sends a tag notification, whose results go to the shared PPNotificationLogger
 * instance.
 */
package jp.co.solnevan.android.apps.nailap.ppsdk2;

import android.content.Context;
import android.util.Log;

import jp.evvetro.android.PPBeaconListener;
import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;

public class PPM2BeaconReceiver extends PPBeaconListener {

	public void onBeaconArrive(Context context, PPiBeaconVisit ppBeaconVisit) {
		Log.d("Debug", "onBeaconArrive:" + ppBeaconVisit);
	}

	public void onBeaconDepart(Context context, PPiBeaconVisit ppBeaconVisit) {
		Log.d("Debug", "onBeaconDepart:" + ppBeaconVisit);
	}

	public void onBeaconSighting(Context context, PPiBeaconVisit ppBeaconVisit) {
		Log.d("Debug", "onBeaconSighting:" + ppBeaconVisit);
	}

	public void onBeaconTagArrive(Context context, PPiBeaconTagVisit ppBeaconTagVisit) {
		// A null context, visit or tag returns before anything else runs, so the notification call
		// is only made with a non-null application context and tag. Such an arrival is also not
		// logged.
		if (context == null || ppBeaconTagVisit == null || ppBeaconTagVisit.getPPiBeaconTag() == null)
			return;
		// タグ通知を送信する。
		PPSDKManager.sendTagNotification(context.getApplicationContext(),
					ppBeaconTagVisit.getPPiBeaconTag(),PPNotificationLogger.getInstance());
		Log.d("Debug", "onBeaconTagArrive:" + ppBeaconTagVisit);
	}

	public void onBeaconTagDepart(Context context, PPiBeaconTagVisit ppBeaconTagVisit) {
		Log.d("Debug", "onBeaconTagDepart:" + ppBeaconTagVisit);
	}

	public void onBeaconTagSighting(Context context, PPiBeaconTagVisit ppBeaconTagVisit) {
		Log.d("Debug", "onBeaconTagSighting:" + ppBeaconTagVisit);
	}

}
