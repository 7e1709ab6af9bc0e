/*
 * Checks that choosing Japan on the locale screen stores JP and ja as the app's locale and
 * language. It also checks that the new-arrivals grid on Home reloads with the Japanese nail first
 * and the US nail absent. The grid is taken from the top tab before the choice and read again
 * afterwards, so the reload must reach the view already on screen.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.Locale;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.ServerData;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocaleJobsTest {

    private final AppRun run = new AppRun();

    @Test
    public void choosingJapanReloadsTheListWithJapaneseNails() throws Exception {
        String poster = ServerData.login("locale_poster");
        // The two nails differ in locale and language, so the grid's contents show which locale
        // the request used.
        String japanese = ServerData.postNail(poster, "locale", "JP", "language", "ja");
        String american = ServerData.postNail(poster, "locale", "US", "language", "en");
        AppPreferences prefs = new AppPreferences(run.app);
        prefs.setOptinAgree(true);
        run.launch();
        HomeActivity home = (HomeActivity) run.follow();
        home.getTabHost().setCurrentTabByTag("top");
        run.settle();
        Activity arrivals = home.getLocalActivityManager().getCurrentActivity();
        GridView grid = ((PullToRefreshGridView) arrivals.findViewById(android.R.id.list)).getRefreshableView();

        // The settings screen opens the locale choice.
        Activity choice = run.start(new Intent(run.app, LocaleActivity.class));
        ListView list = (ListView) choice.findViewById(android.R.id.list);
        int japan = 0;
        // Rows are country display names; the loop finds the index of Japan's name in the default
        // locale.
        while (!Locale.JAPAN.getDisplayCountry().equals(list.getAdapter().getItem(japan))) {
            japan++;
        }
        list.performItemClick(list.getChildAt(japan), japan, japan);
        run.settle();
        assertTrue(choice.isFinishing());
        // The locale screen finishes and reports RESULT_OK to the screen that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(choice).getResultCode());
        assertEquals("JP", prefs.getNailapLocale());
        assertEquals("ja", prefs.getNailapLanguage());

        assertEquals(japanese, AppRun.nailId(grid, 0));
        // Every row of the reloaded grid is checked, so no US nail is left from before the change.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            assertFalse(american.equals(AppRun.nailId(grid, i)));
        }
    }
}
