/*
 * Starts the app to Home against the test server and checks what Home does on start: the master
 * sync, the banner, the tabs, the action bar layout, update notices from the SDS server, and the
 * review and exit dialogs. Each test holds server data first and then launches, because Home reads
 * that data while starting. The run and preferences are built once per test instance, and SDS data
 * is dropped in a finally block so a failed assertion does not leave it for other tests.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;

import java.util.List;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.preferences.NamedPreferences;
import jp.co.solnevan.android.apps.nailap.provider.MasterTable;
import jp.co.solnevan.android.apps.nailap.ui.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * JUnit makes a new instance for every test, so each test gets its own app run and its own
     * preferences.
     */
    private final AppRun run = new AppRun();
    private final AppPreferences prefs = new AppPreferences(run.app);

    /** Launches the app of a user who agreed before; it opens Home. */
    private HomeActivity home() {
        // An earlier agreement skips the opt-in dialog, so the launch goes straight to Home.
        prefs.setOptinAgree(true);
        run.launch();
        return (HomeActivity) run.follow();
    }

    @Test
    public void homeSyncsTheMasterShowsTheBannerAndOpensItsTabs() throws Exception {
        // One color entry is held on the server for the master sync to fetch.
        run.server.api.holdMaster("color", "{\"id\":31,\"japanese\":\"赤\",\"english\":\"Crimson\",\"order\":1}");
        String image = run.server.api.holdFile("home-banner.png", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        run.server.api.holdBanner("0", "{\"img_2\":\"" + image + "\",\"Android_URL\":\"http://example.org/\"}");
        HomeActivity home = home();

        // The synced row is stored under type 01_color; exactly one row with this English name
        // proves it was written once.
        try (Cursor master = run.app.getContentResolver().query(MasterTable.CONTENT_URI, null,
                "type = ? AND english = ?", new String[] {"01_color", "Crimson"}, null)) {
            assertEquals(1, master.getCount());
        }
        // A non-empty last-update value shows the sync finished and recorded when.
        assertFalse(prefs.getMasterLastUpdate().isEmpty());
        // The first banner entry keeps the image path that holdFile returned.
        assertEquals(image, new NamedPreferences(run.app, "bannerInfo").getBannerInfo().banner_info[0].img_2);

        // Tags and screen classes are parallel arrays: the tag at index i must open the class at
        // index i.
        String[] tags = {"ranking", "top", "camera", "special", "mypage"};
        Class<?>[] screens = {RankingActivity.class, NewArrivalActivity.class, PhotoTopActivity.class,
                SpecialActivity.class, UserActivity.class};
        for (int i = 0; i < tags.length; i++) {
            home.getTabHost().setCurrentTabByTag(tags[i]);
            run.settle();
            assertEquals(screens[i], home.getLocalActivityManager().getCurrentActivity().getClass());
        }
    }

    @Test
    public void buttonsAddedAfterTheBarIsLaidOutKeepTheTitleClearOfThem() {
        HomeActivity home = home();
        // As refreshActionBar does on a tab change, the laid-out bar is rebuilt.
        ActionBar bar = (ActionBar) home.findViewById(R.id.actionbar);
        // Clearing first leaves only the title and the three buttons added below on the bar.
        bar.clearActions();
        bar.setTitle("Nail art");
        for (String text : new String[] {"Color", "Design", "Taste"}) {
            bar.addTextButton(text);
        }
        // Settling lets the bar lay out again with the new buttons before edges are compared.
        run.settle();
        // The title's right edge may touch, but never overlap, the left edge of the button
        // container.
        assertTrue(home.findViewById(R.id.actionbar_title).getRight()
                <= home.findViewById(R.id.actionbar_right_container).getLeft());
    }

    @Test
    public void updateCheckShowsTheNoticeOnce() {
        String app = run.app.getPackageName();
        try {
            // A notice numbered 4 whose term covers the present time, with a title and a content
            // line.
            run.server.sds.hold(app, "notification", "{\"number\":\"4\",\"term_from\":\"2020-01-01T00:00:00.000+0900\","
                    + "\"term_to\":\"2099-01-01T00:00:00.000+0900\",\"data\":[{\"name\":\"loginType\",\"value\":\"0\"},"
                    + "{\"name\":\"title\",\"value\":\"Maintenance\"},{\"name\":\"content\",\"value\":\"Sunday night\"}]}");
            home();
            List<String> texts = AppRun.texts(AppRun.dialog().getWindow().getDecorView());
            assertTrue(texts.contains("Maintenance") && texts.contains("Sunday night"));
            // Number 4 is stored after showing, which is what keeps the notice from showing again.
            assertTrue(new NamedPreferences(run.app, "sds_number").hasValue("4"));
        } finally {
            // Dropping in finally removes the held SDS data even when an assertion fails.
            run.server.sds.drop(app);
        }
    }

    @Test
    public void updateCheckShowsTheForcedUpdateInsteadOfANotice() {
        String app = run.app.getPackageName();
        try {
            run.server.sds.hold(app, "notification", "{\"number\":\"5\",\"term_from\":\"2020-01-01T00:00:00.000+0900\","
                    + "\"term_to\":\"2099-01-01T00:00:00.000+0900\",\"data\":[{\"name\":\"loginType\",\"value\":\"0\"},"
                    + "{\"name\":\"content\",\"value\":\"Sunday night\"}]}");
            // A version entry with update code 2 and its message is held beside the notice.
            run.server.sds.hold(app, "version", "{\"app_version\":\"9.0\",\"versionup_cd\":\"2\","
                    + "\"versionup_message\":\"Please update\"}");
            home();
            List<String> texts = AppRun.texts(AppRun.dialog().getWindow().getDecorView());
            assertTrue(texts.contains("Please update"));
            assertFalse(texts.contains("Sunday night"));
            // The notice's number 5 is not stored, so the notice is still unseen after the update
            // dialog.
            assertFalse(new NamedPreferences(run.app, "sds_number").hasValue("5"));
        } finally {
            run.server.sds.drop(app);
        }
    }

    @Test
    public void reviewRequestAndExitDialogs() {
        // With the reminder at 0 the launch shows the review request.
        prefs.setMarketReviewReminder(0L);
        HomeActivity home = home();
        Dialog review = AppRun.dialog();
        assertNotNull(review.findViewById(android.R.id.button2));
        review.findViewById(android.R.id.button2).performClick();
        // button2 leaves the review request and moves the reminder to 10; no other dialog is left
        // showing.
        assertEquals(10L, prefs.getMarketReviewReminder());
        assertNull(AppRun.dialog());

        home.finish();
        // Finishing Home brings up the exit dialog with its title.
        Dialog exit = AppRun.dialog();
        assertTrue(AppRun.texts(exit.getWindow().getDecorView()).contains(home.getString(R.string.exit_title)));
        ((android.app.AlertDialog) exit).getButton(Dialog.BUTTON_POSITIVE).performClick();
        run.settle();
        assertNull(AppRun.dialog());
        // After the positive button the dialog is gone and Home is not finishing.
        assertFalse(home.isFinishing());
    }
}
