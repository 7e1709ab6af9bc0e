/*
 * Shows a square crop frame. onSizeChanged computes the largest centered square that fits the
 * view, and onDraw shades everything outside it with half-transparent black, then strokes its
 * outline in white. getSquareRect returns the live Rect in this view's pixels, which changes when
 * the size does.
 */
package jp.co.solnevan.android.apps.nailap.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import jp.co.solnevan.android.apps.nailap.R;

/**
 * 写真の切り抜き範囲を表示するView．
 */
public final class PhotoCaptureView extends View {
	private final Rect squareRect = new Rect();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int overlayColor = Color.parseColor("#80000000");

	/**
	 * {@link PhotoCaptureView}を初期化します。
	 * @param context {@link Context}
	 */
	public PhotoCaptureView(Context context) {
		super(context);
		initPaint();
	}

	
	/**
	 * {@link PhotoCaptureView}を初期化します。
	 * @param context {@link Context}
	 * @param attrs {@link AttributeSet}
	 */
	public PhotoCaptureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initPaint();
	}
	

	/**
	 * {@link PhotoCaptureView}を初期化します。
	 * @param context {@link Context}
	 * @param attrs {@link AttributeSet}
	 * @param defStyle デフォルトスタイルID
	 */
	public PhotoCaptureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}
	
	/**
	 * 四角形の描画設定を初期化します。
	 */
	private void initPaint() {
		// Paintの初期化
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.capture_rect_stroke_width));
	}
	
	/**
	 * 写真を切り抜く範囲を表す四角を取得します。
	 * @return {@link Rect}
	 */
	public Rect getSquareRect() {
		return squareRect;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// 四角の外側をオーバーレイで塗りつぶす
		canvas.save();
		// DIFFERENCE clipping removes the square from the drawable area, so drawColor fills only
		// the surrounding overlay.
		canvas.clipRect(squareRect, Region.Op.DIFFERENCE);
		canvas.drawColor(overlayColor);
		canvas.restore();
		
		// 四角を描画
		canvas.save();
		canvas.drawRect(squareRect, paint);
		canvas.restore();
		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// 表示サイズに合わせて、スクエアサイズを算出
		final int size = Math.min(w, h);
		// For a positive size the test reduces to w > h, and size * h / size is h. A 1080x720 view
		// gives a 720px square from x 180 to 900. When size is 0 both products are 0, so only the
		// else branch, which guards the division, can see it.
		if (w * size > h * size) {
			final int squareSize = size * h / size;
			squareRect.left = (w - squareSize) / 2;
			squareRect.top = 0;
			squareRect.right = (w + squareSize) / 2;
			squareRect.bottom = h;
		} else {
			// Portrait or square views use the full width: a 720x1080 view gives a square from y
			// 180 to 900. A zero size leaves an empty rect at mid-height.
			final int squareSize = size == 0 ? 0 : size * w / size;
			squareRect.left = 0;
			squareRect.top = (h - squareSize) / 2;
			squareRect.right = w;
			squareRect.bottom = (h + squareSize) / 2;
		}
	}	

}
