/*
 * Stand-in for the app's native library "nailap" (its GL renderer, not in the repository), the
 * natives of gl/JniBridge. The build compiles it with the machine's gcc into target/native, which
 * the tests have on java.library.path. It draws nothing and applies no effect: it keeps a copy of
 * the photo that the renderer hands over and gives it back on capture, at the surface's size and
 * bottom row first, as a GL read-back is.
 */
#include <jni.h>
#include <stdlib.h>

static jint *photo;
static jint photoWidth, photoHeight;

static jint call_int(JNIEnv *env, jobject bitmap, const char *name) {
	jclass type = (*env)->GetObjectClass(env, bitmap);
	return (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, type, name, "()I"));
}

/* Bitmap.getPixels or setPixels(int[] pixels, int offset, int stride, int x, int y, int w, int h) */
static void call_pixels(JNIEnv *env, jobject bitmap, const char *name, jintArray pixels, jint w, jint h) {
	jclass type = (*env)->GetObjectClass(env, bitmap);
	jmethodID method = (*env)->GetMethodID(env, type, name, "([IIIIIII)V");
	(*env)->CallVoidMethod(env, bitmap, method, pixels, 0, w, 0, 0, w, h);
}

JNIEXPORT void JNICALL Java_jp_co_solnevan_android_apps_nailap_gl_JniBridge_nativeOnSurfaceCreated(
		JNIEnv *env, jclass cls, jobject bitmap) {
	free(photo);
	photo = NULL;
	photoWidth = photoHeight = 0;
	if (bitmap == NULL) {
		return;
	}
	jint w = call_int(env, bitmap, "getWidth"), h = call_int(env, bitmap, "getHeight");
	jintArray pixels = (*env)->NewIntArray(env, w * h);
	call_pixels(env, bitmap, "getPixels", pixels, w, h);
	if ((*env)->ExceptionCheck(env)) {
		return;
	}
	photo = malloc(sizeof(jint) * w * h);
	(*env)->GetIntArrayRegion(env, pixels, 0, w * h, photo);
	photoWidth = w;
	photoHeight = h;
}

JNIEXPORT void JNICALL Java_jp_co_solnevan_android_apps_nailap_gl_JniBridge_nativeOnSurfaceChanged(
		JNIEnv *env, jclass cls, jint width, jint height) {
}

JNIEXPORT void JNICALL Java_jp_co_solnevan_android_apps_nailap_gl_JniBridge_nativeOnDrawFrame(
		JNIEnv *env, jclass cls, jfloat brightness, jfloat saturation) {
}

JNIEXPORT void JNICALL Java_jp_co_solnevan_android_apps_nailap_gl_JniBridge_nativeCapture(
		JNIEnv *env, jclass cls, jobject bitmap) {
	jint w = call_int(env, bitmap, "getWidth"), h = call_int(env, bitmap, "getHeight");
	if (photo == NULL || w <= 0 || h <= 0) {
		return;
	}
	jint *out = malloc(sizeof(jint) * w * h);
	for (jint y = 0; y < h; y++) {
		/* the photo fills the surface, scaled to it; row 0 of the read-back is the bottom */
		const jint *row = photo + (jlong) (h - 1 - y) * photoHeight / h * photoWidth;
		for (jint x = 0; x < w; x++) {
			out[y * w + x] = row[(jlong) x * photoWidth / w];
		}
	}
	jintArray pixels = (*env)->NewIntArray(env, w * h);
	(*env)->SetIntArrayRegion(env, pixels, 0, w * h, out);
	free(out);
	call_pixels(env, bitmap, "setPixels", pixels, w, h);
}
