/*
 * Darkens a view's background while it is pressed and restores it on release, cancel or outside
 * touch, leaving the event unconsumed so that normal click handling still runs.
 */
package jp.co.solnevan.android.apps.nailap.ui;

import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * 押下時の色を変更するタッチリスナー.
 *
 */
public final class PressTintTouchListener implements View.OnTouchListener {

    /**
     * {@inheritDoc}
     */
    public boolean onTouch(final View v, final MotionEvent event) {
        // 背景に色のフィルターをかける
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // 押し始め
                Drawable bg = v.getBackground();
                if (bg != null) {
                    // LightingColorFilter multiplies each channel by 0xCC/0xFF, so a channel of
                    // 255 becomes 204, about 80 percent; the add color is zero. Views without a
                    // background are left alone.
                    bg.setColorFilter(new LightingColorFilter(0xFFCCCCCC, 0x00000000));
                }
                break;
            }
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // 戻った
                Drawable bg = v.getBackground();
                if (bg != null) {
                    bg.clearColorFilter();
                }
                break;
            }
        }
        // 背景に色のフィルターをかけるのみで他にイベント操作なし
        return false;
    }

}
