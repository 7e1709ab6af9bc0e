/*
 * Draws one green bar that fills the padded area upward from the bottom in proportion to value /
 * max. onSizeChanged computes the padded rectangle and sets the colour, and onDraw only reads
 * them, so before the first size change the rectangle is empty and nothing shows. Both setters
 * store their value and invalidate so the view redraws.
 */
package jp.co.solnevan.android.apps.nailap.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 息のメーターを表示するView．
 */
public final class BreathMeterView extends View {
	private float max = 32767.0F;
	private float value;
	private final Rect drawingRect = new Rect();
	private final RectF meterRect = new RectF();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * {@link BreathMeterView}を初期化します。
	 * @param context {@link Context}
	 */
	public BreathMeterView(Context context) {
		super(context);
	}

	
	/**
	 * {@link BreathMeterView}を初期化します。
	 * @param context {@link Context}
	 * @param attrs {@link AttributeSet}
	 */
	public BreathMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	/**
	 * {@link BreathMeterView}を初期化します。
	 * @param context {@link Context}
	 * @param attrs {@link AttributeSet}
	 * @param defStyle デフォルトスタイルID
	 */
	public BreathMeterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * 設定されている最大値
	 * @return 最大値
	 */
	public float getMax() {
		return max;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// 値を描画
		canvas.save();
		// The top of the fill is the bottom minus the value's share of the height, clamped at the
		// meter's top so values above max fill the whole bar. With a 200px meter and value = max /
		// 4, the top sits 50px above the bottom.
		final float top = Math.max(meterRect.bottom - value / max * meterRect.height(), meterRect.top);
		canvas.drawRect(meterRect.left, top, meterRect.right, meterRect.bottom, paint);
		canvas.restore();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// 設定
		paint.setColor(Color.GREEN);
		
		// 表示位置を算出
		getDrawingRect(drawingRect);
		meterRect.left = drawingRect.left + getPaddingLeft();
		meterRect.top = drawingRect.top + getPaddingTop();
		meterRect.right = drawingRect.right - getPaddingRight();
		meterRect.bottom = drawingRect.bottom - getPaddingBottom();
	}	
	
	public void setMax(float max) {
		this.max = max;
		invalidate();
	}

	public void setValue(float value, float displayLimitValue) {
		this.value = value;
		invalidate();
	}
}
