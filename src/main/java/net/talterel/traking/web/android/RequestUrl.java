/*
 * Holds a base URL and a map of query parameters and joins them into a string. build requires a
 * base URL, while buildParamsOnly emits only the key=value pairs. Both base URLs are fixed when
 * the class loads, from the configured domains.
 */
package net.talterel.traking.web.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RequestUrl implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	public static final String browserBaseUrl = "https://"
			+ net.talterel.traking.web.android.config.Setting.browserDomain
					.getValue()
			+ "/app/";

	public static final String socketBaseUrl = "https://"
			+ net.talterel.traking.web.android.config.Setting.socketDomain
					.getValue()
			+ "/app/";

	public RequestUrl() {
		url = null;
		params = new HashMap<String, String>();
	}

	public RequestUrl(String theUrl) {
		url = null;
		params = new HashMap<String, String>();
		url = theUrl;
	}

	public static final String getUdid(Context context) {
		return net.talterel.traking.web.android.util.DeviceIdentifier
				.getDeviceId(context);
	}

	/**
	 * If the base already has a "?" past its first character, "&" is appended, otherwise "?"; an
	 * empty base gets no separator. Each pair is followed by "&", and the last one is deleted. For
	 * example, {a=1,b=2} on ".../app/x" gives ".../app/x?a=1&b=2", in HashMap order. Nothing is
	 * encoded here.
	 */
	private String appendParams(String string) {
		StringBuffer buffer = new StringBuffer(string);
		if (params.size() > 0) {
			if (string != null && string.length() > 0) {
				if (string.indexOf("?") > 0) {
					buffer.append("&");
				} else {
					buffer.append("?");
				}
			}
			Iterator<String> itr = params.keySet().iterator();
			for (; itr.hasNext();) {
				String key = (String) itr.next();
				buffer.append(key);
				buffer.append("=");
				buffer.append(params.get(key));
				buffer.append("&");
			}
			int start = buffer.length() - 1;
			buffer.delete(start, start + 1);
		}
		return buffer.toString();
	}

	public final String build() {
		if (url == null)
			throw new RuntimeException("URLの入力がありません");
		else
			return appendParams(url);
	}

	/**
	 * Null or empty values are silently dropped, and repeating a key replaces the earlier value.
	 */
	public final void addParam(String key, String value) {
		if (value != null && value.length() > 0)
			params.put(key, value);
	}

	public final String buildParamsOnly() {
		return appendParams("");
	}

	private String url = null;
	private Map<String, String> params = null;
}
