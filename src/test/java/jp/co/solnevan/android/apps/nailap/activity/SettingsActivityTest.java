/*
 * Robolectric tests of the settings screen reached from Home's my page. Each test starts with the
 * stub server stopped and a new AppRun. The settings helper signs in through a held Twitter user
 * when asked and then opens settings from Home's action bar. The tests drive the sharing switches,
 * the SDK and logger switches, the locale chooser, account deletion, support links and adding
 * Facebook. They check the results in AppPreferences, SocialConnections, the intents started and
 * the profile that serverProfile fetches over HTTP from the API server.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.social.SignInTest;
import jp.co.solnevan.android.apps.nailap.social.SocialConnections;
import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.logger.PPLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;
import stubserver.StubServer;

/** The settings screen, opened from Home's my page, signed in with Twitter or signed out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private AppRun run;
    private AppPreferences prefs;

    @Before
    public void fresh() throws Exception {
        // Stopping the stub server before building AppRun keeps server state from an earlier test
        // out of this one.
        StubServer.stop();
        run = new AppRun();
        prefs = new AppPreferences(run.app);
    }

    @After
    public void stopServer() {
        // Stopping it again after each test keeps this class's server state out of later tests
        // too.
        StubServer.stop();
    }

    /**
     * Launch, opt in, Home's my page; signed in with Twitter from its sign-in panel when asked;
     * then settings through Home's settings button.
     */
    private Activity settings(boolean signedIn) throws Exception {
        HomeActivity home = Accounts.home(run);
        home.getTabHost().setCurrentTabByTag("mypage");
        run.settle();
        if (signedIn) {
            // holdUser sets the user the stub Twitter signs in as; the completion dialog checked
            // below shows the sign-in worked even though Home receives RESULT_CANCELED.
            run.server.twitter.holdUser("nailfan", "Nail Fan");
            home.findViewById(R.id.login_twitter).performClick();
            // The started intent is captured before follow takes the activity, because
            // receiveResult must be given that same intent to match the request.
            Intent started = shadowOf((Activity) home).peekNextStartedActivityForResult().intent;
            SignInTest.twitterCallback(run, run.follow());
            shadowOf((Activity) home).receiveResult(started, Activity.RESULT_CANCELED, null);
            run.settle();
            assertTrue(AppRun.texts(AppRun.dialog().getWindow().getDecorView())
                    .contains(home.getString(R.string.tw_login_complete_dialog_message)));
        }
        // Settings has no id of its own here, so it is found in the action bar by its label text.
        AppRun.withText(home.findViewById(R.id.actionbar), home.getString(R.string.tab_settings)).performClick();
        Activity settings = run.follow();
        // The screen expected to start is SettingsActivity_, not SettingsActivity itself.
        assertEquals(SettingsActivity_.class, settings.getClass());
        return settings;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The profile the API server gives of a user (by id), as its JSON text. */
    private static String serverProfile(String userId) throws Exception {
        // Calling setDoOutput makes HttpURLConnection send a POST, here the form target=userId to
        // /api/profile_v2. The reply body is returned as UTF-8 text, and an error status makes
        // getInputStream throw an IOException.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + ApiServer.HOST + "/api/profile_v2")
                .openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("target=" + userId).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void connectedTwitterAccountIsShownAndDisconnected() throws Exception {
        Activity settings = settings(true);
        assertEquals("nailfan", text(settings, R.id.twitter_name));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.twitter_profile).getVisibility());
        assertEquals(settings.getString(R.string.add_account), text(settings, R.id.btn_facebook_account));
        // With Facebook not connected, its bottom control is not shown.
        assertFalse(settings.findViewById(R.id.facebook_setting_bottom).isShown());

        // The Twitter row's bottom control disconnects Twitter; afterwards no account is left, the
        // stored name is empty and Home is started on the mypage tab.
        settings.findViewById(R.id.twitter_setting_bottom).performClick();
        run.settle();
        assertFalse(SocialConnections.getInstance(run.app).isTwitterConnected());
        assertFalse(SocialConnections.getInstance(run.app).hasAccount());
        assertEquals("", prefs.getTwitterUserName());
        Intent next = shadowOf(run.app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("mypage", next.getStringExtra("tab"));
    }

    @Test
    public void crossPostAndFollowSwitchesAreSaved() throws Exception {
        Activity settings = settings(true);
        // The starting values are read first so the test works with any defaults; each click must
        // flip its preference at once, without settle.
        boolean comment = prefs.isUserCommentPost();
        boolean post = prefs.isUserNailPost();
        boolean follow = prefs.isCheckFollow();
        settings.findViewById(R.id.twitter_comment).performClick();
        settings.findViewById(R.id.twitter_post).performClick();
        settings.findViewById(R.id.check_follow).performClick();
        assertEquals(!comment, prefs.isUserCommentPost());
        assertEquals(!post, prefs.isUserNailPost());
        assertEquals(!follow, prefs.isCheckFollow());
    }

    @Test
    public void sdkSwitchesStartAndStopTheGeoAreaSdkAndTheLogger() throws Exception {
        Activity settings = settings(false);
        View sdk = settings.findViewById(R.id.ppsdk_setting);
        View logger = settings.findViewById(R.id.pplogger_setting);
        // Each click toggles its switch, so a switch is clicked only when it is on; this leaves
        // both the SDK and the logger off before the checks.
        if (prefs.isEnablePpsdkKey()) {
            sdk.performClick();
        }
        if (prefs.isEnablePploggerKey()) {
            logger.performClick();
        }
        run.settle();
        assertFalse(PPSDKManager.isServiceStarted(run.app));
        assertFalse(PPLogger.getLogger(run.app).getStartFlag());

        logger.performClick();
        assertTrue(PPLogger.getLogger(run.app).getStartFlag());
        sdk.performClick();
        assertTrue(prefs.isEnablePpsdkKey());
        // the SDK syncs with its servers on its own thread
        long t0 = System.currentTimeMillis();
        // The service starts on its own thread, so the loop settles repeatedly and waits up to 20
        // seconds before the assert.
        while (!PPSDKManager.isServiceStarted(run.app) && System.currentTimeMillis() - t0 < 20000L) {
            run.settle();
        }
        assertTrue(PPSDKManager.isServiceStarted(run.app));
        // The alarm named prepare.send.feedback.task exists only while the SDK service runs, as
        // the check after it is turned off shows.
        assertNotNull(PpSdkHomeTest.alarm(run.app, "prepare.send.feedback.task"));

        sdk.performClick();
        logger.performClick();
        run.settle();
        assertFalse(PPSDKManager.isServiceStarted(run.app));
        // the daily feedback task's alarm is cancelled with it
        assertNull(PpSdkHomeTest.alarm(run.app, "prepare.send.feedback.task"));
        assertFalse(PPLogger.getLogger(run.app).getStartFlag());
    }

    @Test
    public void countryChosenInTheLocaleListIsShown() throws Exception {
        Activity settings = settings(false);
        settings.findViewById(R.id.locale).performClick();
        Intent started = shadowOf(settings).peekNextStartedActivityForResult().intent;
        Activity locale = run.follow();
        assertEquals(LocaleActivity.class, locale.getClass());

        ListView list = (ListView) locale.findViewById(android.R.id.list);
        // The last country in the list is chosen, and performItemClick with a null view still
        // passes its position and id.
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(null, last, list.getAdapter().getItemId(last));
        assertTrue(locale.isFinishing());
        // The locale screen's result is delivered to settings by hand with the captured intent,
        // because Robolectric does not pass it on by itself.
        shadowOf(settings).receiveResult(started, shadowOf(locale).getResultCode(), null);
        String country = new java.util.Locale(prefs.getNailapLanguage(), prefs.getNailapLocale()).getDisplayCountry();
        // A non-empty country keeps the next check from passing on two empty strings.
        assertFalse(country.isEmpty());
        assertEquals(country, text(settings, R.id.locale_text));
    }

    @Test
    public void deletingTheAccountClearsServerAndDeviceAndTellsTheScreens() throws Exception {
        Activity settings = settings(true);
        String userId = prefs.getNailapUserId();
        assertTrue(serverProfile(userId).contains("\"account_type\":\"TW\""));
        List<String> types = new ArrayList<String>();
        // Records the type extra of every local naildata-change broadcast so the test can check
        // that screens were told of the deletion.
        LocalBroadcastManager.getInstance(run.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                types.add(intent.getStringExtra("type"));
            }
        }, new IntentFilter("naildata-change"));

        settings.findViewById(R.id.member_delete).performClick();
        ((AlertDialog) AppRun.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run.settle();
        // After deletion the server's profile for the old id no longer has an account_type, and
        // the device keeps no user id or social account.
        assertFalse(serverProfile(userId).contains("account_type"));
        assertEquals("", prefs.getNailapUserId());
        assertFalse(SocialConnections.getInstance(run.app).hasAccount());
        assertFalse(SocialConnections.getInstance(run.app).isTwitterConnected());
        // The list of received types is the failure message, so a failed check shows which
        // broadcasts arrived.
        assertTrue(types.toString(), types.contains("account_delete"));
        assertEquals("mypage", shadowOf(run.app).getNextStartedActivity().getStringExtra("tab"));
    }

    @Test
    public void signedOutSettingsOfferNoAccountDeletion() throws Exception {
        Activity settings = settings(false);
        assertEquals(View.GONE, settings.findViewById(R.id.delete).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.sns_account_view).getVisibility());
    }

    @Test
    public void supportMailCarriesTheVersionAndTheLinksOpen() throws Exception {
        Activity settings = settings(false);
        assertEquals("Nailap (v1.0)", text(settings, R.id.version));

        settings.findViewById(R.id.contact).performClick();
        // button2 in the contact dialog should lead to a mail intent that carries the support
        // address and the version.
        AppRun.dialog().findViewById(android.R.id.button2).performClick();
        Intent mail = shadowOf(run.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("1.0"));

        // Each row is clicked by its label, and the started intent's URL must end with that row's
        // path.
        for (String[] row : new String[][] {{"License", "/license"}, {"Terms of service", "/terms"}}) {
            PhotoRun.click(settings, row[0]);
            assertTrue(shadowOf(run.app).getNextStartedActivity().getDataString().endsWith(row[1]));
        }

        settings.findViewById(R.id.nailap).performClick();
        Intent page = shadowOf(run.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(settings.getString(R.string.nailap_twitter_url), page.getDataString());
    }

    @Test
    public void facebookAddedInSettingsBecomesTheMainAccount() throws Exception {
        Activity settings = settings(true);
        run.server.facebook.holdUser("Nail Fan");
        settings.findViewById(R.id.btn_facebook_account).performClick();
        Intent started = shadowOf(settings).peekNextStartedActivityForResult().intent;
        // getBooleanExtra with a default of true returns false only when the extra is present and
        // set to false.
        assertFalse(started.getBooleanExtra("CHANGE_ACCOUNT", true));
        Activity signIn = run.follow();
        SignInTest.facebookRedirect(run, signIn);
        assertTrue(signIn.isFinishing());
        // The sign-in result goes back to settings as RESULT_OK; adding Facebook must leave
        // Twitter as the main account and change the button's label to use_profile.
        shadowOf(settings).receiveResult(started, Activity.RESULT_OK, null);
        AppRun.dialog().dismiss();
        assertEquals("TW", prefs.getMainAccount());
        assertEquals(settings.getString(R.string.use_profile), text(settings, R.id.btn_facebook_account));

        // A second click on the relabelled button makes Facebook the main account. The server
        // profile then shows account type FB and keeps the Twitter name, and the button's
        // use_profile label moves to the Twitter row.
        settings.findViewById(R.id.btn_facebook_account).performClick();
        run.settle();
        assertEquals("FB", prefs.getMainAccount());
        String profile = serverProfile(prefs.getNailapUserId());
        assertTrue(profile, profile.contains("\"account_type\":\"FB\""));
        assertTrue(profile, profile.contains("\"twitter_name\":\"nailfan\""));
        assertEquals("Nail Fan", text(settings, R.id.facebook_name));
        assertEquals(settings.getString(R.string.use_profile), text(settings, R.id.btn_twitter_account));
    }
}
