/*
 * Fetches the per-app configuration file from storage and caches a few of its values in
 * AppConfigPrefs. Unless the metadata flag turns S3 auth off, it first makes sure a usable token
 * exists, requesting one through TokenRequest when needed, and adds signed GET headers. It then
 * builds the URL, sends the request, parses the JSON into a string map and wraps it in
 * AppConfigResponse. Values are written only when the status is 2000 and the created value differs
 * from the one saved last time.
 */
package jp.evvetro.android.obfuscated.fetch;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import jp.evvetro.android.obfuscated.error.ExceptionUtils;
import jp.evvetro.android.obfuscated.file.MetaDataFlags;
import jp.evvetro.android.obfuscated.model.AppConfigResponse;
import jp.evvetro.android.obfuscated.network.S3Signer;
import jp.evvetro.android.obfuscated.json.JsonUtils;
import jp.evvetro.android.obfuscated.prefs.AppConfigPrefs;
import jp.evvetro.android.obfuscated.dispatch.LocationEventSender;

import org.json.JSONObject;

/**
 * API「アプリ個別設定」呼び出しリクエスト
 *
 */
public final class AppConfigRequest extends BaseRequest {

	public AppConfigRequest(final Context context) {
		super(context);
	}

	/**
	 * Returns true when the saved config is already current or has just been saved. Returns false
	 * on token failure, an empty response, a missing created value or another status. Any
	 * exception is reported through LocationEventSender and also gives false.
	 */
	public final boolean requestAppConfig() {
		boolean result = false;

		if (!MetaDataFlags.isS3AuthDisuseFlag(appContext)) {
			if (!hasValidToken()) {
				TokenRequest token = new TokenRequest(appContext);
				if (!token.requestToken()) {
					return false;
				}
			}
			addAuthHeaders(null, "app_config.json.gz", false);
		}

		try {
			// When appKey is null, requestUrl keeps its current value, which is null on a new
			// instance.
			if (null != appKey) {
				requestUrl = S3Signer.buildS3Url(appKey, null,
						"app_config.json.gz", uuid);
			}

			HashMap<String, String> mapResponse = new HashMap<String, String>();

			// API コール
			String responseData = apiClient.sendRequest(headers, null, requestUrl, null, null);

			if (TextUtils.isEmpty(responseData)) {
				return false;
			}

			// Response data -> common object
			mapResponse = JsonUtils.parseResponse(new JSONObject(responseData));

			// common object -> model

			AppConfigResponse appConfigResponse = new AppConfigResponse(mapResponse);

			// 取得に失敗した場合
			if (appConfigResponse.getCreated() == null || 2000 != appConfigResponse.getStatusCode()) {
				return false;
			}

			// 前回保存設定と同じ場合
			if (appConfigResponse.getCreated().equals(
					AppConfigPrefs.getString(appContext, "pp_app_config",
							"pp_created"))) {
				// An unchanged created value means the stored settings already match, so nothing
				// is rewritten and the call still counts as success.
				return true;
			}

			// save data
			Context context = appContext;
			AppConfigPrefs.put(context, "pp_app_config",
					"pp_status_code",
					2000);
			AppConfigPrefs.put(context, "pp_app_config",
					"pp_created",
					appConfigResponse.getCreated());

			AppConfigPrefs.put(context, "pp_app_config", "pp_geoarea_detect_limit", appConfigResponse.getDetectLimit());
			AppConfigPrefs.put(context, "pp_app_config", "pp_geoarea_polygon_enable", appConfigResponse.getPolygonEnable());
			// Derived flag: a detect limit of 0 stores false, and a limit of 5 stores true.
			AppConfigPrefs.put(context, "pp_app_config", "pp_geoarea_detect_limit_enable", appConfigResponse.getDetectLimit() > 0);
			result = true;

		} catch (final Exception e) {
			LocationEventSender.reportError(appContext, ExceptionUtils.toErrorInfo(e));
			result = false;
		}
		return result;
	}
}
