package jp.co.solnevan.android.apps.nailap.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.activity.HomeActivity;
import jp.co.solnevan.android.apps.nailap.activity.LoginActivity;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Sign-in through the login gate with Twitter (OAuth 1.0a) and Facebook (OAuth 2), against the
 * stand-ins of their API hosts. Robolectric's WebView loads no page: each test fetches the
 * authorize URL the activity's WebView was given from the stand-in and hands the activity the
 * redirect that the page answers, as the WebView would: Twitter's callback as a VIEW intent (the
 * WebView has no WebViewClient), Facebook's to the activity's WebViewClient.onPageStarted.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private AppRun run;

    @Before
    public void fresh() throws Exception {
        StubServer.stop();
        run = new AppRun();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /**
     * Launch, opt in, Home; then the login gate, as a screen that needs an account opens it: the
     * ranking's trend, which the operator has put in the master data.
     */
    static LoginActivity loginGate(AppRun run) throws Exception {
        run.server.api.holdMaster("trend_show", "{\"id\":3,\"japanese\":\"\u30e9\u30e1\","
                + "\"english\":\"Glitter\",\"tag_type\":\"design\",\"icon_ja\":\"\",\"icon_en\":\"\"}");
        run.launch();
        run.follow();
        AppRun.dialog().findViewById(R.id.button3).performClick();
        run.settle();
        HomeActivity home = (HomeActivity) run.follow();
        home.getTabHost().setCurrentTabByTag("special");
        home.getTabHost().setCurrentTabByTag("ranking");
        run.settle();
        Activity ranking = home.getLocalActivityManager().getCurrentActivity();
        ranking.findViewById(R.id.trend_button).performClick();
        return (LoginActivity) run.follow();
    }

    static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Twitter's page has redirected to the app's callback: the WebView hands it to the system. */
    public static Activity twitterCallback(AppRun run, Activity signIn) throws Exception {
        String callback = AppRun.redirect(shadowOf(webView(signIn)).getLastLoadedUrl());
        signIn.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(callback))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        return run.follow();
    }

    /** Facebook's dialog has redirected: the activity's WebViewClient sees the page start. */
    public static void facebookRedirect(AppRun run, Activity signIn) throws Exception {
        WebView view = webView(signIn);
        String location = AppRun.redirect(shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().onPageStarted(view, location, null);
        run.settle();
    }

    @Test
    public void twitterSignInStoresTheConnectionAndSignsInToTheApp() throws Exception {
        run.server.twitter.holdUser("nailfan", "Nail Fan");
        LoginActivity login = loginGate(run);
        login.findViewById(R.id.login_twitter).performClick();
        Intent started = shadowOf(login).peekNextStartedActivityForResult().intent;
        Activity signIn = run.follow();
        assertEquals(TwitterWebOAuthActivity.class, signIn.getClass());

        Activity callback = twitterCallback(run, signIn);
        assertTrue(callback.isFinishing());
        assertTrue(signIn.isFinishing());
        SocialConnections connections = SocialConnections.getInstance(run.app);
        assertTrue(connections.isTwitterConnected());
        assertEquals("@nailfan", connections.getTwitterConnection().getDisplayName());
        AppPreferences prefs = new AppPreferences(run.app);
        assertEquals("nailfan", prefs.getTwitterUserName());
        assertEquals("TW", prefs.getMainAccount());
        assertTrue(connections.hasAccount());
        assertFalse(prefs.getNailapUserId().isEmpty());

        // the first sign-in screen (noHistory) is gone: the gate gets its result and sees the account
        shadowOf(login).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void facebookSignInStoresTheConnectionAndSignsInToTheApp() throws Exception {
        run.server.facebook.holdUser("Nail Fan");
        LoginActivity login = loginGate(run);
        login.findViewById(R.id.login_facebook).performClick();
        Intent started = shadowOf(login).peekNextStartedActivityForResult().intent;
        Activity signIn = run.follow();
        assertEquals(FacebookWebOAuthActivity.class, signIn.getClass());

        facebookRedirect(run, signIn);
        assertTrue(signIn.isFinishing());
        SocialConnections connections = SocialConnections.getInstance(run.app);
        assertTrue(connections.isFacebookConnected());
        AppPreferences prefs = new AppPreferences(run.app);
        assertEquals("Nail Fan", prefs.getFacebookUserName());
        assertEquals("FB", prefs.getMainAccount());
        assertTrue(connections.hasAccount());

        shadowOf(login).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void cancelledTwitterPageLeavesTheUserSignedOut() throws Exception {
        LoginActivity login = loginGate(run);
        login.findViewById(R.id.login_twitter).performClick();
        Intent started = shadowOf(login).peekNextStartedActivityForResult().intent;
        Activity callback = twitterCallback(run, run.follow());

        assertFalse(callback.isFinishing());
        assertFalse(SocialConnections.getInstance(run.app).isTwitterConnected());
        shadowOf(login).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertFalse(login.isFinishing());
    }

    @Test
    public void refusedFacebookDialogShowsWhyAndLeavesTheUserSignedOut() throws Exception {
        LoginActivity login = loginGate(run);
        login.findViewById(R.id.login_facebook).performClick();
        Activity signIn = run.follow();

        facebookRedirect(run, signIn);
        assertEquals("The user denied your request.", ShadowToast.getTextOfLatestToast());
        assertTrue(signIn.isFinishing());
        assertFalse(SocialConnections.getInstance(run.app).isFacebookConnected());
        assertFalse(SocialConnections.getInstance(run.app).hasAccount());
    }

    /** A refusal that carries no error_description still finishes the screen, signed out. */
    @Test
    public void refusedFacebookDialogWithoutADescriptionLeavesTheUserSignedOut() throws Exception {
        LoginActivity login = loginGate(run);
        login.findViewById(R.id.login_facebook).performClick();
        Activity signIn = run.follow();
        WebView view = webView(signIn);
        String location = AppRun.redirect(shadowOf(view).getLastLoadedUrl())
                .replaceFirst("&error_description=[^&#]*", "");

        shadowOf(view).getWebViewClient().onPageStarted(view, location, null);
        run.settle();
        assertTrue(signIn.isFinishing());
        assertFalse(SocialConnections.getInstance(run.app).isFacebookConnected());
        assertFalse(SocialConnections.getInstance(run.app).hasAccount());
    }
}
