/*
 * Checks the user pages against server data. Each test signs in through a Twitter connection under
 * a name with a run-specific suffix. It then creates other accounts, posts and follow relations
 * through the Accounts and ServerData helpers, opens my page or another user's page, and reads its
 * counts, grids and follow button. Follow state is checked both in the button text and in the
 * server's /follow/list for the signed-in user, so a page that only changed its view would fail.
 * run, home and me are shared by a test's steps, and run must be set before signIn is called.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.ServerData;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.model.CuteUploadInfo;
import jp.co.solnevan.android.apps.nailap.model.Follow;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    private AppRun run;
    private HomeActivity home;
    /**
     * The app's own user id, read from preferences after sign-in; it is passed as follower or
     * followed user in the follow calls.
     */
    private String me;

    private void signIn(String suffix) throws Exception {
        Accounts.connectTwitter(run, "mika" + suffix);
        home = Accounts.home(run);
        me = new AppPreferences(run.app).getNailapUserId();
    }

    private static String text(android.app.Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static int count(UserActivity page, int grid) {
        return ((GridView) page.findViewById(grid)).getAdapter().getCount();
    }

    @Test
    public void myPageShowsMyPostedAndLikedNailsInTheirGrids() throws Exception {
        run = new AppRun();
        // The base-36 form of the nanosecond clock, appended to every user name in this test so
        // that the names are specific to this run.
        String suffix = Long.toString(System.nanoTime(), 36);
        String hana = ServerData.login("hana" + suffix);
        // The other user's nail is posted before sign-in; its id is what the signed-in user likes
        // below.
        String hanasNail = Accounts.post(run, hana, "hers");
        signIn(suffix);
        // Two posts of my own make both the mynails grid count and its tab label 2.
        Accounts.post(run, me, "one");
        Accounts.post(run, me, "two");
        // The like is sent straight to /good with the post id and the endpoint's type codes, not
        // through the page.
        MultiValueMap<String, Object> like = new LinkedMultiValueMap<String, Object>();
        like.add("id", hanasNail);
        like.add("good_type", "01");
        like.add("bookmark_type", "11");
        Accounts.call(run, "/good", like, CuteUploadInfo.class);
        Accounts.follow(run, me, hana);

        UserActivity page = Accounts.myPage(run, home);
        assertEquals("mika" + suffix, text(page, R.id.username));
        assertEquals(2, count(page, R.id.mynails));
        // Tab labels embed their count through a format string, so the expected label is built
        // from the same resource with the count.
        assertTrue(AppRun.texts(page.findViewById(android.R.id.tabs)).contains(page.getString(R.string.tab_mynails, 2)));
        ((TabHost) page.findViewById(android.R.id.tabhost)).setCurrentTabByTag("cute");
        // The liked grid is in the cute tab; settling after selecting that tab lets the grid load
        // before its adapter is counted.
        run.settle();
        assertEquals(1, count(page, R.id.cutenails));
        assertTrue(AppRun.texts(page.findViewById(android.R.id.tabs)).contains(page.getString(R.string.tab_cute, 1)));
        assertEquals("1", text(page, R.id.follow_count));
        assertEquals("0", text(page, R.id.follower_count));
    }

    @Test
    public void userPageFollowsAndUnfollowsItsUser() throws Exception {
        run = new AppRun();
        String suffix = Long.toString(System.nanoTime(), 36);
        String hana = ServerData.login("hana" + suffix);
        Accounts.post(run, hana, "hers");
        signIn(suffix);
        // The other user follows me, so they are row 0 of my follower list, and their page is
        // opened from there.
        Accounts.follow(run, hana, me);
        UserActivity page = Accounts.openUser(run,
                Accounts.followList(run, Accounts.myPage(run, home), R.id.follower_button), 0);
        assertEquals(1, count(page, R.id.mynails));
        assertEquals("1", text(page, R.id.follow_count));
        assertEquals("0", text(page, R.id.follower_count));

        // The follow button is the first child of the right action bar container; its text
        // switches between follow and unfollow.
        Button follow = (Button) ((ViewGroup) page.findViewById(R.id.actionbar_right_container)).getChildAt(0);
        assertEquals(page.getString(R.string.follow), follow.getText().toString());
        follow.performClick();
        run.settle();
        // Each click leaves a dialog open, which is dismissed before the checks.
        AppRun.dialog().dismiss();
        // After the first click, my follow list on the server holds the other user's id at index 0
        // and their follower count shows 1. After the second click the list is empty and the count
        // is 0 again.
        assertEquals(hana, Accounts.get(run, "/follow/list", "sender", me, Follow.class).follow[0].user_id);
        assertEquals(page.getString(R.string.unfollow), follow.getText().toString());
        assertEquals("1", text(page, R.id.follower_count));

        follow.performClick();
        run.settle();
        AppRun.dialog().dismiss();
        assertEquals(0, Accounts.get(run, "/follow/list", "sender", me, Follow.class).follow.length);
        assertEquals(page.getString(R.string.follow), follow.getText().toString());
        assertEquals("0", text(page, R.id.follower_count));
    }

    /** After one of three followed users is unfollowed and a fourth followed, the others stay followed. */
    @Test
    public void followingAfterAnUnfollowKeepsTheOtherUsersFollowed() throws Exception {
        run = new AppRun();
        String suffix = Long.toString(System.nanoTime(), 36);
        String[] users = {ServerData.login("aoi" + suffix), ServerData.login("bun" + suffix),
                ServerData.login("chika" + suffix), ServerData.login("dai" + suffix)};
        signIn(suffix);
        for (String user : users) {
            Accounts.follow(run, user, me);
        }
        UserListActivity followers = Accounts.followList(run, Accounts.myPage(run, home), R.id.follower_button);
        // follow rows 0, 1 and 2, unfollow row 1 again, then follow row 3
        for (int row : new int[] {0, 1, 2, 1, 3}) {
            // Each row's page is opened again from the same follower list and its button clicked
            // once. My follow count goes 1, 2, 3, then 2 when row 1 is unfollowed, then 3 when row
            // 3 is followed.
            UserActivity page = Accounts.openUser(run, followers, row);
            ((ViewGroup) page.findViewById(R.id.actionbar_right_container)).getChildAt(0).performClick();
            run.settle();
            AppRun.dialog().dismiss();
        }
        assertEquals(3, Accounts.get(run, "/follow/list", "sender", me, Follow.class).follow.length);

        // Row 2 was followed before row 1 was unfollowed, and its button must still read unfollow.
        UserActivity third = Accounts.openUser(run, followers, 2);
        Button follow = (Button) ((ViewGroup) third.findViewById(R.id.actionbar_right_container)).getChildAt(0);
        assertEquals(third.getString(R.string.unfollow), follow.getText().toString());
    }

    @Test
    public void aUserWithNoNailsShowsAnEmptyGrid() throws Exception {
        run = new AppRun();
        String suffix = Long.toString(System.nanoTime(), 36);
        String yui = ServerData.login("yui" + suffix);
        signIn(suffix);
        Accounts.follow(run, yui, me);
        UserActivity page = Accounts.openUser(run,
                Accounts.followList(run, Accounts.myPage(run, home), R.id.follower_button), 0);
        assertEquals("yui" + suffix, text(page, R.id.username));
        // With no nails, the section header shows the nail_count text formatted with 0, and the
        // grid is empty.
        assertEquals(page.getString(R.string.nail_count, 0), text(page, R.id.section));
        assertEquals(0, count(page, R.id.mynails));
    }
}
