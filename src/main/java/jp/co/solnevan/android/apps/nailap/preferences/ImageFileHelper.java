package jp.co.solnevan.android.apps.nailap.preferences;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finds and copies images that ui.WebImageView cached. A cached image is named by the key
 * {@code Integer.toHexString(url.hashCode())} in an "images" folder of the app's cache dir, its
 * external cache dir ("disk") or its external files dir ("storage").
 */
public final class ImageFileHelper {

    private ImageFileHelper() {
    }

    public static boolean exists(Context context, String key) {
        return cached(context.getCacheDir(), key).isFile()
                || cached(context.getExternalCacheDir(), key).isFile()
                || cached(context.getExternalFilesDir(null), key).isFile();
    }

    public static boolean copyImageFromCache(Context context, File dest, String key) {
        return copy(cached(context.getCacheDir(), key), dest);
    }

    public static boolean copyImageFromDisk(Context context, File dest, String key) {
        return copy(cached(context.getExternalCacheDir(), key), dest);
    }

    /**
     * From WebImageView's storage: its external folder, or the cache dir where its views keep
     * their images by default (the zoom copies only from here).
     */
    public static boolean copyImageFromStorage(Context context, File dest, String key) {
        return copy(cached(context.getExternalFilesDir(null), key), dest)
                || copyImageFromCache(context, dest, key);
    }

    private static File cached(File root, String key) {
        return new File(new File(root == null ? new File("/nonexistent") : root, "images"), key);
    }

    /** Copies src to dest; false when src is missing or empty or the copy fails. */
    private static boolean copy(File src, File dest) {
        if (!src.isFile() || src.length() == 0) {
            return false;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            dest.delete();
            return false;
        }
    }
}
