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
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.model.Comment;
import jp.co.solnevan.android.apps.nailap.model.Follow;
import jp.co.solnevan.android.apps.nailap.model.Nail;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    private AppRun run;
    private HomeActivity home;
    private String me;
    private String hana;

    /**
     * hana has posted three nails (newest first: third, second, first) and follows the signed-in
     * user, who opens her page from his followers on his page.
     */
    private UserActivity hanasPage() throws Exception {
        run = new AppRun();
        String suffix = Long.toString(System.nanoTime(), 36);
        hana = Accounts.otherUser(run, "hana" + suffix);
        for (String title : new String[] {"first", "second", "third"}) {
            Accounts.post(run, hana, title);
        }
        Accounts.connectTwitter(run, "mika" + suffix);
        home = Accounts.home(run);
        me = new AppPreferences(run.app).getNailapUserId();
        Accounts.follow(run, hana, me);
        UserActivity myPage = Accounts.myPage(run, home);
        return Accounts.openUser(run, Accounts.followList(run, myPage, R.id.follower_button), 0);
    }

    private static View page(DetailActivity detail) {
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
        assertNotNull("a dialog is showing", dialog);
        return dialog;
    }

    /** Clicks the item of the option menu that has the title, after checking the menu's titles. */
    private void option(DetailActivity detail, List<String> titles, String pick) {
        detail.onActionButtonClick(((ViewGroup) detail.findViewById(R.id.actionbar_right_container)).getChildAt(0));
        PopupWindow popup = shadowOf(run.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView items = (ListView) popup.getContentView().findViewById(R.id.list_menu);
        assertEquals(titles, AppRun.texts(items));
        int index = titles.indexOf(pick);
        items.performItemClick(items.getAdapter().getView(index, null, items), index, items.getAdapter().getItemId(index));
        run.settle();
    }

    private void comment(DetailActivity detail, String text) {
        page(detail).findViewById(R.id.comment_button).performClick();
        run.settle();
        AlertDialog dialog = alert();
        Accounts.find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        // The dialog puts OK on its negative button.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run.settle();
    }

    @Test
    public void flicksToTheNextAndPreviousNailOfTheListItCameFrom() throws Exception {
        UserActivity hanas = hanasPage();
        DetailActivity detail = Accounts.openNail(run, hanas, R.id.mynails, 1);
        assertEquals("second", title(detail));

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
}
