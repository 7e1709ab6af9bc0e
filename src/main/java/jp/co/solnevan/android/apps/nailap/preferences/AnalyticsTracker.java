package jp.co.solnevan.android.apps.nailap.preferences;

import android.content.Context;
import android.util.Log;

/**
 * Records the app's analytics events and screen views. There is no analytics service, so each
 * one goes to the log under the tag "Analytics".
 */
public final class AnalyticsTracker {

    private static final String TAG = "Analytics";

    private static AnalyticsTracker instance;

    private AnalyticsTracker() {
    }

    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /** One event; the label may be null. */
    public void trackEvent(String category, String action, String label, long value) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }

    /** One screen view, by the screen's name. */
    public void trackScreen(String name) {
        Log.i(TAG, "screen " + name);
    }
}
