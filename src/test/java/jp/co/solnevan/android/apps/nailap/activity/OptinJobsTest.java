/*
 * Checks the consent dialog reached when an image is shared to the app before agreement. The two
 * checkboxes are saved as separate settings. Agreeing finishes the opt-in screen, and the shared
 * image is then opened in photo editing.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptinJobsTest {

    private final AppRun run = new AppRun();

    @Test
    public void consentChoicesAreSavedAndTheSharedImageOpensAfterwards() {
        Uri image = Uri.parse("content://media/external/images/media/9");
        run.start(new Intent(Intent.ACTION_SEND).setClassName(run.app, LaunchActivity.class.getName())
                .setType("image/*").putExtra(Intent.EXTRA_STREAM, image));
        Activity optin = run.follow();
        Dialog consent = AppRun.dialog();
        CheckBox location = (CheckBox) consent.findViewById(R.id.location_checkbox);
        CheckBox logger = (CheckBox) consent.findViewById(R.id.pplogger_checkbox);
        // The boxes are set to opposite states so each setting is seen to follow its own box:
        // isEnablePpsdkKey reads location_checkbox, isEnablePploggerKey reads pplogger_checkbox.
        location.setChecked(true);
        logger.setChecked(false);
        consent.findViewById(R.id.button3).performClick();
        run.settle();

        AppPreferences prefs = new AppPreferences(run.app);
        assertTrue(prefs.isOptinAgree());
        assertTrue(prefs.isEnablePpsdkKey());
        assertFalse(prefs.isEnablePploggerKey());
        assertTrue(optin.isFinishing());
        // The image uri carried through the opt-in screen reaches PhotoEditActivity as its data.
        Intent next = shadowOf(run.app).getNextStartedActivity();
        assertEquals(PhotoEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(image, next.getData());
    }
}
