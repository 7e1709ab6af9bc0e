/*
 * Exercises LaunchActivity's start-up work and routing against the test server. The first test
 * seeds a phone with a stored Twitter connection, a locally kept like and a bookmarked nail. It
 * then checks that launching signs the account in again, fetches follow lists, uploads the like
 * and bookmark, installs the crash handler and stores the held A/B case. The second feeds shared
 * images, a nailap link and the launcher intent into LaunchActivity and checks where each goes.
 * The third checks that a refused upload ends in an error dialog that closes the launch.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.ServerData;
import jp.co.solnevan.android.apps.nailap.abtest.AbTest;
import jp.co.solnevan.android.apps.nailap.abtest.AbTestRepository;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.preferences.NamedPreferences;
import jp.co.solnevan.android.apps.nailap.provider.CuteNailTable;
import jp.co.solnevan.android.apps.nailap.social.SocialConnections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.springframework.social.connect.ConnectionData;

@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {

    private final AppRun run = new AppRun();
    /**
     * prefs reads and writes the same stored settings the activities use, so tests seed state
     * before launch and check it after.
     */
    private final AppPreferences prefs = new AppPreferences(run.app);

    @Test
    public void launchLogsTheStoredTwitterAccountInAgainAndUploadsItsLikesOnce() throws Exception {
        String hanako = ServerData.login("mika");
        String taro = ServerData.login("ken");
        String liked = ServerData.postNail(taro, "title", "liked");
        String bookmarked = ServerData.postNail(taro, "title", "bookmarked");
        ServerData.post("/follow/add", "sender", taro, "target", hanako);
        // The A/B server answers this package with app id 77 and case caseB; the launch stores it
        // in the background.
        run.server.abtest.hold(run.app.getPackageName(), "77", "caseB");
        // The phone: opted in, the Twitter account connected and stored, one like and one bookmark kept.
        prefs.setOptinAgree(true);
        prefs.setTwitterUserName("mika");
        SocialConnections social = SocialConnections.getInstance(run.app);
        // A stored Twitter connection with user id 1001 and screen name mika, as if the user had
        // connected Twitter earlier.
        social.getConnectionRepository().addConnection(social.getTwitterFactory().createConnection(
                new ConnectionData("twitter", "1001", "mika", null, null, "token", "secret", null, null)));
        // naillist holds the ids of nails liked on this phone.
        new NamedPreferences(run.app, "naillist").appendString("naillist", liked);
        ContentValues bookmark = new ContentValues();
        bookmark.put("nail_id", bookmarked);
        // The bookmark is a row in the CuteNailTable provider, keyed by nail_id.
        run.app.getContentResolver().insert(CuteNailTable.CONTENT_URI, bookmark);

        run.launch();
        assertEquals(HomeActivity.class, run.follow().getClass());

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof calvizo.crash.CrashHandler);
        // The stored Twitter name mika resolves to the server account hanako logged in as, so its
        // id becomes the app's user id and TW the main account.
        assertEquals(hanako, prefs.getNailapUserId());
        assertEquals("TW", prefs.getMainAccount());
        // followerlist holds names and user_followerlist ids: taro, logged in as ken, follows
        // hanako.
        assertEquals("ken", new NamedPreferences(run.app, "followerlist").getValues().get(0));
        assertEquals(taro, new NamedPreferences(run.app, "user_followerlist").getValues().get(0));
        // Both upload flags end up set, and naillist still holds the liked id afterwards.
        assertTrue(prefs.isCutelistUpload() && prefs.isCutelistUploadSecond());
        assertEquals(liked, new NamedPreferences(run.app, "naillist").getValues().get(0));
        // The server keeps the like and the bookmark.
        assertTrue(ServerData.post("/nail/detail", "id", liked).contains("\"like_count\":1,"));
        assertTrue(ServerData.post("/nail/filter", "bookmark_user_id", hanako).contains("\"id\":\"" + bookmarked + "\""));

        // The A/B test is stored in the background, so the repository is polled every 100 ms for
        // up to 50 tries, about 5 seconds; if it never appears, test stays null and the next line
        // throws.
        AbTest test = null;
        for (int i = 0; i < 50 && test == null; i++) {
            Thread.sleep(100);
            test = AbTestRepository.create(run.app).getTest("2.9");
        }
        assertEquals("caseB", test.caseName);
        assertEquals("77", test.abAppId);
    }

    @Test
    public void firstScreenFollowsConsentSharedImageAndLink() {
        Uri image = Uri.parse("content://media/external/images/media/7");
        Intent share = new Intent(Intent.ACTION_SEND).setClassName(run.app, LaunchActivity.class.getName())
                .setType("image/*").putExtra(Intent.EXTRA_STREAM, image);

        // Without consent the shared image goes to the opt-in screen, which carries the image uri
        // along as its data.
        Intent next = startedBy(share);
        assertEquals(OptinActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(image, next.getData());

        prefs.setOptinAgree(true);
        // With consent the same share goes straight to photo editing.
        next = startedBy(share);
        assertEquals(PhotoEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(image, next.getData());

        next = startedBy(new Intent(Intent.ACTION_VIEW, Uri.parse("nailap://open"))
                .setClassName(run.app, LaunchActivity.class.getName()));
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("special", next.getStringExtra("tab"));
        assertEquals("salonsearch", next.getStringExtra("innnerTab"));
        assertEquals(1L, prefs.getLpCount());

        // The launcher's own intent opens Home with no tab extra.
        next = startedBy(run.app.getPackageManager().getLaunchIntentForPackage(run.app.getPackageName()));
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getStringExtra("tab"));
    }

    @Test
    public void refusedUploadShowsTheErrorDialogAndCloses() {
        // Logged in on this phone once, under an account the server no longer has.
        prefs.setOptinAgree(true);
        prefs.setLoginFinishId(true);
        prefs.setNailapUserId("9999");
        // launch() returns the LaunchActivity itself, which owns the error dialog.
        Activity launch = run.launch();

        Dialog error = AppRun.dialog();
        assertNotNull(error);
        assertTrue(AppRun.texts(error.getWindow().getDecorView()).contains(launch.getString(R.string.network_error)));
        // The failed upload leaves the upload flag unset.
        assertTrue(!prefs.isCutelistUpload());
        ((android.app.AlertDialog) error).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // After the OK tap settles, the launch screen is finishing and nothing else was started.
        run.settle();
        assertTrue(launch.isFinishing());
        assertNull(shadowOf(run.app).getNextStartedActivity());
    }

    /**
     * Starts LaunchActivity with the given intent and returns the intent it started next;
     * getNextStartedActivity removes that intent from the shadow application's queue, so each call
     * sees its own result.
     */
    private Intent startedBy(Intent intent) {
        run.start(intent);
        return shadowOf(run.app).getNextStartedActivity();
    }
}
