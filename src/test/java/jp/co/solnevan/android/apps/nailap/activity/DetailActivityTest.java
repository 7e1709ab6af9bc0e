/*
 * Drives the nail detail screen end to end against the test server, reaching it the way a user
 * does: from a user page's grid through Accounts.openNail. Most tests build the same scene with
 * hanasPage (another user with three posted nails who follows the signed-in user) and then like,
 * comment, report, remove or flick between nails. They check the visible page and also query the
 * server through Accounts.get to confirm what it keeps. The fields are filled by hanasPage or by
 * the test itself, and the helpers page, title, nailId, option and comment all read the flipper's
 * current page, so they must be called after the detail has opened.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.List;

import jp.co.geniee.gnadsdk.banner.GNAdView;
import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.ServerData;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.model.Comment;
import jp.co.solnevan.android.apps.nailap.model.Follow;
import jp.co.solnevan.android.apps.nailap.model.Nail;
import jp.co.solnevan.android.apps.nailap.network.ApiRequestFactory;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Each test builds its own AppRun, so no account, nail or preference carries over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    private AppRun run;
    private HomeActivity home;
    private String me;
    private String hana;
    /**
     * Appended to account names so the accounts made by each test differ from those of the other
     * tests.
     */
    private String suffix;

    /**
     * hana has posted three nails (newest first: third, second, first) and follows the signed-in
     * user, who opens her page from his followers on his page.
     */
    private UserActivity hanasPage() throws Exception {
        run = new AppRun();
        suffix = Long.toString(System.nanoTime(), 36);
        // The returned id is what the server expects as sender for the posts and the follow below.
        hana = ServerData.login("hana" + suffix);
        for (String title : new String[] {"first", "second", "third"}) {
            // Posted in this order, so the grid lists them newest first: position 0 is third, 1 is
            // second, 2 is first.
            Accounts.post(run, hana, title);
        }
        // Connected before launch so the app logs this user in while starting.
        Accounts.connectTwitter(run, "mika" + suffix);
        home = Accounts.home(run);
        // The signed-in user's id exists only after the launch has logged him in.
        me = new AppPreferences(run.app).getNailapUserId();
        // With this follow the other user is the only follower, so she is row 0 of the followers
        // list opened below.
        Accounts.follow(run, hana, me);
        UserActivity myPage = Accounts.myPage(run, home);
        return Accounts.openUser(run, Accounts.followList(run, myPage, R.id.follower_button), 0);
    }

    private static View page(DetailActivity detail) {
        // Flicking changes the flipper's current page, so every lookup goes through the current
        // view rather than a view kept from before.
        return ((ViewFlipper) detail.findViewById(R.id.flipper)).getCurrentView();
    }

    private static String title(DetailActivity detail) {
        return ((TextView) page(detail).findViewById(R.id.detail_title_comment)).getText().toString();
    }

    private static String nailId(DetailActivity detail) {
        return ((TextView) page(detail).findViewById(R.id.detail_nail_id)).getText().toString();
    }

    private static AlertDialog alert() {
        AlertDialog dialog = (AlertDialog) AppRun.dialog();
        // Fails with a message rather than a NullPointerException when no dialog is up.
        assertNotNull("a dialog is showing", dialog);
        return dialog;
    }

    /** Clicks the item of the option menu that has the title, after checking the menu's titles. */
    private void option(DetailActivity detail, List<String> titles, String pick) {
        ((ViewGroup) detail.findViewById(R.id.actionbar_right_container)).getChildAt(0).performClick();
        PopupWindow popup = shadowOf(run.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView items = (ListView) popup.getContentView().findViewById(R.id.list_menu);
        List<String> shown = new java.util.ArrayList<String>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Texts of every row are gathered so the menu is compared by its exact titles and
            // order.
            shown.addAll(AppRun.texts(items.getAdapter().getView(i, null, items)));
        }
        assertEquals(titles, shown);
        // A null pick only checks the menu and then dismisses it without choosing anything.
        if (pick == null) {
            popup.dismiss();
            return;
        }
        // Because the shown titles already equal the expected list, a pick found in that list has
        // a valid row index.
        int index = titles.indexOf(pick);
        items.performItemClick(items.getAdapter().getView(index, null, items), index, items.getAdapter().getItemId(index));
        run.settle();
    }

    private void comment(DetailActivity detail, String text) {
        page(detail).findViewById(R.id.comment_button).performClick();
        run.settle();
        AlertDialog dialog = alert();
        // The dialog's first EditText, found depth first, is the comment field.
        Accounts.find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        // The dialog puts OK on its negative button.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run.settle();
    }

    @Test
    public void flicksToTheNextAndPreviousNailOfTheListItCameFrom() throws Exception {
        UserActivity hanas = hanasPage();
        // Position 1 of the newest-first grid is the nail titled second.
        DetailActivity detail = Accounts.openNail(run, hanas, R.id.mynails, 1);
        assertEquals("second", title(detail));

        // The right arrow steps to the older nail; two left steps then pass back over second to
        // third, the newest.
        page(detail).findViewById(R.id.detail_allow_right).performClick();
        run.settle();
        assertEquals("first", title(detail));
        page(detail).findViewById(R.id.detail_allow_left).performClick();
        run.settle();
        page(detail).findViewById(R.id.detail_allow_left).performClick();
        run.settle();
        assertEquals("third", title(detail));

        // The ad banner is the SDK's view (a plain stand-in) in the banner slot.
        assertTrue(((ViewGroup) detail.findViewById(R.id.banner_layout)).getChildAt(0) instanceof GNAdView);
    }

    @Test
    public void likesAndCommentsOnAnotherUsersNailAndTheServerKeepsBoth() throws Exception {
        UserActivity hanas = hanasPage();
        DetailActivity detail = Accounts.openNail(run, hanas, R.id.mynails, 0);
        String id = nailId(detail);

        page(detail).findViewById(R.id.cute_button).performClick();
        run.settle();
        // After one like the count is 1 and the button is disabled, so the same user cannot like
        // it twice.
        assertEquals("1", ((TextView) page(detail).findViewById(R.id.cute_count)).getText().toString());
        assertFalse(page(detail).findViewById(R.id.cute_button).isEnabled());
        // The server's filter by bookmark_user_id returns the nails this user liked, here just the
        // one.
        Nail[] liked = Accounts.get(run, "/nail/filter", "bookmark_user_id", me, Nail[].class);
        assertEquals(id, liked[0].id);
        // hana is not followed yet: the app offers to follow her; OK follows.
        AppRun.dialog().findViewById(android.R.id.button2).performClick();
        run.settle();
        // The follow list for this sender names the other user first, proving the dialog's OK sent
        // the follow.
        assertEquals(hana, Accounts.get(run, "/follow/list", "sender", me, Follow.class).follow[0].user_id);

        comment(detail, "so pretty");
        // The alert shown after posting is closed with its positive button before the server is
        // asked for the comments.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Comment[] kept = Accounts.get(run, "/comment/list", "id", id, Comment[].class);
        assertEquals("so pretty", kept[0].message);

        // Opened again from the list, the nail shows the comment the server keeps.
        detail.finish();
        detail = Accounts.openNail(run, hanas, R.id.mynails, 0);
        assertTrue(AppRun.texts(page(detail).findViewById(R.id.detail_comment_listview)).contains("so pretty"));
        assertEquals("1", ((TextView) page(detail).findViewById(R.id.comment_count)).getText().toString());
    }

    @Test
    public void aCommentLeftEmptyIsNotPosted() throws Exception {
        UserActivity hanas = hanasPage();
        DetailActivity detail = Accounts.openNail(run, hanas, R.id.mynails, 0);
        // Full-width spaces are trimmed too.
        comment(detail, " \u3000 ");
        // An empty comment is refused before anything is sent: no alert follows and the server
        // keeps no comment.
        assertNull(AppRun.dialog());
        assertEquals(0, Accounts.get(run, "/comment/list", "id", nailId(detail), Comment[].class).length);
    }

    @Test
    public void anotherUsersNailCanBeReportedAndSharedButNotEditedOrDeleted() throws Exception {
        UserActivity hanas = hanasPage();
        // Position 2 is the oldest nail, titled first.
        DetailActivity detail = Accounts.openNail(run, hanas, R.id.mynails, 2);
        String id = nailId(detail);
        // For another user's nail the menu holds only share; a null pick just checks it.
        option(detail, java.util.Arrays.asList(detail.getString(R.string.menu_share)), null);

        page(detail).findViewById(R.id.detail_comment_report).performClick();
        run.settle();
        // Positive is "copyright" (type 0).
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.settle();
        // The newest violation on the server must carry this nail's id and type 0.
        assertEquals(id, run.server.api.violations.get(run.server.api.violations.size() - 1).get("id"));
        assertEquals("0", run.server.api.violations.get(run.server.api.violations.size() - 1).get("type"));
        // A second alert follows the report, and closing it finishes the detail screen.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.settle();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void ownNailOpensTheTagEditorSharesByMailAndIsDeleted() throws Exception {
        // No other user here: the signed-in user posts his own nail after launch and opens it from
        // his own page.
        run = new AppRun();
        String suffix = Long.toString(System.nanoTime(), 36);
        Accounts.connectTwitter(run, "mika" + suffix);
        home = Accounts.home(run);
        me = new AppPreferences(run.app).getNailapUserId();
        String id = Accounts.post(run, me, "mine");
        // External storage is marked mounted before sharing, whose mail attachment is checked to
        // be a non-empty file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DetailActivity detail = Accounts.openNail(run, Accounts.myPage(run, home), R.id.mynails, 0);
        List<String> menu = java.util.Arrays.asList(detail.getString(R.string.menu_tag),
                detail.getString(R.string.menu_share), detail.getString(R.string.menu_delete));

        option(detail, menu, detail.getString(R.string.menu_tag));
        // The tag editor is PostActivity, given the nail as a parcel whose id must match the
        // posted one.
        Intent editor = shadowOf(run.app).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(id, ((Nail) editor.getParcelableExtra("nail")).id);

        option(detail, menu, detail.getString(R.string.menu_share));
        Intent chooser = shadowOf(run.app).getNextStartedActivity();
        // Sharing starts a chooser wrapping the ACTION_SEND intent, which is read back from the
        // chooser's extras.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        option(detail, menu, detail.getString(R.string.menu_delete));
        // As with the comment dialog, the confirming choice sits on the negative button.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run.settle();
        assertEquals(0, Accounts.get(run, "/nail/list", "sender", me, Nail[].class).length);
        Intent back = shadowOf(run.app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        // After deletion the server lists no nails for this user and Home is restarted with type
        // delete.
        assertEquals("delete", back.getStringExtra("type"));
    }

    @Test
    public void aLikedNailIsRemovedFromTheCuteList() throws Exception {
        UserActivity hanas = hanasPage();
        DetailActivity detail = Accounts.openNail(run, hanas, R.id.mynails, 0);
        page(detail).findViewById(R.id.cute_button).performClick();
        run.settle();
        // button1 dismisses the follow offer instead of following, so only the like remains.
        AppRun.dialog().findViewById(android.R.id.button1).performClick();
        detail.finish();
        // Both screens above Home are finished so backHome returns to the signed-in user's own
        // page.
        hanas.finish();

        UserActivity myPage = Accounts.backHome(run, home);
        ((android.widget.TabHost) myPage.findViewById(android.R.id.tabhost)).setCurrentTabByTag("cute");
        run.settle();
        detail = Accounts.openNail(run, myPage, R.id.cutenails, 0);
        page(detail).findViewById(R.id.btn_remove).performClick();
        run.settle();
        // The removal is confirmed on the negative button; the server then reports no liked nails
        // for this user.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run.settle();
        assertEquals(0, Accounts.get(run, "/nail/filter", "bookmark_user_id", me, Nail[].class).length);
        // Home is restarted to reopen the cute inner tab; the extra key is spelled as the app
        // reads it.
        assertEquals("cute", shadowOf(run.app).getNextStartedActivity().getStringExtra("innnerTab"));
    }

    @Test
    public void aCommentIsAlsoPostedToTheConnectedTwitterAndFacebookAccounts() throws Exception {
        UserActivity hanas = hanasPage();
        // Facebook is connected after the page is open, and the feed list of the held Facebook
        // user collects what the app posts there.
        List<java.util.Map<String, String>> feed = Accounts.connectFacebook(run, "Mika Sato").feed;
        DetailActivity detail = Accounts.openNail(run, hanas, R.id.mynails, 0);
        comment(detail, "lovely");
        // The link is the server host plus the nail id, as the app builds it for sharing.
        String link = "http://" + ApiRequestFactory.getServerHost(detail) + "/" + nailId(detail);
        assertEquals(List.of(".@hana" + suffix + " lovely " + link + " #nailap"),
                run.server.twitter.user("mika" + suffix).statuses);
        assertEquals("lovely " + link, feed.get(0).get("message"));
        assertEquals(link, feed.get(0).get("link"));
    }
}
