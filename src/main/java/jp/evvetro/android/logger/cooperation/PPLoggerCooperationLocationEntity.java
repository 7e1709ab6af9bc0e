/*
 * Wraps one Location together with its acquisition type and the GPS setting read at construction,
 * and serialises them to the JSON string broadcast to the cooperating receiver. Coordinates and
 * optional measurements are written as strings, while locationType, gSet, gCnt and timestamp stay
 * numbers. Speed, altitude, bearing and accuracy appear only when the Location reports having
 * them.
 */
package jp.evvetro.android.logger.cooperation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.evvetro.android.logger.util.PPLoggerLocationUtil;

/**
 * 連携先(alog)へ渡す位置情報
 * <br>toJson()の形式は com.android.alog.DataLocation.setData が読むキーに合わせる。
 */
public class PPLoggerCooperationLocationEntity {

	/** 測位手段 */
	public enum PositioningMode {
		/**
		 * These mode strings are the values written to the "prv" key.
		 */
		GPS("GPS"),
		Network("Network"),
		Wifi("Wi-Fi");

		private final String mode;

		PositioningMode(String mode) {
			this.mode = mode;
		}

		public String getMode() {
			return mode;
		}
	}

	private final Location location;
	private final int locationType;
	private final int gpsSetting;

	/**
	 * @param location 位置情報
	 * @param locationType 取得種別(1:ネットワーク等 2:ジオフェンス 3:GPS)
	 */
	public PPLoggerCooperationLocationEntity(Context context, Location location, int locationType) {
		this.location = location;
		this.locationType = locationType;
		// The GPS setting is sampled once here, so toJson reports the state at construction: 1 if
		// enabled, 0 if not.
		this.gpsSetting = PPLoggerLocationUtil.isGpsEnabled(context) ? 1 : 0;
	}

	/**
	 * 測位手段。GPSプロバイダ以外はネットワーク測位の種別(Network / Wi-Fi)になる。
	 */
	public String getPositioningMode() {
		// Only the GPS provider yields "GPS". Any other provider name is classified from the
		// location's extras by judgeNetworkProvider.
		if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
			return PositioningMode.GPS.getMode();
		}
		return PPLoggerLocationUtil.judgeNetworkProvider(location.getExtras());
	}

	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("lat", String.valueOf(location.getLatitude()));
		json.put("lon", String.valueOf(location.getLongitude()));
		// GPS時間 yyyyMMddHHmmssSSS(17桁)
		json.put("gTime", new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date(location.getTime())));
		// locationType is written exactly as the caller passed it, with no range check.
		json.put("locationType", locationType);
		if (location.hasSpeed()) {
			json.put("spd", String.valueOf(location.getSpeed()));
		}
		if (location.hasAltitude()) {
			json.put("high", String.valueOf(location.getAltitude()));
		}
		if (location.hasBearing()) {
			json.put("direct", String.valueOf(location.getBearing()));
		}
		if (location.hasAccuracy()) {
			json.put("accH", String.valueOf(location.getAccuracy()));
		}
		json.put("prv", getPositioningMode());
		json.put("gSet", gpsSetting);
		Bundle extras = location.getExtras();
		// The satellite count is added only when the extras carry a "satellites" key, so it is
		// absent for fixes without extras.
		if (extras != null && extras.containsKey("satellites")) {
			json.put("gCnt", extras.getInt("satellites"));
		}
		// timestamp holds the same instant as gTime, but as raw epoch milliseconds.
		json.put("timestamp", location.getTime());
		return json.toString();
	}
}
