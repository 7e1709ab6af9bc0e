package jp.co.solnevan.android.apps.nailap.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;

import org.springframework.http.HttpMethod;
import org.springframework.util.MultiValueMap;

/**
 * API通信タスクのファクトリークラスです.
 */
public final class ApiRequestFactory {

	private final Context appContext;

	/**
	 * インスタンスを生成します.
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public ApiRequestFactory(Context context) {
		this.appContext = context.getApplicationContext();
	}

	/**
	 * デバッガブルモードの場合は staging サーバーを返します.
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public static String getServerHost(Context context) {
		return isDebuggable(context)
				? context.getString(R.string.nailap_server_staging)
				: context.getString(R.string.nailap_server_release);
	}

	/**
	 * API リクエストURLを構築します.
	 * 
	 * @param context
	 *            コンテキスト
	 * @param url
	 *            URL
	 * @return urlをURIに変換して、絶対URIだったら(RFC2396)、そのまま、そうじゃなかったら、APIサーバーのドメイン名をつけて返す。
	 * @throws IllegalArgumentException
	 *             引数のURI文字列構文にミスがあった。
	 */
	public static String buildApiUrl(Context context, String url)
			throws IllegalArgumentException {
		try {
			URI requestUri = new URI(url);

			if (requestUri.isAbsolute()) {
				return url;
			} else {
				return "http://" + getServerHost(context) + "/api" + url;
			}
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * ベースURIを指定してAPIリクエストのURLを構築します.
	 * 
	 * @param context
	 *            コンテキスト
	 * @param base
	 *            ベースURI
	 * @param url
	 *            URL
	 * @return URLが絶対URLの場合はそのまま、それ以外は、 ベースURIにホストとAPIパス(/api)をつけて返す。
	 * @throws IllegalArgumentException
	 *             引数のURI文字列構文にミスがあった。
	 */
	public static String buildApiUrlWithBase(Context context, String base,
			String url) throws IllegalArgumentException {
		try {
			URI requestUri = new URI(url);

			if (requestUri.isAbsolute()) {
				return url;
			} else {
				return base + getServerHost(context) + "/api" + url;
			}
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * MD5ハッシュを16進文字列で返します.
	 * 
	 * @param text
	 *            入力値
	 * @return ハッシュ
	 */
	public static String md5Hex(String text) {
		try {
			StringBuffer buf = new StringBuffer();
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = md.digest(text.getBytes());

			for (int ch : bytes) {
				String str = Integer.toHexString((ch & 0xFF));
				if (str.length() < 2) {
					buf.append('0');
				}
				buf.append(str);
			}
			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * API バージョンパラメータを補完します.
	 * 
	 * @param params
	 *            リクエストパラメータ
	 */
	private void addApiVersionToMap(LinkedHashMap<String, Object> params) {
		if (params.get("api_ver") == null) {
			params.put("api_ver", appContext.getString(R.string.nailap_server_api_version));
		}
	}

	/**
	 * API バージョンパラメータを補完します.
	 * 
	 * @param params
	 *            リクエストパラメータ
	 */
	private void addApiVersionToMultiMap(MultiValueMap<String, Object> params) {
		if (params.getFirst("api_ver") == null) {
			params.add("api_ver", appContext.getString(R.string.nailap_server_api_version));
		}
	}

	/**
	 * APIサーバ認証に必要なパラメータを自動的に補完します. (NailapAPI 認証でのみ使用)
	 * 
	 * <ul>
	 * <li>送信者情報のパラメータ (sender)</li>
	 * <li>タイムスタンプ (time)</li>
	 * <li>MD5認証の http-header (token)</li>
	 * <li>サーバーAPIバージョン (api_ver)</li>
	 * </ul>
	 * 
	 * @param params
	 *            リクエストパラメータ
	 */
	@SuppressWarnings("unchecked")
	private void addAuthParams(MultiValueMap<String, Object> params) {
		String uuid = null;
		String sender = null;

		Object senderObject = params.getFirst("sender");
		if (senderObject == null) {
			AppPreferences pref = new AppPreferences(appContext);

			/* NailapUserId > TwitterName > FacebookId */
			sender = pref.getNailapUserId();
			String mainAccount = pref.getMainAccount();
			if (TextUtils.isEmpty(sender)) {
				/* Main account */
				if (!TextUtils.isEmpty(mainAccount)) {

					if (mainAccount.equals("TW")) {
						sender = pref.getTwitterUserName();
					} else if (mainAccount
							.equals("FB")) {
						sender = pref.getFacebookUserId();
					} else {
						// TODO エラー発生させたほうが良いかも？
						sender = null;
					}
				} else {
					/* MainAccountが存在しない場合は、ひとまずTWとする */
					sender = pref.getTwitterUserName();
				}
			}

			if (sender != null) {
				params.add("sender", sender);
			}
		} else {
			sender = senderObject.toString();
		}

		Object uuidObject = params.getFirst("uuid");
		if (uuidObject != null) {
			uuid = uuidObject.toString();
		}

		Long currentTime = System.currentTimeMillis() / 1000;
		String time = String.valueOf(currentTime);

		String md5Source = appContext.getString(R.string.nailap_token_format,
				appContext.getString(R.string.nailap_token_secret),
				uuid != null ? uuid : sender, time);

		params.add("time", time);
		params.add("token", md5Hex(md5Source));

		addApiVersionToMultiMap(params);
	}

	/**
	 * 現在有効なパッケージが debuggable かを判定します.
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public static boolean isDebuggable(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
			return ((ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE);

		} catch (PackageManager.NameNotFoundException e) {

			// ここにくるのはおかしいけど、とりあえず
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * GETメソッドで 通信するための {@link HttpRequestTask} を返します.
	 * 
	 * <p>
	 * url には ApiServer からのパス部分、または絶対URLを指定してください.
	 * パラメータ付きのアクセスには、
	 * {@link ApiRequestFactory#newGetRequestWithParams(String, Map, Class)} を呼び出してください
	 * </p>
	 * 
	 * @param url
	 *            パスまたは絶対URL
	 * @param responseType
	 *            レスポンスデータの型
	 * @return HTTP通信タスク
	 */
	public <T> HttpRequestTask<T> newGetRequest(String url, Class<T> responseType) {
		return newGetRequestWithParams(buildApiUrl(appContext, url), null, responseType);
	}

	/**
	 * GETメソッドでクエリー内容を URL に置き換えて通信する {@link HttpRequestTask} を返します.
	 * 
	 * <p>
	 * パラメータが LinkedHashMap の場合、api_ver だけを自動補完します.
	 * </p>
	 * 
	 * @param url
	 *            パスまたは絶対URL
	 * @param params
	 *            URLクエリーパラメータ
	 * @param responseType
	 *            レスポンスの型
	 * @return HTTP通信タスク
	 */
	public <T> HttpRequestTask<T> newGetRequestWithParams(String url,
			Map<String, ?> params, Class<T> responseType) {

		if ((params != null) && (params instanceof LinkedHashMap<?, ?>)) {
			@SuppressWarnings("unchecked")
			LinkedHashMap<String, Object> realParams = (LinkedHashMap<String, Object>) params;
			addApiVersionToMap(realParams);
		}

		return new HttpRequestTask<T>(HttpMethod.GET,
				buildApiUrl(appContext, url), params, responseType);
	}

	/**
	 * POSTメソッドで 通信するための {@link HttpRequestTask} を返します.
	 * 
	 * <p>
	 * パラメータが MultiValueMap の場合、api_ver, sender, time, token パラメータを自動補完します. <br>
	 * sender と api_ver は、指定した場合そっちが優先されます.<br>
	 * しかし、sender に相当する値(IDとか名前)が TWかFBの設定に基づくため、ログインしていない場合は
	 * sender が 自動補完できません.
	 * </p>
	 * 
	 * <p>
	 * url には ApiServer からのパス部分、または絶対URLを指定してください.
	 * </p>
	 * 
	 * @param url
	 *            パス
	 * @param params
	 *            リクエストパラメータ
	 * @param responseType
	 *            レスポンスの型
	 * @return HTTP通信タスク
	 */
	public <T> HttpRequestTask<T> newPostRequest(String url,
			Map<String, ?> params, Class<T> responseType) {
		if ((params != null) && (params instanceof MultiValueMap<?, ?>)) {
			@SuppressWarnings("unchecked")
			MultiValueMap<String, Object> realParams = (MultiValueMap<String, Object>) params;
			addAuthParams(realParams);
		}

		// すべて HTTPS
		return new HttpRequestTask<T>(HttpMethod.POST, buildApiUrlWithBase(appContext, "https://", url),
				params, responseType);
	}
}
