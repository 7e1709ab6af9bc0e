/*
 * Shared base for trackers. It builds start and referrer requests through ApiClient and opens URLs
 * in an external viewer. isBrowserSetTo compares the stored "blowser" value with an OpenMode, and
 * redirect opens a start request that carries the stored redirect URL.
 */
package net.talterel.traking.web.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import net.talterel.traking.web.android.tracking.Action;
import net.talterel.traking.web.android.tracking.ParamKey;
import net.talterel.traking.web.android.tracking.TrackType;
import net.talterel.traking.web.android.util.Logger;
import net.talterel.traking.web.android.util.Prefs;
import net.talterel.traking.web.android.util.UrlCodec;

public abstract class TrackerBase {
	protected static enum OpenMode {
		referrer, activity, activityAndForce;

		private OpenMode() {
		}
	}

	private void openBrowser(Context context, String __url) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(__url));
		// Required because the context may not be an Activity, e.g. the receiver's context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	protected final void openRequestUrl(Context context, String redirectUrl) {
		openBrowser(context, createStartRequest(
				context, redirectUrl).build());
	}

	/**
	 * valueOf throws on a missing value or on a name that isn't a constant. That is logged, and
	 * the result is false.
	 */
	protected final boolean isBrowserSetTo(Context context, OpenMode openMode) {
		boolean flag = false;
		try {
			flag = OpenMode.valueOf(Prefs.getStringParam(context, ParamKey.blowser)).equals(openMode);
		} catch (Exception e) {
			Logger.error(ParamKey.blowser.getKey(), "値が設定されていないか不正な値です", e);
		}
		return flag;
	}

	/**
	 * "u", "a" and "r" go in unencoded; "r" is present only for a non-null redirect URL. The
	 * result is a virgin/start request.
	 */
	protected final RequestUrl createStartRequest(Context context, String redirectUrl) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("u", RequestUrl.getUdid(context));
		params.put("a",
				Prefs.getStringParam(context, ParamKey.AccessCode));
		if (redirectUrl != null)
			params.put("r", redirectUrl);
		ApiClient apiClient = new ApiClient(context);
		return apiClient
				.createRequest(TrackType.virgin, Action.start, params);
	}

	protected final void redirect(Context context) {
		openRequestUrl(context, Prefs.getStringParam(context, ParamKey.RedirectUrl));
	}

	/**
	 * The stored Mark is encoded before being sent as "mk" on a referrer/start request.
	 */
	protected final RequestUrl createReferrerRequest(Context context) {
		SharedPreferences preferences = Prefs
				.getPreferences(context);
		Map<String, String> params = new HashMap<String, String>();
		params.put("u", RequestUrl.getUdid(context));
		params.put("mk", UrlCodec.encode(preferences.getString("Mark", "")));
		ApiClient apiClient = new ApiClient(context);
		return apiClient.createRequest(TrackType.referrer, Action.start, params);
	}

}
