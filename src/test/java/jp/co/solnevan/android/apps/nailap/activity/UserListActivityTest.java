/*
 * Checks both user lists reached from my page. The signed-in user follows two accounts and is
 * followed back by the second one. The follow list then shows a section header with the count and
 * both names in row order, and opening its second row shows that user's page. The follower list
 * holds just the one follower.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.ServerData;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserListActivityTest {

    @Test
    public void followAndFollowerListsShowTheirUsersAndOpenThem() throws Exception {
        AppRun run = new AppRun();
        String suffix = Long.toString(System.nanoTime(), 36);
        String hana = ServerData.login("hana" + suffix);
        String yui = ServerData.login("yui" + suffix);
        Accounts.connectTwitter(run, "mika" + suffix);
        HomeActivity home = Accounts.home(run);
        String me = new AppPreferences(run.app).getNailapUserId();
        Accounts.follow(run, me, hana);
        Accounts.follow(run, me, yui);
        Accounts.follow(run, yui, me);
        UserActivity myPage = Accounts.myPage(run, home);

        UserListActivity following = Accounts.followList(run, myPage, R.id.follow_button);
        // The section header joins the count, a space and the following string.
        assertEquals("2 " + following.getString(R.string.following),
                ((TextView) following.findViewById(R.id.section)).getText().toString());
        ListView rows = following.getListView();
        List<String> names = new ArrayList<String>();
        // Each row view is built by the adapter with no recycled view and all its texts are
        // collected, so the equality below also requires each row to carry only the user's name as
        // text.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            names.addAll(AppRun.texts(rows.getAdapter().getView(i, null, rows)));
        }
        assertEquals(List.of("hana" + suffix, "yui" + suffix), names);
        UserActivity page = Accounts.openUser(run, following, 1);
        assertEquals("yui" + suffix, ((TextView) page.findViewById(R.id.username)).getText().toString());

        UserListActivity followers = Accounts.followList(run, myPage, R.id.follower_button);
        assertTrue(AppRun.texts(followers.getListView().getAdapter().getView(0, null, followers.getListView()))
                .contains("yui" + suffix));
        // Only the account that followed back is a follower, so the list has exactly one row.
        assertEquals(1, followers.getListView().getAdapter().getCount());
    }
}
