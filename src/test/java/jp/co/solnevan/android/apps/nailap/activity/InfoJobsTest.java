/*
 * Checks the info screen's history of what other users did to the current user. One test server
 * user posts a nail, and a second user likes it and then follows the first. The phone is set up as
 * the first user, already logged in. The test then checks that the info list shows both events by
 * the second user and that each row opens the right screen. ServerData seeds the server,
 * AppPreferences fakes the stored login, and AppRun drives the activities and exposes what each
 * tap started.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.List;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.ServerData;
import jp.co.solnevan.android.apps.nailap.model.Nail;
import jp.co.solnevan.android.apps.nailap.preferences.AppNavigator;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {

    /**
     * JUnit makes a new test instance for each method, so each test gets its own AppRun and
     * application.
     */
    private final AppRun run = new AppRun();

    @Test
    public void historyListsWhatOthersDidAndOpensTheNail() throws Exception {
        String me = ServerData.login("info_me");
        String nail = ServerData.postNail(me, "title", "mine");
        String fan = ServerData.login("info_fan");
        ServerData.post("/good", "sender", fan, "id", nail, "good_type", "01", "bookmark_type", "00");
        ServerData.post("/follow/add", "sender", fan, "target", me);
        AppPreferences prefs = new AppPreferences(run.app);
        // Opt-in agreed, login finished and the user id set to the poster let the launch skip the
        // opt-in screen and run as that user.
        prefs.setOptinAgree(true);
        prefs.setLoginFinishId(true);
        prefs.setNailapUserId(me);
        run.launch();
        // follow() returns the activity the launch started; the navigator bound to it opens the
        // info screen, which the next follow() returns.
        AppNavigator.getInstance(run.follow()).showInfo();
        Activity info = run.follow();

        ListView list = (ListView) info.findViewById(android.R.id.list);
        // Two rows: one for the like and one for the follow, both by info_fan.
        assertEquals(2, list.getAdapter().getCount());
        List<String> texts = AppRun.texts(list);
        assertTrue(texts.contains("info_fan") && texts.contains(info.getString(R.string.info_cute))
                && texts.contains(info.getString(R.string.info_follower)));

        // The newest event, the follow, is first; the like opens its nail.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The click's work is settled before the started intent is read from the shadow
        // application.
        run.settle();
        Intent detail = shadowOf(run.app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives its nails as a parcelable list under LIST, whose first entry
        // is the liked nail.
        List<Nail> nails = detail.getParcelableArrayListExtra("LIST");
        assertEquals(nail, nails.get(0).id);

        // Row 0, the follow, opens the follower's user screen, which gets the fan's id as user_id.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent user = shadowOf(run.app).getNextStartedActivity();
        assertEquals(fan, user.getStringExtra("user_id"));
    }
}
