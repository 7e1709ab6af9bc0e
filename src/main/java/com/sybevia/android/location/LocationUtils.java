package com.sybevia.android.location;

import android.location.Location;

/**
 * 位置情報に関するユーティリティクラスです。
 * 
 */
public final class LocationUtils {

	/**
	 * より正確な現在地を判定します。
	 * @param currentBestLocation 対象の現在地
	 * @param newLocation 比較する現在地。
	 * @return {@code true}：newLocation がより正確な現在地の場合。
	 * {@code false}：newLocation がより正確な現在地ではない場合
	 */
	public static boolean isBetterLocation(Location currentBestLocation, Location newLocation) {
		// A null reading is never better, even when no current location exists yet.
		if (newLocation == null) {
			// 受信値が null の場合は、現在の値を取得前の場合と何ら変わらないので false
			return false;
		}
		// Any reading beats having no current location at all.
		if (currentBestLocation == null) {
			// 現在の値を未取得の場合は、何の比較もできないので true
			return true;
		}

		// 現在の値を取得してからすでに 2 分経って、受信値は新しく取得されたものなので true
		final long timeDelta = (newLocation.getTime() - currentBestLocation.getTime());
		// TWO_MINUTES is 1000 * 60 * 2 = 120000 ms. A reading more than that newer wins whatever
		// its accuracy.
		if (timeDelta > TWO_MINUTES) {
			return true;
		}

		// 現在の値より 2 分以上古い値なので false
		if (timeDelta < -TWO_MINUTES) {
			return false;
		}

		// 精度が良い場合は、true
		final int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
		// getAccuracy is a radius in meters, so smaller is better. The difference is cut to an
		// int, so -0.5 becomes 0 and does not count as better.
		if (accuracyDelta < 0) {
			return true;
		}

		final boolean newer = timeDelta > 0;
		if (newer && accuracyDelta <= 0) {
			// 3 下の条件文を満たすときに誤差の大きい測位データに切り替わらないようにする
			return true;
		}
		if (newer && accuracyDelta <= 200 && sameProvider(newLocation.getProvider(), currentBestLocation.getProvider())) {
			// 3 下の条件文にひっかかり Provider が同じならば true
			return true;
		}

		return false;
	}

	private final static int TWO_MINUTES = 1000 * 60 * 2;

	/**
	 * 比較した文字列が一致しているかチェックします。
	 * @param provider1 対象の Provider 名
	 * @param provider2 比較する Provider 名
	 * @return 指定した文字列が一致しているときは {@code true}、一致していないときは {@code false}
	 */
	public static boolean sameProvider(String provider1, String provider2) {
		// Two null providers count as the same; a null and a non-null do not.
		return (provider1 == null ? provider2 == null : provider1.equals(provider2));
	}

}
