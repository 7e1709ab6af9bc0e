package jp.co.solnevan.android.apps.nailap.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * 何もしないタッチリスナー.
 *
 */
public final class NoOpTouchListener implements View.OnTouchListener {

    /**
     * {@inheritDoc}
     */
    public boolean onTouch(final View v, final MotionEvent event) {
        // イベントは消費しない
        return false;
    }

}
