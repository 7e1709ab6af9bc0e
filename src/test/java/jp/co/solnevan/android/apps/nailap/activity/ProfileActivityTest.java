/*
 * Robolectric tests of the profile screen opened from a user page. Each test builds a fresh
 * AppRun, reaches a user page through the Accounts helpers and opens the profile with openProfile.
 * The first test edits the signed-in user's own salon name and description, then checks them on
 * the server and again after reopening the screen. The second test creates another user directly
 * on the server, reaches her page through the follower list, and expects her data shown with no
 * action-bar buttons.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.ServerData;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.model.Profile;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * Clicks the page's touch view, lets queued work run, then takes the activity that was
     * started; the cast fails with ClassCastException if that activity is not a ProfileActivity.
     */
    private static ProfileActivity openProfile(AppRun run, UserActivity page) {
        page.findViewById(R.id.touch).performClick();
        run.settle();
        return (ProfileActivity) run.follow();
    }

    private static String text(ProfileActivity profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    private static ViewGroup actions(ProfileActivity profile) {
        return (ViewGroup) profile.findViewById(R.id.actionbar_right_container);
    }

    @Test
    public void ownProfileIsEditedSavedAndShownAgainFromTheServer() throws Exception {
        AppRun run = new AppRun();
        // A base-36 nanosecond suffix gives each run a user name that a user created by an earlier
        // run against the same server does not already hold.
        Accounts.connectTwitter(run, "mika" + Long.toString(System.nanoTime(), 36));
        HomeActivity home = Accounts.home(run);
        String me = new AppPreferences(run.app).getNailapUserId();
        ProfileActivity profile = openProfile(run, Accounts.myPage(run, home));

        // On one's own profile the first action-bar child is the edit toggle: the first click
        // enters edit mode and the second click saves.
        View edit = actions(profile).getChildAt(0);
        edit.performClick();
        ((TextView) profile.findViewById(R.id.salon_name_edit)).setText("Salon Mika");
        ((TextView) profile.findViewById(R.id.descritpion_edit)).setText("Gel nails");
        // settle lets the save request finish before the hidden edit field is checked as proof
        // that edit mode ended.
        edit.performClick();
        run.settle();
        assertEquals(View.GONE, profile.findViewById(R.id.salon_name_edit).getVisibility());

        // The profile is read back from /profile_v2 with the user's own id as target, so the check
        // covers what the server stored and not only the screen.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("target", me);
        Profile kept = Accounts.call(run, "/profile_v2", form, Profile.class);
        assertEquals("Salon Mika", kept.salon);
        assertEquals("Gel nails", kept.pr);

        profile.finish();
        // Finishing the screen and reopening it from Home makes the profile load again instead of
        // reusing the edited views.
        profile = openProfile(run, Accounts.backHome(run, home));
        assertEquals("Salon Mika", text(profile, R.id.salon_name_text));
        assertEquals("Gel nails", text(profile, R.id.descritpion_text));
    }

    @Test
    public void anotherUsersProfileIsShownWithoutEditing() throws Exception {
        AppRun run = new AppRun();
        String suffix = Long.toString(System.nanoTime(), 36);
        // ServerData.login creates hana on the server and returns her id, and /profile/edit with
        // her as sender sets her salon without the app.
        String hana = ServerData.login("hana" + suffix);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("sender", hana);
        form.add("salon", "Salon Hana");
        Accounts.call(run, "/profile/edit", form, String.class);
        Accounts.connectTwitter(run, "mika" + suffix);
        HomeActivity home = Accounts.home(run);
        Accounts.follow(run, hana, new AppPreferences(run.app).getNailapUserId());
        // Row 0 of the follower list is expected to be hana, whom the follow call above links to
        // the new user.
        UserActivity hanas = Accounts.openUser(run,
                Accounts.followList(run, Accounts.myPage(run, home), R.id.follower_button), 0);

        ProfileActivity profile = openProfile(run, hanas);
        assertEquals("hana" + suffix, text(profile, R.id.username));
        assertEquals("Salon Hana", text(profile, R.id.salon_name_text));
        // An empty action-bar container means another user's profile offers no edit button.
        assertEquals(0, actions(profile).getChildCount());
    }
}
