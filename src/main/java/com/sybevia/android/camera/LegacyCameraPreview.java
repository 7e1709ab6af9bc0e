/*
 * Plain CameraPreview: it makes a push-buffer SurfaceView, forwards the holder to the
 * CameraController, and ignores media overlays.
 */
package com.sybevia.android.camera;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Camera preview for platforms before API 5, which have no media overlay.
 */
class LegacyCameraPreview implements CameraPreview {

	private CameraController controller;

	LegacyCameraPreview(CameraController controller) {
		this.controller = controller;
	}

	@Override
	public SurfaceView createSurfaceView(Context context) {
		final SurfaceView surface = new SurfaceView(context);
		// Push buffers let the camera write preview frames straight to the surface, as older
		// platforms need for a camera preview.
		surface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		return surface;
	}

	@Override
	public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
		controller.setPreviewDisplay(holder);
	}

	@Override
	public void setMediaOverlay(SurfaceView surface) {
	}
}
