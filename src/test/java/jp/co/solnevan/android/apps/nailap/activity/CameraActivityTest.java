/*
 * Drives the camera screen under Robolectric with native graphics, with a Camera shadow whose
 * picture callback receives a real 640×480 JPEG built by PhotoRun instead of an empty one.
 * openCamera sets that scene, opens the photo tab's camera button and keeps the CameraActivity
 * that follows. Each test then fires a shot by the shutter, the self-timer or the microphone
 * level, and checks that PhotoEffectActivity starts next and that the gallery gains one row per
 * shot. SensorCamera.scene is static state shared between the setup and the shadow. The audio
 * source installed on ShadowAudioRecord is cleared after every test.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraActivityTest.SensorCamera.class)
public class CameraActivityTest {

    /**
     * The camera's sensor: Robolectric's camera hands the picture callback an empty JPEG; this one
     * hands it the scene in front of the lens.
     */
    @Implements(Camera.class)
    public static class SensorCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates shadow instances itself; openCamera fills it before
         * the camera opens, and every takePicture hands out these same bytes.
         */
        static byte[] scene;

        /**
         * Robolectric injects the Camera this shadow belongs to, so the callback gets the same
         * camera object the activity holds.
         */
        @RealObject
        private Camera camera;

        /**
         * The raw callback is ignored and the jpeg one is called directly, so the picture is
         * delivered inside the shutter click; a null jpeg callback would throw here.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            // The shutter callback is optional, so it is only called when one is given.
            if (shutter != null) {
                shutter.onShutter();
            }
            jpeg.onPictureTaken(scene, camera);
        }
    }

    private PhotoRun photo;
    private CameraActivity camera;

    @Before
    public void openCamera() {
        // A landscape 640×480 scene; the first test expects it turned upright and cut to a 512×512
        // square.
        SensorCamera.scene = PhotoRun.jpeg(PhotoRun.photo(640, 480));
        photo = new PhotoRun();
        PhotoTopActivity top = photo.cameraTab();
        View button = top.findViewById(android.R.id.button2);
        // Fails early if the camera tab leaves its camera button disabled.
        assertTrue(button.isEnabled());
        button.performClick();
        photo.run.settle();
        // Settling first lets the click's work finish, so next can find the started
        // CameraActivity.
        camera = photo.next(CameraActivity.class);
    }

    @After
    public void quiet() {
        // Removes the source set by the microphone test so later tests do not read its samples.
        ShadowAudioRecord.clearSource();
    }

    /** The shot is turned upright (the sensor lies at 90°), cut to 512, saved and edited next. */
    @Test
    public void shutterTakesTheSquarePictureSavesItAndOpensTheEffectScreen() {
        camera.findViewById(R.id.shutter).performClick();
        // The shadow has already handed over the JPEG; settling lets the save and the start of the
        // effect screen complete.
        photo.run.settle();

        photo.next(PhotoEffectActivity.class);
        // With a single shot the first gallery row and the last saved file are the same picture.
        assertEquals("image/jpeg", photo.gallery.rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        Bitmap saved = BitmapFactory.decodeFile(photo.gallery.last().getPath());
        assertEquals(512, saved.getWidth());
        assertEquals(512, saved.getHeight());
        // The draft in the cache directory is the image the effect screen works on, and it is
        // square too.
        Bitmap draft = BitmapFactory.decodeFile(new File(camera.getCacheDir(), "draft").getPath());
        assertEquals(512, draft.getWidth());
        // the left of the scene (red) is the top once upright
        assertTrue(PhotoRun.isRed(draft.getPixel(256, 60), true));
        assertTrue(PhotoRun.isRed(draft.getPixel(256, 450), false));
    }

    /** The effect screen covers the camera (which pauses) and is left with Back: a second shot. */
    @Test
    public void cameraTakesASecondPictureAfterTheEffectScreen() {
        camera.findViewById(R.id.shutter).performClick();
        photo.run.settle();
        android.app.Instrumentation host = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
        // Pauses the camera as it would be when the effect screen covers it; after Back the camera
        // is resumed before the second shot.
        host.callActivityOnPause(camera);
        photo.next(PhotoEffectActivity.class).onBackPressed();
        host.callActivityOnResume(camera);

        camera.findViewById(R.id.shutter).performClick();
        photo.run.settle();
        photo.next(PhotoEffectActivity.class);
        // One gallery row per shot: two presses give two rows.
        assertEquals(2, photo.gallery.rows.size());
    }

    @Test
    public void selfTimerCountsDownThenTakesThePicture() {
        camera.findViewById(R.id.timer).performClick();
        // The timer button opens a list dialog, and item 1 picks a timer length.
        shadowOf((AlertDialog) AppRun.dialog()).clickOnItem(1);
        camera.findViewById(R.id.shutter).performClick();
        // Only 2000 ms of main-looper time pass, so the countdown is still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        assertEquals(View.VISIBLE, camera.findViewById(R.id.countdown).getVisibility());
        // At 2000 ms the overlay shows 4 and no activity has started, so the picture waits for the
        // count to end.
        assertEquals("4", ((TextView) camera.findViewById(R.id.count_text)).getText().toString());
        assertNull(photo.run.follow());
        // Another 3100 ms (5100 ms in all) passes the end of the count, after which the shot
        // starts the effect screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        photo.run.settle();
        photo.next(PhotoEffectActivity.class);
        assertEquals(1, photo.gallery.rows.size());
    }

    @Test
    public void blowingOnTheMicrophoneTakesThePicture() {
        // One-element arrays let the anonymous source read the flag and count the reads while the
        // test thread changes and checks them.
        final boolean[] blowing = new boolean[1];
        final int[] reads = new int[1];
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                reads[0]++;
                for (int i = 0; i < size; i++) {
                    // Samples alternate in sign at amplitude 100 while quiet and 4000 while
                    // blowing, giving the monitor a low room level and then a far louder one.
                    buffer[offset + i] = (short) ((blowing[0] ? 4000 : 100) * (i % 2 == 0 ? 1 : -1));
                }
                try {
                    // Each read takes at least 20 ms, which paces the monitor's measurements.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        camera.findViewById(R.id.fufu).performClick();
        // the monitor learns the room's level for 250 ms, then measures against it
        while (reads[0] < 25) {
            // The loop waits on reads, not on time: 25 reads at 20 ms each are at least 500 ms,
            // twice the 250 ms learning period.
            photo.run.settle();
        }
        assertEquals(View.VISIBLE, camera.findViewById(R.id.meter).getVisibility());
        // While the samples stay quiet, no activity has been started.
        assertNull(shadowOf(photo.run.app).peekNextStartedActivity());

        blowing[0] = true;
        // At most 20 settles for the loud samples to trigger the shot; the loop stops as soon as
        // an activity start is pending.
        for (int i = 0; i < 20 && shadowOf(photo.run.app).peekNextStartedActivity() == null; i++) {
            photo.run.settle();
        }
        photo.next(PhotoEffectActivity.class);
        assertEquals(1, photo.gallery.rows.size());
    }
}
