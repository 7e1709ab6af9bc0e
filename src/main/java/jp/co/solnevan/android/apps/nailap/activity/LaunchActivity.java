/*
 * Acts as the splash screen that decides where the app opens and syncs account data on the way.
 * onCreate sets up the preference stores, crash handling, logging, analytics and a default locale
 * filter. It then calls processLaunchIntent, either at once or, when the pre_install_version
 * resource is nonzero, after the user accepts the consent screen. processLaunchIntent first tries
 * a Twitter auto-login chain (login, account switch, follow list, then possibly an upload). If no
 * login starts, it tries the liked-nail upload, and otherwise opens the start screen directly.
 * Each network callback continues the chain, and any failure shows a dialog from onCreateDialog.
 * The progress dialogs and launchSource are shared across these asynchronous steps.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.abtest.AbTestRepository;
import jp.co.solnevan.android.apps.nailap.preferences.AppLog;
import jp.co.solnevan.android.apps.nailap.preferences.AppNavigator;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.BitmapConfig;
import jp.co.solnevan.android.apps.nailap.preferences.LocaleUtil;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.preferences.NamedPreferences;
import jp.co.solnevan.android.apps.nailap.model.CuteUploadInfo;
import jp.co.solnevan.android.apps.nailap.model.Follow;
import jp.co.solnevan.android.apps.nailap.model.FollowInfo;
import jp.co.solnevan.android.apps.nailap.model.User;
import jp.co.solnevan.android.apps.nailap.network.ApiRequestFactory;
import jp.co.solnevan.android.apps.nailap.network.HttpRequestTask;
import jp.co.solnevan.android.apps.nailap.pp.ProfileUserData;
import jp.co.solnevan.android.apps.nailap.provider.CuteNailTable;
import jp.co.solnevan.android.apps.nailap.social.SocialConnections;
import jp.co.solnevan.android.apps.nailap.ui.BetterActivity;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import calvizo.core.net.InstallationId;
import calvizo.crash.CrashHandler;

public final class LaunchActivity extends BetterActivity {

    /**
     * Dialog ids passed to showDialog and resolved in onCreateDialog. The upload and login error
     * ids finish the activity when dismissed, while the network error id opens the start screen
     * instead.
     */
    private static final int DIALOG_UPLOAD_NETWORK_ERROR = 3;

    private static final int DIALOG_LOGIN_ERROR = 2;

    private static final int DIALOG_NETWORK_ERROR = 1;

    private AppPreferences prefs;

    /**
     * Holds liked nail ids as the values read by uploadGoodNails. After a successful upload it is
     * cleared and refilled under the "naillist" key from the server's list.
     */
    private NamedPreferences nailListStore;

    /**
     * This store and the three below are rewritten in pairs by syncFollowLists: one store keeps
     * account names and its partner keeps user ids in the same order.
     */
    private NamedPreferences followListStore;

    private NamedPreferences userFollowListStore;

    private NamedPreferences followerListStore;

    private NamedPreferences userFollowerListStore;

    /**
     * The two progress dialog fields are read and replaced only inside synchronized(this) blocks
     * in showProgress and dismissProgressDialogs.
     */
    private ProgressDialog progressDialog;

    private Dialog customProgressDialog;

    /**
     * Label appended to launch analytics events. openStartScreen sets it before calling
     * trackLaunch, so the "home" default is what gets reported when trackLaunch runs from the
     * consent path before any screen is chosen.
     */
    private String launchSource = "home";

    /**
     * Shared content passed in as Intent.EXTRA_STREAM. When it is not null, openStartScreen routes
     * to the photo screen.
     */
    private Uri streamUri;

    /**
     * Makes trackLaunch report at most once per activity instance. This matters because both the
     * consent path and openStartScreen call it.
     */
    private boolean versionReported = false;

    private boolean launchedFromScheme = false;

    /**
     * Reads the launch intent and starts login, upload or the first screen.
     */
    private void processLaunchIntent() {
        // Cleared first so that only the current intent's stream extra is used.
        streamUri = null;
        if ((getIntent().getExtras() != null) && getIntent().getExtras().containsKey(Intent.EXTRA_STREAM)) {
            streamUri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
        }

        // launched through the "nailap" scheme
        Intent intent = getIntent();
        // A VIEW intent with the "nailap" scheme counts as a landing-page launch. The persisted
        // counter is incremented and sent as the label, so a stored 4 becomes 5 and "5" is
        // tracked.
        if ((Intent.ACTION_VIEW.equals(intent.getAction())) && (intent.getData().getScheme().equals("nailap"))) {
            launchedFromScheme = true;
            long lpCount = prefs.getLpCount();
            lpCount++;
            prefs.setLpCount(lpCount);
            AnalyticsTracker.getInstance(LaunchActivity.this).trackEvent("Application", "LPCount", String.valueOf(lpCount), 1);
        } else {
            launchedFromScheme = false;
        }
        // Written on every launch, so a normal launch resets the flag to false.
        prefs.setPushBoot(launchedFromScheme);

        // the first screen opens here only when no request was started
        if (!autoLoginSocial() && !uploadGoodNails()) {
            openStartScreen();
        }
    }

    private void checkDevice(String buildModel) {
        // Passes true only when the device model string is exactly "N-03E".
        BitmapConfig.configureForDevice(buildModel.equals("N-03E"));
    }

    /**
     * Stores the follow and follower lists received from the server locally.
     *
     * @param result follow and follower may be null
     */
    private void syncFollowLists(Follow result) {

        int i;

        if (result.follow != null) {
            followListStore.clear2();
            userFollowListStore.clear2();
            for (i = 0; i < result.follow.length; i++) {
                FollowInfo follow = result.follow[i];
                followListStore.appendString("followlist", follow.user_account);
                userFollowListStore.appendString("user_followlist", follow.user_id);
            }
        }

        if (result.follower != null) {
            followerListStore.clear2();
            userFollowerListStore.clear2();
            for (i = 0; i < result.follower.length; i++) {
                FollowInfo follow = result.follower[i];
                followerListStore.appendString("followerlist", follow.user_account);
                userFollowerListStore.appendString("user_followerlist", follow.user_id);
            }
        }
    }

    /**
     * Picks the first matching destination in this order: no opt-in agreement opens the intent URI
     * (which may be null), then a shared stream opens the photo screen, then a scheme launch with
     * a supported locale opens the salon search, and otherwise home. It then reports the launch
     * and finishes. It is reached from processLaunchIntent, both network callbacks and the network
     * error dialog.
     */
    private void openStartScreen() {
        if (!prefs.isOptinAgree()) {
            AppNavigator.getInstance(LaunchActivity.this).openIntentUri(streamUri);
            launchSource = "intent";
        } else if (streamUri != null) {
            AppNavigator.getInstance(LaunchActivity.this).openPhoto(streamUri);
            launchSource = "intent";
        } else if (launchedFromScheme && LocaleUtil.isSupportedLocale()) {
            AppNavigator.getInstance(LaunchActivity.this).launchMain("special", "salonsearch", false);
            launchSource = "intent";
        } else {
            AppNavigator.getInstance(LaunchActivity.this).openHome();
            launchSource = "home";
        }
        trackLaunch();
        finish();
    }

    /**
     * Returns true only when an upload request was started, which tells the caller not to open the
     * start screen itself. The upload runs when an account is connected and either upload flag is
     * still false. Without an account, both flags are set to true, so a later launch with a
     * connected account will not upload.
     */
    private boolean uploadGoodNails() {

        boolean ret = false;
        SocialConnections socialCon = SocialConnections.getInstance(getApplicationContext());
        if (socialCon.hasAccount()) {

            if (!prefs.isCutelistUpload() || !prefs.isCutelistUploadSecond()) {

                ArrayList<String> list = nailListStore.getValues();
                // Joins the liked ids with commas and then drops the trailing one: ["12","34"]
                // becomes "12,34," and then "12,34". An empty store gives "".
                StringBuffer goodNailList = new StringBuffer();
                for (String item : list) {
                    goodNailList.append(item);
                    goodNailList.append(",");
                }

                if (goodNailList.length() > 0) {
                    goodNailList.delete(goodNailList.length() - 1, goodNailList.length());
                }

                // Bookmarked nail ids are collected newest first (_id DESC) and joined the same
                // way as the liked list.
                Cursor cursor = getContentResolver().query(
                        CuteNailTable.CONTENT_URI,
                        new String[]{"nail_id"},
                        null,
                        null,
                        "_id DESC");
                StringBuffer bookmarkedNailList = new StringBuffer();
                if (cursor != null) {
                    try {
                        int nailIdIndex = cursor.getColumnIndex("nail_id");
                        while (cursor.moveToNext()) {
                            bookmarkedNailList.append(cursor.getString(nailIdIndex));
                            bookmarkedNailList.append(",");
                        }
                    } finally {
                        cursor.close();
                    }
                }

                if (bookmarkedNailList.length() > 0) {
                    bookmarkedNailList.delete(bookmarkedNailList.length() - 1, bookmarkedNailList.length());
                }

                MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
                String goodednaillist = goodNailList.toString();
                String bookmarkednaillist = bookmarkedNailList.toString();
                map.add("good_nail_list", goodednaillist);
                map.add("bookmark_nail_list", bookmarkednaillist);

                // This progress dialog is dismissed in the callback before any result is handled.
                showProgress(getString(R.string.app_update));
                new ApiRequestFactory(LaunchActivity.this).newPostRequest("/good/upload", map, CuteUploadInfo.class)
                            .setCallback(new HttpRequestTask.ResponseCallback<CuteUploadInfo>() {
                                @Override
                                public void deliverResult(ResponseEntity<CuteUploadInfo> entity) {
                                    // Callbacks that arrive after the activity has begun finishing
                                    // are ignored.
                                    if (!isFinishing()) {

                                        dismissProgressDialogs();

                                        // A missing response, any status other than 200, or an
                                        // empty body all show the upload error dialog, which
                                        // finishes the activity without opening a screen.
                                        if ((entity == null) || (entity.getStatusCode() != HttpStatus.OK) || (entity.getBody() == null)) {
                                            showDialog(DIALOG_UPLOAD_NETWORK_ERROR);
                                        } else {
                                            CuteUploadInfo result = entity.getBody();
                                            if (result.status.equals("OK")) {

                                                // Both flags are set so the upload is not repeated
                                                // on later launches.
                                                prefs.setCutelistUpload(true);
                                                prefs.setCutelistUploadSecond(true);

                                                // replace the local list with the one returned by the server
                                                nailListStore.clear2();
                                                nailListStore.putStrings("naillist", result.good_nail_list);

                                                AnalyticsTracker.getInstance(LaunchActivity.this).trackEvent("Application", "GoodUpload", "", 1);

                                                openStartScreen();

                                            } else {
                                                showDialog(DIALOG_UPLOAD_NETWORK_ERROR);
                                            }
                                        }
                                    }
                                }
                            }).execute(new String[0]);

                // Set even though the request is still in flight; the callback owns the next
                // navigation step.
                ret = true;

            }
        } else {
            prefs.setCutelistUpload(true);
            prefs.setCutelistUploadSecond(true);
        }
        return ret;
    }

    /**
     * Runs only when no nailap user id is stored and Twitter is connected with a stored username.
     * It chains /account/login, then /account/switch, then fetchFollowList. A failure at any step
     * dismisses the progress dialog and shows the login error. Returns true when the chain was
     * started.
     */
    private boolean autoLoginSocial() {
        boolean ret = false;

        // automatic login with the connected Twitter account
        if (TextUtils.isEmpty(prefs.getNailapUserId())) {
            String twitterUsername = prefs.getTwitterUserName();
            SocialConnections social = SocialConnections.getInstance(getApplicationContext());
            if (social.isTwitterConnected() && (!TextUtils.isEmpty(twitterUsername))) {
                final String account = twitterUsername;

                MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
                // The Twitter username is sent both as the sender and as the user_name, with
                // account type "TW".
                map.add("sender", account);
                map.add("user_name", account);
                map.add("account_type", "TW");

                showProgress(getString(R.string.app_update));
                new ApiRequestFactory(LaunchActivity.this).newPostRequest("/account/login", map, User.class)
                            .setCallback(new HttpRequestTask.ResponseCallback<User>() {
                                @Override
                                public void deliverResult(ResponseEntity<User> entity) {
                                    if (!isFinishing()) {
                                        if ((entity == null) || (entity.getStatusCode() != HttpStatus.OK) || (entity.getBody() == null)) {
                                            dismissProgressDialogs();
                                            showDialog(DIALOG_LOGIN_ERROR);
                                        } else {
                                            // The user id is saved before the switch request. If a
                                            // later step fails, creating DIALOG_LOGIN_ERROR clears
                                            // it again so the next launch retries the login.
                                            prefs.setNailapUserId(entity.getBody().user_id);

                                            // make Twitter the main account
                                            MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
                                            map.add("user_name", account);
                                            map.add("main_type", "TW");
                                            new ApiRequestFactory(LaunchActivity.this)
                                                        .newPostRequest("/account/switch", map, User.class)
                                                        .setCallback(new HttpRequestTask.ResponseCallback<User>() {
                                                            @Override
                                                            public void deliverResult(ResponseEntity<User> entity) {
                                                                if (!isFinishing()) {
                                                                    if ((entity == null) || (entity.getStatusCode() != HttpStatus.OK) || (entity.getBody() == null)) {
                                                                        dismissProgressDialogs();
                                                                        showDialog(DIALOG_LOGIN_ERROR);
                                                                    } else {
                                                                        prefs.setMainAccount(entity.getBody().main_account);
                                                                        // The label becomes "RegistViewController;twitter"
                                                                        // when the server reports "TW" as the main account,
                                                                        // and "RegistViewController;facebook" for any other
                                                                        // value.
                                                                        AnalyticsTracker.getInstance(LaunchActivity.this).trackEvent("Action", "ChangeMainAccount", "RegistViewController;" + (entity.getBody().main_account.equals("TW") ? "twitter" : "facebook"), 1);

                                                                        // The progress dialog stays on screen while the
                                                                        // follow list loads.
                                                                        fetchFollowList();
                                                                    }
                                                                }
                                                            }
                                                        })
                                                        .execute(new String[0]);
                                        }
                                    }
                                }
                            }).execute(new String[0]);

                ret = true;
            }
        }
        return ret;
    }

    /**
     * Sends the launch events once, with device and version information.
     */
    private void trackLaunch() {

        if (!versionReported) {

            String version = "";
            try {
                PackageManager pm = getPackageManager();
                // Only versionName is read from the package info; the activities flag has no
                // effect on it.
                PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                version = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // the version stays empty
            }

            // Labels have the form "<model>;<release>;". DidFinishLaunch adds launchSource to the
            // end, for example "<model>;<release>;home".
            if ((prefs.getLaunchCount() == 0) && !prefs.isFirstLaunch()) {
                AnalyticsTracker.getInstance(this)
                            .trackEvent("Application", "FirstLaunch", Build.MODEL + ";" + Build.VERSION.RELEASE + ";", 1);
                prefs.setFirstLaunch(true);
            } else {
                AnalyticsTracker.getInstance(this)
                            .trackEvent("Application", "DidFinishLaunch", Build.MODEL + ";" + Build.VERSION.RELEASE + ";" + launchSource, 1);
            }
            AnalyticsTracker.getInstance(this).trackEvent("Application", "GetVersionUUID", InstallationId.getInstallationId(this) + ";" + version + ";" + launchSource, 1);

            versionReported = true;
        }

    }

    /**
     * Loads the follow and follower lists of the logged-in user.
     */
    private void fetchFollowList() {
        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("sender", prefs.getNailapUserId());
        new ApiRequestFactory(LaunchActivity.this).newGetRequestWithParams("/follow/list", params, Follow.class)
                    .setCallback(new HttpRequestTask.ResponseCallback<Follow>() {

                        @Override
                        public void deliverResult(ResponseEntity<Follow> entity) {
                            if (!isFinishing()) {
                                if ((entity == null) || (entity.getStatusCode() != HttpStatus.OK) || (entity.getBody() == null)) {
                                    dismissProgressDialogs();
                                    showDialog(DIALOG_LOGIN_ERROR);
                                } else {
                                    // The body is non-null at this point, but its follow and
                                    // follower arrays may still be null, which syncFollowLists
                                    // allows for.
                                    syncFollowLists(entity.getBody());

                                    prefs.setLoginFinishId(true);

                                    if (!uploadGoodNails()) {
                                        dismissProgressDialogs();
                                        openStartScreen();
                                    }
                                }
                            }
                        }
                    })
                    .execute(new String[0]);

    }

    /**
     * Both fields are reset to null, so the next showProgress call builds a fresh dialog.
     */
    private void dismissProgressDialogs() {
        synchronized (this) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (customProgressDialog != null) {
                customProgressDialog.dismiss();
                customProgressDialog = null;
            }
        }
    }

    /**
     * Shows a progress dialog.
     *
     * @param message text of the dialog; null shows the custom progress dialog
     */
    public void showProgress(CharSequence message) {
        synchronized (this) {
            if (message != null) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(message.toString());
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                }
                progressDialog.show();
            } else {
                if (customProgressDialog == null) {
                    customProgressDialog = new Dialog(this, R.style.Theme_CustomProgressDialog);
                    customProgressDialog.setContentView(R.layout.custom_progress);
                    customProgressDialog.setCancelable(false);
                    customProgressDialog.setCanceledOnTouchOutside(false);
                }
                customProgressDialog.show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        System.gc();

        setContentView(R.layout.splash);

        // The stores must exist before processLaunchIntent, because the network callbacks read and
        // write them.
        prefs = new AppPreferences(getApplicationContext());
        nailListStore = new NamedPreferences(this, "naillist");
        followListStore = new NamedPreferences(this, "followlist");
        userFollowListStore = new NamedPreferences(this, "user_followlist");
        followerListStore = new NamedPreferences(this, "followerlist");
        userFollowerListStore = new NamedPreferences(this, "user_followerlist");

        CrashHandler.installDefault(getApplicationContext());
        AppLog.initialize(getApplicationContext());

        checkDevice(Build.MODEL);

        AbTestRepository.create(getApplicationContext()).fetchFromServer("2.9");

        AnalyticsTracker.getInstance(this).trackScreen("nailapAppDelegate");

        // The self timer setting is reset to "0" on every launch.
        prefs.setSelfTimer("0");

        // default locale filter on first launch
        if (TextUtils.isEmpty(prefs.getNailapLocale())) {
            // Runs only when no locale filter is stored, so a choice made in LocaleActivity is
            // kept. For example, a supported ja_JP device stores "ja" and "JP"; otherwise the
            // language is "" and the filter is "all".
            if (LocaleUtil.isSupportedLocale()) {
                prefs.setNailapLanguage(Locale.getDefault().getLanguage());
                prefs.setNailapLocale(Locale.getDefault().getCountry());
            } else {
                prefs.setNailapLanguage("");
                prefs.setNailapLocale("all");
            }
        }

        ProfileUserData.setUserData1001(this, LocaleUtil.isSupportedLocale());

        ProfileUserData.setUserData1002(this, prefs.isNailUpload());

        ProfileUserData.setUserData1003(this, prefs.isNailist());

        // A value of 0 skips the consent screen entirely.
        if (getResources().getInteger(R.integer.pre_install_version) == 0) {
            processLaunchIntent();
        } else {
            // pre-installed builds ask for consent first
            if (!prefs.isAgreeFinish()) {
                // Reported before any screen is chosen, so the "home" label is sent, and
                // versionReported then suppresses the report from openStartScreen.
                trackLaunch();

                setContentView(R.layout.consent_agreement);
                final Button agreeOk = (Button) findViewById(R.id.agree_ok);
                agreeOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The agreement is persisted so later launches skip this screen.
                        prefs.setAgreeFinish(true);
                        processLaunchIntent();
                    }
                });
                final Button agreeCancel = (Button) findViewById(R.id.agree_cancel);
                agreeCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling leaves the agreement unset, so the consent screen appears
                        // again on the next launch.
                        finish();
                    }
                });
            } else {
                processLaunchIntent();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateDialog(int, android.os.Bundle)
     */
    @Override
    protected Dialog onCreateDialog(final int id, Bundle args) {

        Dialog ret = null;
        switch (id) {
            case DIALOG_NETWORK_ERROR:
                ret = new AlertDialog.Builder(this).setTitle(R.string.network_error)
                            .setMessage(R.string.network_error_message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // After a network error, the flow continues to the
                                            // start screen instead of stopping.
                                            openStartScreen();
                                            removeDialog(id);
                                        }
                            })
                            .create();
                break;
            case DIALOG_LOGIN_ERROR:
                // forget the user id so that login is tried again
                prefs.setNailapUserId("");

                ret = new AlertDialog.Builder(this).setTitle(R.string.network_error)
                            .setMessage(R.string.app_update_error)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            removeDialog(id);
                                            finish();
                                        }
                            })
                            .create();
                break;
            case DIALOG_UPLOAD_NETWORK_ERROR:
                ret = new AlertDialog.Builder(this)
                            .setTitle(R.string.network_error)
                            .setMessage(R.string.app_update_error)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            removeDialog(id);
                                            finish();
                                        }
                            })
                            .create();
                break;
            default:
                throw new IllegalArgumentException();
        }
        return ret;
    }

}
