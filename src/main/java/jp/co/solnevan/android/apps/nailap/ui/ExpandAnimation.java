/*
 * Grows a view's height over a set duration by rewriting its layout height on every frame and
 * requesting layout, the same way as the collapse animation but casting after the addition.
 */
package jp.co.solnevan.android.apps.nailap.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 拡大アニメーション.
 */
public final class ExpandAnimation extends Animation {

    /** View */
    private final View view;

    /** 開始サイズ */
    private final int startHeight;

    /** 終了サイズ */
    private final int endHeight;

    /**
     * コンストラクタ.
     * @param v View
     * @param startH 開始サイズ
     * @param endH 終了サイズ
     * @param forDuration アニメーション時間
     */
    public ExpandAnimation(final View v, final int startH, final int endH, final int forDuration) {
        this.view = v;
        this.startHeight = startH;
        this.endHeight = endH;
        setDuration(forDuration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        // With startHeight 50 and endHeight 200 at interpolatedTime 0.25, 50 + 150 × 0.25 = 87.5
        // truncates to 87; at 1.0 the height reaches 200 exactly.
        int newHeight = (int) (startHeight + ((endHeight - startHeight) * interpolatedTime));
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(final int width, final int height,
            final int parentWidth, final int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean willChangeBounds() {
        // Returning true tells the animation framework that the view's bounds change during the
        // run.
        return true;
    }
}
