/*
 * Draws a photo through native GL code. When the surface is created, it decodes a cached file and
 * hands the bitmap to native code. Each surface change records the size, and each frame passes the
 * current brightness and saturation. A capture reads the current surface into a new bitmap on the
 * GL thread. The Handler, built with no arguments, then delivers the bitmap on the looper of the
 * thread that created this renderer.
 */
package jp.co.solnevan.android.apps.nailap.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class PhotoRenderer implements GLSurfaceView.Renderer {

	private final Context context;

	/**
	 * Last size given to onSurfaceChanged. It stays 0 until then, so a capture before the first
	 * change produces no bitmap.
	 */
	private int surfaceWidth;

	private int surfaceHeight;

	private float brightness;

	private float saturation;

	private final Handler handler = new Handler();

	public PhotoRenderer(Context context) {
		this.context = context;
	}

	/**
	 * GLのスレッドから描画結果の画像を取得する。
	 * <p>幅か高さが0以下の場合はnullを返す。</p>
	 */
	private static Bitmap captureBitmap(int width, int height) {
		Bitmap bitmap = null;
		if (width > 0 && height > 0) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			JniBridge.nativeCapture(bitmap);
		}

		return bitmap;
	}

	/**
	 * 指定された数値で、明度を設定する。
	 * @param brightness 明度
	 */
	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}

	/**
	 * 指定された数値で、彩度を設定する。
	 * @param saturation 彩度
	 */
	public void setSaturation(float saturation) {
		this.saturation = saturation;
	}

	/* GLSurfaceView
	 * ****************************************************** */

	void requestCapture(final PhotoView.OnCaptureListener listener) throws IllegalArgumentException {
		if (listener == null) {
			throw new IllegalArgumentException("OnCaptureListener must not be null.");
		}

		final Bitmap bitmap = captureBitmap(surfaceWidth, surfaceHeight);
		// A null bitmap means the surface has no size yet, and the listener is not called at all.
		if (bitmap != null) {
			// Posting moves the listener call off the GL thread and onto the handler's thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onCapture(bitmap);
				}
			});
		}
	}

	/* Renderer
	 * ****************************************************** */

	@Override
	public void onDrawFrame(GL10 gl) {
		JniBridge.nativeOnDrawFrame(brightness, saturation);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The size is stored before the native call so that later captures use the new dimensions.
		surfaceWidth = width;
		surfaceHeight = height;
		JniBridge.nativeOnSurfaceChanged(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		String path = new File(context.getCacheDir(), "draft").getAbsolutePath();
		// decodeFile returns null when the draft file is missing or cannot be decoded. That null
		// is passed to native code unchanged.
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		JniBridge.nativeOnSurfaceCreated(bitmap);
		// The bitmap is recycled as soon as the native call returns, so its pixels are unusable
		// after nativeOnSurfaceCreated.
		if (bitmap != null) {
			bitmap.recycle();
		}
	}
}
