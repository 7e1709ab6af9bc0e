/*
 * Robolectric test of the full-screen zoom view for a nail image. A new user posts a nail, opens
 * its detail and taps the zoom control to reach ScalingActivity. The test then sends synthetic
 * touch events built by touch to the photo view and clicks the zoom buttons. After each gesture it
 * reads the private image and zoomState fields by reflection to check the zoom level. The gestures
 * are a double tap, a two-finger pinch, repeated zoom-in and zoom-out clicks, and a reset.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.ui.zoom.ZoomState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScalingActivityTest {

    /**
     * Builds a finger MotionEvent with one pointer for each x,y pair in xy, with ids 0, 1 and so
     * on; for example, four floats give two pointers at (xy[0],xy[1]) and (xy[2],xy[3]). down is
     * the gesture's start time and at is this event's time.
     */
    private static MotionEvent touch(long down, long at, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // After the coords come meta and button state 0, x and y precision 1, and device id, edge
        // flags, source and flags all 0.
        return MotionEvent.obtain(down, at, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void theNailsImageIsShownAndZoomsWithinItsBounds() throws Exception {
        AppRun run = new AppRun();
        Accounts.connectTwitter(run, "mika" + Long.toString(System.nanoTime(), 36));
        HomeActivity home = Accounts.home(run);
        Accounts.post(run, new AppPreferences(run.app).getNailapUserId(), "mine");
        DetailActivity detail = Accounts.openNail(run, Accounts.myPage(run, home), R.id.mynails, 0);
        ((android.widget.ViewFlipper) detail.findViewById(R.id.flipper)).getCurrentView()
                .findViewById(R.id.detail_zoom).performClick();
        run.settle();
        ScalingActivity zoom = (ScalingActivity) run.follow();
        assertNotNull(zoom);

        View photo = zoom.findViewById(R.id.scale_photo);
        // The view's private bitmap is read by reflection, and the posted picture is expected to
        // load at 64 pixels wide.
        Bitmap image = ReflectionHelpers.getField(photo, "image");
        assertEquals(64, image.getWidth());
        ZoomState state = ReflectionHelpers.getField(zoom, "zoomState");
        assertEquals(1f, state.getZoom(), 0.001f);

        // Double tap: 1.2 times.
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs at the same point, 100 ms apart, make a double tap that should raise
        // the zoom from 1 to 1.2.
        photo.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 100, 100));
        photo.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, 100, 100));
        photo.dispatchTouchEvent(touch(t + 100, t + 100, MotionEvent.ACTION_DOWN, 100, 100));
        photo.dispatchTouchEvent(touch(t + 100, t + 150, MotionEvent.ACTION_UP, 100, 100));
        assertEquals(1.2f, state.getZoom(), 0.001f);

        // Pinch: fingers from 100 to 200 apart double the zoom.
        t += 1000;
        photo.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 100, 100));
        // The pointer index 1, shifted into the action's index bits, marks the second finger going
        // down at (200,100), which is 100 pixels from the first.
        photo.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        // Moving the second finger to x=300 doubles the finger spacing from 100 to 200, so the
        // zoom goes from 1.2 × 2 to 2.4.
        photo.dispatchTouchEvent(touch(t, t + 20, MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
        // The second finger lifts first, again shown by index 1 in the action bits, and this ends
        // the pinch before the last finger goes up.
        photo.dispatchTouchEvent(touch(t, t + 30, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 100));
        photo.dispatchTouchEvent(touch(t, t + 40, MotionEvent.ACTION_UP, 100, 100));
        assertEquals(2.4f, state.getZoom(), 0.001f);

        // The buttons stay between 1 and the screen's maximum of 5.
        for (int i = 0; i < 10; i++) {
            zoom.findViewById(R.id.btn_expansion).performClick();
        }
        assertEquals(5f, state.getZoom(), 0.001f);
        for (int i = 0; i < 10; i++) {
            zoom.findViewById(R.id.btn_reduction).performClick();
        }
        assertEquals(1f, state.getZoom(), 0.001f);

        // Reset returns to the start.
        zoom.findViewById(R.id.btn_expansion).performClick();
        ((ViewGroup) zoom.findViewById(R.id.actionbar_right_container)).getChildAt(0).performClick();
        assertEquals(1f, state.getZoom(), 0.001f);
        assertEquals(0.65f, state.getPanY(), 0.001f);
    }
}
