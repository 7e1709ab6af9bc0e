/*
 * Drives a first launch with nothing stored. The launch leads to the opt-in activity with its
 * consent dialog showing. Tapping the dialog's agree button saves the agreement and moves on to
 * Home, whose window shows the popular tab's label.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void firstLaunchOpensTheOptInAndAgreeingGoesHome() {
        AppRun run = new AppRun();
        run.launch();
        Activity first = run.follow();
        assertEquals(OptinActivity.class, first.getClass());
        Dialog optin = AppRun.dialog();
        assertNotNull(optin);

        // settle lets the start of Home caused by the tap run before follow() reads it.
        optin.findViewById(R.id.button3).performClick();
        run.settle();
        assertTrue(new AppPreferences(run.app).isOptinAgree());
        Activity home = run.follow();
        assertEquals(HomeActivity.class, home.getClass());
        assertTrue(AppRun.texts(home.getWindow().getDecorView()).contains(home.getString(R.string.tab_popular)));
    }
}
