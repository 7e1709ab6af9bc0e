/*
 * Builds encrypted tracking request URLs and sends them over HTTP. The public createRequest
 * prefixes the base URL with the track type name. populateRequest then gathers app, device, locale
 * and identifier fields plus the caller's params into a separate RequestUrl. That RequestUrl's
 * query string is AES-encrypted and attached as the single "xa" parameter. send checks the stored
 * "packetStatus" and the device clock before fetchResponse performs the request and returns the
 * body as text. The Context passed to the constructor is used for preferences, device identifiers
 * and package info.
 */
package net.talterel.traking.web.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.talterel.traking.web.android.tracking.Action;
import net.talterel.traking.web.android.tracking.ParamKey;
import net.talterel.traking.web.android.tracking.TrackType;
import net.talterel.traking.web.android.util.Prefs;
import net.talterel.traking.web.android.util.UrlCodec;

public class ApiClient {

	public ApiClient(Context context) {
		this.context = null;
		this.context = context;
	}

	/**
	 * The path is browserBaseUrl followed by the enum constant's name, e.g. TrackType.virgin gives
	 * ".../app/virgin".
	 */
	private RequestUrl createRequest(TrackType tracktype, Action action,
			String clientId, String appInstallId, Map<String, String> params) {
		RequestUrl url = new RequestUrl(RequestUrl.browserBaseUrl
				+ tracktype.name());
		return populateRequest(url, tracktype, action, clientId, appInstallId,
				params);
	}

	/**
	 * Values are URL-encoded one by one, and the encrypted result is encoded once more. addParam
	 * drops null or empty values, so absent fields are simply left out. Failing to read this app's
	 * own package info is rethrown as a RuntimeException.
	 */
	private RequestUrl populateRequest(RequestUrl url, TrackType trackType,
			Action action, String clientId, String appInstallId,
			Map<String, String> params) {
		try {
			// This RequestUrl has no base URL, so only buildParamsOnly may be called on it; build
			// would throw.
			RequestUrl queryStringParams = new RequestUrl();
			queryStringParams.addParam("accessCode", UrlCodec
					.encode(Prefs.getStringParam(context, ParamKey.AccessCode)));
			queryStringParams.addParam("eventType",
					UrlCodec.encode(action.name()));
			// The public createRequest overload passes null for both clientId and appInstallId.
			queryStringParams.addParam("eventCode", UrlCodec.encode(clientId));
			queryStringParams.addParam("udid", UrlCodec.encode(RequestUrl
					.getUdid(context)));
			queryStringParams.addParam("deviceName",
					UrlCodec.encode(android.os.Build.MODEL));
			queryStringParams.addParam("deviceType", UrlCodec.encode("android"));
			queryStringParams.addParam("osVersion",
					UrlCodec.encode(android.os.Build.VERSION.RELEASE));
			queryStringParams.addParam("countryCode", UrlCodec.encode(Locale
					.getDefault().getCountry()));
			queryStringParams.addParam("languageCode", UrlCodec.encode(Locale
					.getDefault().getLanguage()));
			queryStringParams.addParam(
					"appVersion",
					UrlCodec.encode(context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).versionName));
			queryStringParams.addParam("memberId",
					UrlCodec.encode(appInstallId));
			queryStringParams.addParam("sdkVersion", UrlCodec.encode("4.15.1"));
			// The "udidType" label follows the device's id type. For IdType.all, the imei label is
			// sent together with all five identifiers under their own keys. Any other value,
			// including null, falls to the final else, where the imei label is added without
			// encoding.
			net.talterel.traking.web.android.util.DeviceIdentifier.IdType type = net.talterel.traking.web.android.util.DeviceIdentifier
					.getIdType(context);
			if (net.talterel.traking.web.android.util.DeviceIdentifier.IdType.imei
					.equals(type))
				queryStringParams
						.addParam(
								"udidType",
								UrlCodec.encode(net.talterel.traking.web.android.util.DeviceIdentifier.IdType.imei
										.getLabel()));
			else if (net.talterel.traking.web.android.util.DeviceIdentifier.IdType.uuid
					.equals(type))
				queryStringParams
						.addParam(
								"udidType",
								UrlCodec.encode(net.talterel.traking.web.android.util.DeviceIdentifier.IdType.uuid
										.getLabel()));
			else if (net.talterel.traking.web.android.util.DeviceIdentifier.IdType.androidId
					.equals(type))
				queryStringParams
						.addParam(
								"udidType",
								UrlCodec.encode(net.talterel.traking.web.android.util.DeviceIdentifier.IdType.androidId
										.getLabel()));
			else if (net.talterel.traking.web.android.util.DeviceIdentifier.IdType.macAddress
					.equals(type))
				queryStringParams
						.addParam(
								"udidType",
								UrlCodec.encode(net.talterel.traking.web.android.util.DeviceIdentifier.IdType.macAddress
										.getLabel()));
			else if (net.talterel.traking.web.android.util.DeviceIdentifier.IdType.odin
					.equals(type))
				queryStringParams
						.addParam(
								"udidType",
								UrlCodec.encode(net.talterel.traking.web.android.util.DeviceIdentifier.IdType.odin
										.getLabel()));
			else if (net.talterel.traking.web.android.util.DeviceIdentifier.IdType.all
					.equals(type)) {
				queryStringParams
						.addParam(
								"udidType",
								UrlCodec.encode(net.talterel.traking.web.android.util.DeviceIdentifier.IdType.imei
										.getLabel()));
				queryStringParams
						.addParam(
								"imei",
								UrlCodec.encode(net.talterel.traking.web.android.util.DeviceIdentifier
										.readIdOfType(
												context,
												net.talterel.traking.web.android.util.DeviceIdentifier.IdType.imei)));
				queryStringParams
						.addParam(
								"uuid",
								UrlCodec.encode(net.talterel.traking.web.android.util.DeviceIdentifier
										.readIdOfType(
												context,
												net.talterel.traking.web.android.util.DeviceIdentifier.IdType.uuid)));
				queryStringParams
						.addParam(
								"androidId",
								UrlCodec.encode(net.talterel.traking.web.android.util.DeviceIdentifier
										.readIdOfType(
												context,
												net.talterel.traking.web.android.util.DeviceIdentifier.IdType.androidId)));
				queryStringParams
						.addParam(
								"macAddress",
								UrlCodec.encode(net.talterel.traking.web.android.util.DeviceIdentifier
										.readIdOfType(
												context,
												net.talterel.traking.web.android.util.DeviceIdentifier.IdType.macAddress)));
				queryStringParams
						.addParam(
								"odin",
								UrlCodec.encode(net.talterel.traking.web.android.util.DeviceIdentifier
										.readIdOfType(
												context,
												net.talterel.traking.web.android.util.DeviceIdentifier.IdType.odin)));
			} else
				queryStringParams
						.addParam(
								"udidType",
								net.talterel.traking.web.android.util.DeviceIdentifier.IdType.imei
										.getLabel());
			// Reports whether the device identifier is hashed, as converted by StateText.toOnOff.
			queryStringParams
					.addParam(
							"udidHash",
							UrlCodec.encode(net.talterel.traking.web.android.util.StateText
									.toOnOff(net.talterel.traking.web.android.util.DeviceIdentifier
											.isHashed(context))));
			// Caller params are added as given, with no encoding here. Because params live in a
			// HashMap, a caller key equal to a fixed key replaces the fixed value.
			if (params != null) {
				for (Map.Entry<String, String> param : params.entrySet()) {
					queryStringParams.addParam(param.getKey(),
							param.getValue());
				}

			}
			// Added after the caller params, so "rmd" can't be overridden. It gives a value from 0
			// to 999, which makes the plaintext differ between otherwise identical requests.
			queryStringParams.addParam(
					"rmd",
					String.valueOf((new Random())
							.nextInt(1000)));
			// The returned URL carries only "xa". Parameter order inside the plaintext follows
			// HashMap iteration and is not fixed.
			url.addParam("xa", UrlCodec.encode(net.talterel.traking.web.android.util.Crypto
					.aesEncrypt(queryStringParams.buildParamsOnly())));
			return url;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			throw new RuntimeException(
					"アプリのバージョン取得に失敗しました");
		}
	}

	/**
	 * Connect timeout is 1.5 s and read timeout 3 s, and the access code is also sent in an "auth"
	 * header. Any failure, including a timeout or an error status that makes getInputStream throw,
	 * surfaces as an unchecked RuntimeException from send.
	 */
	private String fetchResponse(RequestUrl url) {
		String responseBody;
		responseBody = "";
		InputStreamReader inputStreamReader;
		BufferedReader reader;
		inputStreamReader = null;
		reader = null;
		net.talterel.traking.web.android.util.Logger.debug(
				"Request URL", url.build());
		try {
			java.net.HttpURLConnection conn;
			conn = (HttpURLConnection) (new URL(url.build())).openConnection();
			conn.setConnectTimeout(1500);
			conn.setReadTimeout(3000);
			conn.setRequestProperty("auth",
					Prefs.getStringParam(context, ParamKey.AccessCode));
			conn.getResponseMessage();
			conn.connect();
			inputStreamReader = new InputStreamReader(conn.getInputStream());
			reader = new BufferedReader(inputStreamReader);
			StringBuilder sb;
			String line;
			sb = new StringBuilder();
			// Every line gets a trailing "\n", so a body "ok" with no final newline is returned as
			// "ok\n".
			for (; (line = reader.readLine()) != null; sb.append(line + "\n"))
				;
			responseBody = sb.toString();
			net.talterel.traking.web.android.util.Logger.debug(
					"Http Status Code", String.valueOf(conn.getResponseCode()));
			net.talterel.traking.web.android.util.Logger.debug(
					"Http Response Size", String.valueOf(responseBody.length()));
			net.talterel.traking.web.android.util.Logger.verbose(
					"Http Response Body", responseBody);
		} catch (Exception exception) {
			// The finally block still runs, so the readers are closed before the exception
			// propagates.
			throw new RuntimeException(exception);
		} finally {
			// 一つ目のクローズに失敗したら二つ目は閉じない
			try {
				if (reader != null)
					reader.close();
				if (inputStreamReader != null)
					inputStreamReader.close();
			} catch (IOException ex) {
				net.talterel.traking.web.android.util.Logger.error(
						"Stream Close", "Fail", ex);
			}
		}
		return responseBody;
	}

	/**
	 * Returns null without any network call when "packetStatus" equals State.stop's name (it
	 * defaults to active when unset) or when the device clock's year is 2010 or earlier. Otherwise
	 * it returns the response body or throws the RuntimeException from fetchResponse.
	 */
	public final String send(RequestUrl url) {
		SharedPreferences preferences = Prefs.getPreferences(context);
		String responseBody = null;
		Time now = new Time();
		now.setToNow();
		if (!net.talterel.traking.web.android.tracking.State.stop.name()
				.equals(preferences.getString("packetStatus",
						net.talterel.traking.web.android.tracking.State.active
								.name())) && now.year > 2010)
			responseBody = fetchResponse(url);
		return responseBody;
	}

	public final RequestUrl createRequest(TrackType trackType,
			Action action, Map<String, String> params) {
		return createRequest(trackType, action, null, null, params);
	}

	private Context context;

}
