/*
 * Obtains temporary storage credentials from the token API. They are stored both in
 * CredentialPrefs and in the in-memory CredentialStore that hasValidToken and addAuthHeaders read.
 * requestToken skips the network entirely while the current token is still valid. Otherwise it
 * sends a JSON body with the OS, package name, app key and uuid. Status 2000 saves the four
 * credential values and may trigger a remote stop with the returned state; 9999 triggers a remote
 * stop with -1; any other status fails.
 */
package jp.evvetro.android.obfuscated.fetch;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.control.RemoteStopper;
import jp.evvetro.android.obfuscated.error.ExceptionUtils;
import jp.evvetro.android.obfuscated.file.DeviceInfo;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.core.CredentialStore;
import jp.evvetro.android.obfuscated.network.S3Signer;
import jp.evvetro.android.obfuscated.json.JsonUtils;
import jp.evvetro.android.obfuscated.prefs.CredentialPrefs;
import jp.evvetro.android.obfuscated.dispatch.LocationEventSender;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API「認証」呼び出しリクエスト
 *
 */
public final class TokenRequest extends BaseRequest {

	public TokenRequest(final Context context) {
		super(context);
	}

	/**
	 * Hands the state to a new RemoteStopper together with the shared static appContext.
	 */
	private static void handleRemoteStop(final int state) {
		new RemoteStopper().stop(appContext, state);
	}

	/**
	 * TOKENの有効期限をチェックし、期限切れの場合のみトークン発行APIをコールする。
	 *
	 * @return 成功/失敗
	 */
	public final boolean requestToken() {
		// Starting at true means a still-valid token returns success without any request.
		boolean result = true;

		if (!hasValidToken()) {

			// 認証APIからトークンを取得

			requestUrl = S3Signer.buildApiUrl("gettoken/");

			String strJsonRequestBody;

			try {
				// リクエストボディ部の作成
				JSONObject jsonObjBody = new JSONObject();
				jsonObjBody.put("os", "android");
				jsonObjBody.put("app", DeviceInfo.getAppPackageName(appContext));
				jsonObjBody.put("app_key", appKey);
				jsonObjBody.put("uuid", CredentialStore.getInstance(appContext).getUuid());
				strJsonRequestBody = jsonObjBody.toString(4);
				// If building the body throws, the error is logged and the request is still sent
				// with requestBody as it stands.
				requestBody.add(strJsonRequestBody); // API request body

			} catch (final JSONException e) {
				e.getMessage();
				e.fillInStackTrace();
				Logger.logError();
			} catch (final Exception e) {
				e.getMessage();
				e.fillInStackTrace();
				Logger.logError();
			}

			try {
				// API コール
				String responseData = apiClient.sendRequest(null, requestBody, requestUrl, null, null);

				HashMap<String, String> mapResponse = new HashMap<String, String>();

				if (!TextUtils.isEmpty(responseData)) {
					mapResponse = JsonUtils.parseResponse(new JSONObject(responseData));
				}

				// 認証APIから取得したトークンの保存
				int iStatusCode = 0;
				String statusCode = null;

				// A missing or non-numeric status code leaves iStatusCode at 0, which takes the
				// failure branch.
				if (!TextUtils.isEmpty(mapResponse.get("status_code"))) {
					statusCode = mapResponse.get("status_code");
					try {
						iStatusCode = Integer.parseInt(statusCode);
					} catch (final NumberFormatException e) {
						iStatusCode = 0;
					}
				}

				if (2000 == iStatusCode) {

					String access_key_id = mapResponse.get("access_key_id");
					String secret_access_key = mapResponse.get("secret_access_key");
					String session_token = mapResponse.get("session_token");
					String expiration = mapResponse.get("expiration");

					// The in-memory store is updated too, so hasValidToken in any later request
					// sees the new token at once.
					CredentialPrefs.put(appContext, "access_key_id", access_key_id);
					CredentialPrefs.put(appContext, "secret_access_key", secret_access_key);
					CredentialPrefs.put(appContext, "session_token", session_token);
					CredentialPrefs.put(appContext, "expiration", expiration);

					CredentialStore credentialStore = CredentialStore.getInstance(appContext);
					credentialStore.accessKeyId = mapResponse.get("access_key_id");
					credentialStore.secretAccessKey = mapResponse.get("secret_access_key");
					credentialStore.sessionToken = mapResponse.get("session_token");
					credentialStore.expiration = mapResponse.get("expiration");

					// リモートストップの場合は停止処理
					final String remoteStopString = mapResponse.get("remote_stop");
					if (!TextUtils.isEmpty(remoteStopString)) {
						// A non-numeric remote_stop makes Integer.valueOf throw. The generic catch
						// then returns false, even though the credentials were already saved.
						handleRemoteStop(Integer.valueOf(remoteStopString));
					}

					// authentication is successful.
					result = true;

					String logMessage = "正常終了:" + mapResponse.get("access_key_id") + ", "
							+ mapResponse.get("secret_access_key") + "," + mapResponse.get("session_token") + ", "
							+ mapResponse.get("expiration") + ", " + mapResponse.get("remote_stop");
					Logger.logInfo();
				} else if (9999 == iStatusCode) {
					// The credentials are left untouched in this branch.
					handleRemoteStop(-1);

					result = false;
				} else {
					String logMessage = "異常終了 statusCode:" + mapResponse.get("status_code") + ", Message:"
							+ mapResponse.get("message");
					Logger.logInfo();

					result = false;
				}

			} catch (final JSONException e) {
				String str = "JSONException" + e.getMessage();
				Logger.logError();
				result = false;
			} catch (final NullPointerException e) {
				String str = "NullPointerException" + e.getMessage();
				Logger.logError();
				LocationEventSender.reportError(appContext, ExceptionUtils.toErrorInfo(e));
				result = false;
			} catch (final IOException e) {
				LocationEventSender.reportError(appContext, ExceptionUtils.toErrorInfo(e));
				result = false;
			} catch (final Exception e) {
				LocationEventSender.reportError(appContext, ExceptionUtils.toErrorInfo(e));
				result = false;
			}
		}
		return result;
	}

}
