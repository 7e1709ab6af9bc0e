/*
 * Bridges logger locations to a cooperating component by broadcast. sendLastKnownLocation picks
 * the best last known fix across the given providers and routes it through
 * PPLogger.sendCooperationLocation. sendLocationInfo turns a fix into JSON through
 * PPLoggerCooperationLocationEntity and broadcasts it within this app's package. The manager also
 * starts and stops PPLoggerScreenReceiverService, which calls sendLastKnownLocation again on each
 * screen-on.
 */
package jp.evvetro.android.logger.cooperation;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;
import jp.evvetro.android.logger.util.PPLoggerLocationUtil;

/**
 * 外部SDK(alog)との位置情報連携
 * <br>位置情報はブロードキャスト PP_LOCATION_ACTION の文字列extra "pp_location_data"(JSON)で渡す。
 */
public class PPLoggerCooperationManager {

	public static final String ACTION_PP_LOCATION = "jp.evvetro.location.android.PP_LOCATION_ACTION";
	public static final String EXTRA_PP_LOCATION_DATA = "pp_location_data";

	private final Context context;

	private PPLoggerCooperationManager(Context context) {
		// The application context is preferred so an instance does not hold an activity, with the
		// given context as fallback when it is null.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Each call returns a new instance, and the only state is the context.
	 */
	public static PPLoggerCooperationManager getInstance(Context context) {
		return new PPLoggerCooperationManager(context);
	}

	/**
	 * 画面点灯を受ける常駐サービスを開始する
	 */
	public void startScreenReceiverService() {
		try {
			// Start failures go to the error log instead of propagating, so callers carry on.
			context.startService(new Intent(context, PPLoggerScreenReceiverService.class));
		} catch (RuntimeException e) {
			// バックグラウンドからは開始できない(API 26以降)
			PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
		}
	}

	public void stopScreenReceiverService() {
		context.stopService(new Intent(context, PPLoggerScreenReceiverService.class));
	}

	/**
	 * 位置情報を連携先へ送信する
	 * @param loc 位置情報
	 * @param type 取得種別(1:ネットワーク等 2:ジオフェンス 3:GPS)
	 * @return 送信した場合true、位置情報がnullの場合false
	 */
	public boolean sendLocationInfo(Location loc, int type) throws Exception {
		if (loc == null) {
			return false;
		}
		Intent intent = new Intent(ACTION_PP_LOCATION);
		// Setting the package limits delivery to receivers inside this app.
		intent.setPackage(context.getPackageName());
		// toJson may throw JSONException, which propagates through the declared throws Exception.
		intent.putExtra(EXTRA_PP_LOCATION_DATA, new PPLoggerCooperationLocationEntity(context, loc, type).toJson());
		context.sendBroadcast(intent);
		return true;
	}

	/**
	 * 指定プロバイダの最終位置情報のうち精度が良いものを、Loggerの連携送信に渡す
	 */
	public boolean sendLastKnownLocation(String... providers) {
		Location best = null;
		for (String provider : providers) {
			// Each provider's last fix is folded into the running best, starting from null, and
			// getBestLocation decides which of the two to keep.
			best = PPLoggerLocationUtil.getBestLocation(best, PPLoggerLocationUtil.getLastKnownLocation(context, provider));
		}
		if (best == null) {
			return false;
		}
		// A GPS fix is sent as type 3 and any other as type 1, so type 2 (geofence) never comes
		// from this path.
		int type = LocationManager.GPS_PROVIDER.equals(best.getProvider()) ? 3 : 1;
		return PPLogger.getLogger(context).sendCooperationLocation(best, type);
	}
}
