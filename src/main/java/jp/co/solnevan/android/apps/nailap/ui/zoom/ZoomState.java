package jp.co.solnevan.android.apps.nailap.ui.zoom;

import java.util.Observable;

/**
 * Zoom and pan shared by the view and the touch listeners. Setters only mark a change; callers
 * must call notifyObservers to get a redraw.
 */
public final class ZoomState extends Observable {

	private float zoom = 1.0f;
	private float maxZoom = 2.0f;
	/**
	 * Pan is the image point shown at the view centre, as a fraction of the image size; 0.5 is the
	 * middle. It is not clamped here.
	 */
	private float panX = 0.5f, panY = 0.5f;	// Pan position

	/**
	 * 現在設定されているズームの割合を取得する。
	 * 
	 * @return ズームの割合
	 */
	public float getZoom() {
		return this.zoom;
	}

	/**
	 * アスペクト比の比を考慮した横方向の拡大率を返却する。
	 * 現在の拡大率を限度とする。
	 * 
	 * @param aspectQuotient 画像と表示領域のアスペクト比の比
	 * @return 横方向の拡大率
	 */
	public float getScaledZoom(final float aspectQuotient) {
		// Example: an aspectQuotient of 2 gives zoom, and 0.5 gives zoom * 0.5.
		return Math.min(this.zoom, this.zoom * aspectQuotient);
	}

	/**
	 * 横方向の現在位置を取得する
	 * @return 現在位置
	 */
	public float getPanX() {
		return this.panX;
	}

	public float getInverseScaledZoom(final float aspectQuotient) {
		return Math.min(this.zoom, this.zoom / aspectQuotient);
	}

	/**
	 * 縦方向の現在位置を取得する
	 *
	 * @return 現在位置
	 */
	public float getPanY() {
		return this.panY;
	}

	/**
	 * 拡大率を設定する。
	 * 1.0から最大の拡大率までの範囲に収める。
	 *
	 * @param zoom 設定する拡大率
	 */
	public void setZoom(final float zoom) {
		// The check runs before clamping. The stored value is kept in [1, maxZoom], e.g. 3 becomes
		// 2 with the default maximum. A maximum below 1 yields 1.
		if (zoom != this.zoom) {
			this.zoom = Math.max(Math.min(zoom, this.maxZoom), 1F);
			setChanged();
		}
	}

	/**
	 * 最大拡大率を設定する。
	 * 
	 * @param maxZoom 最大拡大率
	 */
	public void setMaxZoom(final float maxZoom) {
		// The current zoom is not re-clamped to the new maximum.
		this.maxZoom = maxZoom;
	}

	/**
	 * 横方向のパン位置を設定する。
	 * 
	 * @param panX パン位置
	 */
	public void setPanX(final float panX) {
		if (panX != this.panX) {
			this.panX = panX;
			setChanged();
		}
	}

	/**
	 * 縦方向のパン位置を設定する。
	 *
	 * @param panY パン位置
	 */
	public void setPanY(final float panY) {
		if (panY != this.panY) {
			this.panY = panY;
			setChanged();
		}
	}
	
}
