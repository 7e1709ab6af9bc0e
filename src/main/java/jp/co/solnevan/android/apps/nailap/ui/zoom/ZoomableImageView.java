/*
 * Draws a Bitmap scaled and panned by the ZoomState it observes. Any notifyObservers after a
 * change triggers invalidate, and onDraw then maps the visible part of the image into the view.
 * The image-to-view aspect quotient is recomputed on each layout and each setImage. drawImage uses
 * it so that zoom 1 with pan 0.5 fits the whole image inside the view, letterboxed on one axis.
 */
package jp.co.solnevan.android.apps.nailap.ui.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

public class ZoomableImageView extends View implements Observer {

	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private float aspectRatio; // aspect ratio of image divided by aspect ratio of view
	private final Rect srcRect = new Rect();
	private final Rect dstRect = new Rect();

	private ZoomState zoomState;
	private Bitmap image;

	public ZoomableImageView(Context context) {
		super(context);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void updateAspectRatio() {
		if (image != null) {
			aspectRatio = (((float) image.getWidth()) / image.getHeight())
					/ (((float) getWidth()) / getHeight());
		}
	}

	public void drawImage(Canvas canvas) {
		if (image != null && zoomState != null && !image.isRecycled()) {

			final int bitmapWidth = getWidth();
			final int bitmapHeight = getHeight();
			final int imageWidth = image.getWidth();
			final int imageHeight = image.getHeight();

			final float panX = zoomState.getPanX();
			final float panY = zoomState.getPanY();
			// These are view pixels per image pixel on each axis. The aspect quotient lowers zoom
			// only on the axis where the image is relatively shorter, so zoomX and zoomY come out
			// equal and scaling stays uniform.
			final float zoomX = zoomState.getScaledZoom(aspectRatio) * bitmapWidth / imageWidth;
			final float zoomY = zoomState.getInverseScaledZoom(aspectRatio) * bitmapHeight / imageHeight;

			// Setup source and destination rectangles
			this.srcRect.left = (int) (panX * imageWidth - bitmapWidth / (zoomX * 2));
			this.srcRect.top = (int) (panY * imageHeight - bitmapHeight / (zoomY * 2));
			this.srcRect.right = (int) (this.srcRect.left + bitmapWidth / zoomX);
			this.srcRect.bottom = (int) (this.srcRect.top + bitmapHeight / zoomY);
			this.dstRect.left = 0;
			this.dstRect.top = 0;
			this.dstRect.right = getWidth();
			this.dstRect.bottom = getHeight();

			// Adjust source rectangle so that it fits within the source image.
			if (this.srcRect.left < 0) {
				// Clipping the source to the image pulls the matching destination edge inward by
				// the clipped pixels times the scale.
				this.dstRect.left += -this.srcRect.left * zoomX;
				this.srcRect.left = 0;
			}
			if (this.srcRect.right > imageWidth) {
				this.dstRect.right -= (this.srcRect.right - imageWidth) * zoomX;
				this.srcRect.right = imageWidth;
			}
			if (this.srcRect.top < 0) {
				// Example: a 200x100 image in a 100x100 view at zoom 1 and pan 0.5 gives scale
				// 0.5. Source rows -50..150 become 0..100, and destination rows shrink to 25..75.
				this.dstRect.top += -this.srcRect.top * zoomY;
				this.srcRect.top = 0;
			}
			if (this.srcRect.bottom > imageHeight) {
				this.dstRect.bottom -= (this.srcRect.bottom - imageHeight) * zoomY;
				this.srcRect.bottom = imageHeight;
			}

			canvas.drawBitmap(image, this.srcRect, this.dstRect, this.paint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		drawImage(canvas);
		canvas.restore();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Recomputed here because the quotient depends on the view's width and height.
		updateAspectRatio();
	}

	public void setImage(Bitmap bitmap) {
		this.image = bitmap;
		updateAspectRatio();
		invalidate();
	}

	public final void setZoomState(ZoomState state) {
		// Unregisters from the previous state so that its changes stop redrawing this view.
		if (zoomState != null) {
			zoomState.deleteObserver(this);
		}
		zoomState = state;
		zoomState.addObserver(this);
		invalidate();
	}

	/**
	 * notifyObservers reaches this only after a setter marked the state changed, so storing an
	 * equal value causes no redraw.
	 */
	@Override public void update(Observable observable, Object data) {
		invalidate();
	}

}
