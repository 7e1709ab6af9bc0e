/*
 * Deprecated transparent surface meant to sit above the camera preview, since its pixel format is
 * transparent and it is ordered as a media overlay. Its surface callbacks drive a polling thread
 * that only sleeps in 100 ms steps: surfaceCreated starts it and surfaceDestroyed ends it by
 * clearing the shared pollThread field.
 */
package com.sybevia.android.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

@TargetApi(5)
@Deprecated
public class DefaultOverlayView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	private Thread pollThread;

	public DefaultOverlayView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initSurface(context);
	}

	public DefaultOverlayView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initSurface(context);
	}

	public DefaultOverlayView(final Context context) {
		super(context);
		initSurface(context);
	}

	private void initSurface(final Context context) {
		final SurfaceHolder holder = getHolder();
		holder.setFormat(PixelFormat.TRANSPARENT);
		setZOrderMediaOverlay(true);
	}

	public void run() {
		// A thread keeps looping only while it is still the one stored in pollThread, so clearing
		// or replacing the field stops it within about 100 ms; interrupts are ignored.
		while (pollThread != null && pollThread == Thread.currentThread()) {
			try {
				Thread.sleep(100);
			} catch (final InterruptedException e) {
			}
		}
	}

	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
	}

	public void surfaceCreated(final SurfaceHolder holder) {
		pollThread = new Thread(this);
		pollThread.start();
	}

	public void surfaceDestroyed(final SurfaceHolder holder) {
		pollThread = null;
	}

}
