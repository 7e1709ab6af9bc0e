/*
 * Turns a geo-area broadcast into a call on one of two abstract hooks. Before the call, each tag
 * of the carried area is linked back to the result that holds it.
 */
package jp.evvetro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base of an app receiver for geo-area results. The SDK broadcasts ACTION_AT or ACTION_LEFT to
 * the app's package with the PPGeoAreaResult in EXTRA_RESULT.
 */
public abstract class PPGeoAreaListener extends BroadcastReceiver {

	public static final String ACTION_AT = "jp.evvetro.android.PP_GEO_AREA_AT";

	public static final String ACTION_LEFT = "jp.evvetro.android.PP_GEO_AREA_LEFT";

	public static final String EXTRA_RESULT = "pp_geo_area_result";

	public abstract void onGeoAreaAt(Context context, PPGeoAreaResult result);

	public abstract void onGeoAreaLeft(Context context, PPGeoAreaResult result);

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Setting the class loader before the read lets the result and its nested area subclass be
		// unparcelled.
		intent.setExtrasClassLoader(PPGeoAreaResult.class.getClassLoader());
		final PPGeoAreaResult result = intent.getParcelableExtra(EXTRA_RESULT);
		// A broadcast without the result extra is ignored.
		if (result == null) {
			return;
		}
		if (result.getPpGeoArea() != null) {
			for (PPGeoAreaTag tag : result.getPpGeoArea().getTags()) {
				tag.setParentGeoAreaResult(result);
			}
		}
		if (ACTION_AT.equals(intent.getAction())) {
			onGeoAreaAt(context, result);
		} else if (ACTION_LEFT.equals(intent.getAction())) {
			onGeoAreaLeft(context, result);
		}
	}
}
