/*
 * Picks the CameraPreview implementation for the running platform level and hands it the
 * controller.
 */
package com.sybevia.android.camera;

import android.os.Build;

/**
 * カメラプレビュー機能を提供するクラスのインスタンスを生成します。
 */
public final class CameraPreviewFactory {

	/**
	 * カメラプレビュー機能を提供するクラスのインスタンスを生成します。
	 * @return	カメラプレビュー機能を提供するクラスのインスタンス
	 */
	public static CameraPreview createPreview(CameraController controller) {
		// The SDK level is a string, so it is parsed before the comparison with ECLAIR.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
			return new SurfaceCameraPreview(controller);
		}
		return new LegacyCameraPreview(controller);
	}

}
