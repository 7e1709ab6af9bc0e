/*
 * Robolectric tests of the image cache's disk side. A key with a sample-size prefix is saved so
 * that a new cache object finds the file both by the base URL and by the full key. A file
 * back-dated past one year is neither returned nor kept.
 */
package calvizo.core.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    private static HybridCache.BitmapHolder holder() {
        HybridCache.BitmapHolder holder = new HybridCache.BitmapHolder();
        // An 8×8 bitmap filled red and saved as PNG at quality 100, small enough to write quickly.
        holder.bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        holder.bitmap.eraseColor(Color.RED);
        holder.compressFormat = Bitmap.CompressFormat.PNG;
        holder.quality = 100;
        return holder;
    }

    @Test
    public void sampledKeyIsStoredUnderItsBaseKeyAndFoundOnDisk() {
        Context context = RuntimeEnvironment.getApplication();
        String key = ImageCache.buildKey("http://img.example/a.png", 2);
        // buildKey puts the sample size and an @ in front of the URL.
        assertEquals("2@http://img.example/a.png", key);
        new ImageCache(context).put(key, holder(), 60000L);

        ImageCache fresh = new ImageCache(context);
        // A new ImageCache has nothing in memory, so this lookup can only succeed from the file
        // the first object wrote under the base URL.
        assertNotNull(fresh.getFromDisk("http://img.example/a.png"));
        assertNotNull(fresh.getBitmap(key));
    }

    @Test
    public void expiredFileIsNotServedAndIsDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        ImageCache cache = new ImageCache(context);
        cache.put("http://img.example/b.png", holder(), 60000L);
        assertNotNull(cache.getFromDisk("http://img.example/b.png"));

        File file = cache.getFile("http://img.example/b.png");
        // Back-dating the file's modification time by more than FileCache.ONE_YEAR_MILLIS makes
        // the next disk lookup treat it as expired.
        file.setLastModified(System.currentTimeMillis() - FileCache.ONE_YEAR_MILLIS - 1000L);
        assertNull(cache.getFromDisk("http://img.example/b.png"));
        assertFalse(file.exists());
    }
}
