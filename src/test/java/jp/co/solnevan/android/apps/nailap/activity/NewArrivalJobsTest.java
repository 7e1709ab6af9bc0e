/*
 * Covers the new-arrivals grid on Home's top tab: paging as the user scrolls, refresh by pulling
 * down, paging from the detail screen, a deleted nail leaving the list, trend mode, and the error
 * when the server is down. arrivals() sets up an agreed user and opens the tab. pull and pullDown
 * reach and drive the pull-to-refresh wrapper. stored() counts the rows kept in the
 * TopNailContract provider. The tests compare that count with the adapter to show the grid and the
 * local store stay in step.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.GridView;


import com.handmark.pulltorefresh.library.BetterGridView;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.ServerData;
import jp.co.solnevan.android.apps.nailap.model.Nail;
import jp.co.solnevan.android.apps.nailap.preferences.AppNavigator;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.provider.TopNailContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewArrivalJobsTest {

    private final AppRun run = new AppRun();
    private final AppPreferences prefs = new AppPreferences(run.app);
    /**
     * Set by arrivals() and used later to deliver a new intent to Home.
     */
    private HomeActivity home;

    /** Opens the new-arrivals tab of Home, as a user who agreed before taps it. */
    private NewArrivalActivity arrivals() {
        prefs.setOptinAgree(true);
        // Opt-in agreed sends the launch to Home, whose top tab runs NewArrivalActivity in its
        // local activity manager.
        run.launch();
        home = (HomeActivity) run.follow();
        home.getTabHost().setCurrentTabByTag("top");
        run.settle();
        return (NewArrivalActivity) home.getLocalActivityManager().getCurrentActivity();
    }

    private static PullToRefreshGridView pull(Activity list) {
        return (PullToRefreshGridView) list.findViewById(android.R.id.list);
    }

    /** A finger pulling the list down from its top. */
    private static void pullDown(PullToRefreshGridView view) {
        // The pull starts at y 20 and moves in 40 px steps, 15 moves, to y 600, with event times
        // equal to y, then lifts at 700 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 600; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    private int stored() {
        // Counts every row of the stored top-nail table; try-with-resources closes the cursor.
        try (Cursor c = run.app.getContentResolver().query(TopNailContract.contentUri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void newArrivalsComeInPagesAndAgainOnPull() throws Exception {
        String poster = ServerData.login("arrival_poster");
        String newest = null;
        // 100 nails posted in order, so newest ends up holding the last one's id.
        for (int i = 0; i < 100; i++) {
            newest = ServerData.postNail(poster, "locale", "US", "title", "nail " + i);
        }
        NewArrivalActivity arrivals = arrivals();
        BetterGridView grid = (BetterGridView) pull(arrivals).getRefreshableView();
        // The first load brings 90 of the 100 nails and writes the same 90 to the provider.
        assertEquals(90, grid.getAdapter().getCount());
        assertEquals(90, stored());
        assertEquals(newest, AppRun.nailId(grid, 0));

        // Selecting row 80 of 90 brings the grid near its end, which loads the next page, so the
        // count reaches at least 100 and the provider matches it.
        grid.setSelection(80);
        run.settle();
        run.settle();
        assertTrue(grid.getAdapter().getCount() >= 100);
        assertEquals(grid.getAdapter().getCount(), stored());

        // This nail is posted after the load, so it shows up only through the pull refresh.
        String posted = ServerData.postNail(poster, "locale", "US", "title", "after");
        grid.setSelection(0);
        run.settle();
        pullDown(pull(arrivals));
        run.settle();
        // The refresh has ended, and the new nail heads the grid.
        assertFalse(pull(arrivals).isRefreshing());
        assertEquals(posted, AppRun.nailId(grid, 0));
    }

    /** A nail opened past the paging point loads the next page in the detail, which hands it back. */
    @Test
    public void detailOpenedPastThePagingPointLoadsTheNextPage() throws Exception {
        String poster = ServerData.login("detail_poster");
        for (int i = 0; i < 100; i++) {
            ServerData.postNail(poster, "locale", "US", "title", "nail " + i);
        }
        GridView grid = pull(arrivals()).getRefreshableView();
        assertEquals(90, stored());
        // Row 60 of the first 90 is opened, with the adapter's own item id for that row.
        grid.performItemClick(null, 60, grid.getAdapter().getItemId(60));
        run.settle();
        DetailActivity detail = (DetailActivity) run.follow();
        // Back is sent as a key event so the detail's own back handling runs; the provider then
        // holds more than the first 90 rows.
        detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(detail.isFinishing());
        assertTrue(stored() > 90);
    }

    @Test
    public void deletedNailLeavesTheListAndTrendModeListsItsTag() throws Exception {
        String poster = ServerData.login("trend_poster");
        // Two nails: red with colour 31 and plain with 32, posted last so it heads the grid.
        String red = ServerData.postNail(poster, "locale", "US", "color", "31");
        String plain = ServerData.postNail(poster, "locale", "US", "color", "32");
        // The trend master entry, id 31 with tag_type color, is the tag the trend mode lists.
        run.server.api.holdMaster("trend_show", "{\"id\":31,\"japanese\":\"赤\",\"english\":\"Reds\","
                + "\"tag_type\":\"color\",\"icon_ja\":\"\",\"icon_en\":\"\"}");
        // Home runs as the poster, logged in.
        prefs.setLoginFinishId(true);
        prefs.setNailapUserId(poster);
        NewArrivalActivity arrivals = arrivals();
        GridView grid = pull(arrivals).getRefreshableView();
        assertEquals(plain, AppRun.nailId(grid, 0));

        // The detail screen tells Home that a nail was deleted, as it does through AppNavigator.
        Nail gone = new Nail();
        gone.id = plain;
        // openPage starts Home with the top tab, the delete action and the nail; the started
        // intent is given to Home's onNewIntent by hand.
        AppNavigator.getInstance(arrivals).openPage("top", null, "delete", gone);
        Intent back = shadowOf(run.app).getNextStartedActivity();
        new Instrumentation().callActivityOnNewIntent(home, back);
        run.settle();
        // With plain gone, red moves to the top.
        assertEquals(red, AppRun.nailId(grid, 0));

        arrivals.findViewById(R.id.trend_button).performClick();
        // The trend button opens a second NewArrivalActivity, whose grid lists red and never
        // plain.
        NewArrivalActivity trend = (NewArrivalActivity) run.follow();
        GridView trendGrid = pull(trend).getRefreshableView();
        assertEquals(red, AppRun.nailId(trendGrid, 0));
        for (int i = 0; i < trendGrid.getAdapter().getCount(); i++) {
            assertFalse(plain.equals(AppRun.nailId(trendGrid, i)));
        }
    }

    @Test
    public void serverDownShowsTheNetworkErrorDialog() {
        // down makes the test API fail; the finally block resets it so the server is not left
        // down.
        run.server.api.down = true;
        try {
            NewArrivalActivity arrivals = arrivals();
            assertTrue(AppRun.texts(AppRun.dialog().getWindow().getDecorView())
                    .contains(arrivals.getString(R.string.network_error_message)));
            // Nothing loaded, so the grid stays empty.
            assertEquals(0, pull(arrivals).getRefreshableView().getAdapter().getCount());
        } finally {
            run.server.api.down = false;
        }
    }
}
