/*
 * Hosts a full-screen, screen-on camera layout that must contain a CameraView with the library's
 * camera id. It ties that view's preview to the activity lifecycle: the preview stops on pause and
 * restarts on resume only when the view reports it should.
 */
package com.sybevia.android.camera;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class CameraActivity extends Activity {

	private CameraView cameraView;

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// Runs after every setContentView, so a layout without the view fails at once with a
		// RuntimeException instead of failing later in onResume.
		cameraView = (CameraView) findViewById(R.id.camera);
		if (cameraView == null) {
			throw new RuntimeException("Your content must have a CameraView whose id attribute is 'com.sybevia.android.camera.R.id.camera'");
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Integer.parseInt(Build.VERSION.SDK) < 8) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	protected void onPause() {
		if (cameraView != null) {
			cameraView.stopPreview();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (cameraView != null) {
			if (cameraView.shouldResumePreview()) {
				cameraView.startPreview();
			}
		}
	}

}
