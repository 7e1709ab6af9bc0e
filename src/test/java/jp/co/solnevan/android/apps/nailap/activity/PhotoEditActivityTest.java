/*
 * Tests PhotoEditActivity, where a photo is placed in a square and cut to a 512 by 512 draft file
 * in the cache. pick runs the gallery path from Home's camera tab, the second test the system
 * camera path, and the third a shared image that opens the editor while the server asks for an
 * update. PhotoRun supplies the app run, the camera tab and test images. touch builds multi-finger
 * MotionEvents, and draft reads back the file the editor writes, whose pixels show how the photo
 * was moved and zoomed. Native graphics mode gives bitmaps real pixels.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditActivityTest {

    /**
     * Created lazily by pick or directly by a test; each test instance has its own.
     */
    private PhotoRun photo;

    /** A photo in the gallery, as the picker returns it. */
    private Uri galleryPhoto(Bitmap bitmap) throws Exception {
        // An empty MediaStore row gives a content uri, and the JPEG is written into it so the
        // picker's answer can point at it.
        Uri uri = photo.run.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new ContentValues());
        try (OutputStream out = photo.run.app.getContentResolver().openOutputStream(uri)) {
            out.write(PhotoRun.jpeg(bitmap));
        }
        return uri;
    }

    /** Home's camera tab, the album button, and the picker's answer: the photo's uri. */
    private PhotoEditActivity pick(Bitmap bitmap) throws Exception {
        if (photo == null) {
            photo = new PhotoRun();
        }
        PhotoTopActivity top = photo.cameraTab();
        Uri uri = galleryPhoto(bitmap);
        // button3 of the camera tab opens the document picker, recognised by its OPEN_DOCUMENT
        // action.
        top.findViewById(android.R.id.button3).performClick();
        Intent picker = shadowOf(photo.run.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // the result comes back to the tab's activity through its group, as Android delivers it
        Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult", String.class,
                int.class, int.class, Intent.class, ComponentCaller.class, String.class);
        dispatch.setAccessible(true);
        // dispatchActivityResult is hidden, so reflection calls it on Home with who camera,
        // request code 111, RESULT_OK and a read grant on the uri.
        dispatch.invoke(photo.home, "camera", 111, Activity.RESULT_OK,
                new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null, "picked");
        photo.run.settle();
        return photo.next(PhotoEditActivity.class);
    }

    private static void touch(View view, int action, float[][] points) {
        // Each finger gets a pointer id equal to its index and the given x and y.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta state, buttons, device, edge flags, source
        // and flags are zero, and both precisions are 1.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static Bitmap draft(Activity activity) {
        // Decodes the file named draft in the activity's cache directory; decodeFile returns null
        // if it is missing or not an image.
        return BitmapFactory.decodeFile(new File(activity.getCacheDir(), "draft").getPath());
    }

    @Test
    public void pickedPhotoIsMovedZoomedAndCutToTheSquare() throws Exception {
        PhotoEditActivity edit = pick(PhotoRun.photo(800, 600));
        View preview = edit.findViewById(R.id.preview);
        // The gestures are centred on the preview.
        float x = preview.getWidth() / 2f;
        float y = preview.getHeight() / 2f;
        // a drag to the left, then two fingers spread to twice their distance
        touch(preview, MotionEvent.ACTION_DOWN, new float[][] {{x, y}});
        // Five moves of 10 px take the finger 50 px left, and it lifts there.
        for (int i = 1; i <= 5; i++) {
            touch(preview, MotionEvent.ACTION_MOVE, new float[][] {{x - i * 10, y}});
        }
        touch(preview, MotionEvent.ACTION_UP, new float[][] {{x - 50, y}});
        // Pointer index 1, shifted into the action's index bits, marks the second finger going
        // down and up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(preview, MotionEvent.ACTION_DOWN, new float[][] {{x - 20, y}});
        touch(preview, MotionEvent.ACTION_POINTER_DOWN | second, new float[][] {{x - 20, y}, {x + 20, y}});
        // The fingers go from x-20 and x+20 to x-40 and x+40, so their distance grows from 40 to
        // 80.
        touch(preview, MotionEvent.ACTION_MOVE, new float[][] {{x - 40, y}, {x + 40, y}});
        touch(preview, MotionEvent.ACTION_POINTER_UP | second, new float[][] {{x - 40, y}, {x + 40, y}});
        touch(preview, MotionEvent.ACTION_UP, new float[][] {{x - 40, y}});
        // button2 moves on to PhotoEffectActivity, by which time the draft file has been written.
        edit.findViewById(android.R.id.button2).performClick();
        photo.run.settle();

        photo.next(PhotoEffectActivity.class);
        Bitmap draft = draft(edit);
        // The draft is 512 square, whatever the 800 by 600 source.
        assertEquals(512, draft.getWidth());
        assertEquals(512, draft.getHeight());
        // moved: the middle is the photo's right half; zoomed: the photo fills the square's height
        assertTrue(PhotoRun.isRed(draft.getPixel(10, 256), true));
        assertTrue(PhotoRun.isRed(draft.getPixel(256, 256), false));
        assertTrue(PhotoRun.isRed(draft.getPixel(256, 10), false));
        assertTrue(PhotoRun.isRed(draft.getPixel(256, 500), false));
    }

    @Test
    public void photoFromTheSystemCameraIsCutToTheSquare() throws Exception {
        photo = new PhotoRun();
        // button1 is the system camera button, enabled in this run.
        View button = photo.cameraTab().findViewById(android.R.id.button1);
        assertTrue(button.isEnabled());
        button.performClick();
        photo.run.settle();
        PhotoEditActivity edit = photo.next(PhotoEditActivity.class);
        // The editor starts first and then asks the camera for a photo, so the capture intent is
        // the next one started.
        Intent capture = shadowOf(photo.run.app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes its photo where it was asked to
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The 600 by 800 upright JPEG is written to the EXTRA_OUTPUT uri before the result is
        // delivered, and the result intent is empty because the photo is already in place.
        try (OutputStream out = edit.getContentResolver().openOutputStream(output)) {
            out.write(PhotoRun.jpeg(PhotoRun.photo(600, 800)));
        }
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, new Intent());
        edit.findViewById(android.R.id.button2).performClick();
        photo.run.settle();

        photo.next(PhotoEffectActivity.class);
        Bitmap draft = draft(edit);
        assertEquals(512, draft.getWidth());
        // the upright photo fills the square from top to bottom
        assertTrue(PhotoRun.isRed(draft.getPixel(10, 10), true));
        assertTrue(PhotoRun.isRed(draft.getPixel(500, 500), false));
    }

    @Test
    public void updateMessageIsShownWhenTheServerCallsForOne() throws Exception {
        photo = new PhotoRun();
        String app = photo.run.app.getPackageName();
        // The update server is set to answer version with 9.0, versionup_cd 2 and a message; drop
        // in finally removes it again.
        photo.run.server.sds.hold(app, "version",
                "{\"app_version\":\"9.0\",\"versionup_cd\":\"2\",\"versionup_message\":\"Version 9 is out\"}");
        try {
            // a photo shared to the app by a user who agreed before opens the edit screen, not Home
            new AppPreferences(photo.run.app).setOptinAgree(true);
            photo.run.start(new Intent(Intent.ACTION_SEND).setClassName(photo.run.app, LaunchActivity.class.getName())
                    .setType("image/*").putExtra(Intent.EXTRA_STREAM, galleryPhoto(PhotoRun.photo(800, 600))));
            PhotoEditActivity edit = photo.next(PhotoEditActivity.class);
            photo.run.settle();
            AlertDialog dialog = (AlertDialog) AppRun.dialog();
            // The dialog belongs to the editor, not the launch screen, and shows the server's
            // message text.
            assertSame(edit, dialog.getOwnerActivity());
            assertEquals("Version 9 is out", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        } finally {
            photo.run.server.sds.drop(app);
        }
    }
}
