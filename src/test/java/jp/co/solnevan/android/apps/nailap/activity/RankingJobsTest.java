/*
 * Robolectric test of the ranking screen that Home shows right after launch. Server data is seeded
 * directly so one nail has two likes and another none, and the app is started as a user who is
 * already signed in. The test checks the ranking order and then likes the second nail from its row
 * and accepts the follow offer that follows. Each change is checked both on the server and in the
 * app's named preferences.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshClickListenerListView;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.ServerData;
import jp.co.solnevan.android.apps.nailap.adapter.NailListAdapter;
import jp.co.solnevan.android.apps.nailap.model.Nail;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.preferences.NamedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankingJobsTest {

    /**
     * JUnit creates a new instance for each test, so these fields give every test its own AppRun
     * and preferences.
     */
    private final AppRun run = new AppRun();
    private final AppPreferences prefs = new AppPreferences(run.app);

    @Test
    public void rankingListsTheMostLikedFirstAndLikesAndFollowsFromTheList() throws Exception {
        String poster = ServerData.login("rank_poster");
        String popular = ServerData.postNail(poster, "locale", "US", "title", "popular");
        String other = ServerData.postNail(poster, "locale", "US", "title", "other");
        for (String fan : new String[] {"rank_fan1", "rank_fan2"}) {
            // Two separate fans each like popular once, which produces the like_count of 2
            // asserted below.
            ServerData.post("/good", "sender", ServerData.login(fan), "id", popular, "good_type", "01",
                    "bookmark_type", "00");
        }
        // The user of this phone logged in before.
        String me = ServerData.login("rank_me");
        // These preferences record a finished opt-in and login, so the launch is expected to go to
        // Home, as the cast below requires.
        prefs.setOptinAgree(true);
        prefs.setLoginFinishId(true);
        prefs.setNailapUserId(me);
        run.launch();
        HomeActivity home = (HomeActivity) run.follow();
        // Home holds its tabs as child activities, and right after launch the current child is the
        // ranking.
        RankingActivity ranking = (RankingActivity) home.getLocalActivityManager().getCurrentActivity();

        ListView list = ((PullToRefreshClickListenerListView) ranking.findViewById(R.id.ranking_list)).getRefreshableView();
        // The header makes the list wrap the NailListAdapter in a HeaderViewListAdapter, and
        // unwrapping it gives nail positions that do not count the header.
        NailListAdapter adapter = (NailListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(popular, adapter.getNail(0).id);
        assertEquals(2, adapter.getNail(0).like_count);
        assertFalse(((TextView) ranking.findViewById(R.id.period_text)).getText().toString().isEmpty());

        int row = 0;
        // The loop assumes other is in the ranking and stops at its adapter position.
        while (!other.equals(adapter.getNail(row).id)) {
            row++;
        }
        // The list's first row is its header.
        list.getChildAt(row + 1 - list.getFirstVisiblePosition()).findViewById(R.id.cute_button).performClick();
        run.settle();
        // One like shows on the server, in the local naillist preferences and in the adapter's
        // row, which is updated in place.
        assertTrue(ServerData.post("/nail/detail", "id", other).contains("\"like_count\":1,"));
        assertTrue(new NamedPreferences(run.app, "naillist").hasValue(other));
        assertEquals(1, adapter.getNail(row).like_count);

        // Not yet following the author: the app offers to, and the user accepts.
        Dialog follow = AppRun.dialog();
        // In this dialog button2 is the accept choice, so the poster should then be in the
        // server's follow list and in the local user_followlist preferences.
        follow.findViewById(android.R.id.button2).performClick();
        run.settle();
        assertTrue(ServerData.post("/follow/list", "sender", me).contains("\"user_id\":\"" + poster + "\""));
        assertTrue(new NamedPreferences(run.app, "user_followlist").hasValue(poster));
    }
}
