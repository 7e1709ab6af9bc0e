/*
 * Runs one HTTP request through Spring's RestTemplate on an AsyncTask background thread and hands
 * the resulting ResponseEntity to a registered callback on the UI thread. The constructor fixes
 * method, URL, parameters and response type; execute then runs doInBackground, which calls
 * exchange, and onPostExecute passes the result to deliverResult. Every instance shares one static
 * HttpClient, so its connection-pool limits apply to all tasks at once. The callback should be
 * registered before the task finishes, otherwise the result is silently dropped.
 */
package jp.co.solnevan.android.apps.nailap.network;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * POST/GET リクエストタスクです.
 */
public final class HttpRequestTask<T> extends AsyncTask<String, Integer, ResponseEntity<T>> {

	/**
	 * Built once when the class loads and reused by every task; each exchange only wraps it in a
	 * new request factory.
	 */
	private static final HttpClient sharedHttpClient = createHttpClient();

	private final HttpMethod method;
	private final Map<String, ?> params;
	private final Class<T> responseType;
	private final String url;
	/**
	 * Not final because it is set after construction; reads and writes are both guarded by
	 * synchronizing on this task.
	 */
	private ResponseCallback<T> callback;

	/**
	 * コンストラクタです.
	 * 
	 * これを POJO のように使いまわすべきかは、ちょっと疑問です。
	 * 理由は、パラメータが変わらなくても *URL* は変わる可能性が高いから.
	 * 
	 * @param method
	 *            HTTPメソッド
	 * @param url
	 *            HTTPアドレス (NOTE: {@link java.net.URI#URI(String)} が絶対URIでも相対URIでも受け付けるから構わないが、
	 *            必ずしもHTTPとは限らない)
	 * @param params
	 *            パラメータ
	 * @param responseType
	 *            レスポンスデータの格納型
	 */
	public HttpRequestTask(HttpMethod method, String url,
			Map<String, ?> params, Class<T> responseType) {
		this.method = method;
		this.url = url;
		this.params = params;
		this.responseType = responseType;
	}

	/**
	 * Connections time out after 10 s, reads after 30 s, and a request waits up to 30 s for a
	 * pooled connection. The pool allows at most 2 connections in total and per route, so a third
	 * concurrent task blocks until one frees up.
	 */
	private static HttpClient createHttpClient() {
		HttpParams clientParams = new BasicHttpParams();
		
		HttpProtocolParams.setVersion(clientParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(clientParams, "UTF-8");

		HttpConnectionParams.setStaleCheckingEnabled(clientParams, false);
		HttpConnectionParams.setConnectionTimeout(clientParams, 10 * 1000);
		HttpConnectionParams.setSoTimeout(clientParams, 30 * 1000);
		HttpConnectionParams.setSocketBufferSize(clientParams, 8192);
		HttpConnectionParams.setTcpNoDelay(clientParams, true);
		
		HttpClientParams.setRedirecting(clientParams, true);
		
		ConnManagerParams.setMaxConnectionsPerRoute(clientParams, new ConnPerRouteBean(2));
		ConnManagerParams.setMaxTotalConnections(clientParams, 2);
		ConnManagerParams.setTimeout(clientParams, 30 * 1000);
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Maps the plain http and https schemes to their default ports 80 and 443.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(clientParams,
				schemeRegistry);
		
		return new DefaultHttpClient(connectionManager, clientParams);
	}

	/**
	 * レスポンス受け取りコールバックを登録します.
	 * 
	 * onPostExecte いつ呼ばれるか正確にわからないので (不完全。そんなことないかも？)、
	 * 安全にスレッドコンテキスト呼び出しするためにsyncします.
	 * 
	 * @param callback
	 *            コールバック
	 * 
	 * @return 自分自信 (Builderパターン)
	 */
	public HttpRequestTask<T> setCallback(ResponseCallback<T> callback) {
		synchronized (this) {
			this.callback = callback;
			return this;
		}
	}

	protected ResponseEntity<T> exchange(String... uris) {

		// The false argument skips the default message converters, so only the converters added
		// below are used, in the order they are added.
		RestTemplate client = new RestTemplate(false, new HttpComponentsClientHttpRequestFactory(sharedHttpClient));
		HttpEntity<?> requestEntity;
		HttpHeaders requestHeader = new HttpHeaders();
		ResponseEntity<T> response = null;
		String requestUrl = null;
		URI requestUri = null;
		MappingJacksonHttpMessageConverter jsonConverter = new MappingJacksonHttpMessageConverter();
		ObjectMapper jsonMapper = jsonConverter.getObjectMapper();
		// Annotations are ignored and unknown JSON fields do not cause a failure, so extra server
		// fields are tolerated.
		jsonMapper.configure(
				DeserializationConfig.Feature.USE_ANNOTATIONS, false);
		jsonMapper.configure(
				DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);
		// POST and PUT send params as the request body. A MultiValueMap can be written by the form
		// converter, and the other converters are tried after it.
		if (HttpMethod.POST.compareTo(method) == 0
				|| HttpMethod.PUT.compareTo(method) == 0) {
			client.getMessageConverters().add(new FormHttpMessageConverter());
			client.getMessageConverters().add(jsonConverter);
			client.getMessageConverters().add(new StringHttpMessageConverter());
			requestUrl = this.url;
			if (params != null) {
				requestEntity = new HttpEntity<Object>(params, requestHeader);
			} else {
				requestEntity = new HttpEntity<Object>(requestHeader);
			}

		} else {
			// Every other method asks for JSON and moves params into the query string instead of a
			// body.
			requestHeader.setAccept(Collections
					.singletonList(new MediaType("application", "json")));
			client.getMessageConverters().add(jsonConverter);
			requestEntity = new HttpEntity<Object>(requestHeader);

			StringBuffer uriBuilder = new StringBuffer();
			if (params != null) {
				for (Map.Entry<String, ?> param : params.entrySet()) {
					if (uriBuilder.length() > 0) {
						uriBuilder.append('&');
					} else {
						uriBuilder.append('?');
					}
					uriBuilder.append(encodeQueryPart(param.getKey())).append('=');
					if (param.getValue() != null) {
						uriBuilder.append(encodeQueryPart(param.getValue().toString()));
					}
				}
			}
			uriBuilder.insert(0, this.url);
			requestUrl = uriBuilder.toString();
			// Passing a URI rather than a String keeps RestTemplate from treating it as a template
			// and encoding the already-encoded query a second time. Bad syntax throws
			// IllegalArgumentException here, outside the try block.
			requestUri = URI.create(requestUrl);
		}
		try {
			if (requestUri != null) {
				response = client.exchange(requestUri, method, requestEntity, this.responseType);
			} else {
				response = client.exchange(requestUrl, method, requestEntity, this.responseType);
			}
		} catch (HttpStatusCodeException ex) {
			response = new ResponseEntity<T>(ex.getStatusCode());
		} catch (RestClientException ex) {
			// 何もしない
		}

		return response;

	}

	private static String encodeQueryPart(String value) {
		try {
			// URLEncoder turns a space into "+", so it is rewritten to "%20", for example "a b"
			// becomes "a%20b". A literal plus is already "%2B" and is left unchanged.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * UIスレッドでコールバックのdeliverResultを呼び出します.
	 * 
	 * @param result
	 *            {@link ResponseEntity} オブジェクト.
	 */
	protected void deliverResult(ResponseEntity<T> result) {
		// Shares the lock with setCallback, so the callback is read consistently; with no callback
		// the result is discarded.
		synchronized (this) {
			if (callback != null) {
				callback.deliverResult(result);
			}
		}
	}

	@Override
	protected ResponseEntity<T> doInBackground(String... uris) {
		// Runs on the worker thread; the execute arguments are passed through to exchange.
		return exchange(uris);
	}

	@Override
	protected void onPostExecute(ResponseEntity<T> result) {
		// Runs on the UI thread after doInBackground returns.
		deliverResult(result);
	}

	/**
	 * 受け取り側のコールバック.
	 * 
	 * <p>
	 * 本来は 各レスポンス種別ごとに callback も持っているほうが、処理しやすいけど・・とりあえず
	 * </p>
	 * 
	 * @param <T>
	 *            受け取ったデータの格納型
	 */
	public interface ResponseCallback<T> {

		/**
		 * 受け取ったデータやHTTPステータスコード等を状態提示するResultを受け取るコールバック.
		 * 
		 * @param response
		 *            受け取ったレスポンス
		 */
		void deliverResult(ResponseEntity<T> response);
	}
}
