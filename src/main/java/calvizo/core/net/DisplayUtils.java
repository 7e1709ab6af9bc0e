/*
 * Reads screen metrics through the window manager's default display. Width is read directly, and
 * height is the real full size where the API level allows it. Lengths in dp are converted to
 * pixels using the display density.
 */
package calvizo.core.net;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

@TargetApi(4)
public class DisplayUtils {

    public static int getDisplayWidth(Context context) {
        return getDefaultDisplay(context).getWidth();
    }

    public static int dpToPx(Context context, int lengthInDp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest, e.g. 3 dp at density 1.5 is 4.5, plus
        // 0.5 gives 5.
        return (int) (lengthInDp * scale + 0.5f);
    }

    @SuppressLint("NewApi")
    public static int getDisplayHeight(Context context) {
        Display display = getDefaultDisplay(context);
        int displayHeight;
        // API 17 and up use getRealSize, 13 to 16 call getRawHeight by reflection, and older
        // versions use getHeight. A reflection failure yields -1, so callers must handle that
        // value.
        if (Build.VERSION.SDK_INT >= 17) {
            Point point = new Point();
            display.getRealSize(point);
            displayHeight = point.y;
        } else if (Build.VERSION.SDK_INT >= 13) {
            try {
                displayHeight = (Integer) display.getClass().getMethod("getRawHeight").invoke(display);
            } catch (Exception e) {
                if (DebugFlags.isEnabled()) {
                    Log.w("r2core", "Cannot get display real height between SDK version 13 and 16", e);
                }
                displayHeight = -1;
            }
        } else {
            displayHeight = display.getHeight();
        }
        return displayHeight;
    }

    private static Display getDefaultDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display;
    }

}
