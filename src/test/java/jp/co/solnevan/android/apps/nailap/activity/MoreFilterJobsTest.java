/*
 * Tests the filter screens reached from Home. A colour chosen on the filter screen comes back to
 * the new-arrivals tab, which shows the colour's name and reloads with matching nails. A
 * prefecture chosen from a region's dialog is returned to the caller. choose taps an entry in the
 * single-choice dialog on screen. filterByColour runs the whole round trip, ending by delivering
 * the filter's result to the list activity by reflection.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.lang.reflect.Method;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.ServerData;
import jp.co.solnevan.android.apps.nailap.preferences.AppNavigator;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreFilterJobsTest {

    private final AppRun run = new AppRun();

    /** Taps the item with the given text in the single-choice dialog showing. */
    private void choose(String item) {
        // Items are matched by their text; a name matching no item taps nothing, and a repeated
        // name taps each match.
        ListView choices = ((AlertDialog) AppRun.dialog()).getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            if (item.equals(choices.getItemAtPosition(i).toString())) {
                choices.performItemClick(choices.getChildAt(i), i, i);
            }
        }
        run.settle();
    }

    /** Picks a colour on the filter screen opened from Home's action bar and hands the result back. */
    private void filterByColour(HomeActivity home, Activity list, String colour) throws Exception {
        // The extracts button starts the filter screen; the test runner does not start it by
        // itself, so the started intent is read and launched by hand.
        AppRun.withText(home.getWindow().getDecorView(), home.getString(R.string.extracts)).performClick();
        Intent request = shadowOf(run.app).getNextStartedActivity();
        Activity filter = run.start(request);
        // As in touch mode, where no view of the screen holds focus when a row is tapped.
        ((ViewGroup) filter.getWindow().getDecorView()).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (filter.getCurrentFocus() != null) {
            filter.getCurrentFocus().clearFocus();
        }
        assertNull(filter.getCurrentFocus());
        // btn_color opens the colour dialog, whose Mint and Navy entries come from the held colour
        // master.
        filter.findViewById(R.id.btn_color).performClick();
        run.settle();
        choose(colour);
        filter.findViewById(R.id.btn_search).performClick();
        // btn_search finishes the filter screen with the chosen colour in its result.
        assertTrue(filter.isFinishing());
        // Android hands the result to the tab's activity that asked for it.
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        // onActivityResult is protected, so it is reached by reflection and called on the tab's
        // activity with request code 107 and the filter's result code and intent.
        result.invoke(list, 107, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        run.settle();
    }

    @Test
    public void chosenFilterComesBackAndTheListReloadsWithIt() throws Exception {
        // Two colours are added to the colour master: Mint as id 41 and Navy as id 43.
        run.server.api.holdMaster("color", "{\"id\":41,\"japanese\":\"ミント\",\"english\":\"Mint\",\"order\":2}");
        run.server.api.holdMaster("color", "{\"id\":43,\"japanese\":\"紺\",\"english\":\"Navy\",\"order\":3}");
        String poster = ServerData.login("filter_poster");
        String mint = ServerData.postNail(poster, "locale", "US", "color", "41");
        // A second nail with colour 42 must not appear under the Mint filter.
        ServerData.postNail(poster, "locale", "US", "color", "42");
        new AppPreferences(run.app).setOptinAgree(true);
        run.launch();
        HomeActivity home = (HomeActivity) run.follow();
        home.getTabHost().setCurrentTabByTag("top");
        run.settle();
        NewArrivalActivity arrivals = (NewArrivalActivity) home.getLocalActivityManager().getCurrentActivity();
        GridView grid = ((PullToRefreshGridView) arrivals.findViewById(android.R.id.list)).getRefreshableView();

        filterByColour(home, arrivals, "Mint");
        // The section header shows the chosen colour's English name.
        assertEquals("Mint", ((TextView) arrivals.findViewById(R.id.section)).getText().toString());
        assertEquals(mint, AppRun.nailId(grid, 0));
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each adapter item is a Cursor row, so its color column shows that the filter asked
            // for 41.
            Cursor row = (Cursor) grid.getAdapter().getItem(i);
            assertEquals("41", row.getString(row.getColumnIndex("color")));
        }

        // No nail has the colour: the page comes back empty.
        filterByColour(home, arrivals, "Navy");
        // The grid is emptied rather than keeping the Mint results.
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void prefectureChosenFromItsRegionComesBack() {
        new AppPreferences(run.app).setOptinAgree(true);
        Activity home = run.launch();
        // The navigator bound to Home opens the prefecture list, which follow() returns.
        AppNavigator.getInstance(home).openPrefectureList();
        Activity prefectures = run.follow();
        ListView list = ((android.app.ListActivity) prefectures).getListView();
        // Row 3 is the Kanto region, whose prefectures open in a dialog.
        list.performItemClick(list.getChildAt(3), 3, 3);
        run.settle();
        // Index 1 of the kantou_label array is the entry picked from the region's dialog.
        String tokyo = prefectures.getResources().getStringArray(R.array.kantou_label)[1];
        choose(tokyo);
        assertTrue(prefectures.isFinishing());
        // The list finishes with RESULT_OK and the chosen label under the prefecture extra.
        assertEquals(Activity.RESULT_OK, shadowOf(prefectures).getResultCode());
        assertEquals(tokyo, shadowOf(prefectures).getResultIntent().getStringExtra("prefecture"));
    }
}
