/*
 * Checks where ImageFileHelper looks for an image key and when it copies. A zero-length file under
 * the cache's images folder is refused by copyImageFromCache. A three-byte file under the external
 * files' images folder counts as existing and is copied byte for byte to the destination file.
 */
package jp.co.solnevan.android.apps.nailap.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageFileHelperTest {

    @Test
    public void copiesOnlyAFilledCachedImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dest = new File(context.getFilesDir(), "scaleImage");
        // The key is the URL's String.hashCode in hex, and both image folders name their files by
        // it.
        String key = Integer.toHexString("http://host/nail.jpg".hashCode());

        File cached = new File(new File(context.getCacheDir(), "images"), key);
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        // An empty file (a failed download) counts as missing.
        assertFalse(ImageFileHelper.copyImageFromCache(context, dest, key));

        File stored = new File(new File(context.getExternalFilesDir(null), "images"), key);
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), new byte[] {1, 2, 3});
        assertTrue(ImageFileHelper.exists(context, key));
        assertTrue(ImageFileHelper.copyImageFromStorage(context, dest, key));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(dest.toPath()));
    }
}
