package jp.co.solnevan.android.apps.nailap.ui.zoom;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns one-finger drags into pan changes and two-finger pinches into zoom changes on a ZoomState.
 * The state must be set before touches arrive.
 */
public class ZoomTouchListener implements View.OnTouchListener {

	protected ZoomState zoomState;

	private enum TouchMode { PAN, ZOOM }

	private TouchMode touchMode = TouchMode.ZOOM;
	private float lastX, lastY; // Remember last touch position for panning
	private float startSpacing; // Remember starting spacing between two fingers for pinch operation
	/**
	 * Zoom at the start of the current pinch. A pinch applies scale * spacing / startSpacing, e.g.
	 * 1.5 * 300 / 200 = 2.25, which ZoomState then clamps (to 2.0 by default).
	 */
	float scale = 1.0f;			// Remember current zoom scale (valid for ACTION_UP)

	/**
	 * 1本目と2本目の指の間隔を取得する
	 *
	 * @param event タッチの状態
	 * @return 指の間隔 (ピクセル単位)
	 */
	private static float spacing(final MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(Math.pow(x, 2.0) + Math.pow(y, 2.0));
	}

	/**
	 * ACTION_POINTER_DOWN/ACTION_POINTER_UPイベントの対象となったポインタのインデックスを取得する
	 *
	 * @param motionEvent モーション
	 * @return ポインタのインデックス (それ以外のイベントでは0)
	 */
	private static int getActionPointerIndex(final MotionEvent motionEvent) {
		int returnIndex = 0;

		switch (motionEvent.getActionMasked()) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				returnIndex = motionEvent.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		}

		return returnIndex;
	}

	/**
	 * 拡縮対象のズーム状態を設定し、拡大率を初期化する。
	 *
	 * @param zoomState タッチで拡縮するズーム状態
	 */
	public void setZoomState(final ZoomState zoomState) {
		this.zoomState = zoomState;
		this.scale = 1.0f;
	}

	/**
	 * 画像へのアクションに応じて、拡大率、パン位置を更新する
	 *
	 * @param v　タッチされたView
	 * @param event タッチの状態
	 * @return 常にtrue
	 */
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		// The mode is chosen again on every event from the current pointer count.
		if (event.getPointerCount() > 1) {
			touchMode = TouchMode.ZOOM; // Multi touch
		} else { touchMode = TouchMode.PAN; }

		// Outside pointer down and up this is 0, so moves and pans follow the first pointer.
		int index = getActionPointerIndex(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				lastX = event.getX(index);
				lastY = event.getY(index);
				// Spacing is taken when the second finger lands, so the pinch ratio starts near 1.
				if (event.getPointerCount() > 1) {
					startSpacing = spacing(event);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float x, y;
				x = event.getX(index);
				y = event.getY(index);
				if (touchMode == TouchMode.ZOOM) { // Pinch zoom
					this.zoomState.setZoom(this.scale * spacing(event) / startSpacing);
					this.zoomState.notifyObservers();
				} else { // Panning
					// Drag as a fraction of the view size, e.g. 50 px in a 500 px wide view is
					// 0.1. Subtracting it moves the image with the finger.
					float panX = (x - lastX) / v.getWidth();
					float panY = (y - lastY) / v.getHeight();
					// スライド幅が一定以内である場合のみパンを許可
					if (Math.abs(panX) <= 0.1f && Math.abs(panY) <= 0.1f) {
						this.zoomState.setPanX(this.zoomState.getPanX() - panX);
						this.zoomState.setPanY(this.zoomState.getPanY() - panY);
						this.zoomState.notifyObservers();
					}
				}
				// Updated even when the pan was dropped, so the next delta is measured from here.
				lastX = x;
				lastY = y;
				break;
			case MotionEvent.ACTION_POINTER_UP: // 指を1本離した場合
			case MotionEvent.ACTION_UP: // タッチ操作を終了した場合
				// 最終的なズーム率 (スケーリング率) を更新する
				this.scale = this.zoomState.getZoom();
				break;
		}
		return true;
	}

}
