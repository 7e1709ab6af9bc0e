package jp.co.solnevan.android.apps.nailap.preferences;

import android.app.Activity;
import android.view.View;

/**
 * Shows a list or, while it loads, a progress view in its place. The progress view is the one
 * given to {@link #init(int, int)}, else the view with id android:id/progress, if the screen has
 * one.
 */
public final class ListLoadingHelper {

    private final Activity activity;
    private int listId;
    private int progressId = android.R.id.progress;

    public ListLoadingHelper(Activity activity) {
        this.activity = activity;
    }

    public void init(int listId) {
        this.listId = listId;
    }

    public void init(int listId, int progressId) {
        this.listId = listId;
        this.progressId = progressId;
    }

    /** false shows the progress view in the list's place, true shows the list. */
    public void setLoaded(boolean loaded) {
        View list = activity.findViewById(listId);
        View progress = activity.findViewById(progressId);
        if (list != null) {
            list.setVisibility(loaded || progress == null ? View.VISIBLE : View.INVISIBLE);
        }
        if (progress != null) {
            progress.setVisibility(loaded ? View.GONE : View.VISIBLE);
        }
    }
}
