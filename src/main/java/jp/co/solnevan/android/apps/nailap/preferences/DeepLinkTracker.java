package jp.co.solnevan.android.apps.nailap.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Records the link that opened the app, as an analytics event "DeepLink" with the link's scheme
 * and the link itself.
 */
public final class DeepLinkTracker {

    private DeepLinkTracker() {
    }

    public static void track(Context context, Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data != null) {
            AnalyticsTracker.getInstance(context).trackEvent("DeepLink", data.getScheme(), data.toString(), 1);
        }
    }
}
