/*
 * Camera preview built on SurfaceView: createSurfaceView prepares the surface, setPreviewDisplay
 * forwards its holder to the CameraController given at construction, and setMediaOverlay sets its
 * layering.
 */
package com.sybevia.android.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * SurfaceView を使ったカメラプレビュー機能を提供します。
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
class SurfaceCameraPreview implements CameraPreview {

	private CameraController controller;

	public SurfaceCameraPreview(CameraController controller) {
		this.controller = controller;
	}

	@Override
	public SurfaceView createSurfaceView(Context context) {
		final SurfaceView surface = new SurfaceView(context);
		final SurfaceHolder holder = surface.getHolder();
		// Push-buffer type lets the camera feed frames straight into the surface on older platform
		// levels.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surface.setKeepScreenOn(true);
		surface.setWillNotDraw(true);
		return surface;
	}

	@Override
	public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
		controller.setPreviewDisplay(holder);
	}

	@Override
	public void setMediaOverlay(SurfaceView surface) {
		// Places this surface above another SurfaceView in the same window, while keeping it
		// behind the window itself.
		surface.setZOrderMediaOverlay(true);
	}

}
