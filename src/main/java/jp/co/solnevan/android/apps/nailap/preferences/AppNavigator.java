package jp.co.solnevan.android.apps.nailap.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import jp.co.solnevan.android.apps.nailap.activity.DetailActivity;
import jp.co.solnevan.android.apps.nailap.activity.HomeActivity;
import jp.co.solnevan.android.apps.nailap.activity.InfoActivity;
import jp.co.solnevan.android.apps.nailap.activity.LoginActivity;
import jp.co.solnevan.android.apps.nailap.activity.MoreFilterActivity;
import jp.co.solnevan.android.apps.nailap.activity.OptinActivity;
import jp.co.solnevan.android.apps.nailap.activity.PhotoEditActivity;
import jp.co.solnevan.android.apps.nailap.activity.PhotoEffectActivity;
import jp.co.solnevan.android.apps.nailap.activity.PostActivity;
import jp.co.solnevan.android.apps.nailap.activity.PrefectureListAcitivity;
import jp.co.solnevan.android.apps.nailap.activity.ProfileActivity;
import jp.co.solnevan.android.apps.nailap.activity.ScalingActivity;
import jp.co.solnevan.android.apps.nailap.activity.SettingsActivity_;
import jp.co.solnevan.android.apps.nailap.activity.UserActivity;
import jp.co.solnevan.android.apps.nailap.activity.UserListActivity;
import jp.co.solnevan.android.apps.nailap.model.FilterInfo;
import jp.co.solnevan.android.apps.nailap.model.FollowInfo;
import jp.co.solnevan.android.apps.nailap.model.Nail;
import jp.co.solnevan.android.apps.nailap.model.PagingInfo;
import jp.co.solnevan.android.apps.nailap.network.ApiRequestFactory;
import jp.co.solnevan.android.apps.nailap.social.FacebookWebOAuthActivity;
import jp.co.solnevan.android.apps.nailap.social.SocialConnections;
import jp.co.solnevan.android.apps.nailap.social.TwitterWebOAuthActivity;

/**
 * Opens the app's screens with the extras and request codes that they read. Screens started from
 * an activity for a result report back to it under these codes: 100 login, 104 detail, 107
 * filter, 108 settings, 109 prefecture, 110 photo effect.
 */
public final class AppNavigator {

    private final Context context;

    private AppNavigator(Context context) {
        this.context = context;
    }

    public static AppNavigator getInstance(Context context) {
        return new AppNavigator(context);
    }

    // ---- home and its tabs

    public void openHome() {
        launchMain(null, null, false);
    }

    /** Home on the given tab ("ranking", "top", "camera", "special", "mypage") and inner tab. */
    public void launchMain(String tab, String innerTab, boolean fromOptin) {
        Intent intent = homeIntent(tab, innerTab);
        intent.putExtra("fromOptin", fromOptin);
        start(intent, -1);
    }

    public void openPage(String tab) {
        openPage(tab, null, null, null);
    }

    /** Home on a tab, telling the lists that the nail was changed ("update") or "delete"d. */
    public void openPage(String tab, String innerTab, String type, Nail nail) {
        Intent intent = homeIntent(tab, innerTab);
        intent.putExtra("type", type);
        intent.putExtra("nail", nail);
        start(intent, -1);
    }

    private Intent homeIntent(String tab, String innerTab) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("tab", tab);
        intent.putExtra("innnerTab", innerTab);
        return intent;
    }

    // ---- opt-in and web pages

    /** The opt-in screen, which opens the given shared photo (may be null) once agreed. */
    public void openIntentUri(Uri uri) {
        start(new Intent(context, OptinActivity.class).setData(uri), -1);
    }

    public void openAbout() {
        openWeb("about");
    }

    public void openPrivacyPolicy() {
        openWeb("privacy");
    }

    public void openCommercialLaw() {
        openWeb("commercial_law");
    }

    public void navigateToFaq() {
        openWeb("faq");
    }

    public void navigateToTermsOfService() {
        openWeb("terms");
    }

    public void navigateToLicense() {
        openWeb("license");
    }

    public void navigateToLegalNotice() {
        openWeb("legal");
    }

    /** A page of the app's web site, on the API host, in the browser. */
    private void openWeb(String page) {
        Uri uri = Uri.parse("http://" + ApiRequestFactory.getServerHost(context) + "/" + page);
        start(new Intent(Intent.ACTION_VIEW, uri), -1);
    }

    // ---- login and settings

    public void openLogin() {
        start(new Intent(context, LoginActivity.class), 100);
    }

    public void openTrendLogin() {
        start(new Intent(context, LoginActivity.class).putExtra("TREND", true), 100);
    }

    /** changeAccount makes the new account the main one. */
    public void openTwitterLogin(boolean changeAccount) {
        start(new Intent(context, TwitterWebOAuthActivity.class).putExtra("CHANGE_ACCOUNT", changeAccount), 100);
    }

    public void openFacebookLogin(boolean changeAccount) {
        start(new Intent(context, FacebookWebOAuthActivity.class).putExtra("CHANGE_ACCOUNT", changeAccount), 100);
    }

    /** Back to home's my page, which shows the sign-in panel once no account is left. */
    public void navigateToLogin() {
        openPage("mypage");
    }

    /** true opens settings from the login screen. */
    public void setSettingsOpen(boolean open) {
        if (open) {
            showSettings(!SocialConnections.getInstance(context.getApplicationContext()).hasAccount());
        }
    }

    /** Called once a login has been completed and acknowledged; no state is kept for it. */
    public void clearLoginState() {
    }

    /** notLoggedIn hides the account sections. */
    public void showSettings(boolean notLoggedIn) {
        start(new Intent(context, SettingsActivity_.class).putExtra("LOGIN", notLoggedIn), 108);
    }

    public void showInfo() {
        start(new Intent(context, InfoActivity.class), -1);
    }

    // ---- nails

    /** Detail of the nails in a provider table, for paging on from pagingInfo under filter. */
    public void openDetail(Uri table, int position, PagingInfo pagingInfo, FilterInfo filter) {
        Intent intent = new Intent(context, DetailActivity.class).setData(table);
        intent.putExtra("TYPE", "normal");
        intent.putExtra("POS", position);
        intent.putExtra("PAGE_INFO", pagingInfo);
        intent.putExtra("FILTER", filter);
        start(intent, 104);
    }

    /** Detail of the given nails. */
    public void openDetail(Nail[] nails, int position) {
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra("TYPE", "normal");
        intent.putParcelableArrayListExtra("LIST", new ArrayList<Nail>(Arrays.asList(nails)));
        intent.putExtra("POS", position);
        start(intent, 104);
    }

    /** Detail of a user's nails ("normal") or liked nails ("cute"). */
    public void openNailDetail(Uri table, String type, int position, PagingInfo pagingInfo, String userId, String userAccount) {
        Intent intent = new Intent(context, DetailActivity.class).setData(table);
        intent.putExtra("TYPE", type);
        intent.putExtra("POS", position);
        intent.putExtra("PAGE_INFO", pagingInfo);
        intent.putExtra("USER_ID", userId);
        intent.putExtra("USER_ACCOUNT", userAccount);
        start(intent, 104);
    }

    /** searchType 0 ranking, 1 new arrivals. */
    public void openFilter(int searchType, FilterInfo filter) {
        Intent intent = new Intent(context, MoreFilterActivity.class);
        intent.putExtra("searchType", searchType);
        intent.putExtra("FILTER", filter);
        start(intent, 107);
    }

    /** The calling list screen again, in trend mode on one tag. */
    public void openTrend(String title, String tagType, String code) {
        Intent intent = new Intent(context, context.getClass());
        intent.putExtra("title", title);
        intent.putExtra("type", tagType);
        intent.putExtra("code", code);
        start(intent, -1);
    }

    public void openZoom() {
        start(new Intent(context, ScalingActivity.class), -1);
    }

    // ---- users

    /** A user's page. */
    public void openProfile(String userId, String accountType, String userAccount) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("account_type", accountType);
        intent.putExtra("user_account", userAccount);
        start(intent, -1);
    }

    /** A user's salon profile. */
    public void openProfile(String userId, String userAccount) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("user_account", userAccount);
        start(intent, -1);
    }

    public void openFollowList(String title, FollowInfo[] users) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra("title", title);
        intent.putParcelableArrayListExtra("users", new ArrayList<FollowInfo>(Arrays.asList(users)));
        start(intent, -1);
    }

    public void openPrefectureList() {
        start(new Intent(context, PrefectureListAcitivity.class), 109);
    }

    // ---- photo and post

    /** Crop of a picked or shared photo. */
    public void openPhoto(Uri uri) {
        start(new Intent(context, PhotoEditActivity.class).setData(uri), -1);
    }

    /** The photo becomes the draft (cache file "draft") that the effect screen edits. */
    public void startPhotoEffect(Bitmap bitmap) {
        if (save(bitmap, "draft", Bitmap.CompressFormat.PNG)) {
            openDraft(false);
        }
    }

    public boolean hasDraft() {
        return new File(context.getCacheDir(), "draft").isFile();
    }

    /** temporary restores the effect settings saved with the draft. */
    public void openDraft(boolean temporary) {
        start(new Intent(context, PhotoEffectActivity.class).putExtra("TEMPORARY", temporary), 110);
    }

    /** The edited photo becomes the upload (cache file "pre") of the post screen. */
    public void startUpload(Bitmap bitmap, boolean brightness, boolean saturation, boolean frame,
            int frameNumber, int frameResId, boolean temporary) {
        if (save(bitmap, "pre", Bitmap.CompressFormat.JPEG)) {
            Intent intent = new Intent(context, PostActivity.class);
            intent.putExtra("BRIGHTNESS", brightness);
            intent.putExtra("SATURATION", saturation);
            intent.putExtra("FRAME", frame);
            intent.putExtra("FRAMENUM", frameNumber);
            intent.putExtra("FRAME_RES_ID", frameResId);
            intent.putExtra("TEMPORARY", temporary);
            start(intent, -1);
        }
    }

    private boolean save(Bitmap bitmap, String name, Bitmap.CompressFormat format) {
        File file = new File(context.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 95, out);
        } catch (IOException e) {
            AppLog.error("AppNavigator", "cannot save " + file, e);
            return false;
        }
    }

    /** For a result when started from an activity and requestCode >= 0. */
    private void start(Intent intent, int requestCode) {
        if (context instanceof Activity) {
            if (requestCode >= 0) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
