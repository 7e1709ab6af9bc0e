/*
 * Wraps one android.hardware.Camera for CameraView. open creates the camera lazily and sets its
 * display orientation, and setPreviewDisplay remembers the holder and hands it to an open camera.
 * startPreview, stopPreview and takePicture keep the previewing flag in step. release stops the
 * preview, frees the camera and nulls it, so the next open reopens it. While no camera is open,
 * the calls that touch it do nothing or return null.
 */
package com.sybevia.android.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Opens, previews, shoots with and releases the back camera.
 */
public class CameraController {

	private final Context context;

	/**
	 * Camera id 0 is used both to open the camera and to read its CameraInfo in
	 * getPictureRotation.
	 */
	private final int cameraId = 0;

	private Camera camera;

	private SurfaceHolder display;

	private boolean previewing;

	public CameraController(Context context) {
		this.context = context;
	}

	void open() {
		if (camera == null) {
			camera = Camera.open(cameraId);
			// The orientation follows the display rotation at open time; a later turn of the
			// display is not applied here.
			camera.setDisplayOrientation(getPictureRotation());
		}
	}

	public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
		display = holder;
		if (camera != null) {
			camera.setPreviewDisplay(holder);
		}
	}

	boolean hasDisplay() {
		return display != null;
	}

	void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	void stopPreview() {
		if (camera != null) {
			camera.stopPreview();
			previewing = false;
		}
	}

	void release() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	boolean isPreviewing() {
		return previewing;
	}

	Camera.Size getPreviewSize() {
		return camera == null ? null : camera.getParameters().getPreviewSize();
	}

	void takePicture(Camera.PictureCallback jpeg) {
		if (camera != null) {
			// Cleared before shooting because the camera stops its preview to take the picture;
			// the caller restarts it.
			previewing = false;
			camera.takePicture(null, null, jpeg);
		}
	}

	/**
	 * Returns the clockwise rotation in degrees that turns the camera's image upright on the
	 * display as it is turned now.
	 */
	public int getPictureRotation() {
		final Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		final int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		// Sensor orientation minus display rotation, wrapped into 0..359: a sensor at 90 with the
		// display at 270 gives (90-270+360)%360 = 180.
		return (info.orientation - degrees + 360) % 360;
	}
}
