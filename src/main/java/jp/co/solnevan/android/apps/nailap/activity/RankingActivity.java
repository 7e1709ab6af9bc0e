/*
 * Shows a weekly nail ranking list fetched from "/nail/topic", either in trend mode (a "title"
 * extra is present) or in normal mode, where a trend header is loaded from the master table.
 * onCreate picks the layout, registers a local broadcast receiver, wires pull-to-refresh and
 * scroll listeners and starts loadNailList. deliverResult then fills the adapter, records the
 * ranking period and hides blacklisted nails. Tapping cute without an account sets pendingCute and
 * opens login; the login result shows a completed dialog whose buttons call resumeAfterLogin,
 * which sends the like that sendLike posts. The filters map, selectedNail, pendingCute and the
 * header and footer flags are shared between these callbacks, and the flags are guarded by the
 * activity's own lock.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ClickListenerListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshClickListenerListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.adapter.NailListAdapter;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.AppNavigator;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.preferences.DateFormatter;
import jp.co.solnevan.android.apps.nailap.preferences.ListLoadingHelper;
import jp.co.solnevan.android.apps.nailap.preferences.LocaleUtil;
import jp.co.solnevan.android.apps.nailap.preferences.NamedPreferences;
import jp.co.solnevan.android.apps.nailap.network.ApiRequestFactory;
import jp.co.solnevan.android.apps.nailap.network.HttpRequestTask;
import jp.co.solnevan.android.apps.nailap.model.CuteUploadInfo;
import jp.co.solnevan.android.apps.nailap.model.FilterInfo;
import jp.co.solnevan.android.apps.nailap.model.Nail;
import jp.co.solnevan.android.apps.nailap.provider.BlacklistNailColumns;
import jp.co.solnevan.android.apps.nailap.provider.MasterTable;
import jp.co.solnevan.android.apps.nailap.social.SocialConnections;
import jp.co.solnevan.android.apps.nailap.ui.ActionBar;
import jp.co.solnevan.android.apps.nailap.ui.BetterActivity;
import jp.co.solnevan.android.apps.nailap.ui.CollapseAnimation;
import jp.co.solnevan.android.apps.nailap.ui.ExpandAnimation;
import jp.co.solnevan.android.apps.nailap.ui.ListScrollListener;
import jp.co.solnevan.android.apps.nailap.ui.WebImageView;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.social.ApiException;
import org.springframework.social.twitter.api.Twitter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;

public class RankingActivity extends BetterActivity implements AdapterView.OnItemClickListener, HttpRequestTask.ResponseCallback<Nail[]>, ActionBar.OnActionButtonClickListener, ListScrollListener.ScrollCallback {

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog; an id outside these five
     * makes onCreateDialog throw IllegalArgumentException.
     */
    private static final int DIALOG_ID_NETWORK_ERROR = 0;
    private static final int DIALOG_ID_CUTE_COMPLETED = 1;
    private static final int DIALOG_ID_FOLLOW = 2;
    private static final int DIALOG_ID_TW_LOGIN_COMPLETED = 3;
    private static final int DIALOG_ID_FB_LOGIN_COMPLETED = 4;

    /**
     * Formats the rank_from and rank_to values of the first nail into the period strings saved by
     * updatePeriodText.
     */
    private DateFormatter localStore;
    private AppPreferences userPrefs;
    private SocialConnections socialSession;
    /**
     * Holds the good_nail_list string set saved after each successful like; its values are handed
     * to the adapter through setGoodNailList after every list change.
     */
    private NamedPreferences naillistStore;
    /**
     * Holds account names followed through TW or FB; sendLike checks it by twitter_name to decide
     * whether to offer the follow dialog.
     */
    private NamedPreferences followlistStore;
    /**
     * Holds followed user ids; sendLike checks it when the nail has a user_id, and followUser
     * appends to it.
     */
    private NamedPreferences userFollowlistStore;

    private ActionBar actionBar;
    private PullToRefreshClickListenerListView pullToRefreshList;
    private ClickListenerListView listView;
    /**
     * Package-private; dataChangeReceiver swaps in a fresh adapter on account, local and
     * cute_upload changes, so code holding an older reference sees a detached adapter.
     */
    NailListAdapter nailAdapter;
    private ListLoadingHelper listLoader;
    private Nail selectedNail;

    /**
     * Query parameters sent with each ranking GET; set from the intent in trend mode or from the
     * filter screen result (request 107), and null until one of those or an apply method creates
     * it. The "locale" and "nailist" keys are rebuilt before every request, while the other keys
     * persist.
     */
    private LinkedHashMap<String, String> filters;

    private boolean japanese;
    private String title;
    private String trendTag; // 01_color, 02_design, 03_taste
    private String trendImageUrl;
    private String trendCode;

    private TextView sectionText;
    private ImageButton reloadButton;

    /**
     * Changes with mode and filter label; it is reported as the screen on every resume and used as
     * the label of cute and scroll events.
     */
    private String screenName = "WeeklyRankingNailViewController";
    private String registScreenName = "RegistViewController";

    private FilterInfo filterInfo;
    private final Handler handler = new Handler();

    /**
     * Set when cute is tapped while logged out; resumeAfterLogin then sends the like, and the
     * completed dialog clears it together with the login state.
     */
    private boolean pendingCute = false;
    private int lastVisibleIndex = 0; // 最後に表示された項目(位置)
    /**
     * Only ever grows, so a scroll event is reported only when the user reaches a row deeper than
     * any reported before.
     */
    private int lastTrackedIndex = 0; // 最後に記録した位置
    /**
     * Decided once in onCreate from the title extra; gates the footer animations and the choice of
     * scroll listener, and disables the trend header expand and collapse.
     */
    private boolean trendMode = false;

    /**
     * Created lazily by showProgressDialog and set back to null by dismissLoadingDialogs, so the
     * next show builds a fresh dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * The text-less variant shown when showProgressDialog receives null; same lifecycle as
     * progressDialog.
     */
    private Dialog loadingDialog;

    /**
     * Both flags change when an animation ends, inside the activity lock (or, for
     * headerShown=true, when the expand starts), and stop a repeated expand, collapse, open or
     * close while the view is already in that state.
     */
    private boolean footerShown = true;
    private boolean headerShown = true;

    /**
     * -1 means no "nailist" parameter is sent; any other value is sent as its decimal string.
     */
    private int nailistFilter = -1; // not filter

    /**
     * A null message selects the custom-layout dialog, and any other message selects a
     * ProgressDialog. An existing dialog is reused as is, so the message text is applied only when
     * the dialog is first built. Both kinds are non-cancelable, and they close only through
     * dismissLoadingDialogs.
     */
    private void showProgressDialog(CharSequence message) {
        synchronized(RankingActivity.this) {
            if (message != null) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(RankingActivity.this);
                    progressDialog.setMessage(message.toString());
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                }
                progressDialog.show();
            }
            else {
                if (loadingDialog == null) {
                    loadingDialog = new Dialog(RankingActivity.this, R.style.Theme_CustomProgressDialog);
                    loadingDialog.setContentView(R.layout.custom_progress);
                    loadingDialog.setCancelable(false);
                    loadingDialog.setCanceledOnTouchOutside(false);
                }
                loadingDialog.show();
            }
        }
    }

    /**
     * Walks the active filters and returns true at the first of the nine listed keys whose value
     * differs from the nail's matching field; other keys such as "locale" and "nailist" match no
     * branch and are ignored. A null filters map returns false, and a null field on the nail
     * counts as a difference. Example: filters {color=x, locale=y} with nail.color "z" gives true,
     * while nail.color "x" gives false.
     */
    private boolean hasFilterChanged(Nail target) {
        if (filters != null) {
            for (Map.Entry<String, String> entry : filters.entrySet()) {
                // カテゴリ
                if (entry.getKey().equals("category")) {
                    if (!entry.getValue().equals(target.category)) {
                        return true;
                    }
                }
                // 系統
                else if (entry.getKey().equals("color")) {
                    if (!entry.getValue().equals(target.color)) {
                        return true;
                    }
                }
                // 地域カテゴリ
                else if (entry.getKey().equals("areacategory")) {
                    if (!entry.getValue().equals(target.areacategory)) {
                        return true;
                    }
                }
                // デザイン
                else if (entry.getKey().equals("design")) {
                    if (!entry.getValue().equals(target.design)) {
                        return true;
                    }
                }
                // ジェルタイプ
                else if (entry.getKey().equals("gel_type")) {
                    if (!entry.getValue().equals(target.gel_type)) {
                        return true;
                    }
                }
                // シチュエーション
                else if (entry.getKey().equals("situation")) {
                    if (!entry.getValue().equals(target.situation)) {
                        return true;
                    }
                }
                // 季節
                else if (entry.getKey().equals("season")) {
                    if (!entry.getValue().equals(target.season)) {
                        return true;
                    }
                }
                // オペレーター
                else if (entry.getKey().equals("operator")) {
                    if (!entry.getValue().equals(target.operator)) {
                        return true;
                    }
                }
                // ネイルパーツ
                else if (entry.getKey().equals("parts")) {
                    if (!entry.getValue().equals(target.parts)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // 更新されたネイルで置き換え、フィルター条件に合わなくなった場合はリストから除去
    private void updateNailInList(Nail nail) {
        boolean hasUpdated = false;
        if (nailAdapter != null) {
            Nail[] nails = nailAdapter.getNails();
            if (nails != null) {
                // Replaces the element in place in the array returned by getNails and stops at the
                // first id match; a nail not in the list is neither added nor removed.
                for (int i = 0; i < nails.length; i++) {
                    Nail source = nails[i];
                    if (nail.id.equals(source.id)) {
                        nails[i] = nail; // 置き換え
                        // hasUpdated here means the updated nail no longer fits the filters, not
                        // merely that it was found; when true, the row is dropped instead of being
                        // redrawn.
                        hasUpdated = hasFilterChanged(nail);
                        break;
                    }
                }
                if (hasUpdated) {
                    removeNailById(nail.id);
                }
                else {
                    // When the nail still fits, or was not found, only the liked marks are
                    // refreshed and the list redrawn.
                    nailAdapter.setGoodNailList(naillistStore.getValues());
                    nailAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives "naildata-change" local broadcasts registered in onCreate. "delete" drops the row,
     * "update" replaces or filters it out, and the three change types discard the list by
     * installing a new empty adapter before reloading, so rows stay empty until deliverResult
     * fills the new adapter. Other types are ignored.
     */
    private final BroadcastReceiver dataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String type = intent.getStringExtra("type");
                Nail nail = intent.getParcelableExtra("nail");

                if ("delete".equals(type)) {
                    removeNailById(nail.id);
                }
                else if ("update".equals(type)) {
                    updateNailInList(nail);
                }
                else if ("local_change".equals(type)
                        || "account_change".equals(type)
                        || "cute_upload".equals(type)) {
                    nailAdapter = new NailListAdapter(RankingActivity.this);
                    listView.setAdapter(nailAdapter);
                    reload();
                }
            }
        }
    };

    private void setSelectedNail(Nail nail) {
        selectedNail = nail;
    }

    /**
     * Stores the nailist id and fetches at once; applyNailistFilter turns it into the request
     * parameter, and passing -1 removes it.
     */
    public void setNailistAndReload(int nailist) {
        setNailistFilter(nailist);
        loadNailList();
    }

    private void setNailistFilter(int nailist) {
        nailistFilter =  nailist;
    }

    /**
     * Posts the like to "/good" with fixed good_type and bookmark_type values and keeps the
     * text-less loading dialog up until the response. On HTTP OK with body status "OK", it
     * replaces the stored good list, bumps like_count on getSelectedNail() (onItemClick and
     * resumeAfterLogin both set it to this same nail before calling) and redraws the list. It then
     * picks the completed dialog, the follow dialog, or none.
     */
    private void sendLike(final Nail nail) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("id", nail.id);
        params.add("good_type", "01");
        params.add("bookmark_type", "11");
        showLoadingDialog();
        ApiRequestFactory f = new ApiRequestFactory(RankingActivity.this);
        f.newPostRequest("/good", params, CuteUploadInfo.class).setCallback(new HttpRequestTask.ResponseCallback<CuteUploadInfo>() {
            @Override
            public void deliverResult(ResponseEntity<CuteUploadInfo> response) {
                if (!isFinishing()) {
                    if (response != null && response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                        CuteUploadInfo info = response.getBody();
                        if (info.status.equals("OK")) {
                            naillistStore.clear2(); // リストをリセット
                            naillistStore.putStrings("naillist", info.good_nail_list);
                            getSelectedNail().like_count++;
                            nailAdapter.setGoodNailList(naillistStore.getValues());
                            nailAdapter.notifyDataSetChanged();

                            // After a login-driven like, the follow prompt is skipped and only the
                            // completed dialog shows.
                            if (pendingCute) {
                                showDialog(DIALOG_ID_CUTE_COMPLETED);
                            }
                            else {
                                String user_id = nail.user_id;
                                String twitter_name = nail.twitter_name;
                                // Without a user_id the nail is judged by twitter_name: the user's
                                // own TW name or an already followed name gives the completed
                                // dialog; otherwise the follow dialog appears only while
                                // isCheckFollow is on, and no dialog appears when it is off.
                                if (TextUtils.isEmpty(user_id)) {
                                    if (twitter_name.equals(userPrefs.getTwitterUserName())
                                            || followlistStore.hasValue(twitter_name)) {
                                        showDialog(DIALOG_ID_CUTE_COMPLETED); // TW自分ユーザー or TWフォロー済み
                                    }
                                    else {
                                        if (userPrefs.isCheckFollow()) {
                                            showDialog(DIALOG_ID_FOLLOW); // TW自分ユーザー or TWフォロー済みでない
                                        }
                                    }
                                }
                                else {
                                    // With a user_id the same choice is made by id, against the
                                    // user's own nailap id and userFollowlistStore.
                                    if (user_id.equals(userPrefs.getNailapUserId()) // nailap 自分ユーザー
                                            || userFollowlistStore.hasValue(user_id)) { // nailap フォロー済み
                                        showDialog(DIALOG_ID_CUTE_COMPLETED); // nailap 自分ユーザー or nailap フォロー済み
                                    }
                                    else {
                                        if (userPrefs.isCheckFollow()) {
                                            showDialog(DIALOG_ID_FOLLOW); // nailap 自分ユーザー or nailap フォロー済みでない
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            // A body status other than "OK" is shown as a network error, like a
                            // failed request.
                            showDialog(DIALOG_ID_NETWORK_ERROR);
                        }
                    }
                    else {
                        showDialog(DIALOG_ID_NETWORK_ERROR);
                    }
                    // Runs after every branch, so the loading dialog closes whether the like
                    // succeeded or not; when the activity is finishing, the whole callback, this
                    // dismissal included, is skipped.
                    dismissLoadingDialogs();
                }
            }
        }).execute();
    }

    /**
     * Reads the blacklist from the content provider, newest first, and removes from the adapter's
     * nails every nail whose id matches a blacklisted id, keeping order. Example: adapter ids [a,
     * b, c] with blacklist [b] leaves [a, c]. With no adapter, an empty blacklist or no nails,
     * nothing changes.
     */
    private void removeStoredNails() {
        if (nailAdapter != null) {
            ArrayList<Nail> blacklist = new ArrayList<Nail>();
            Cursor cursor = getContentResolver().query(BlacklistNailColumns.BLACKLIST_URI, null, null, null, "created_at DESC");
            if (cursor != null) {
                try {
                    Collections.addAll(blacklist, BlacklistNailColumns.fromCursorList(cursor));
                } finally {
                    // Closed in finally, so the cursor is released even if converting the rows
                    // throws.
                    cursor.close();
                }
            }

            if (blacklist != null && !blacklist.isEmpty()) {
                Nail[] blacklistNail = new Nail[0];
                Nail[] source = nailAdapter.getNails();
                ArrayList<Nail> sources = new ArrayList<Nail>();
                if (source != null) {
                    Collections.addAll(sources, source);
                    if (sources != null) {
                        Iterator<Nail> iter = sources.iterator();
                        while (iter.hasNext()) {
                            Nail nail = iter.next();
                            for (Nail  blacknail: blacklist) {
                                if (nail.id.equals(blacknail.id)) {
                                    iter.remove();
                                    break;
                                }
                            }
                        }

                        // Passing a zero-length array makes toArray allocate a new array of
                        // exactly the remaining size.
                        blacklistNail = sources.toArray(blacklistNail);
                        nailAdapter.setNails(blacklistNail);
                        nailAdapter.setGoodNailList(naillistStore.getValues());
                    }
                }
            }
        }
    }

    private void loadNailList() {
        // deliverResult ends the loading state with the same isRefreshing() test, so only one of the two
        // indicators is ever stopped per request.
        if (!pullToRefreshList.isRefreshing()) {
            listLoader.setLoaded(false);
        }

        // Reapplied right before each request, so a changed locale preference or a
        // setNailistFilter call takes effect without touching the other filter keys; the response
        // arrives in this activity's deliverResult.
        applyLocaleFilter();
        applyNailistFilter();

        ApiRequestFactory f = new ApiRequestFactory(this);
        f.newGetRequestWithParams("/nail/topic", filters, Nail[].class).setCallback(this).execute();
    }

    /**
     * Removes any earlier locale first, so an empty or "all" preference leaves no locale parameter
     * at all instead of a stale one.
     */
    private void applyLocaleFilter() {
        if (filters == null) {
            filters = new LinkedHashMap<String, String>();
        }
        filters.remove("locale");
        String locale = userPrefs.getNailapLocale();
        if (!TextUtils.isEmpty(locale) && !locale.equals("all")) {
            filters.put("locale", locale);
        }
    }

    /**
     * Same remove-then-add pattern: nailistFilter 7 sends "nailist"="7", and -1 sends nothing.
     */
    private void applyNailistFilter() {
        if (filters == null) {
            filters = new LinkedHashMap<String, String>();
        }
        filters.remove("nailist");
        if (nailistFilter != -1) {
            filters.put("nailist", String.valueOf(nailistFilter));
        }
    }

    /**
     * Queues footerShowRunnable on the main handler only in trend mode; hideFooter removes it, so
     * scrolling down within the delay cancels the pending show.
     */
    public void showFooterDelayed(long delay) {
        if (trendMode) {
            handler.postDelayed(footerShowRunnable, delay);
        }
    }

    /**
     * Copies every nail except the matching id into an array one element shorter, keeping order,
     * and hands it to the adapter with the current liked marks. An absent id, an absent adapter or
     * no nails leaves the list untouched.
     */
    public void removeNailById(String id) {
        if (nailAdapter != null) {
            Nail[] nails = nailAdapter.getNails();
            if (nails != null) {
                if (Nail.indexOf(nails, id) != -1) { // 存在する場合のみ削除
                    Nail[] newArr = new Nail[nails.length - 1];
                    int cnt = 0;
                    for (Nail nail : nails) {
                        if (!id.equals(nail.id)) // id一致するものを除去
                        {
                            newArr[cnt] = nail;
                            cnt++;
                        }
                    }
                    nailAdapter.setNails(newArr);
                    nailAdapter.setGoodNailList(naillistStore.getValues());
                }
            }
        }
    }

    /**
     * Shared by pull-to-refresh, the reload action button and the broadcast receiver; it fetches
     * with the current filters.
     */
    public void reload() {
        loadNailList();
    }

    /**
     * Called from the login-completed dialogs and after the official follow finishes. A pending
     * cute is tracked and sent for the remembered nail, and its login state is cleared later by
     * the completed dialog; without a pending cute, the login state is cleared here.
     */
    private void resumeAfterLogin() {
        if (pendingCute) {
            AnalyticsTracker.getInstance(this).trackEvent("Action", "Cute", screenName, 1);
            AnalyticsTracker.getInstance(this).trackScreen("action_cute_ranking");
            sendLike(getSelectedNail());
        } else {
            AppNavigator.getInstance(this).clearLoginState();
        }
    }

    private Nail getSelectedNail() {
        return selectedNail;
    }

    /**
     * The first nail's period is saved to preferences, so an empty result keeps showing the last
     * saved period. The text is the label followed by from and to joined by a fullwidth tilde, and
     * the view is hidden when either value is empty.
     */
    private void updatePeriodText() {
        if (nailAdapter.getCount() > 0) {
            Nail first = nailAdapter.getNail(0);
            userPrefs.setRankingFrom(localStore.format(first.rank_from));
            userPrefs.setRankingTo(localStore.format(first.rank_to));
        }
        String rankFrom = userPrefs.getRankingFrom();
        String rankTo = userPrefs.getRankingTo();

        TextView periodText = (TextView) findViewById(R.id.period_text);
        if (!TextUtils.isEmpty(rankFrom) && !TextUtils.isEmpty(rankTo)) {
            String text = getString(R.string.target_submission_date) + rankFrom + "\uff5e" + rankTo;
            periodText.setVisibility(View.VISIBLE);
            periodText.setText(text);
        } else {
            periodText.setVisibility(View.GONE);
        }
    }

    /**
     * Follows the account named by a string resource through the Twitter API of the social session
     * on a background thread. API and REST failures are swallowed, so the flow always reaches
     * resumeAfterLogin. The progress dialog with the follow message opens in onPreExecute and is
     * closed in onPostExecute through onFollowDone.
     */
    private void followOfficialAccount() {
        new AsyncTask<Void, Void, Void>() {
            protected Void followAccount(Void... params) {
                try {
                    Twitter twitter = socialSession.getTwitterApi();
                    String screenName = getString(R.string.nailap_twitter_username);
                    twitter.friendOperations().follow(screenName);
                } catch (ApiException | RestClientException ignore) {
                }
                return null;
            }
            protected void onFollowDone(Void result) {
                dismissLoadingDialogs();
                resumeAfterLogin();
            }
            @Override
            protected Void doInBackground(Void... params) {
                Void result = followAccount(params);
                return result;
            }
            @Override
            protected void onPostExecute(Void result) {
                onFollowDone(result);
            }
            @Override
            protected void onPreExecute() {
                showProgressDialog(getString(R.string.login_follow));
            }
        }.execute();
    }

    /**
     * Records the follow locally before the request, so the follow dialog is not offered again for
     * this user even if the request fails. The name stored depends on account_type: twitter_name
     * for "TW", facebook_name otherwise. The request targets the user_id when present, else the
     * twitter_name with account_type TW. A successful body is ignored, and only a failure shows
     * the network error dialog.
     */
    private void followUser() {
        userFollowlistStore.appendString("user_followlist", getSelectedNail().user_id);
        followlistStore.appendString("followlist", getSelectedNail().account_type.equals("TW") ? getSelectedNail().twitter_name : getSelectedNail().facebook_name);

        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        if (!TextUtils.isEmpty(getSelectedNail().user_id)) {
            params.add("target", getSelectedNail().user_id);
        }
        else {
            params.add("target", getSelectedNail().twitter_name);
            params.add("account_type", "TW");
        }

        ApiRequestFactory f = new ApiRequestFactory(this);
        f.newPostRequest("/follow/add", params, String.class).setCallback(new HttpRequestTask.ResponseCallback<String>() {
            @Override
            public void deliverResult(ResponseEntity<String> response) {
                if (!isFinishing()) {
                    if (response != null && response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                    }
                    else {
                        showDialog(DIALOG_ID_NETWORK_ERROR);
                    }
                }
            }
        }).execute();
    }

    private void showLoadingDialog() {
        showProgressDialog(null);
    }

    /**
     * Skipped while finishing; otherwise it dismisses whichever dialogs exist and nulls them, so
     * the next showProgressDialog builds new ones.
     */
    private void dismissLoadingDialogs() {
        if (!isFinishing()) {
            synchronized(RankingActivity.this) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        }
    }

    /**
     * Kept as a single field so that hideFooter can cancel the exact instance that
     * showFooterDelayed posted.
     */
    private final Runnable footerShowRunnable = new Runnable() {
        @Override
        public void run() {
            showFooter(); // フッター
        }
    };

    /**
     * Forwards the scroll position report to onScrolled.
     */
    public void onScrollPosition(int first, int visible, int total) {
        onScrolled(first, visible, total);
    }

    /**
     * Forwards to onScrollStopped.
     */
    public void onScrollStopped2() {
        onScrollStopped();
    }

    /**
     * Stops whichever loading indicator loadNailList chose, by the same isRefreshing test. On HTTP
     * OK, it sets the nails, updates the period text from the unfiltered first item, applies the
     * liked marks and only then removes blacklisted nails. A null or non-OK response shows the
     * error dialog and leaves the current rows in place. All of this is skipped while finishing.
     */
    @Override
    public void deliverResult(ResponseEntity<Nail[]> response) {
        if (!isFinishing()) {
            if (pullToRefreshList.isRefreshing()) {
                pullToRefreshList.onRefreshComplete();
            } else {
                listLoader.setLoaded(true);
            }
            if (response != null && response.getStatusCode() == HttpStatus.OK) {
                Nail[] nails = response.getBody();
                nailAdapter.setNails(nails);
                updatePeriodText();
                nailAdapter.setGoodNailList(naillistStore.getValues());
                removeStoredNails();
            } else {
                showDialog(DIALOG_ID_NETWORK_ERROR);
            }
        }
    }

    public String getScreenName() {
        return screenName;
    }

    /**
     * Copies seven filter keys into a FilterInfo for the filter screen; with no filters map each
     * field becomes "", while a map missing a key gives null for that field.
     */
    public void openFilterScreen() {
        FilterInfo filter = new FilterInfo();
        filter.color = (filters != null ? filters.get("color") : "");
        filter.design = (filters != null ? filters.get("design") : "");
        filter.category = (filters != null ? filters.get("category") : "");
        filter.gel_type = (filters != null ? filters.get("gel_type") : "");
        filter.situation = (filters != null ? filters.get("situation") : "");
        filter.season = (filters != null ? filters.get("season") : "");
        filter.parts = (filters != null ? filters.get("parts") : "");
        AppNavigator.getInstance(this).openFilter(0, filter);
    }

    // 先頭までスクロールしたらトレンドヘッダーを展開
    public void showTrendHeader(int firstVisibleItemPos) {
        synchronized (this) {
            if (!trendMode) {
                RelativeLayout ranking_header = (RelativeLayout) findViewById(R.id.trend_ranking_header);
                if (firstVisibleItemPos == 0 && (!headerShown && ranking_header.isShown())) {
                    int headerPos = getResources().getDimensionPixelSize(R.dimen.trend_header_height);
                    int time = getResources().getInteger(R.integer.scale_anim_duration);
                    ExpandAnimation expandAnim = new ExpandAnimation(ranking_header, 0, headerPos, time);
                    headerShown = true;
                    ranking_header.clearAnimation();
                    ranking_header.startAnimation(expandAnim);
                }
            }
        }
    }

    /**
     * Records the first row past the visible range, capped at the adapter count because the list
     * also holds the footer row. Example: first 8 and 5 visible with 12 nails gives 13, which is
     * capped to 12.
     */
    @Override
    public void onScrolled(int first, int visibleCnt, int totalCnt) {
        if (listView != null && nailAdapter != null) {
            lastVisibleIndex = first + visibleCnt;
            int totalSize = nailAdapter.getCount();
            if (lastVisibleIndex >= totalSize) {
                lastVisibleIndex = totalSize;
            }
        }
    }

    /**
     * Sends a scroll-depth event labelled "screenName;1;index" only when the user went deeper than
     * the last report. The footer is then asked to reappear after 1000 ms, which happens only in
     * trend mode.
     */
    @Override
    public void onScrollStopped() {
        // Scroll Track
        if (listView != null && nailAdapter != null) {
            if (lastTrackedIndex < lastVisibleIndex) {
                lastTrackedIndex = lastVisibleIndex;
                AnalyticsTracker.getInstance(this).trackEvent("Action", "RankingViewItem", screenName + ";" + 1 + ";" + lastVisibleIndex, 1);
            }
        }
        showFooterDelayed(1000);
    }

    // 先頭から離れたらトレンドヘッダーを折りたたむ
    public void hideTrendHeader(int firstVisibleItemPos) {
        synchronized (this) {
            if (!trendMode) {
                RelativeLayout ranking_header = (RelativeLayout) findViewById(R.id.trend_ranking_header);
                if (firstVisibleItemPos >= 1 && headerShown && ranking_header.isShown()) {
                    int headerPos = getResources().getDimensionPixelSize(R.dimen.trend_header_height);
                    int time = getResources().getInteger(R.integer.scale_anim_duration);
                    CollapseAnimation collapseAnim = new CollapseAnimation(ranking_header, headerPos, 0, time);
                    collapseAnim.setAnimationListener(headerAnimationListener);
                    ranking_header.clearAnimation();
                    ranking_header.startAnimation(collapseAnim);
                }
            }
        }
    }

    /**
     * Scrolling up brings the footer back and scrolling down hides it; both calls are ignored
     * outside trend mode.
     */
    @Override
    public void onScrollUp() {
        showFooter();
    }

    @Override
    public void onScrollDown() {
        hideFooter();
    }

    /**
     * The back id finishes the screen; reloadButton exists only in trend mode, so in normal mode
     * that branch matches nothing.
     */
    @Override
    public void onActionButtonClick(View source) {
        if (source.getId() == R.id.actionbar_back) {
            finish();
        } else if (source.equals(reloadButton)) {
            reload();
        }
    }

    private final Animation.AnimationListener headerAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            synchronized(RankingActivity.this) {
                headerShown = false;
            }
        }
    };

    /**
     * Handles three request codes: 100 after login, 104 after the detail screen and 107 after the
     * filter screen; other codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                // A fresh AppPreferences is read here, so the main account saved by the login
                // screen is seen.
                AppPreferences pref = new AppPreferences(getApplicationContext());
                String mainAccount = pref.getMainAccount();
                // Shows the completed dialog matching the main account when that service is
                // connected. With no account or no main account, the pending cute is dropped; an
                // account whose main service is not connected shows nothing and leaves pendingCute
                // as it was.
                if (socialSession.hasAccount() && !TextUtils.isEmpty(mainAccount)) {
                    if (socialSession.isTwitterConnected() && mainAccount.equals("TW")) {
                        AnalyticsTracker.getInstance(RankingActivity.this).trackScreen("action_login");
                        AnalyticsTracker.getInstance(RankingActivity.this).trackEvent("Action", "LoginFinish", registScreenName + ";" + "twitter", 1);
                        showDialog(DIALOG_ID_TW_LOGIN_COMPLETED);
                    } else if (socialSession.isFacebookConnected() && mainAccount.equals("FB")) {
                        AnalyticsTracker.getInstance(RankingActivity.this).trackScreen("action_login");
                        AnalyticsTracker.getInstance(RankingActivity.this).trackEvent("Action", "LoginFinish", registScreenName + ";" + "facebook", 1);
                        showDialog(DIALOG_ID_FB_LOGIN_COMPLETED);
                    }
                } else {
                    pendingCute = false;
                }
                break;
            // On return from detail, liked marks and the blacklist are reapplied, and the list
            // scrolls to one row above the returned position, clamped at 0. Example: position 5
            // selects row 4, and position 0 selects row 0.
            case 104:
                if (nailAdapter != null) {
                    nailAdapter.setGoodNailList(naillistStore.getValues());
                    nailAdapter.notifyDataSetChanged();
                }
                removeStoredNails();
                if (data != null) {
                    int nailPos = data.getIntExtra("position", 0);
                    --nailPos;
                    if (nailPos < 0) {
                        nailPos = 0;
                    }
                    listView.setSelection(nailPos);
                }
                break;
            // A non-empty label marks a filtered ranking in both the section text and the
            // analytics screen name. The filters map is rebuilt entirely from the result intent,
            // then fetched; a null result intent leaves filters and list unchanged.
            case 107:
                if (data != null) {
                    String filterLabel = data.getStringExtra("label");
                    if (!TextUtils.isEmpty(filterLabel)) {
                        sectionText.setText(filterLabel);
                        screenName = "WeeklyRankingSearchedNailViewController";
                    }
                    else {
                        sectionText.setText(R.string.all);
                        screenName = "WeeklyRankingNailViewController";
                    }
                    filterInfo = new FilterInfo();
                    filters = MoreFilterActivity.loadFilterFromIntent(data, filterInfo);
                    loadNailList();
                }
                break;
        }
    }

    // 出現・表示・ロード
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title extra decides the mode: trend mode gets a back and reload action bar and takes
        // its filters from the intent, and normal mode uses the plain list layout. The receiver
        // registered here is unregistered in onDestroy.
        super.onCreate(savedInstanceState);

        socialSession = SocialConnections.getInstance(getApplicationContext());
        localStore = new DateFormatter(getApplicationContext());
        userPrefs = new AppPreferences(this);
        naillistStore = new NamedPreferences(this, "naillist");
        followlistStore = new NamedPreferences(this, "followlist");
        userFollowlistStore = new NamedPreferences(this, "user_followlist");

        Intent intent = getIntent();
        title = intent.getStringExtra("title"); // トレンドタグタイトル
        if (!TextUtils.isEmpty(title)) { // トレンド
            setContentView(R.layout.activity_trend_ranking);

            actionBar = (ActionBar) findViewById(R.id.actionbar);
            actionBar.setBackButtonEnabled(true);
            actionBar.setTitle(getString(R.string.trend_week_rank));
            actionBar.setTitleSize(15);
            actionBar.setActionButtonListener(this);
            reloadButton = actionBar.addIconButton(R.drawable.btn_reload);

            filters = MoreFilterActivity.paramsFromIntent(intent); // トレンドタグから設定
            screenName = "TrendWeeklyRankingNailViewController";
            trendMode = true;
        }
        else {
            setContentView(R.layout.activity_ranking_list);
            screenName = "WeeklyRankingNailViewController";
            trendMode = false;
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(dataChangeReceiver, new IntentFilter("naildata-change"));
        sectionText = (TextView) findViewById(R.id.section);
        if (trendMode && !TextUtils.isEmpty(title)) {
            sectionText.setText(title);
        }

        pullToRefreshList = (PullToRefreshClickListenerListView) findViewById(R.id.ranking_list);
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ClickListenerListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ClickListenerListView> refreshView) {
                reload();
            }
        });
        listView = pullToRefreshList.getRefreshableView();
        listView.setOnItemClickListener(this);

        if (trendMode) {
            // Trend mode uses this activity as the scroll callback for footer hiding and scroll
            // tracking; normal mode instead hands scrolling to the parent's tab auto-hide
            // listener.
            ListScrollListener.attach(listView, new ListScrollListener(this));
        }
        else {
            HomeActivity.TabAutoHideListener.attach(listView, new HomeActivity.TabAutoHideListener(getParent()));
        }

        listLoader = new ListLoadingHelper(this);
        listLoader.init(listView.getId());

        nailAdapter = new NailListAdapter(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footer = inflater.inflate(R.layout.blank_footer, null);
        // The footer view is added before setAdapter, which older platform versions require for
        // header and footer views.
        listView.addFooterView(footer);
        listView.setAdapter(nailAdapter);

        // First fetch; its result fills the adapter created just above.
        loadNailList();

        if (trendMode) {
        }
    }

    /**
     * Every dialog calls removeDialog on close, so the next showDialog rebuilds it with the
     * current state instead of reusing a cached instance; an unknown id throws.
     */
    @Override
    protected Dialog onCreateDialog(final int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ID_NETWORK_ERROR: {
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.network_error)
                    .setMessage(R.string.network_error_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(id);
                        }
                    })
                    .create();
            break;
        }
        // Both OK and cancel end a login-driven cute by clearing pendingCute and the login state;
        // a like made while already logged in closes without touching either.
        case DIALOG_ID_CUTE_COMPLETED: {
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.detail_complete_dialog_title)
                    .setMessage(R.string.detail_complete_dialog_kawaii_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (pendingCute) {
                                pendingCute = false;
                                AppNavigator.getInstance(RankingActivity.this).clearLoginState();
                            }
                            removeDialog(id);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (pendingCute) {
                                pendingCute = false;
                                AppNavigator.getInstance(RankingActivity.this).clearLoginState();
                            }
                            removeDialog(id);
                        }
                    })
                    .create();
            break;
        }
        // Built with a custom view and no standard buttons; each view button calls removeDialog
        // itself.
        case DIALOG_ID_FOLLOW: {
            dialog = new AlertDialog.Builder(RankingActivity.this)
                    .setTitle(R.string.detail_complete_dialog_kawaii_message)
                    .create();
            LayoutInflater inflater = getLayoutInflater();
            View contentView = inflater.inflate(R.layout.dialog_follow, null);
            contentView.findViewById(R.id.checkbox).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v instanceof CheckBox) {
                        // Stores the inverse of the checkbox, so ticking it turns off later follow
                        // prompts in sendLike.
                        boolean checkFollow = !((CheckBox) v).isChecked();
                        userPrefs.setCheckFollow(checkFollow);
                    }
                }
            });
            contentView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeDialog(id);
                }
            });
            // button2 follows the nail's author before closing; button1 only closes.
            contentView.findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    followUser();
                    removeDialog(id);
                }
            });
            ((AlertDialog) dialog).setView(contentView, 0, 0, 0, 0);
            break;
        }
        // The positive button carries the cancel label and resumes without following, while the
        // negative button carries the ok label and follows the official account first; that task's
        // onPostExecute then calls resumeAfterLogin. Back-cancel also resumes.
        case DIALOG_ID_TW_LOGIN_COMPLETED: {
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.login_complete_dialog_title)
                    .setMessage(R.string.tw_login_complete_dialog_message)
                    .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resumeAfterLogin();
                            removeDialog(id);
                        }
                    })
                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            followOfficialAccount();
                            removeDialog(id);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            resumeAfterLogin();
                            removeDialog(id);
                        }
                    })
                    .create();
            break;
        }
        // FB login offers no follow step: both OK and cancel go straight to resumeAfterLogin.
        case DIALOG_ID_FB_LOGIN_COMPLETED: {
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.login_complete_dialog_title)
                    .setMessage(R.string.fb_login_complete_dialog_message)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resumeAfterLogin();
                            removeDialog(id);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            resumeAfterLogin();
                            removeDialog(id);
                        }
                    })
                    .create();
            break;
        }
        default: {
            throw new IllegalArgumentException();
        }
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so broadcasts stop reaching this activity once
        // it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataChangeReceiver);
        super.onDestroy();
    }

    // トレンドヘッダー表示
    public void loadTrendHeader() {
        // Runs only while the header is not on screen; onResume calls it in normal mode.
        final RelativeLayout ranking_header = (RelativeLayout) findViewById(R.id.trend_ranking_header);
        if (!ranking_header.isShown()) {
            japanese = LocaleUtil.isJapanese();
            String mainTitle = "";
            String imageUrl = "";
            String tag = "", code ="", tagId = "";
            int count = 0;
            // Master rows of type "trend_show" in display_order; only the first row is used, with
            // Japanese or English title and icon columns chosen by locale.
            Cursor cursor = getContentResolver().query(MasterTable.CONTENT_URI,
                    new String[] {"_id", "code", "tag_type", "japanese", "english", "icon_ja", "icon_en" },
                    "type = ?",
                    new String[] {"trend_show"},
                    "display_order");
            if (cursor != null) {
                try {
                    count = cursor.getCount();
                    int idxTag = cursor.getColumnIndex("tag_type");
                    int idxCode = cursor.getColumnIndex("code");
                    int idxTitle = (japanese ? cursor.getColumnIndex("japanese") : cursor.getColumnIndex("english"));
                    int idxImage = (japanese ? cursor.getColumnIndex("icon_ja") : cursor.getColumnIndex("icon_en"));
                    // 先頭のトレンドのみ使用
                    if (cursor.moveToNext()) {
                        mainTitle = cursor.getString(idxTitle);
                        imageUrl = cursor.getString(idxImage);
                        tag = cursor.getString(idxTag);
                        tagId = tag;
                        // Known tag types map to fixed ids, such as "design" to "02_design"; any
                        // other tag_type is passed through as is.
                        if (tag.equals("color")) {
                            tagId = "01_color";
                        } else if (tag.equals("design")) {
                            tagId = "02_design";
                        } else if (tag.equals("category")) {
                            tagId = "03_taste";
                        }
                        code = cursor.getString(idxCode);
                        // Overwrites title, so the click below opens the trend from this row
                        // rather than any intent title.
                        title = mainTitle;
                        trendImageUrl = imageUrl;
                        trendTag = tagId;
                        trendCode = code;
                    }

                } finally {
                    cursor.close();
                }
            }

            // The header shows when any row exists and is hidden otherwise. A tap without an
            // account opens trend login under its own registration screen name; otherwise it opens
            // the stored trend.
            if (count > 0) {
                ranking_header.setVisibility(View.VISIBLE);
                WebImageView thumbnail = (WebImageView) ranking_header.findViewById(R.id.trend_thumbnail);
                thumbnail.setImageUrl(imageUrl);
                Button trendButton = (Button) ranking_header.findViewById(R.id.trend_button);
                trendButton.setText(mainTitle);
                trendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!socialSession.hasAccount()) {
                            registScreenName = "TrendRegistViewController";
                            AppNavigator.getInstance(RankingActivity.this).openTrendLogin();
                        } else {
                            AppNavigator.getInstance(RankingActivity.this).openTrend(title, trendTag, trendCode);
                        }
                    }
                });
            }
            else {
                ranking_header.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Trend mode only; it animates the banner open only when it is marked hidden and its view is
     * visible, and footerOpenListener marks it shown at the end.
     */
    public void showFooter() {
        if (trendMode) {
            synchronized (this) {
                if (!footerShown) {
                    RelativeLayout footer = (RelativeLayout) findViewById(R.id.banner_footer);
                    if (footer.getVisibility() == View.VISIBLE) {
                        Animation footerAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up_open);
                        footerAnim.setAnimationListener(footerOpenListener);
                        footer.clearAnimation();
                        footer.startAnimation(footerAnim);
                    }
                }
            }
        }
    }

    /**
     * Cancels any delayed show first, so a scroll down is not undone by a pending timer, then
     * animates the banner closed if it is marked shown and visible.
     */
    public void hideFooter() {
        if (trendMode) {
            synchronized (this) {
                handler.removeCallbacks(footerShowRunnable);
                if (footerShown) {
                    RelativeLayout footer = (RelativeLayout) findViewById(R.id.banner_footer);
                    if (footer.getVisibility() == View.VISIBLE) {
                        Animation footerAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up_close);
                        footerAnim.setAnimationListener(footerCloseListener);
                        footer.clearAnimation();
                        footer.startAnimation(footerAnim);
                    }
                }
            }
        }
    }

    /**
     * Flips footerShown only when the open animation ends, so showFooter calls made during the
     * animation restart it.
     */
    private final Animation.AnimationListener footerOpenListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            synchronized(RankingActivity.this) {
                footerShown = true;
            }
        }
    };

    /**
     * Marks the footer hidden only once the close animation has finished.
     */
    private final Animation.AnimationListener footerCloseListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            synchronized(RankingActivity.this) {
                footerShown = false;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (nailAdapter != null) {
            // The click id is matched against the cute button's view id; any other id is treated
            // as a row tap.
            switch ((int) id) {
                case R.id.cute_button: {
                    Nail nail = nailAdapter.getNail(position);
                    setSelectedNail(nail);
                    // Without an account, the nail is remembered and pendingCute is set before
                    // login opens; the like is sent after request 100 returns and a completed
                    // dialog is answered.
                    if (!socialSession.hasAccount()) {
                        pendingCute = true;
                        registScreenName = "RegistViewController";
                        AppNavigator.getInstance(this).openLogin();
                    } else {
                        AnalyticsTracker.getInstance(this).trackEvent("Action", "Cute", screenName, 1);
                        AnalyticsTracker.getInstance(this).trackScreen("action_cute_ranking");
                        sendLike(nail);
                    }
                    break;
                }
                default: {
                    // The detail screen receives the whole nail array and the index position - 1;
                    // example: tapping position 3 opens index 2.
                    AppNavigator.getInstance(this).openDetail(nailAdapter.getNails(), position - 1);
                    break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the current screen name on every resume, so a filter change made through request
        // 107 is reflected on the next resume.
        AnalyticsTracker.getInstance(this).trackScreen(screenName);
        if (!trendMode) {
            loadTrendHeader();
        }
    }

}
