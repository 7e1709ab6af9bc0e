package com.sybevia.android.camera;

/**
 * リソースID定義。
 */
public final class CameraResources {

    /** ビューのID */
    public static final class CameraIds {
        /** カメラのビューID。 */
        public static final int camera = R.id.camera;
    }
}
