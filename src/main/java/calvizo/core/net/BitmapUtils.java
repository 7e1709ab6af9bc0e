/*
 * Static helpers for sizing, decoding and saving bitmaps. decodeBounds reads only an image's
 * dimensions, and calculateSampleSize turns a width limit into a sample factor from them.
 * decodeSafely runs a serialized full decode that yields null on any failure. saveBitmap
 * compresses a holder's bitmap into a file with the holder's format and quality.
 */
package calvizo.core.net;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import calvizo.core.cache.FileCache.BitmapHolder;

@TargetApi(4)
public class BitmapUtils {

    protected BitmapUtils() { }

    /**
     * See {@link Bitmap#getByteCount()} but available below API level 12.
     *
     * @param bitmap
     *          the bitmap
     * @return The total number of bytes for bitmap.
     */
    @SuppressLint("NewApi")
    public static int getByteSize(Bitmap bitmap) {
        // Below API 12 getByteCount is unavailable, so the size is row bytes times height, e.g.
        // 400 row bytes by 300 rows gives 120000.
        return Build.VERSION.SDK_INT >= 12 ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
    }

    public static int calculateSampleSize(byte[] bytes, int maxWidth) {
        BitmapFactory.Options options = decodeBounds(bytes);
        // Integer division rounds down: width 1000 with maxWidth 480 gives 2. A maxWidth of zero
        // or less, or one at least the image width, gives 1, meaning no subsampling.
        return maxWidth <= 0 || maxWidth >= options.outWidth ? 1 : options.outWidth / maxWidth;
    }

    public static Bitmap decodeSafely(byte[] bytes, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        // The lock on the class lets only one decode run at a time across all callers. Any
        // Throwable, including out-of-memory errors, is swallowed and null is returned.
        synchronized (BitmapUtils.class) {
            try {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            } catch (Throwable e) {
                // ignored
            }
        }
        return bitmap;
    }

    public static BitmapFactory.Options decodeBounds(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixel
        // memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return options;
    }

    public static boolean saveBitmap(BitmapHolder bitmapHolder, File file) {
        boolean succ = true;
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file), 8192);
            succ = bitmapHolder.bitmap.compress(bitmapHolder.compressFormat, bitmapHolder.quality, bos);
            bos.flush();
        } catch (IOException e) {
            if (DebugFlags.isEnabled()) {
                Log.w("r2core", "Failed to write to " + file.getAbsolutePath(), e);
            }
            succ = false;
        } finally {
            // Always closes the stream; false is returned on IOException or when compress fails.
            StreamUtils.closeQuietly(bos);
        }
        return succ;
    }

}
