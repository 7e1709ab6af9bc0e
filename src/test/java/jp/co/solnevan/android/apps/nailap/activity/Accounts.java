package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.network.ApiRequestFactory;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.social.SocialConnections;

import org.robolectric.util.ReflectionHelpers;
import org.springframework.core.io.FileSystemResource;
import org.springframework.social.connect.Connection;
import org.springframework.social.facebook.api.Facebook;
import org.springframework.social.facebook.api.FacebookProfile;
import org.springframework.social.oauth1.AuthorizedRequestToken;
import org.springframework.social.oauth1.OAuth1Operations;
import org.springframework.social.oauth1.OAuth1Parameters;
import org.springframework.social.oauth1.OAuthToken;
import org.springframework.social.oauth2.AccessGrant;
import org.springframework.social.oauth2.GrantType;
import org.springframework.social.oauth2.OAuth2Parameters;
import org.springframework.social.twitter.api.Twitter;
import org.springframework.social.twitter.api.TwitterProfile;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Test helper: accounts and nails on the stand-in server, put there through the app's own request
 * factory and endpoints, and the app's start up to Home.
 */
final class Accounts {

    private Accounts() {
    }

    /**
     * Signs in to Twitter's stand-in and connects the account as TwitterWebOAuthActivity does after
     * its sign-in (the OAuth steps, the connection in SocialConnections' repository, the screen name
     * and icon in AppPreferences); the app's LaunchActivity then logs it in on the server
     * (/account/login, /account/switch, /follow/list) and stores the Nailap user id, main account
     * and login flag.
     */
    static void connectTwitter(AppRun run, String screenName) throws Exception {
        run.server.twitter.holdUser(screenName, screenName);
        SocialConnections social = SocialConnections.getInstance(run.app);
        OAuth1Operations oauth = social.getTwitterFactory().getOAuthOperations();
        OAuthToken request = oauth.fetchRequestToken(run.app.getString(R.string.twitter_oauth_callback_url), null);
        String verifier = Uri.parse(AppRun.redirect(oauth.buildAuthorizeUrl(request.getValue(), OAuth1Parameters.NONE)))
                .getQueryParameter("oauth_verifier");
        Connection<Twitter> connection = social.getTwitterFactory().createConnection(
                oauth.exchangeForAccessToken(new AuthorizedRequestToken(request, verifier), null));
        social.getConnectionRepository().addConnection(connection);
        TwitterProfile profile = connection.getApi().userOperations().getUserProfile();
        new AppPreferences(run.app).setTwitterUserName(profile.getScreenName());
        new AppPreferences(run.app).setTwitterIconUrl(profile.getProfileImageUrl());
    }

    /**
     * Signs in to Facebook's stand-in and connects the account as FacebookWebOAuthActivity does (the
     * implicit grant's token, the connection, the id and name in AppPreferences).
     */
    static stubserver.FacebookServer.User connectFacebook(AppRun run, String name) throws Exception {
        stubserver.FacebookServer.User user = run.server.facebook.holdUser(name);
        SocialConnections social = SocialConnections.getInstance(run.app);
        OAuth2Parameters parameters = new OAuth2Parameters();
        parameters.setRedirectUri(run.app.getString(R.string.facebook_oauth_callback_url));
        String token = Uri.parse(AppRun.redirect(social.getFacebookFactory().getOAuthOperations()
                .buildAuthorizeUrl(GrantType.IMPLICIT_GRANT, parameters)).replace('#', '?')).getQueryParameter("access_token");
        Connection<Facebook> connection = social.getFacebookFactory().createConnection(new AccessGrant(token));
        social.getConnectionRepository().addConnection(connection);
        FacebookProfile profile = connection.getApi().userOperations().getUserProfile();
        new AppPreferences(run.app).setFacebookUserId(profile.getId());
        new AppPreferences(run.app).setFacebookUserName(profile.getName());
        return user;
    }

    /** The user follows the target (a user id or an account name), as his app does. */
    static void follow(AppRun run, String senderId, String target) throws Exception {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("sender", senderId);
        form.add("target", target);
        call(run, "/follow/add", form, String.class);
    }

    /** Posts a nail as PostActivity does (image, then tags under one upload key); returns its id. */
    static String post(AppRun run, String senderId, String title) throws Exception {
        File image = File.createTempFile("nail", ".png");
        BufferedImage picture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = picture.createGraphics();
        g.setColor(new java.awt.Color(Math.abs(title.hashCode()) & 0xffffff));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ImageIO.write(picture, "png", image);
        String key = senderId + "_" + title.hashCode();
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("sender", senderId);
        form.add("upload_key", key);
        form.add("file", new FileSystemResource(image));
        call(run, "/nail/upload_nail", form, String.class);
        form = new LinkedMultiValueMap<String, Object>();
        form.add("sender", senderId);
        form.add("upload_key", key);
        form.add("title", title);
        return call(run, "/nail/upload_tags", form, String.class);
    }

    /** A POST of the app's API with the form, as the app sends it; returns the answer's body. */
    static <T> T call(AppRun run, String path, MultiValueMap<String, Object> form, Class<T> type)
            throws InterruptedException, ExecutionException {
        T body = new ApiRequestFactory(run.app).newPostRequest(path, form, type).execute().get().getBody();
        assertNotNull(path, body);
        return body;
    }

    /** A GET of the app's API, as the app sends it, for what the server keeps. */
    static <T> T get(AppRun run, String path, String key, String value, Class<T> type) throws Exception {
        LinkedHashMap<String, Object> query = new LinkedHashMap<String, Object>();
        query.put(key, value);
        return new ApiRequestFactory(run.app).newGetRequestWithParams(path, query, type).execute().get().getBody();
    }

    /** Launches the app, agrees to the opt-in and returns Home. */
    static HomeActivity home(AppRun run) {
        run.launch();
        run.follow();
        Dialog dialog = AppRun.dialog();
        dialog.findViewById(R.id.button3).performClick();
        run.settle();
        Activity home = run.follow();
        assertEquals(HomeActivity.class, home.getClass());
        return (HomeActivity) home;
    }

    /** The first view of the type under the view, depth first. */
    static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Home's my page tab. */
    static UserActivity myPage(AppRun run, HomeActivity home) {
        home.getTabHost().setCurrentTabByTag("mypage");
        run.settle();
        return (UserActivity) home.getLocalActivityManager().getCurrentActivity();
    }

    /** Back on Home's my page from the screens opened above it: Home resumes with its tab. */
    static UserActivity backHome(AppRun run, HomeActivity home) {
        ReflectionHelpers.callInstanceMethod(home, "onPause");
        ReflectionHelpers.callInstanceMethod(home, "onResume");
        run.settle();
        return (UserActivity) home.getLocalActivityManager().getCurrentActivity();
    }

    /** The list that the button of a user page opens (follow_button or follower_button). */
    static UserListActivity followList(AppRun run, UserActivity page, int button) {
        page.findViewById(button).performClick();
        run.settle();
        return (UserListActivity) run.follow();
    }

    /** The page of the user in the given row of a follow list. */
    static UserActivity openUser(AppRun run, UserListActivity list, int row) {
        ListView rows = list.getListView();
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        run.settle();
        return (UserActivity) run.follow();
    }

    /** The detail of the nail at the position of a user page's grid (mynails or cutenails). */
    static DetailActivity openNail(AppRun run, UserActivity page, int grid, int position) {
        GridView nails = (GridView) page.findViewById(grid);
        nails.performItemClick(null, position, nails.getAdapter().getItemId(position));
        run.settle();
        return (DetailActivity) run.follow();
    }
}
