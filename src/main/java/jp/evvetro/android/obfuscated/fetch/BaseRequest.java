/*
 * Shared base for the fetch requests. The constructor keeps the Context in a static field and
 * reads appKey and uuid from CredentialStore. It also creates a single static NetworkManager on
 * first use, and every subclass instance reuses it. Subclasses call hasValidToken to decide
 * whether fresh credentials are needed, then addAuthHeaders to fill this instance's header lists
 * before sending through apiClient. Because appContext and apiClient are static, they are shared
 * across all request types.
 */
package jp.evvetro.android.obfuscated.fetch;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import jp.evvetro.android.obfuscated.file.DateUtils;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.core.CredentialStore;
import jp.evvetro.android.obfuscated.network.NetworkManager;
import jp.evvetro.android.obfuscated.network.S3Signer;

/**
 * APIリクエストの基底クラス
 *
 */
public abstract class BaseRequest {

	/**
	 * Only touched through setEndpoint and getEndpoint.
	 */
	private String endpoint;

	/**
	 * 各リクエストクラスのコンストラクタで保存するContext。nullが渡された場合は前回の値を保持する。
	 */
	protected static Context appContext;

	/**
	 * TokenRequest appends its JSON body here. Each instance starts with an empty list.
	 */
	protected ArrayList<String> requestBody;

	public String requestUrl;

	protected ArrayList<Pair<String, String>> headers;

	/**
	 * Stays null unless addAuthHeaders runs with needsHead true. GeoAreaListRequest hands it to
	 * sendRequest.
	 */
	protected ArrayList<Pair<String, String>> headHeaders;

	public String appKey;

	protected static NetworkManager apiClient;

	protected String uuid;

	/**
	 * appKey and uuid are read on every construction, so they reflect the credential store at that
	 * moment. apiClient is built from whatever appContext holds when the first instance is
	 * created.
	 */
	public BaseRequest(final Context context) {
		if (context != null) {
			appContext = context;
		}
		appKey = CredentialStore.getInstance(appContext).appKey;

		requestBody = new ArrayList<String>();
		headers = new ArrayList<Pair<String, String>>();

		uuid = CredentialStore.getInstance(appContext).getUuid();

		if (apiClient == null) {
			apiClient = NetworkManager.getInstance(appContext);
		}
	}

	/**
	 * Needs all three credential strings to be non-empty. An unparsable expiration falls back to
	 * 0, which makes the remaining time negative, so the token is treated as invalid.
	 */
	protected static boolean hasValidToken() {

		// 取得済みのトークンが揃っていて、有効期限まで10分以上ある場合のみ有効とみなす
		CredentialStore store = CredentialStore.getInstance(appContext);
		if (!TextUtils.isEmpty(store.accessKeyId)
				&& !TextUtils.isEmpty(store.secretAccessKey)
				&& !TextUtils.isEmpty(store.sessionToken)) {
			long currentTime = 0;
			long expireMilliseconds;

			String expiration = store.expiration;
			try {
				expireMilliseconds = DateUtils.parseToMillis(expiration, "yyyy-MM-dd'T'HH:mm:ss'Z'");
			} catch (final Exception e) {
				e.getLocalizedMessage();
				expireMilliseconds = 0;
				Logger.logWarn();
			}
			try {
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				currentTime = calendar.getTime().getTime();
			} catch (final Exception e) {
				e.getLocalizedMessage();
				Logger.logWarn();
			}
			// Example: expiry at 09:15Z with the current time at 09:00Z leaves 900000 ms, which is
			// valid. Expiry at 09:05Z leaves 300000 ms, which is invalid.
			if (expireMilliseconds - currentTime >= 600000L) {
				return true;
			}
		}

		return false;
	}

	protected final void setEndpoint(final String endpoint) {
		this.endpoint = endpoint;
	}

	/**
	 * Signs the request with the stored credentials for the given subdirectory and file. Headers
	 * are appended, not replaced, so each instance should call this once.
	 */
	protected final void addAuthHeaders(final String subDirPrefix, final String filename, final boolean needsHead) {
		CredentialStore cs = CredentialStore.getInstance(appContext);
		String accessKeyId = cs.accessKeyId;
		String secretAccessKey = cs.secretAccessKey;
		String sessionToken = cs.sessionToken;

		// One date string serves both header sets, so GET and HEAD send the same Date value.
		String dateStr = DateUtils.formatCurrentDate();
		String secret = S3Signer.signRequest(appContext, appKey, subDirPrefix, filename,
				accessKeyId, secretAccessKey, sessionToken, "GET");

		headers.add(new Pair("Authorization", "AWS " + accessKeyId + ":" + secret));
		headers.add(new Pair("x-amz-security-token", sessionToken));
		headers.add(new Pair("Date", dateStr));
		headers.add(new Pair("Cache-Control", "no-cache, no-store"));

		// HEAD needs its own signature because the HTTP method is one of the inputs passed to
		// signRequest.
		if (needsHead) {
			headHeaders = new ArrayList<Pair<String, String>>();
			secret = S3Signer.signRequest(appContext, appKey, subDirPrefix, filename,
					accessKeyId, secretAccessKey, sessionToken, "HEAD");

			headHeaders.add(new Pair("Authorization", "AWS " + accessKeyId + ":" + secret));
			headHeaders.add(new Pair("x-amz-security-token", sessionToken));
			headHeaders.add(new Pair("Date", dateStr));
			headHeaders.add(new Pair("Cache-Control", "no-cache, no-store"));
		}

	}

	protected final String getEndpoint() {
		return endpoint;
	}

}
