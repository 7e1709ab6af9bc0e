/*
 * Receives geofence area events from the SDK. Entering an area logs the result and sends one tag
 * notification for each tag of that area, reporting to the shared PPNotificationLogger. Leaving an
 * area only logs.
 */
package jp.co.solnevan.android.apps.nailap.ppsdk2;

import android.content.Context;
import android.util.Log;

import jp.evvetro.android.PPGeoAreaListener;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.PPGeoAreaTag;
import jp.evvetro.android.PPSDKManager;

public class PPM2GeoAreaReceiver extends PPGeoAreaListener {

	@Override
	public void onGeoAreaAt(Context context, PPGeoAreaResult result) {
		Log.d("Debug", "onGeoAreaAt:" + result);
		
		for(PPGeoAreaTag tag : result.getPpGeoArea().getTags()){

			PPSDKManager.sendTagNotification(context,tag,PPNotificationLogger.getInstance());

		}
		
	}

	@Override
	public void onGeoAreaLeft(Context context, PPGeoAreaResult result) {
		Log.d("Debug", "onGeoAreaLeft:" + result);
	}

}
