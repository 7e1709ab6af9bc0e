package jp.evvetro.android.obfuscated.file;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import jp.evvetro.android.obfuscated.dispatch.LocationEventSender;
import jp.evvetro.android.obfuscated.session.GeoAreaManager;
import jp.evvetro.android.obfuscated.error.ExceptionUtils;

public final class LocationUtils {

	/**
	 * If only one fix exists, it is returned without the freshness and accuracy test. When both
	 * exist, one must be at most 15 minutes old (1000*60*15 = 900000 ms) and within 300 m,
	 * otherwise the result is null.
	 */
	public static Location getBestLastKnownLocation(Context context) {
		Location gpsLoc = getLastKnownLocation2(context, LocationManager.GPS_PROVIDER);
		Location networkLoc = getLastKnownLocation2(context, LocationManager.NETWORK_PROVIDER);

		if (gpsLoc == null || networkLoc == null) {
			return (gpsLoc == null) ? networkLoc : gpsLoc;
		}

		// In this case neither is null, so take the fresh and accurate one, preferring the more accurate.
		boolean gpsIsGood = isFreshAndAccurate(gpsLoc, 1000 * 60 * 15, 300);
		boolean networkIsGood = isFreshAndAccurate(networkLoc, 1000 * 60 * 15, 300);

		if (gpsIsGood && networkIsGood) {
			// Equal accuracy favours GPS.
			return (gpsLoc.getAccuracy() <= networkLoc.getAccuracy()) ? gpsLoc : networkLoc;
		}

		if (gpsIsGood) { return gpsLoc; }
		if (networkIsGood) { return networkLoc; }

		return null;
	}

	/**
	 * A null context or a SecurityException from a missing permission gives null. An empty
	 * provider falls back to GPS.
	 */
	public static Location getLastKnownLocation2(Context context, String provider) {
		Location loc = null;
		try {
			if (context != null) {
				if (TextUtils.isEmpty(provider)) {
					provider = LocationManager.GPS_PROVIDER;
				}

				LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				loc = locationManager.getLastKnownLocation(provider);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		return loc;
	}

	/**
	 * @param minAccuracy the accuracy must be better than this for this function to return true.  Best accuracy is a small number e.g. 5.  Worse accuracy
	 *                    is a large number 50 etc.
	 * @return true if loc is non-null, within maxAge milliseconds (of now), and accuracy is <= minAccuracy metres.
	 */
	public static boolean isFreshAndAccurate(Location loc, long maxAge, double minAccuracy) {
		// A timestamp ahead of the clock gives a negative age and passes. A fix without accuracy
		// reports 0 and passes too.
		return (loc != null) &&
		       (System.currentTimeMillis() - loc.getTime() <= maxAge) &&
		       (loc.getAccuracy() <= minAccuracy);
	}

	/**
	 * <p> geo fence機能の依存ライブラリが存在しているかをチェック。 </p>
	 */
	public static boolean isLibraryAvailable(Context context) {
		boolean result = false;
		try {
			// Referencing the class literal already loads the class, so a missing dependency
			// surfaces as NoClassDefFoundError. The result is true only when loading succeeds, and
			// every failure is reported.
			String clsPath = GeoAreaManager.class.getName();
			Class cls = Class.forName(clsPath);
			if(cls != null) {
				result = true;
			}
		} catch (NoClassDefFoundError e) {
			e.getMessage();
			Logger.debug();
			LocationEventSender.reportError(context, ExceptionUtils.toErrorInfo(e));
		} catch  (ClassNotFoundException | IllegalArgumentException e) {
			LocationEventSender.reportError(context, ExceptionUtils.toErrorInfo(e));
		} catch (Exception e) {
			e.getMessage();
			Logger.debug();
			LocationEventSender.reportError(context, ExceptionUtils.toErrorInfo(e));
		}
		return result;
	}
}
