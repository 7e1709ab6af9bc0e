/*
 * Hosts a SurfaceView made by the CameraPreview that CameraPreviewFactory picks, with an optional
 * overlay above it, and drives a CameraController through the surface's lifecycle. surfaceCreated
 * hands the holder to the controller and starts the preview when resumePreview is set, and
 * surfaceDestroyed releases the camera. startPreview begins previewing only once a display holder
 * is known. onLayout sizes the surface to cover the whole view at the preview's aspect ratio.
 * takePicture decodes the JPEG and lets a PictureListener decide whether the preview resumes.
 */
package com.sybevia.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Shows the camera preview with an optional overlay view above it, and takes pictures.
 * The content of a {@link CameraActivity} must hold one, with the id {@code R.id.camera}.
 */
public class CameraView extends FrameLayout implements SurfaceHolder.Callback {

	/**
	 * Receives a picture taken by {@link CameraView#takePicture(PictureListener)}.
	 */
	public interface PictureListener {
		/**
		 * @return true when the picture was taken over, false to go on with the preview
		 */
		boolean onPictureTaken(Bitmap picture);
	}

	private final CameraController controller;

	private final CameraPreview preview;

	private final SurfaceView surface;

	private View overlayView;

	private boolean previewAlignCenter = true;

	/**
	 * Tells surfaceCreated whether to restart the preview; only a PictureListener that keeps a
	 * picture clears it.
	 */
	private boolean resumePreview = true;

	public CameraView(Context context) {
		this(context, null);
	}

	public CameraView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		controller = new CameraController(context);
		preview = CameraPreviewFactory.createPreview(controller);
		surface = preview.createSurfaceView(context);
		surface.getHolder().addCallback(this);
		// The surface is added first, so an overlay added later draws above it.
		addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setOverlayView(View view) {
		if (overlayView != null) {
			removeView(overlayView);
		}
		overlayView = view;
		if (view != null) {
			// A SurfaceView overlay is also passed to the preview, which may set it up as a media
			// overlay; the legacy preview ignores it.
			if (view instanceof SurfaceView) {
				preview.setMediaOverlay((SurfaceView) view);
			}
			addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	public void setPreviewAlignCenter(boolean alignCenter) {
		previewAlignCenter = alignCenter;
		requestLayout();
	}

	public CameraController getCameraHelper() {
		return controller;
	}

	public boolean shouldResumePreview() {
		return resumePreview;
	}

	public void startPreview() {
		resumePreview = true;
		try {
			controller.open();
			// Without a holder yet, the camera is only opened; surfaceCreated calls startPreview
			// again once the surface exists, since resumePreview was just set.
			if (controller.hasDisplay()) {
				preview.setPreviewDisplay(surface.getHolder());
				controller.startPreview();
			}
		} catch (IOException e) {
			Log.w("CameraView", "Failed to start the preview", e);
		} catch (RuntimeException e) {
			Log.w("CameraView", "The camera can't be opened", e);
		}
		requestLayout();
	}

	public void stopPreview() {
		// Set so the camera comes back at the next surfaceCreated.
		resumePreview = true;
		controller.release();
	}

	/**
	 * Takes a picture and hands it to the callback; the preview goes on unless the callback
	 * takes the picture over.
	 */
	public void takePicture(final PictureListener callback) {
		controller.takePicture(new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {
				Bitmap picture = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
				// A failed decode counts as not taken, so the listener is not called and the
				// preview restarts.
				boolean taken = picture != null && callback.onPictureTaken(picture);
				resumePreview = !taken;
				if (!taken) {
					controller.startPreview();
				}
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		final int width = right - left;
		final int height = bottom - top;
		int previewWidth = width;
		int previewHeight = height;
		final Camera.Size size = controller.getPreviewSize();
		if (size != null && size.width > 0 && size.height > 0) {
			// A rotation of 90 or 270 turns the preview sideways, so its width and height swap.
			final boolean portrait = controller.getPictureRotation() % 180 != 0;
			final int w = portrait ? size.height : size.width;
			final int h = portrait ? size.width : size.height;
			// Fills the view, cutting off what runs past it.
			if (width * h > height * w) {
				previewHeight = width * h / w;
			} else {
				previewWidth = height * w / h;
			}
		}
		// Without centring, the surface sits at the top-left, so the overflow is cut on the right
		// and bottom only.
		final int x = previewAlignCenter ? (width - previewWidth) / 2 : 0;
		final int y = previewAlignCenter ? (height - previewHeight) / 2 : 0;
		surface.layout(x, y, x + previewWidth, y + previewHeight);
		if (overlayView != null) {
			// The overlay always covers the view itself, not the enlarged preview.
			overlayView.layout(0, 0, width, height);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			controller.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.w("CameraView", "Failed to set the preview display", e);
		}
		if (resumePreview) {
			startPreview();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Frees the camera when the surface goes; resumePreview is kept for the next
		// surfaceCreated.
		controller.release();
	}
}
