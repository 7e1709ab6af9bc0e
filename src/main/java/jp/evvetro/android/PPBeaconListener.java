/*
 * Unpacks a beacon broadcast and routes it to one of six empty hooks. The hook is chosen first by
 * the class of the visit object and then by the kind string, so a subclass overrides only the
 * hooks it needs and the rest do nothing.
 */
package jp.evvetro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base of an app receiver for beacon events. The SDK broadcasts ACTION to the app's package with
 * the event kind in EXTRA_KIND and a PPiBeaconVisit or PPiBeaconTagVisit in EXTRA_VISIT.
 */
public abstract class PPBeaconListener extends BroadcastReceiver {

	public static final String ACTION = "jp.evvetro.android.PP_BEACON_ACTION";

	public static final String EXTRA_KIND = "pp_kind";

	public static final String EXTRA_VISIT = "pp_visit";

	public void onBeaconArrive(Context context, PPiBeaconVisit visit) {
	}

	public void onBeaconDepart(Context context, PPiBeaconVisit visit) {
	}

	public void onBeaconSighting(Context context, PPiBeaconVisit visit) {
	}

	public void onBeaconTagArrive(Context context, PPiBeaconTagVisit visit) {
	}

	public void onBeaconTagDepart(Context context, PPiBeaconTagVisit visit) {
	}

	public void onBeaconTagSighting(Context context, PPiBeaconTagVisit visit) {
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// A missing extra, or an object of any other class, fails both instanceof tests and the
		// broadcast is dropped without a call.
		final Object visit = intent.getSerializableExtra(EXTRA_VISIT);
		// String.valueOf turns a missing kind into the text "null", which matches neither "arrive"
		// nor "depart" and so is routed as a sighting.
		final String kind = String.valueOf(intent.getStringExtra(EXTRA_KIND));
		if (visit instanceof PPiBeaconVisit) {
			final PPiBeaconVisit v = (PPiBeaconVisit) visit;
			if ("arrive".equals(kind)) {
				onBeaconArrive(context, v);
			} else if ("depart".equals(kind)) {
				onBeaconDepart(context, v);
			} else {
				// Every kind other than "arrive" or "depart" lands here, not only an explicit
				// sighting.
				onBeaconSighting(context, v);
			}
		} else if (visit instanceof PPiBeaconTagVisit) {
			final PPiBeaconTagVisit v = (PPiBeaconTagVisit) visit;
			if ("arrive".equals(kind)) {
				onBeaconTagArrive(context, v);
			} else if ("depart".equals(kind)) {
				onBeaconTagDepart(context, v);
			} else {
				onBeaconTagSighting(context, v);
			}
		}
	}
}
