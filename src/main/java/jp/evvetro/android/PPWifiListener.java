/*
 * Unpacks a Wi-Fi broadcast and routes it to one of six empty hooks. The hook is chosen first by
 * the class of the visit object and then by the kind string, so a subclass overrides only the
 * hooks it needs.
 */
package jp.evvetro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base of an app receiver for Wi-Fi events. The SDK broadcasts ACTION to the app's package with
 * the event kind in EXTRA_KIND and a PPWifiVisit or PPWifiTagVisit in EXTRA_VISIT.
 */
public abstract class PPWifiListener extends BroadcastReceiver {

	public static final String ACTION = "jp.evvetro.android.PP_WIFI_ACTION";

	public static final String EXTRA_KIND = "pp_kind";

	public static final String EXTRA_VISIT = "pp_visit";

	public void onWifiArrive(Context context, PPWifiVisit visit) {
	}

	public void onWifiDepart(Context context, PPWifiVisit visit) {
	}

	public void onWifiSighting(Context context, PPWifiVisit visit) {
	}

	public void onWifiTagArrive(Context context, PPWifiTagVisit visit) {
	}

	public void onWifiTagDepart(Context context, PPWifiTagVisit visit) {
	}

	public void onWifiTagSighting(Context context, PPWifiTagVisit visit) {
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// A missing extra, or an object of any other class, fails both instanceof tests and the
		// broadcast is dropped.
		final Object visit = intent.getSerializableExtra(EXTRA_VISIT);
		// String.valueOf turns a missing kind into the text "null", which falls through to the
		// sighting hook.
		final String kind = String.valueOf(intent.getStringExtra(EXTRA_KIND));
		if (visit instanceof PPWifiVisit) {
			final PPWifiVisit v = (PPWifiVisit) visit;
			if ("arrive".equals(kind)) {
				onWifiArrive(context, v);
			} else if ("depart".equals(kind)) {
				onWifiDepart(context, v);
			} else {
				// Every kind other than "arrive" or "depart" lands here, not only an explicit
				// sighting.
				onWifiSighting(context, v);
			}
		} else if (visit instanceof PPWifiTagVisit) {
			final PPWifiTagVisit v = (PPWifiTagVisit) visit;
			if ("arrive".equals(kind)) {
				onWifiTagArrive(context, v);
			} else if ("depart".equals(kind)) {
				onWifiTagDepart(context, v);
			} else {
				onWifiTagSighting(context, v);
			}
		}
	}
}
