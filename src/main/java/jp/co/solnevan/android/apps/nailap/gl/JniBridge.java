/*
 * Loads the native library when the class is first used and exposes static native entry points for
 * capturing and for the GL surface lifecycle.
 */
package jp.co.solnevan.android.apps.nailap.gl;

import android.graphics.Bitmap;

public final class JniBridge {

	static {
		System.loadLibrary("nailap");
	}

	public static native void nativeCapture(Bitmap bitmap);

	public static native void nativeOnSurfaceCreated(Bitmap bitmap);

	public static native void nativeOnSurfaceChanged(int width, int height);

	public static native void nativeOnDrawFrame(float brightness, float saturation);

}
