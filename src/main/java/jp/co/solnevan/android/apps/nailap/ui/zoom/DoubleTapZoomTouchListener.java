/*
 * Adds double-tap zoom to the inherited pinch and pan handling. Each double tap multiplies the
 * shared scale by 1.2 and writes it to the ZoomState, which clamps it and notifies observers. Call
 * initGestureDetector before any touch arrives.
 */
package jp.co.solnevan.android.apps.nailap.ui.zoom;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class DoubleTapZoomTouchListener extends ZoomTouchListener {
	
	private GestureDetector gestureDetector;
	
	/**
	 * 現在の拡大率を設定する。
	 * 
	 * @param scale 設定する拡大率
	 */
	public void setScale(final float scale) {
		this.scale = scale;
	}

	public void initGestureDetector(final Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// ダブルタップ時のズーム処理
				scale *= 1.2f;
				zoomState.setZoom(scale);
				zoomState.notifyObservers();
				return true;
			}
		});
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The base handler's later ACTION_UP copies the clamped zoom back into scale, so further
		// 1.2x steps start from the limit.
		gestureDetector.onTouchEvent(event);
		return super.onTouch(v, event);
	}

}
