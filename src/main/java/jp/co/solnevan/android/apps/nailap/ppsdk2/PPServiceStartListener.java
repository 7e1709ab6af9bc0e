/*
 * Reacts to the result of starting the SDK service. On success it enables the logging library,
 * sets beacon scan timing, then starts beacon, geofence and Wi-Fi detection. On failure it stops
 * all three. Both paths use the static context last passed to getInstance, so that call must
 * happen before a result arrives.
 */
package jp.co.solnevan.android.apps.nailap.ppsdk2;

import android.content.Context;
import android.util.Log;

import com.android.alog.AlogLib;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.PPSettingsManager;

public class PPServiceStartListener implements PPSDKManagerListener {
	private static Context context = null;
	private static PPServiceStartListener instance = null;
	/**
	 * Each call replaces the shared context, even when the instance already exists.
	 */
	public static PPServiceStartListener getInstance(Context ctx){
		if(instance==null){ instance = new PPServiceStartListener(); }
		context = ctx;
		return instance;
	}

	private void configureBeaconDetection() {
		// Beacon設定
		PPSettingsManager.setBeaconDetectExecutionTime(context, 5); // Beaconスキャン時間
		PPSettingsManager.setBeaconDetectIntervalTime(context, 60); // Beaconスキャン周期
		PPSettingsManager.setBeaconDepartDecision(context, 90); // Beaconを見失ってからDepartにするまでの時間
	}
	
	@Override
	public void onFailureServiceStart(int error) {
		Log.d("Debug", "PPM2 service start failed return:" + error);
		//エラー発生時はすべてのサービスを停止する。
		PPSDKManager.stopBeaconDetection(context);
		PPSDKManager.stopGeofenceMonitoring(context);
		PPSDKManager.stopWifiDetection(context);
		
	}
	
	@Override
	public void onSuccessServiceStart() {
		Log.d("Debug", "PPM2 service start success");
		
		//ログ記録を開始する。
		int retEnable = AlogLib.getInstantce().enable(context);
		
		Log.d("Debug", "### AlogLib enable : " + retEnable);
		// -2: ERROR_BAD_STATE
		if(-2 == retEnable){
			Log.d("Debug", "### AlogLib start ERROR_BAD_STATE. permission Error.");
		}
		else{
			Log.d("Debug", "### AlogLib start SUCCESS.");
		}
		
		
		configureBeaconDetection();
		PPSDKManager.startBeaconDetection(context);
		PPSDKManager.startGeofenceMonitoring(context);
		PPSDKManager.startWifiDetection(context);
	}
}
