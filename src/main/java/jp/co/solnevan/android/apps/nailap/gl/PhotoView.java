/*
 * A GL surface view that owns one PhotoRenderer on an OpenGL ES 2.0 context. It forwards capture,
 * brightness and saturation requests through queueEvent, so each request runs on the GL thread in
 * the order it was made.
 */
package jp.co.solnevan.android.apps.nailap.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public final class PhotoView extends GLSurfaceView {

	PhotoRenderer renderer;

	OnCaptureListener captureListener;

	public PhotoView(Context context) {
		super(context);
		setup(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	private void setup(Context context) {
		// This must run before setRenderer, because GLSurfaceView does not accept a client version
		// change after a renderer is set.
		setEGLContextClientVersion(2);
		renderer = new PhotoRenderer(context);
		setRenderer(renderer);
	}

	public void capture() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// The listener is read when the event runs, not when capture is called. If none
				// has been set, requestCapture throws on the GL thread.
				renderer.requestCapture(captureListener);
			}
		});
	}

	public void setBrightness(final float brightness) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.setBrightness(brightness);
			}
		});
	}

	public void setOnCaptureListener(OnCaptureListener listener) {
		captureListener = listener;
	}

	public void setSaturation(final float saturation) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.setSaturation(saturation);
			}
		});
	}

	public interface OnCaptureListener {
		void onCapture(Bitmap bitmap);
	}
}
