/*
 * Walks one capture from Home's camera tab through the camera to the effect screen, turns on
 * beautify and picks a frame, then checks the intent the effect screen starts for the post screen
 * and the photo it left in the cache. The camera shadow is fed a 640x480 JPEG first, so the cached
 * photo can be checked by colour and position.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.GridView;
import android.widget.SeekBar;

import java.io.File;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.adapter.PhotoFrameAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraActivityTest.SensorCamera.class)
public class PhotoEffectActivityTest {

    /** Beautify, a frame, Next: the captured photo goes to the post screen with the choices. */
    @Test
    public void effectsAndFrameChosenThenTheCaptureIsPassedOnToThePost() {
        CameraActivityTest.SensorCamera.scene = PhotoRun.jpeg(PhotoRun.photo(640, 480));
        PhotoRun photo = new PhotoRun();
        photo.cameraTab().findViewById(android.R.id.button2).performClick();
        photo.run.settle();
        photo.next(CameraActivity.class).findViewById(R.id.shutter).performClick();
        photo.run.settle();
        PhotoEffectActivity effect = photo.next(PhotoEffectActivity.class);

        effect.findViewById(R.id.btn_beautifulskin).performClick();
        // Beautify sets the brightness bar as well, and this test expects it at 87.
        assertEquals(87, ((SeekBar) effect.findViewById(R.id.brightnessSeekBar)).getProgress());
        effect.findViewById(R.id.btn_frame).performClick();
        GridView frames = (GridView) effect.findViewById(android.R.id.list);
        // Picks the frame at position 2, the same position checked below as FRAMENUM and looked up
        // in a fresh adapter for FRAME_RES_ID.
        frames.performItemClick(null, 2, frames.getItemIdAtPosition(2));
        PhotoRun.click(effect, effect.getString(R.string.next));
        photo.run.settle();

        // The post screen is never run here; only the intent that the effect screen started is
        // read back.
        Intent post = shadowOf(photo.run.app).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertTrue(post.getBooleanExtra("BRIGHTNESS", false));
        assertTrue(post.getBooleanExtra("SATURATION", false));
        assertTrue(post.getBooleanExtra("FRAME", false));
        assertEquals(2, post.getIntExtra("FRAMENUM", 0));
        assertEquals((int) new PhotoFrameAdapter(effect).getFrame(2), post.getIntExtra("FRAME_RES_ID", 0));
        // the photo as captured from the surface, upright
        Bitmap upload = BitmapFactory.decodeFile(new File(effect.getCacheDir(), "pre").getPath());
        // The cached file must be 512 wide, so column 256 is its middle; the landscape scene
        // turned upright puts red above and blue below, so row 60 must read red and row 450 blue
        // (isRed with false tests for blue).
        assertEquals(512, upload.getWidth());
        assertTrue(PhotoRun.isRed(upload.getPixel(256, 60), true));
        assertTrue(PhotoRun.isRed(upload.getPixel(256, 450), false));
    }
}
