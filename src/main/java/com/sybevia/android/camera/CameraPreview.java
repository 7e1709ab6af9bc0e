package com.sybevia.android.camera;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The view that shows the camera preview, made for the platform's level.
 */
interface CameraPreview {

	SurfaceView createSurfaceView(Context context);

	void setPreviewDisplay(SurfaceHolder holder) throws IOException;

	void setMediaOverlay(SurfaceView surface);
}
