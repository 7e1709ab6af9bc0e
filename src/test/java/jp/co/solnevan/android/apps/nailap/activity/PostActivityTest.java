/*
 * Drives posting end to end against the stub server: a signed-in user captures a 640x480 scene
 * from Home's camera tab and leaves the effect screen unchanged, and the PostActivity intent it
 * asks for is started and submitted. Results are read back from the server's /nail/list for that
 * user, from the uploaded image, from the gallery rows and from the screens the app moves to.
 * Setting the server's busyUploads count makes image uploads fail, which exercises the retry
 * paths, and connected Twitter and Facebook accounts show what each post shares.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.model.Nail;
import jp.co.solnevan.android.apps.nailap.network.ApiRequestFactory;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraActivityTest.SensorCamera.class)
public class PostActivityTest {

    /**
     * Assigned by toPost(String) or directly in a test; toPost() and toPost(PhotoTopActivity) read
     * it, so it must be set before either runs.
     */
    private PhotoRun photo;

    /**
     * Starts the post screen through run.start with the intent the effect screen produced.
     */
    private PostActivity post(String user) throws Exception {
        Intent intent = toPost(user);
        return (PostActivity) photo.run.start(intent);
    }

    /**
     * Signed in as the user, from Home's camera tab through the camera and the effect screen, to
     * the post screen that the app asks for.
     */
    private Intent toPost(String user) throws Exception {
        photo = new PhotoRun().signIn(user);
        return toPost();
    }

    private Intent toPost() throws Exception {
        return toPost(photo.cameraTab());
    }

    private Intent toPost(PhotoTopActivity cameraTab) throws Exception {
        CameraActivityTest.SensorCamera.scene = PhotoRun.jpeg(PhotoRun.photo(640, 480));
        // Holds a colour master entry with id 31 on the server; choosing item 1 of the colour
        // dialog later posts that id.
        photo.run.server.api.holdMaster("color", "{\"id\":\"31\",\"japanese\":\"赤\",\"english\":\"Red\",\"order\":1}");
        cameraTab.findViewById(android.R.id.button2).performClick();
        photo.run.settle();
        photo.next(CameraActivity.class).findViewById(R.id.shutter).performClick();
        photo.run.settle();
        PhotoEffectActivity effect = photo.next(PhotoEffectActivity.class);
        PhotoRun.click(effect, effect.getString(R.string.next));
        photo.run.settle();
        // Returns the intent instead of starting it, so each test chooses how the post screen
        // starts and when it settles.
        return shadowOf(photo.run.app).getNextStartedActivity();
    }

    private void submit(PostActivity post, String title) {
        ((EditText) post.findViewById(R.id.message)).setText(title);
        // button1 sends the post; the settle lets the upload and tag requests and their answers
        // run before the caller checks anything.
        post.findViewById(android.R.id.button1).performClick();
        photo.run.settle();
    }

    private Nail[] myNails() {
        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("sender", new AppPreferences(photo.run.app).getNailapUserId());
        // A one-slot array carries the response out of the callback lambda, which can only capture
        // effectively final locals; it stays null if the settle does not deliver an answer.
        final Nail[][] nails = new Nail[1][];
        new ApiRequestFactory(photo.run.app).newGetRequestWithParams("/nail/list", params, Nail[].class)
                .setCallback(response -> nails[0] = response.getBody()).execute(new String[0]);
        photo.run.settle();
        return nails[0];
    }

    @Test
    public void postUploadsThePhotoWithItsTagsAndOpensMyPage() throws Exception {
        PostActivity post = post("hanako");
        post.findViewById(R.id.btn_color).performClick();
        // Item 1 is the colour held in toPost, id 31; item 0, chosen in the edit below, gives
        // colour 0.
        shadowOf((AlertDialog) AppRun.dialog()).clickOnItem(1);
        submit(post, "Spring tips");

        Nail[] nails = myNails();
        assertEquals(1, nails.length);
        assertEquals("Spring tips", nails[0].title);
        assertEquals("31", nails[0].color);
        Bitmap uploaded;
        try (InputStream in = new URL(nails[0].img).openStream()) {
            uploaded = BitmapFactory.decodeStream(in);
        }
        // The same checks as the effect test: 512 wide, red near the top of the middle column and
        // blue lower down, so the upright photo reached the server.
        assertEquals(512, uploaded.getWidth());
        assertTrue(PhotoRun.isRed(uploaded.getPixel(256, 60), true));
        assertTrue(PhotoRun.isRed(uploaded.getPixel(256, 450), false));
        // the camera saved the shot, the post saved the posted photo
        assertEquals(2, photo.gallery.rows.size());

        HomeActivity home = photo.next(HomeActivity.class);
        Activity myPage = home.getLocalActivityManager().getCurrentActivity();
        assertEquals(UserActivity.class, myPage.getClass());
        photo.run.settle();
        GridView grid = (GridView) myPage.findViewById(R.id.mynails);
        assertEquals(1, grid.getAdapter().getCount());
        // and it is the newest of the new arrivals
        home.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        photo.run.settle();
        Activity arrivals = home.getLocalActivityManager().getCurrentActivity();
        Cursor newest = (Cursor) ((PullToRefreshGridView) arrivals.findViewById(android.R.id.list))
                .getRefreshableView().getAdapter().getItem(0);
        assertEquals(nails[0].img_100, newest.getString(newest.getColumnIndex("img_100")));
        home.getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
        photo.run.settle();

        // the edit: my page, the nail, Option, Tag edit, no colour, Update
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        photo.run.settle();
        DetailActivity detail = photo.next(DetailActivity.class);
        PhotoRun.click(detail, detail.getString(R.string.option));
        // Option opens a popup menu; its item 0 opens PostActivity to edit this nail.
        ListView menu = (ListView) shadowOf(photo.run.app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.list_menu);
        menu.performItemClick(null, 0, menu.getItemIdAtPosition(0));
        photo.run.settle();
        PostActivity edit = photo.next(PostActivity.class);
        edit.findViewById(R.id.btn_color).performClick();
        shadowOf((AlertDialog) AppRun.dialog()).clickOnItem(0);
        submit(edit, "Spring tips, edited");
        nails = myNails();
        assertEquals("Spring tips, edited", nails[0].title);
        assertEquals("0", nails[0].color);
        assertEquals(HomeActivity.class, photo.run.follow().getClass());
    }

    /**
     * The image upload fails and the user sends the tags meanwhile: the tags are answered first
     * ("OK"), and the retried image completes the post.
     */
    @Test
    public void tagsAnsweredBeforeTheRetriedImageStillPost() throws Exception {
        Intent intent = toPost("jiro");
        // One refused image upload; the screen is built with Robolectric's builder and submit
        // follows with no settle between, so the tags go out while that upload is still being
        // retried.
        photo.run.server.api.busyUploads = 1;
        PostActivity post = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        submit(post, "Retried");

        // Zero means the single refusal was consumed before the post completed.
        assertEquals(0, photo.run.server.api.busyUploads);
        assertEquals("Retried", myNails()[0].title);
        assertEquals(UserActivity.class, photo.next(HomeActivity.class).getLocalActivityManager()
                .getCurrentActivity().getClass());
    }

    /** Once the retries have run out, posting sends the image again with the tags. */
    @Test
    public void postAfterTheRetriesRanOutUploadsTheImageAgain() throws Exception {
        Intent intent = toPost("saburo");
        // Four refusals, all used up while run.start settles, leave no nail on the server before
        // submit.
        photo.run.server.api.busyUploads = 4;
        PostActivity post = (PostActivity) photo.run.start(intent);
        assertEquals(0, photo.run.server.api.busyUploads);
        assertEquals(0, myNails().length);

        submit(post, "Again");
        assertEquals("Again", myNails()[0].title);
    }

    /**
     * The tags are answered first ("OK") and every try of the image then fails: the upload error
     * dialog shows in place of the progress dialog.
     */
    @Test
    public void tagsAnsweredBeforeTheImageRetriesRunOutShowTheUploadError() throws Exception {
        Intent intent = toPost("goro");
        // The same four refusals, but submit runs before they are spent, so the tags are answered
        // while every try of the image fails.
        photo.run.server.api.busyUploads = 4;
        PostActivity post = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        submit(post, "Never");

        assertEquals(0, photo.run.server.api.busyUploads);
        assertEquals(0, myNails().length);
        assertTrue(AppRun.texts(AppRun.dialog().getWindow().getDecorView())
                .contains(post.getString(R.string.error_upload_message)));
    }

    @Test
    public void postWithNoTagsIsKeptUntagged() throws Exception {
        submit(post("shiro"), "Plain");

        Nail nail = myNails()[0];
        assertEquals("Plain", nail.title);
        // No colour or design was picked, so both come back as 0.
        assertEquals("0", nail.color);
        assertEquals("0", nail.design);
        photo.next(HomeActivity.class);
    }

    /** Signed in with Twitter and Facebook connected: each post is tweeted and linked on the feed. */
    @Test
    public void postIsSharedToTwitterAndFacebook() throws Exception {
        // No signIn here; the user comes from connecting the Twitter and Facebook accounts.
        photo = new PhotoRun();
        Accounts.connectTwitter(photo.run, "natsuko");
        stubserver.FacebookServer.User facebook = Accounts.connectFacebook(photo.run, "Natsuko Facebook");
        submit((PostActivity) photo.run.start(toPost()), "Shared tips");

        // The shared link is http, the app's server host and the new nail's id; the tweet is the
        // title, the link and #nailap, separated by spaces.
        String link = "http://" + ApiRequestFactory.getServerHost(photo.run.app) + "/" + myNails()[0].id;
        List<String> tweets = photo.run.server.twitter.user("natsuko").statuses;
        assertEquals(1, tweets.size());
        assertEquals("Shared tips " + link + " #nailap", tweets.get(0));
        assertEquals(1, facebook.feed.size());
        assertEquals(link, facebook.feed.get(0).get("link"));
        HomeActivity home = photo.next(HomeActivity.class);

        // a post with no title, from Home's camera tab again, is tweeted with a text in its place
        home.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
        photo.run.settle();
        // Reuses this PhotoRun through the camera tab now showing, so the same connected accounts
        // post; the empty title makes the tweet start with New nail photo.
        submit((PostActivity) photo.run.start(toPost((PhotoTopActivity) home.getLocalActivityManager().getCurrentActivity())), "");
        // myNails()[0] is expected to be the nail just posted, so the list must put the newest
        // first.
        link = "http://" + ApiRequestFactory.getServerHost(photo.run.app) + "/" + myNails()[0].id;
        assertEquals(2, tweets.size());
        assertEquals("New nail photo " + link + " #nailap", tweets.get(1));
        photo.next(HomeActivity.class);
    }
}
