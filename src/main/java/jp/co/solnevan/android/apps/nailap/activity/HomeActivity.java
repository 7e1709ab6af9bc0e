/*
 * Hosts the main screen: a tab host with five tabs (ranking, top, camera, special, mypage), each
 * backed by a child activity, under one shared action bar. The action bar is rebuilt on every tab
 * change, and its clicks are routed to whichever child activity is current. On a fresh start,
 * onCreate requests the profile, two banner sets and master data, starts the update check, and
 * picks startup dialogs from version-up info, the review request, a forced update and server
 * notices. Intents received in onCreate or onNewIntent can switch tabs, select an inner tab and
 * rebroadcast nail changes locally. Back presses and finish() go through numbered dialogs built in
 * onCreateDialog, and only finishActivity really closes the activity; TabAutoHideListener lets
 * child lists slide the tab bar in and out.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.LtvManager;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.AppNavigator;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.preferences.ConnectionChecker;
import jp.co.solnevan.android.apps.nailap.preferences.DeepLinkTracker;
import jp.co.solnevan.android.apps.nailap.preferences.FeatureLock;
import jp.co.solnevan.android.apps.nailap.preferences.ImageFileHelper;
import jp.co.solnevan.android.apps.nailap.preferences.LocaleUtil;
import jp.co.solnevan.android.apps.nailap.preferences.NamedPreferences;
import jp.co.solnevan.android.apps.nailap.network.ApiRequestFactory;
import jp.co.solnevan.android.apps.nailap.network.HttpRequestTask;
import jp.co.solnevan.android.apps.nailap.model.BannerInfo;
import jp.co.solnevan.android.apps.nailap.model.Master;
import jp.co.solnevan.android.apps.nailap.model.Nail;
import jp.co.solnevan.android.apps.nailap.model.Profile;
import jp.co.solnevan.android.apps.nailap.pp.ProfileUserData;
import jp.co.solnevan.android.apps.nailap.ppsdk2.PPServiceStartListener;
import jp.co.solnevan.android.apps.nailap.provider.MasterTable;
import jp.co.solnevan.android.apps.nailap.social.SocialConnections;
import jp.co.solnevan.android.apps.nailap.ui.ActionBar;
import jp.co.solnevan.android.apps.nailap.ui.BetterTabActivity;
import jp.co.solnevan.android.apps.nailap.ui.MenuPopupWindow;
import jp.co.solnevan.android.apps.nailap.ui.WebImageView;
import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSettingsManager;
import jp.evvetro.android.logger.PPLogger;
import calvizo.core.net.DisplayUtils;
import calvizo.core.net.InstallationId;
import calvizo.update.UpdateChecker;
import calvizo.update.UpdateChecker.AppVersionInfo;
import calvizo.update.UpdateChecker.AppNotificationInfo;
import calvizo.update.UpdateChecker.UpdateCallback;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.social.ApiException;
import org.springframework.social.twitter.api.Twitter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;

/**
 * Implements the tab-change, master-response, action-button and update-check callbacks itself, so
 * this instance is passed directly as the listener to the tab host, the action bar, the master
 * request and UpdateChecker.
 */
public final class HomeActivity
        extends BetterTabActivity
        implements TabHost.OnTabChangeListener, FeatureLock.FeatureLockListener,
        HttpRequestTask.ResponseCallback<Master>, ActionBar.OnActionButtonClickListener, UpdateCallback {
    /** マスタ問い合わせ用の列 */
    private static final String[] MASTER_PROJECTION = {"_id"};

    /** プリファレンス */
    AppPreferences prefs;

    /** ソーシャルデータ管理 */
    SocialConnections socialManager;

    /** 進捗ダイアログ */
    ProgressDialog progressDialog;

    /** タブ遷移時に選択するインナータブ */
    private String pendingInnerTab;

    /**
     * Read from the fromOptin intent extra on a fresh start; when true, the splash view is hidden
     * at once instead of fading out.
     */
    private boolean fromOptin;

    /** 起動回数 */
    private long reviewCounter;

    /** 起動時のお知らせ表示を抑止する */
    private boolean skipStartupDialogs;

    /** see {@link #onPause()} */
    private boolean resumed = false;

    /** ActionBar */
    private ActionBar actionBar;

    /** ランキング種別ボタン */
    private Button backButton;

    /** 抽出ボタン */
    private Button extractActionView;

    /** リロードボタン */
    private ImageButton reloadActionView;

    /** お知らせアイコン */
    private ImageView infoIcon;

    /** 設定ボタン */
    private Button settingsActionView;

    /** タイトルコンテンツ */
    private ViewSwitcher viewSwitcher;

    /** 機能制限 */
    private FeatureLock featureLock;

    /** ランキング種別の表示名 */
    private String currentTitle;

    /** ランキング種別用ポップアップ */
    private MenuPopupWindow sortPopup;

    private final int maxCount = 10;

    /** 現在のタブの表示状態 */
    private boolean tabsVisible = true;

    /**
     * Main-thread handler that runs the delayed showTabsTask; hideTabs removes pending posts from
     * it, so a scheduled show cannot undo a later hide.
     */
    private final Handler handler = new Handler();

    /** タブ表示タスク */
    private final Runnable showTabsTask = new Runnable() {
        @Override
        public void run() {
            showTabs();
        }
    };

    /**
     * Marks the tab bar visible only when the open animation ends, so showTabs called
     * mid-animation still sees tabsVisible false and restarts the animation.
     */
    private final Animation.AnimationListener showAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            synchronized (HomeActivity.this) {
                // Locks the activity, the same monitor that showTabs and hideTabs hold while
                // reading this flag.
                tabsVisible = true;
            }
        }
    };

    /**
     * Counterpart of showAnimationListener: the flag turns false only after the close animation
     * has finished.
     */
    private final Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            synchronized (HomeActivity.this) {
                tabsVisible = false;
            }
        }
    };

    boolean dialogShown = false;

    /**
     * Maps popup item ids from createRankingTypeItems (1 overall, 2 nailist, 3 user) to ranking
     * selections; any other id is ignored.
     */
    private final MenuPopupWindow.MenuItemClickListener popupListener = new MenuPopupWindow.MenuItemClickListener() {
        @Override
        public void onItemClick2(int position, long id) {
            switch ((int) id) {
            case 1:
                selectOverallRanking();
                break;
            case 2:
                selectNailistRanking();
                break;
            case 3:
                selectUserRanking();
                break;
            default:
                break;
            }
        }
    };

    /**
     * 終了時のダウンロード誘導ダイアログ
     * 
     * @param id
     *            dialog id
     * @param info
     *            広告情報
     */
    private AlertDialog createDownloadDialog(final int id, BannerInfo info) {
        // The dialog gets no builder buttons; the inflated layout supplies three buttons wired
        // below. Cancel, stay and exit all call removeDialog, so the next back press runs
        // onCreateDialog again and re-rolls the choice between this dialog and the plain exit
        // dialog.
        AlertDialog dialog = new AlertDialog.Builder(this) //
                .setTitle(getString(R.string.exit_title)) //
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeDialog(id);
                    }
                }) //
                .create();
        LayoutInflater inflater = getLayoutInflater();
        View content = inflater.inflate(R.layout.dialog_download, null);
        // Only the first banner item is used; onCreateDialog reaches this method only after
        // checking that banner_info is non-null.
        final BannerInfo.Item item = info.banner_info[0];
        WebImageView banner = (WebImageView) content.findViewById(R.id.download_banner);
        banner.setImageUrl(item.img_2);
        content.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // とどまる
                removeDialog(id);
            }
        });
        content.findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 終了
                finishActivity();
                // finishActivity bypasses the overridden finish(), which would otherwise open exit
                // dialog 1 again.
                removeDialog(id);
            }
        });
        // ダウンロード
        Button download = (Button) content.findViewById(android.R.id.button3);
        // The server-supplied label replaces the layout's default button text only when it is
        // non-empty.
        String label = item.optional_6;
        if (!TextUtils.isEmpty(label)) {
            download.setText(label);
        }
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = item.Android_URL;
                // Opens the item's Android_URL with a VIEW intent; the dialog stays open
                // afterwards.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });

        dialog.setView(content);
        return dialog;
    }

    /**
     * Inflates a fresh indicator view for each tab from tab_indicator and fills its icon and label
     * from resources.
     */
    private View createTabIndicator(int titleId, int iconId) {
        Resources r = getResources();
        View v = getLayoutInflater().inflate(R.layout.tab_indicator, null);
        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        icon.setImageDrawable(r.getDrawable(iconId));
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(r.getString(titleId));
        return v;
    }

    /**
     * 表示中のタブにスクロール位置を通知する
     */
    private void forwardScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Relays list scroll positions from TabAutoHideListener to the current child activity.
        // Each child type exposes a differently named method, and any other activity gets nothing.
        Activity currentActivity = getLocalActivityManager().getCurrentActivity();
        if (currentActivity instanceof NewArrivalActivity) {
            ((NewArrivalActivity) currentActivity).forwardScroll(firstVisibleItem, visibleItemCount, totalItemCount);
        } else if (currentActivity instanceof RankingActivity) {
            ((RankingActivity) currentActivity).onScrollPosition(firstVisibleItem, visibleItemCount, totalItemCount);
        } else if (currentActivity instanceof UserActivity) {
            ((UserActivity) currentActivity).dispatchScrolled(firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * タブ遷移、ナイルデータ変更通知の処理
     * 
     * @param intent
     */
    private void handleIntent(Intent intent) {
        // Runs for every intent, including the first one passed from onCreate, so custom-scheme
        // launches are measured on a cold start and on a new intent alike.
        trackAdConversion(intent);

        // The tab extra holds a tag registered in onCreate; an empty or missing value leaves the
        // current tab unchanged.
        String tab = intent.getStringExtra("tab");
        if (!TextUtils.isEmpty(tab)) {
            String innerTab = intent.getStringExtra("innnerTab");
            if (!TextUtils.isEmpty(innerTab)) {
                // setCurrentTabByTag does not call onTabChanged when the tab is already current.
                // So the UserActivity or SpecialActivity of that tab gets the inner tab here.
                // Otherwise onTabChanged applies pendingInnerTab once the target activity is current.
                pendingInnerTab = innerTab;
                Activity activity = getLocalActivityManager().getCurrentActivity();
                if (tab.equals(getTabHost().getCurrentTabTag())) {
                    if (activity instanceof UserActivity) {
                        ((UserActivity) activity).selectTab(pendingInnerTab);
                        pendingInnerTab = null;
                    } else if (activity instanceof SpecialActivity) {
                        ((SpecialActivity) activity).selectTab(pendingInnerTab);
                        pendingInnerTab = null;
                    }
                }
            }
            // When this switches to a different tab, onTabChanged picks up pendingInnerTab once
            // the target activity is current.
            getTabHost().setCurrentTabByTag(tab);
        }

        // Only the delete and update types are rebroadcast. The nail is read from getIntent(),
        // which matches the argument because onNewIntent calls setIntent before handleIntent.
        String type = intent.getStringExtra("type");
        if (!TextUtils.isEmpty(type) && ("delete".equals(type) || "update".equals(type))) {
            Nail nail = (Nail) getIntent().getParcelableExtra("nail");
            if (nail != null) {
                broadcastNailChange(type, nail);
            }
        }

        // Rebuilds the action bar even when no tab change happened, because setCurrentTabByTag on
        // the tab already shown does not reach onTabChanged.
        refreshActionBar();
    }

    /**
     * ナイルデータの変更をローカルブロードキャストで通知
     * 
     * @param type
     *            delete または update
     * @param nail
     */
    private void broadcastNailChange(String type, Nail nail) {
        // Receivers registered with LocalBroadcastManager for the naildata-change action get the
        // type string and the parcelable nail; the broadcast stays inside this app's process.
        Intent intent = new Intent("naildata-change");
        intent.putExtra("type", type);
        intent.putExtra("nail", nail);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 強制アップデート対象ならダイアログを表示
     * 
     * @param versions
     *            バージョン
     * @return 表示した場合 true
     */
    private boolean showForcedUpdateIfNeeded(List<AppVersionInfo> versions) {
        // Treats the last list element as the newest version, so the list is read as ascending.
        // Only versionUpCd "2" opens dialog 2, which cannot be dismissed and ends in
        // finishActivity. Any RuntimeException while reading the entries is swallowed and reported
        // as not shown.
        try {
            if (versions == null || versions.isEmpty()) {
                return false;
            }
            AppVersionInfo newest = versions.get(versions.size() - 1);
            String message = newest.message;
            if ("2".equals(newest.versionUpCd)) {
                Bundle args = new Bundle();
                args.putString("message", message);
                showDialog(2, args);
                return true;
            }
        } catch (RuntimeException e) {
        }
        return false;
    }

    /**
     * Also stores the label in currentTitle, because refreshActionBar rewrites the back button
     * text from it each time the ranking tab is shown.
     */
    private void setRankingTypeLabel(int titleId, int textSize) {
        currentTitle = getString(titleId);
        backButton.setText(currentTitle);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    /**
     * カスタムスキームで起動された場合の広告計測
     * 
     * @param intent
     */
    private void trackAdConversion(Intent intent) {
        if (intent != null) {
            Uri data = intent.getData();
            // Sends the LTV conversion only for intents whose data URI uses the nailappp scheme,
            // the scheme of the callback URL built in sendConversion. It also needs opt-in
            // agreement and a Japanese locale.
            if (data != null && "nailappp".equals(data.getScheme()) && prefs.isOptinAgree() && LocaleUtil.isJapanese()) {
                AdManager adManager = new AdManager(this);
                new LtvManager(adManager).sendLtvConversion(5353);
            }
        }
    }

    /**
     * 未表示のお知らせのうち、対象ユーザーで優先度の最も高いものを表示
     * 
     * @return 表示した場合 true
     */
    private boolean showNoticeIfNeeded(List<AppNotificationInfo> notices) {
        // Notices are suppressed once onCreate has shown the version-up info or the review
        // request, so only one of those startup dialogs appears. The forced update check in
        // onResult does not read this flag.
        if (!skipStartupDialogs) {
            // Numbers of notices already shown are kept in the sds_number preferences and checked
            // with hasValue, so a notice already appended there is skipped.
            NamedPreferences shownNotices = new NamedPreferences(this, "sds_number");
            try {
                if (notices == null || notices.isEmpty()) {
                    return false;
                }
                AppNotificationInfo selected = null;
                for (AppNotificationInfo notice : notices) {
                    if (shownNotices.hasValue(String.valueOf(notice.number))) {
                        continue;
                    }
                    // loginType 0 targets everyone, 1 only users with a finished login, and 2 only
                    // users without one; any other value filters the notice out.
                    String loginType = notice.getValue("loginType");
                    boolean forAll = "0".equals(loginType);
                    boolean forMember = "1".equals(loginType) && prefs.isLoginFinishId();
                    boolean forNonMember = "2".equals(loginType) && !prefs.isLoginFinishId();
                    if (!forAll && !forMember && !forNonMember) {
                        continue;
                    }
                    // Keeps the notice with the highest priority and breaks ties by the lower
                    // number; an unparseable priority counts as 3. Example: if the selected notice
                    // has priority 3 and number 10, a notice with priority 5 replaces it and
                    // priority 3 number 7 replaces it, while priority 3 number 12 or priority 2 is
                    // skipped.
                    if (selected != null) {
                        int priority;
                        try {
                            priority = Integer.parseInt(notice.getValue("priority"));
                        } catch (RuntimeException e) {
                            priority = 3;
                        }
                        int selectedPriority;
                        try {
                            selectedPriority = Integer.parseInt(selected.getValue("priority"));
                        } catch (RuntimeException e) {
                            selectedPriority = 3;
                        }
                        if (priority <= selectedPriority
                                && (priority != selectedPriority || notice.number >= selected.number)) {
                            continue;
                        }
                    }
                    selected = notice;
                }
                if (selected != null) {
                    Bundle args = new Bundle();
                    args.putString("uri", selected.getValue("URI"));
                    args.putString("title", selected.getValue("title"));
                    args.putString("message", selected.getValue("content"));
                    int buttonType;
                    try {
                        buttonType = Integer.parseInt(selected.getValue("buttonType"));
                    } catch (RuntimeException e) {
                        buttonType = 0;
                    }
                    // buttonType 0, or an unparseable value, gives the OK-only dialog 8; any other
                    // number gives dialog 9 with a link button.
                    showDialog(buttonType == 0 ? 8 : 9, args);
                    // Recorded right after showDialog, so the same notice number is skipped on
                    // every later check.
                    shownNotices.appendString("sds_number", String.valueOf(selected.number));
                    return true;
                }
            } catch (RuntimeException e) {
            }
        }
        // Reached when notices are suppressed, the list is empty, nothing matched, or a
        // RuntimeException was swallowed above.
        return false;
    }

    /**
     * 終了確認ダイアログ
     * 
     * @param id
     *            dialog id
     */
    private AlertDialog createExitDialog(final int id) {
        // The positive button carries the cancel label and keeps the app open, while the negative
        // button carries the ok label and calls finishActivity. Every close path removes the
        // dialog, so onCreateDialog builds it afresh next time.
        return new AlertDialog.Builder(this) //
                .setTitle(getString(R.string.exit_title)) //
                .setMessage(getString(R.string.exit_message)) //
                .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(id);
                    }
                }) //
                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishActivity();
                        removeDialog(id);
                    }
                }) //
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeDialog(id);
                    }
                }) //
                .create();
    }

    /**
     * プロフィールを取得して投稿状況を保存
     */
    private void loadProfile() {
        // Runs only with a connected social account and a stored user id; the request posts that
        // id as target to /profile_v2.
        String userId = prefs.getNailapUserId();
        if (socialManager.hasAccount() && !TextUtils.isEmpty(userId)) {
            MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
            params.add("target", userId);
            new ApiRequestFactory(this).newPostRequest("/profile_v2", params, Profile.class)
                    .setCallback(new HttpRequestTask.ResponseCallback<Profile>() {
                        @Override
                        public void deliverResult(ResponseEntity<Profile> entity) {
                            // Results are dropped when the activity is finishing, on a non-OK
                            // status, or on an empty body, leaving the stored flags unchanged.
                            if (!isFinishing() && entity != null && entity.getStatusCode() == HttpStatus.OK
                                    && entity.getBody() != null) {
                                Profile body = entity.getBody();
                                // nail_count arrives as a string and is parsed. A positive count
                                // and a positive nailist value each set a flag both in prefs and
                                // in ProfileUserData.
                                int nailCount = Integer.parseInt(body.nail_count);
                                prefs.setNailUpload(nailCount > 0);
                                ProfileUserData.setUserData1002(HomeActivity.this, nailCount > 0);
                                prefs.setNailist(body.nailist > 0);
                                ProfileUserData.setUserData1003(HomeActivity.this, body.nailist > 0);
                            }
                        }
                    }).execute();
        }
    }

    /**
     * バナー情報を取得
     */
    private void loadBanner() {
        // Cached banner data is cleared before the request, so a failed request leaves nothing in
        // the bannerInfo store.
        final NamedPreferences bannerPrefs = new NamedPreferences(this, "bannerInfo");
        bannerPrefs.clear2();
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("uuid", InstallationId.getInstallationId(this));
        new ApiRequestFactory(this).newPostRequest("/banner", params, BannerInfo.class)
                .setCallback(new HttpRequestTask.ResponseCallback<BannerInfo>() {
                    @Override
                    public void deliverResult(ResponseEntity<BannerInfo> entity) {
                        if (!isFinishing() && entity != null && entity.getStatusCode() == HttpStatus.OK
                                && entity.getBody() != null) {
                            BannerInfo body = entity.getBody();
                            // The whole body is stored even when its status is not OK; only the
                            // display step below checks the status.
                            bannerPrefs.saveBannerInfo(body);
                            if (body.status.equals("OK") && body.banner_info != null) {
                                // Only the first item's img_2 is shown, in the home layout's
                                // banner view.
                                String imageUrl = body.banner_info[0].img_2;
                                if (!TextUtils.isEmpty(imageUrl)) {
                                    ((WebImageView) findViewById(R.id.banner)).setImageUrl(imageUrl);
                                }
                            }
                        }
                    }
                }).execute();
    }

    /**
     * 終了時のダウンロードバナー情報を取得
     */
    private void loadDownloadBanner() {
        // Same flow as loadBanner, but with info_type 1 and its own downloadbannerInfo store,
        // which exit dialog 1 in onCreateDialog reads back on each back-out.
        final NamedPreferences bannerPrefs = new NamedPreferences(this, "downloadbannerInfo");
        bannerPrefs.clear2();
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("info_type", "1");
        params.add("uuid", InstallationId.getInstallationId(this));
        new ApiRequestFactory(this).newPostRequest("/banner", params, BannerInfo.class)
                .setCallback(new HttpRequestTask.ResponseCallback<BannerInfo>() {
                    @Override
                    public void deliverResult(ResponseEntity<BannerInfo> entity) {
                        if (!isFinishing() && entity != null && entity.getStatusCode() == HttpStatus.OK
                                && entity.getBody() != null) {
                            BannerInfo body = entity.getBody();
                            bannerPrefs.saveBannerInfo(body);
                            if (body.status.equals("OK") && body.banner_info != null) {
                                String imageUrl = body.banner_info[0].img_2;
                                if (!TextUtils.isEmpty(imageUrl)) {
                                    ((WebImageView) findViewById(R.id.download_banner)).setImageUrl(imageUrl);
                                }
                            }
                        }
                    }
                }).execute();
    }

    /**
     * Called by TabAutoHideListener when a list goes idle; only NewArrivalActivity and
     * RankingActivity react.
     */
    private void notifyScrollStopped() {
        Activity currentActivity = getLocalActivityManager().getCurrentActivity();
        if (currentActivity instanceof NewArrivalActivity) {
            ((NewArrivalActivity) currentActivity).onScrollStopped();
        } else if (currentActivity instanceof RankingActivity) {
            ((RankingActivity) currentActivity).onScrollStopped();
        }
    }

    /**
     * setCurrentTabByTag on the tab already shown does not trigger onTabChanged, so in that case
     * the action bar is refreshed directly, e.g. when a login dialog closes while mypage is open.
     */
    private void showMyPage() {
        if ("mypage".equals(getTabHost().getCurrentTabTag())) {
            refreshActionBar();
        } else {
            getTabHost().setCurrentTabByTag("mypage");
        }
    }

    /**
     * Logs a page-flow event with the child's screen name, then lets the child open its filter;
     * other tabs do nothing.
     */
    private void openSearch() {
        Activity currentActivity = getLocalActivityManager().getCurrentActivity();
        if (currentActivity instanceof NewArrivalActivity) {
            NewArrivalActivity activity = (NewArrivalActivity) currentActivity;
            AnalyticsTracker.getInstance(this).trackEvent("PageFlow", "ToNewSearch", activity.getScreenName(), 1);
            activity.saveFilterInfo();
        } else if (currentActivity instanceof RankingActivity) {
            RankingActivity activity = (RankingActivity) currentActivity;
            AnalyticsTracker.getInstance(this).trackEvent("PageFlow", "ToRankingSearch", activity.getScreenName(), 1);
            activity.openFilterScreen();
        }
    }

    /**
     * バージョンアップ後の初回起動ならお知らせを表示
     * 
     * @return 表示した場合 true
     */
    private boolean showUpdateInfoIfNeeded() {
        // Defaults to 1.0 when the package info cannot be found. The stored version is overwritten
        // before the comparison, so the info dialog appears only on the first launch after a
        // version rise: stored 2.0 with current 2.1 shows it once, and the next launch compares
        // 2.1 with 2.1 and skips it.
        float currentVersion = 1.0F;
        try {
            currentVersion = Float.parseFloat(getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES).versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        float lastVersion = prefs.getAppVersion();
        prefs.setAppVersion(currentVersion);
        if (lastVersion < currentVersion) {
            String text = getString(R.string.update_info_message);
            // An empty update_info_message resource disables the dialog and returns false, which
            // lets onCreate go on to the review check.
            if (!TextUtils.isEmpty(text)) {
                Bundle args = new Bundle();
                args.putString("text", text);
                showDialog(7, args);
                return true;
            }
        }
        return false;
    }

    /**
     * Queries the master table for _id only and closes the cursor at once; the rows are not used.
     */
    private void touchMasterProvider() {
        getContentResolver().query(MasterTable.CONTENT_URI, MASTER_PROJECTION, null, null, null).close();
    }

    private void showRankingTypePopup() {
        // The popup is built once and reused; on later calls it is dismissed first, so show below
        // starts from a closed state.
        if (sortPopup == null) {
            sortPopup = new MenuPopupWindow(actionBar, 150, createRankingTypeItems(), R.drawable.popup_inline_left,
                    R.drawable.selector_list_item_background, R.style.AnimationScaleUpDownLeft, -1);
            sortPopup.setItemClickListener(popupListener);
        } else {
            sortPopup.dismiss();
        }
        Activity currentActivity = getLocalActivityManager().getCurrentActivity();
        if (currentActivity instanceof RankingActivity) {
            RankingActivity activity = (RankingActivity) currentActivity;
            AnalyticsTracker.getInstance(this).trackEvent("Action", "PopupTypeSearchMenu", activity.getScreenName(), 1);
        }
        // Anchored to the action bar's top-left corner, shifted 4 dp right and 60 dp down.
        sortPopup.show(Gravity.TOP | Gravity.LEFT, DisplayUtils.dpToPx(this, 4), DisplayUtils.dpToPx(this, 60));
    }

    /**
     * Item ids 1, 2 and 3 must match the cases in popupListener.
     */
    private List<MenuPopupWindow.MenuItem> createRankingTypeItems() {
        List<MenuPopupWindow.MenuItem> items = new ArrayList<MenuPopupWindow.MenuItem>();
        MenuPopupWindow.MenuItem overall = new MenuPopupWindow.MenuItem();
        overall.id = 1;
        overall.title = getString(R.string.overall);
        items.add(overall);
        MenuPopupWindow.MenuItem nailist = new MenuPopupWindow.MenuItem();
        nailist.id = 2;
        nailist.title = getString(R.string.nailist);
        items.add(nailist);
        MenuPopupWindow.MenuItem user = new MenuPopupWindow.MenuItem();
        user.id = 3;
        user.title = getString(R.string.user);
        items.add(user);
        return items;
    }

    /**
     * 総合ランキング
     */
    private void selectOverallRanking() {
        setRankingTypeLabel(R.string.overall, 12);
        Activity currentActivity = getLocalActivityManager().getCurrentActivity();
        if (currentActivity instanceof RankingActivity) {
            RankingActivity activity = (RankingActivity) currentActivity;
            // -1 selects the overall ranking; selectNailistRanking passes 1 and selectUserRanking
            // passes 0.
            activity.setNailistAndReload(-1);
            AnalyticsTracker.getInstance(this).trackEvent("TypeSearchInput", "All", activity.getScreenName(), 1);
        }
    }

    /**
     * ネイリストランキング
     */
    private void selectNailistRanking() {
        // The nailist label uses 9 sp in a Japanese locale and 12 sp otherwise; the other two
        // ranking labels always use 12 sp.
        if (LocaleUtil.isJapanese()) {
            setRankingTypeLabel(R.string.nailist, 9);
        } else {
            setRankingTypeLabel(R.string.nailist, 12);
        }
        Activity currentActivity = getLocalActivityManager().getCurrentActivity();
        if (currentActivity instanceof RankingActivity) {
            RankingActivity activity = (RankingActivity) currentActivity;
            activity.setNailistAndReload(1);
            AnalyticsTracker.getInstance(this).trackEvent("TypeSearchInput", "Nailist", activity.getScreenName(), 1);
        }
    }

    /**
     * ユーザーランキング
     */
    private void selectUserRanking() {
        setRankingTypeLabel(R.string.user, 12);
        Activity currentActivity = getLocalActivityManager().getCurrentActivity();
        if (currentActivity instanceof RankingActivity) {
            RankingActivity activity = (RankingActivity) currentActivity;
            activity.setNailistAndReload(0);
            AnalyticsTracker.getInstance(this).trackEvent("TypeSearchInput", "User", activity.getScreenName(), 1);
        }
    }

    /**
     * Called from onStart only when the PP SDK is enabled in prefs and the locale is Japanese. It
     * starts the SDK service with the app id from resources, then builds the conversion URL.
     */
    private void startPpSdk() {
        PPSettingsManager.setFlagForAddDetailLocParamToAreaLog(getApplicationContext(), true);
        PPSDKManager.serviceStartWithAppId(getApplicationContext(), getString(R.string.pp_app_id),
                PPServiceStartListener.getInstance(getApplicationContext()));
        sendConversion();
    }

    private void setupPpNotificationIcons() {
        PPSettingsManager.setNotificationSmallIcon(getApplicationContext(), R.drawable.ic_launcher);
        PPSettingsManager.setNotificationLargeIcon(getApplicationContext(), R.drawable.ic_launcher);
    }

    private void sendConversion() {
        AdManager adManager = new AdManager(this);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("nailap_Param_Key", "nailap_Param_Value");
        // The callback URL uses the nailappp scheme that trackAdConversion checks for. The
        // resulting URL is logged at debug level and handed to the AdManager created above.
        String url = PPSDKManager.getConversionUrlWithCallbackUrl(this, "nailappp://", params);
        Log.d("nailap", "url:" + url);
        adManager.a(url);
    }

    /**
     * タブを表示するアニメーション
     */
    public void showTabs() {
        // Starts the open animation only while tabsVisible is false. The flag flips only at
        // animation end, so clearAnimation makes a repeated call restart the animation instead of
        // stacking a second one.
        synchronized (this) {
            if (!tabsVisible) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up_open);
                animation.setAnimationListener(showAnimationListener);
                TabWidget tabWidget = getTabWidget();
                tabWidget.clearAnimation();
                tabWidget.startAnimation(animation);
            }
        }
    }

    /**
     * Called when a list settles; shows the child's header (NewArrivalActivity) or trend header
     * (RankingActivity) for the given first visible position.
     */
    public void onFirstVisibleItemSettled(int firstVisibleItem) {
        Activity currentActivity = getLocalActivityManager().getCurrentActivity();
        if (currentActivity instanceof NewArrivalActivity) {
            ((NewArrivalActivity) currentActivity).showHeader(firstVisibleItem);
        } else if (currentActivity instanceof RankingActivity) {
            ((RankingActivity) currentActivity).showTrendHeader(firstVisibleItem);
        }
    }

    /**
     * Each call posts another run of the same runnable; hideTabs removes all of them at once.
     */
    public void showTabsDelayed(long delayMillis) {
        handler.postDelayed(showTabsTask, delayMillis);
    }

    /**
     * Reuses one ProgressDialog created lazily. It is indeterminate and not cancelable, so only
     * dismissProgressDialog closes it.
     */
    void showProgressDialog(CharSequence message) {
        synchronized (this) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    @Override
    public void onResult(List<AppVersionInfo> versions, List<AppNotificationInfo> notices) {
        // A forced update takes precedence: notices are considered only when dialog 2 was not
        // shown.
        if (!showForcedUpdateIfNeeded(versions)) {
            showNoticeIfNeeded(notices);
        }
    }

    /**
     * マスタ取得結果を保存
     */
    @Override
    public void deliverResult(final ResponseEntity<Master> response) {
        // Ignores failed or empty responses. The insert runs in a background AsyncTask, which
        // keeps the content provider write off the main thread.
        if (response != null && response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Master body = response.getBody();
                    String lastUpdate = prefs.getMasterLastUpdate();
                    // Inserts when nothing is stored yet, or when the server sends a non-empty
                    // lastupdate that differs from the stored one. Example: with nothing stored it
                    // always inserts; stored X with server X skips; stored X with an empty server
                    // value skips.
                    if (TextUtils.isEmpty(lastUpdate)
                            || !TextUtils.isEmpty(body.lastupdate) && !body.lastupdate.equals(lastUpdate)) {
                        getContentResolver().bulkInsert(MasterTable.CONTENT_URI, body.toContentValuesArray());
                        // The marker is written only after bulkInsert returns, so it always names
                        // data that was actually inserted.
                        prefs.setMasterLastUpdate(body.lastupdate);
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * タブを隠すアニメーション
     */
    public void hideTabs() {
        synchronized (this) {
            // Cancels any pending delayed show first, so a hide during scrolling is not undone by
            // a show scheduled at the last idle.
            handler.removeCallbacks(showTabsTask);
            if (tabsVisible) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up_close);
                animation.setAnimationListener(hideAnimationListener);
                TabWidget tabWidget = getTabWidget();
                tabWidget.clearAnimation();
                tabWidget.startAnimation(animation);
            }
        }
    }

    /**
     * Hides the current child's header while the list moves; the counterpart of
     * onFirstVisibleItemSettled.
     */
    public void onFirstVisibleItemChanged(int firstVisibleItem) {
        Activity currentActivity = getLocalActivityManager().getCurrentActivity();
        if (currentActivity instanceof NewArrivalActivity) {
            ((NewArrivalActivity) currentActivity).hideHeader(firstVisibleItem);
        } else if (currentActivity instanceof RankingActivity) {
            ((RankingActivity) currentActivity).hideTrendHeader(firstVisibleItem);
        }
    }

    /**
     * The real exit path: calls super.finish() directly, because this class overrides finish() to
     * show exit dialog 1.
     */
    void finishActivity() {
        super.finish();
    }

    @Override
    public void onNetworkError() {
        // Dialog 5 is closed with dismiss rather than removeDialog, so the same instance is reused
        // for later network errors.
        showDialog(5);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK: {
                // ランキング以外のタブではランキングに戻る
                TabHost tabHost = getTabHost();
                // On any tab other than ranking, and only while resumed, Back returns to the
                // ranking tab and is consumed. On the ranking tab, or between onPause and
                // onResume, the event falls through to the default handling.
                if (!"ranking".equals(tabHost.getCurrentTabTag()) && resumed) {
                    tabHost.setCurrentTabByTag("ranking");
                    return true;
                }
                break;
            }
            default:
                break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Skipped while finishing; otherwise the dialog is dismissed and the field is cleared, so the
     * next showProgressDialog builds a new one.
     */
    void dismissProgressDialog() {
        if (!isFinishing()) {
            synchronized (this) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }
    }

    /**
     * ActionBar の表示更新
     */
    public void refreshActionBar() {
        // Clears all actions, then adds only those of the current tab. The button fields are
        // reassigned here, so onActionButtonClick matches clicks against the instances currently
        // on screen.
        actionBar.clearActions();
        String currentTabTag = getTabHost().getCurrentTabTag();
        if ("top".equals(currentTabTag)) {
            extractActionView = actionBar.addTextButton(getString(R.string.extracts));
            reloadActionView = actionBar.addIconButton(R.drawable.btn_reload);
            actionBar.setTitleActionEnabled(true);
        } else if ("ranking".equals(currentTabTag)) {
            // On the ranking tab the back-button slot becomes the ranking-type selector showing
            // currentTitle; clicks on it open the ranking-type popup.
            actionBar.setBackButtonEnabled(true);
            backButton = actionBar.getBackButton();
            backButton.setBackgroundResource(R.drawable.btn_action);
            backButton.setText(currentTitle);
            extractActionView = actionBar.addTextButton(getString(R.string.extracts));
            reloadActionView = actionBar.addIconButton(R.drawable.btn_reload);
            actionBar.setTitleActionEnabled(true);
        } else if ("camera".equals(currentTabTag)) {
            actionBar.setTitleActionEnabled(true);
        } else if ("special".equals(currentTabTag)) {
            actionBar.setTitleActionEnabled(true);
            // The reload button appears on the special tab only once its current child is a
            // SpecialActivity.
            if (getLocalActivityManager().getCurrentActivity() instanceof SpecialActivity) {
                reloadActionView = actionBar.addIconButton(R.drawable.btn_reload);
            }
        } else if ("mypage".equals(currentTabTag)) {
            actionBar.setTitleActionEnabled(true);
            infoIcon = actionBar.addIconView(R.drawable.icn_info);
            // The info icon is hidden when no account is connected; the settings button is always
            // shown on mypage.
            infoIcon.setVisibility(socialManager.hasAccount() ? View.VISIBLE : View.GONE);
            settingsActionView = actionBar.addTextButton(getString(R.string.tab_settings));
            settingsActionView.setVisibility(View.VISIBLE);
        }
        // Mypage without an account gets an empty title; every other case uses the current child's
        // title.
        if ("mypage".equals(currentTabTag) && !socialManager.hasAccount()) {
            actionBar.setTitle("");
        } else {
            actionBar.setTitle(getLocalActivityManager().getCurrentActivity().getTitle());
        }
        // 未ログインのマイページでは登録画面を表示
        if ("mypage".equals(currentTabTag) && !socialManager.hasAccount()) {
            // Child 0 of the switcher is the registration content and child 1 the normal title
            // area.
            viewSwitcher.setDisplayedChild(0);
            AnalyticsTracker.getInstance(this).trackScreen("RegistViewController");
        } else {
            viewSwitcher.setDisplayedChild(1);
        }
    }

    @Override
    public void finish() {
        // Back-outs and any other finish() call only open the exit dialog; the activity closes
        // through finishActivity from one of that dialog's buttons.
        showDialog(1);
    }

    /**
     * 公式 Twitter アカウントをフォロー
     */
    void followOfficialTwitter() {
        // Follows the account named by nailap_twitter_username on a background thread behind the
        // progress dialog. API and REST errors are swallowed, so the dialog closes either way.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog(getString(R.string.login_follow));
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Twitter twitter = socialManager.getTwitterApi();
                    String screenName = getString(R.string.nailap_twitter_username);
                    twitter.friendOperations().follow(screenName);
                } catch (ApiException | RestClientException e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                dismissProgressDialog();
            }
        }.execute();
    }

    @Override
    public void onActionButtonClick(View view) {
        // Dispatches first on the current child activity type, then on which action view was
        // clicked; a view that does not belong to that child's tab is ignored.
        Activity currentActivity = getLocalActivityManager().getCurrentActivity();
        if (currentActivity instanceof NewArrivalActivity) {
            NewArrivalActivity activity = (NewArrivalActivity) currentActivity;
            if (view.equals(extractActionView)) {
                openSearch();
            } else if (view.equals(reloadActionView)) {
                activity.reloadFromStart();
            }
        } else if (currentActivity instanceof RankingActivity) {
            RankingActivity activity = (RankingActivity) currentActivity;
            if (view.equals(backButton)) {
                showRankingTypePopup();
            } else if (view.equals(extractActionView)) {
                openSearch();
            } else if (view.equals(reloadActionView)) {
                activity.reload();
            }
        } else if (currentActivity instanceof SpecialActivity) {
            SpecialActivity activity = (SpecialActivity) currentActivity;
            if (view.equals(reloadActionView)) {
                // Inner tab 0 of SpecialActivity gets refreshSpecial; any other inner tab gets
                // reload.
                if (activity.getCurrentTab() == 0) {
                    activity.refreshSpecial();
                } else {
                    activity.reload();
                }
            }
        } else if (currentActivity instanceof UserActivity) {
            UserActivity activity = (UserActivity) currentActivity;
            if (view.equals(infoIcon)) {
                AppNavigator.getInstance(this).showInfo();
            } else if (view.equals(settingsActionView)) {
                AnalyticsTracker.getInstance(this).trackEvent("PageFlow", "ToManage", activity.getPageName(), 1);
                // The settings screen is told whether no account is connected.
                AppNavigator.getInstance(this).showSettings(!socialManager.hasAccount());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 shows the login-complete dialog for the main account: dialog 3 for TW with
        // Twitter connected, dialog 6 for FB with Facebook connected. Nothing is shown when there
        // is no account or no main account.
        if (requestCode == 100) {
            String loginType = prefs.getMainAccount();
            if (socialManager.hasAccount() && !TextUtils.isEmpty(loginType)) {
                if (socialManager.isTwitterConnected() && loginType.equals("TW")) {
                    showDialog(3);
                } else if (socialManager.isFacebookConnected() && loginType.equals("FB")) {
                    showDialog(6);
                }
            }
        } else if (requestCode == 108) {
            // Request 108 only refreshes the action bar.
            refreshActionBar();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView, so the inflated layout uses this theme.
        setTheme(R.style.Theme_nailap);
        // Initialises the update checker before checkForUpdates is called further down.
        UpdateChecker.init(this);
        socialManager = SocialConnections.getInstance(getApplicationContext());
        prefs = new AppPreferences(getApplicationContext());
        setContentView(R.layout.activity_home);
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setActionButtonListener(this);
        viewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
        TabHost tabHost = getTabHost();
        // Tab tags added here are the strings matched throughout this class and in the tab extra
        // read by handleIntent.
        tabHost.addTab(tabHost.newTabSpec("ranking")
                .setIndicator(createTabIndicator(R.string.tab_popular, R.drawable.tab_popular))
                .setContent(new Intent(this, RankingActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("top")
                .setIndicator(createTabIndicator(R.string.tab_new, R.drawable.tab_top))
                .setContent(new Intent(this, NewArrivalActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("camera")
                .setIndicator(createTabIndicator(R.string.tab_camera, R.drawable.tab_camera))
                .setContent(new Intent(this, PhotoTopActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("special")
                .setIndicator(createTabIndicator(R.string.tab_special, R.drawable.tab_special))
                .setContent(new Intent(this, SpecialActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("mypage")
                .setIndicator(createTabIndicator(R.string.tab_mypage, R.drawable.tab_mypage))
                .setContent(new Intent(this, UserActivity.class)));
        // The listener is attached after the initial tab is chosen, so this startup selection does
        // not trigger onTabChanged; handleIntent below refreshes the action bar instead.
        tabHost.setCurrentTabByTag("ranking");
        tabHost.setOnTabChangedListener(this);
        View splash = findViewById(R.id.splash);
        // Network fetches, the splash fade, the update check and the startup dialogs run only on a
        // fresh start, not when the activity is recreated from saved state.
        if (savedInstanceState == null) {
            loadProfile();
            loadBanner();
            loadDownloadBanner();
            this.fromOptin = getIntent().getBooleanExtra("fromOptin", false);
            if (this.fromOptin) {
                splash.setVisibility(View.GONE);
            } else {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
                // The splash starts fading after a 2000 ms offset, and setFillAfter keeps it
                // transparent once the animation ends.
                animation.setStartOffset(2000L);
                animation.setFillAfter(true);
                splash.startAnimation(animation);
            }
            touchMasterProvider();
            // The master fetch reports back to this activity's deliverResult.
            new ApiRequestFactory(this).newGetRequest("/master", Master.class).setCallback(this).execute();
            // Results arrive in onResult, which shows a forced update or a notice.
            UpdateChecker.checkForUpdates(getApplicationContext(), this);
            if (!showUpdateInfoIfNeeded()) {
                // 所定の起動回数でレビュー依頼を表示
                reviewCounter = prefs.getLaunchCount();
                // Review dialog 4 appears when the stored launch count equals the reminder value,
                // and the count is incremented on every fresh start that shows no update info.
                // Example: with reminder 5 and count 5, the dialog shows and 6 is stored.
                if (prefs.getMarketReviewReminder() == reviewCounter) {
                    showDialog(4);
                    skipStartupDialogs = true;
                }
                prefs.setLaunchCount(reviewCounter + 1L);
            } else {
                // skipStartupDialogs suppresses server notices in showNoticeIfNeeded for this
                // launch.
                skipStartupDialogs = true;
            }
        } else {
            splash.setVisibility(View.GONE);
        }
        // Default ranking label; setRankingTypeLabel replaces it when a ranking type is chosen.
        currentTitle = getString(R.string.overall);
        handleIntent(getIntent());
        if (LocaleUtil.isJapanese()) {
            AppPreferences appPreferences = new AppPreferences(this);
            // In a Japanese locale, with a connection and the init-open-browser key unset, a
            // counter is raised on each creation and capped at 3.
            if (!appPreferences.isInitOpenBrowserKey() && ConnectionChecker.isConnected(this)) {
                int count = appPreferences.getCountCallBrowserKey();
                if (count < 3) {
                    count++;
                    appPreferences.setCountCallBrowserKey(count);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id, Bundle args) {
        AlertDialog dialog;
        switch (id) {
        case 1: {
            // 終了確認。条件を満たせば一定確率でダウンロード誘導を表示
            BannerInfo info = new NamedPreferences(this, "downloadbannerInfo").getBannerInfo();
            // The defaults random 0.0 and rate 1.0 make random < rate true, so the plain exit
            // dialog is chosen unless every check below passes.
            double random = 0.0;
            double rate = 1.0;
            if (info != null && info.status.equals("OK") && info.banner_info != null) {
                BannerInfo.Item item = info.banner_info[0];
                String area = item.optional_8;
                // The area must be JP with a Japanese locale, or ALL in any locale.
                if (!TextUtils.isEmpty(area) && (LocaleUtil.isJapanese() && area.equals("JP") || area.equals("ALL"))) {
                    // The download dialog is a candidate only when the banner image is already
                    // stored locally under the hex hash code of its URL.
                    String fileName = Integer.toHexString(item.img_2.hashCode());
                    if (ImageFileHelper.exists(getApplicationContext(), fileName)) {
                        random = Math.random();
                        try {
                            // optional_4 is the probability of the plain exit dialog: with 0.3, a
                            // Math.random() value below 0.3 shows it, and the download dialog
                            // appears about 70% of the time. An unparseable value keeps 1.0, so
                            // the exit dialog always wins.
                            rate = Double.parseDouble(item.optional_4);
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
            if (random < rate) {
                dialog = createExitDialog(id);
                break;
            }
            // Reached only when all the checks above passed, so info and its first item are
            // non-null.
            dialog = createDownloadDialog(id, info);
            break;
        }
        case 2: {
            // 強制アップデート
            String message = args.getString("message");
            // Falls back to the built-in update message when the server sends none.
            String text = TextUtils.isEmpty(message) ? getString(R.string.dialog_update_message) : message;
            dialog = new AlertDialog.Builder(this) //
                    .setMessage(text) //
                    .setCancelable(false) //
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // An ActivityNotFoundException when no market handler exists is
                                // swallowed, and the app still finishes.
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + getPackageName())));
                            } catch (ActivityNotFoundException e) {
                            }
                            removeDialog(id);
                            finishActivity();
                        }
                    }) //
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Consumes every key except HOME, so Back cannot close this
                            // non-cancelable dialog.
                            return keyCode != KeyEvent.KEYCODE_HOME;
                        }
                    }) //
                    .create();
            break;
        }
        case 3:
            // Twitter ログイン完了
            AnalyticsTracker.getInstance(this).trackScreen("action_login");
            AnalyticsTracker.getInstance(this).trackEvent("Action", "LoginFinish", "RegistViewController;twitter", 1);
            dialog = new AlertDialog.Builder(this) //
                    .setTitle(getString(R.string.login_complete_dialog_title)) //
                    .setMessage(getString(R.string.tw_login_complete_dialog_message)) //
                    .setCancelable(false) //
                    .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(id);
                            showMyPage();
                        }
                    }) //
                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The ok button also follows the official account before switching to
                            // mypage.
                            followOfficialTwitter();
                            removeDialog(id);
                            showMyPage();
                        }
                    }) //
                    .create();
            break;
        case 4: {
            // レビュー依頼
            dialog = new AlertDialog.Builder(this).setCancelable(false).create();
            View content = getLayoutInflater().inflate(R.layout.dialog_market_review, null);
            final AlertDialog reviewDialog = dialog;
            content.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rate and Never both store -1, while Later stores reviewCounter + 10; none of
                    // them removes the dialog, they only dismiss it.
                    prefs.setMarketReviewReminder(-1L);
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName())));
                    reviewDialog.dismiss();
                }
            });
            content.findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: if the dialog showed when the stored count was 5, the reminder
                    // becomes 15 and the dialog returns ten fresh starts later.
                    prefs.setMarketReviewReminder(reviewCounter + 10L);
                    reviewDialog.dismiss();
                }
            });
            content.findViewById(android.R.id.button3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.setMarketReviewReminder(-1L);
                    reviewDialog.dismiss();
                }
            });
            dialog.setView(content);
            break;
        }
        case 5:
            // 通信エラー
            dialog = new AlertDialog.Builder(this) //
                    .setTitle(R.string.network_error) //
                    .setMessage(R.string.network_error_message) //
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }) //
                    .create();
            break;
        case 6:
            // Facebook ログイン完了
            AnalyticsTracker.getInstance(this).trackScreen("action_login");
            AnalyticsTracker.getInstance(this).trackEvent("Action", "LoginFinish", "RegistViewController;facebook", 1);
            dialog = new AlertDialog.Builder(this) //
                    .setTitle(getString(R.string.login_complete_dialog_title)) //
                    .setMessage(getString(R.string.fb_login_complete_dialog_message)) //
                    .setCancelable(false) //
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(id);
                            showMyPage();
                        }
                    }) //
                    .create();
            break;
        case 7:
            // バージョンアップのお知らせ
            dialog = new AlertDialog.Builder(this) //
                    .setTitle(R.string.update_info_title) //
                    .setMessage(args.getString("text")) //
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }) //
                    .create();
            break;
        case 8: {
            // お知らせ (OK のみ)
            String title = args.getString("title");
            String message = args.getString("message");
            dialog = new AlertDialog.Builder(this) //
                    .setTitle(title) //
                    .setMessage(message) //
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(id);
                        }
                    }) //
                    .create();
            break;
        }
        case 9: {
            // お知らせ (リンク付き)
            final String uriString = args.getString("uri");
            String title = args.getString("title");
            String message = args.getString("message");
            dialog = new AlertDialog.Builder(this) //
                    .setTitle(title) //
                    .setMessage(message) //
                    .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(id);
                        }
                    }) //
                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (!TextUtils.isEmpty(uriString)) {
                                    Uri uri = Uri.parse(uriString);
                                    if (uri != null) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                    }
                                }
                            } catch (ActivityNotFoundException e) {
                            }
                            removeDialog(id);
                        }
                    }) //
                    .create();
            break;
        }
        default:
            // Unknown dialog ids fail at once.
            throw new IllegalArgumentException();
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Old PDFs are cleaned on every destroy, including recreation. When the activity is
        // finishing, the process is then ended with System.exit(0), so super.onDestroy is not
        // reached on that path.
        SpecialActivity.cleanOldPdfs(getApplicationContext());
        if (isFinishing()) {
            System.exit(0);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent keeps getIntent() in line with the new intent; handleIntent reads the nail
        // from it and onResume passes it to DeepLinkTracker.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so dispatchKeyEvent stops redirecting Back to the ranking
        // tab while paused.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (LocaleUtil.isJapanese()) {
            // Deep links are tracked with the current intent on every resume, in a Japanese locale
            // only.
            DeepLinkTracker.track(getApplicationContext(), getIntent());
        }
        resumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new FeatureLock is built with this activity on every start and given the lock
        // drawable.
        featureLock = new FeatureLock(this);
        featureLock.init();
        featureLock.setLockDrawable(R.drawable.feature_lock);
        // The PP SDK start and the notification icons need the SDK enabled in prefs and a Japanese
        // locale.
        if (prefs.isEnablePpsdkKey() && LocaleUtil.isJapanese()) {
            startPpSdk();
            setupPpNotificationIcons();
        }
        if (LocaleUtil.isJapanese()) {
            // In a Japanese locale with opt-in agreed, the logger is started if not already
            // running; in any other locale a running logger is stopped.
            if (prefs.isOptinAgree() && !PPLogger.getLogger(getApplicationContext()).getStartFlag()) {
                PPLogger.getLogger(getApplicationContext()).start();
            }
        } else if (PPLogger.getLogger(getApplicationContext()).getStartFlag()) {
            PPLogger.getLogger(getApplicationContext()).stop();
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        // Hides the soft keyboard of whatever view had focus in the previous tab.
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        if ("top".equals(tabId)) {
            AnalyticsTracker.getInstance(this).trackEvent("Navi", "ToNew", null, 1);
        } else if ("ranking".equals(tabId)) {
            AnalyticsTracker.getInstance(this).trackEvent("Navi", "ToWeeklyRanking", null, 1);
        } else if ("camera".equals(tabId)) {
            AnalyticsTracker.getInstance(this).trackEvent("Navi", "ToCamera", null, 1);
        } else if ("special".equals(tabId)) {
            // Consumes a pendingInnerTab set by handleIntent now that the target tab's activity is
            // current; the value is kept if the current activity is not of the expected type.
            if (!TextUtils.isEmpty(pendingInnerTab)) {
                Activity currentActivity = getLocalActivityManager().getCurrentActivity();
                if (currentActivity instanceof SpecialActivity) {
                    ((SpecialActivity) currentActivity).selectTab(pendingInnerTab);
                    pendingInnerTab = null;
                }
            }
            AnalyticsTracker.getInstance(this).trackEvent("Navi", "ToSpecial", null, 1);
        } else if ("mypage".equals(tabId)) {
            if (!TextUtils.isEmpty(pendingInnerTab)) {
                Activity currentActivity = getLocalActivityManager().getCurrentActivity();
                if (currentActivity instanceof UserActivity) {
                    ((UserActivity) currentActivity).selectTab(pendingInnerTab);
                    pendingInnerTab = null;
                }
            }
            AnalyticsTracker.getInstance(this).trackEvent("Navi", "ToMyPage", null, 1);
        }
        // Every tab switch rebuilds the action bar for the new tab.
        refreshActionBar();
    }

    /**
     * リストのスクロールに合わせてタブを表示/非表示にする
     */
    public static class TabAutoHideListener implements View.OnTouchListener, AbsListView.OnScrollListener {
        /**
         * True from a touch-scroll or fling state until the list goes idle; gates the show/hide
         * logic in onTouch.
         */
        private boolean scrolling;
        /**
         * Y position of the last ACTION_DOWN or of the last show/hide toggle, used as the 20 px
         * reference.
         */
        private float lastY;
        private int firstVisibleItem = 0;
        private final HomeActivity activity;

        /**
         * Accepts any Activity but requires a HomeActivity, rethrowing ClassCastException with a
         * clearer message.
         */
        public TabAutoHideListener(Activity activity) {
            try {
                this.activity = (HomeActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException("activity must be HomeActivity");
            }
        }

        /**
         * Registers one listener for both scroll and touch events, because touch movement drives
         * show and hide while the scroll state gates it.
         */
        public static void attach(AbsListView view, TabAutoHideListener listener) {
            view.setOnScrollListener(listener);
            view.setOnTouchListener(listener);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            this.firstVisibleItem = firstVisibleItem;
            // Records the first visible position, but skips forwarding when all three counts are
            // zero, as reported for an empty list.
            if (firstVisibleItem != 0 || visibleItemCount != 0 || totalItemCount != 0) {
                activity.forwardScroll(firstVisibleItem, visibleItemCount, totalItemCount);
                activity.onFirstVisibleItemChanged(firstVisibleItem);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                scrolling = false;
                // When the list stops, the tabs reappear after 1000 ms unless hideTabs runs first,
                // and the children are told the settled position.
                activity.showTabsDelayed(1000L);
                activity.onFirstVisibleItemSettled(firstVisibleItem);
                activity.notifyScrollStopped();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                scrolling = true;
                break;
            default:
                break;
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                // 20px 以上動いたらタブの表示を切り替える
                float y = event.getY();
                // Only while scrolling: a finger moving down more than 20 px from lastY shows the
                // tabs, moving up more than 20 px hides them, and lastY moves to each toggle
                // point. Example: with lastY 100, y 125 shows, y 75 hides and y 110 does nothing.
                if (scrolling) {
                    if (lastY + 20.0F < y) {
                        activity.showTabs();
                        lastY = y;
                        break;
                    }
                    if (lastY - 20.0F > y) {
                        activity.hideTabs();
                        lastY = y;
                    }
                }
                break;
            }
            default:
                break;
            }
            // Returns false, so the list still receives and handles the touch itself.
            return false;
        }
    }
}
