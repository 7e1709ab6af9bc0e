/*
 * In referrer open mode, opens the start URL in the browser and then records the "OpenedBrowser"
 * flag. sendReferrer builds the referrer request and sends it synchronously on the calling thread.
 */
package net.talterel.traking.web.android;

import android.content.Context;
import android.content.SharedPreferences;

import net.talterel.traking.web.android.util.Prefs;

public class ReferrerTracker extends TrackerBase {
	public final void handleOpen(Context context) {
		if(isBrowserSetTo(context, OpenMode.referrer)){
			super.redirect(context);
			// 最後にフラグを立てとく
			SharedPreferences preferences = Prefs.getPreferences(context);
			preferences.edit().putBoolean("OpenedBrowser", true).commit();
		}
	}

	public final void sendReferrer(Context context) {
		RequestUrl __url = createReferrerRequest(context);
		ApiClient apiClient = new ApiClient(context);
		apiClient.send(__url);
	}
}
