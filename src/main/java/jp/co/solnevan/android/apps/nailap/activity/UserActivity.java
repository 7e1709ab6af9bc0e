/*
 * Shows a user's profile header and nail gallery. It is either the signed-in user's own page, with
 * a second tab of bookmarked nails, or another user's page, with a follow button and a sliding
 * banner. onCreate works out whose page it is from the launching intent or the stored account and
 * builds the views; onResume fills the header and calls reload, which fetches the profile, the
 * follow list and the first page of each gallery. Each page from the server is bulk-inserted into
 * a local content provider table and shown through a cursor adapter, and more pages load as the
 * grid scrolls past a threshold kept in PagingInfo. Local broadcasts on the naildata-change action
 * keep the tables in step with deletes and edits, and mark a list request outdated when a later
 * one has started.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.BetterGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.adapter.NailGalleryGridAdapter;
import jp.co.solnevan.android.apps.nailap.model.Follow;
import jp.co.solnevan.android.apps.nailap.model.FollowInfo;
import jp.co.solnevan.android.apps.nailap.model.Nail;
import jp.co.solnevan.android.apps.nailap.model.PagingInfo;
import jp.co.solnevan.android.apps.nailap.model.Profile;
import jp.co.solnevan.android.apps.nailap.network.ApiRequestFactory;
import jp.co.solnevan.android.apps.nailap.network.HttpRequestTask;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.AppNavigator;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.preferences.ConnectionChecker;
import jp.co.solnevan.android.apps.nailap.preferences.NamedPreferences;
import jp.co.solnevan.android.apps.nailap.pp.ProfileUserData;
import jp.co.solnevan.android.apps.nailap.provider.BlacklistNailColumns;
import jp.co.solnevan.android.apps.nailap.provider.BookmarkNailTable;
import jp.co.solnevan.android.apps.nailap.provider.PageNailTable;
import jp.co.solnevan.android.apps.nailap.provider.TopNailContract;
import jp.co.solnevan.android.apps.nailap.social.SocialConnections;
import jp.co.solnevan.android.apps.nailap.ui.ActionBar;
import jp.co.solnevan.android.apps.nailap.ui.BetterActivity;
import jp.co.solnevan.android.apps.nailap.ui.ListScrollListener;
import jp.co.solnevan.android.apps.nailap.ui.WebImageView;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.social.ApiException;
import org.springframework.social.twitter.api.Twitter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;

/**
 * マイページ／ユーザーページ画面
 */
public final class UserActivity extends BetterActivity implements
		ListScrollListener.ScrollCallback {

	// プロフィール情報
	Profile profile;
	/**
	 * Paging state for the gallery of the shown user's own nails. loading is 1 while a request is
	 * in flight, endPage is 1 once an empty page has come back, updateOffset is the server offset
	 * of the next page, and autoUpdateOffset is the visible position beyond which scrolling loads
	 * it.
	 */
	private PagingInfo myNailsPaging;
	/**
	 * Same paging state for the bookmark tab, used only on the own page.
	 */
	private PagingInfo cuteNailsPaging;

	// フォロー情報
	Follow follow;
	/**
	 * Tells whether any social account is signed in and which network is connected; read when
	 * choosing the page owner and after login returns.
	 */
	private SocialConnections socialManager;
	private AppPreferences accountPrefs;
	/**
	 * followCache holds account names and followUserCache user ids of followed users; the two
	 * follower caches do the same for followers. On the own page updateFollows rewrites all four,
	 * and onCreate reads the follow pair to set isFollowing.
	 */
	private NamedPreferences followCache;
	private NamedPreferences followUserCache;
	private NamedPreferences followerCache;
	private NamedPreferences followerUserCache;
	/**
	 * Screen name sent to analytics, also used as the label prefix of paging events.
	 */
	private String pageName;
	/**
	 * Whether the shown user is followed; it decides the action bar button text and whether a tap
	 * sends follow or unfollow.
	 */
	private boolean isFollowing;
	/**
	 * Identity taken from the launching intent or from the stored account. targetFollowInfo, used
	 * by every request, stays null until onResume copies initialFollowInfo into it.
	 */
	FollowInfo initialFollowInfo;
	FollowInfo targetFollowInfo;
	/**
	 * True when the page belongs to the signed-in user; it decides the layout, whether tabs and
	 * the bookmark adapter exist, and whether the banner is handled.
	 */
	private boolean isMyPage;
	/**
	 * Set after returning from nail detail so the following onResume keeps the restored list
	 * instead of reloading; onResume clears it again.
	 */
	private boolean skipNextRefresh;
	/**
	 * Start time of the latest own-list request as MMddHHmmss read as an int; the largest such
	 * value, 1231235959, still fits below Integer.MAX_VALUE. It is compared with list_time
	 * broadcasts.
	 */
	private int listTime;
	/**
	 * Ids that clearNailCache removed from the page table since the last resetMyPaging;
	 * deleteStaleNails keeps blacklist rows whose id is listed here.
	 */
	private ArrayList<String> deletedNailIds;

	// 独自で定義したリクエストパラム
	private LinkedHashMap<String, String> filterParams;
	/**
	 * Replaced by a fresh map for each follow-list and nail-list request. filterParams, by
	 * contrast, is created once and its keys are overwritten on each bookmark request.
	 */
	private LinkedHashMap<String, String> requestParams;

	/**
	 * While true, updateFooterViews does not show the loading footer for that list. A successful
	 * page or the matching reset clears it.
	 */
	private boolean myLoadFailed;
	private boolean cuteLoadFailed;

	// Android標準定義
	private ProgressDialog progressDialog;
	/**
	 * Plain overlay shown by showLoading during follow and unfollow; progressDialog is the variant
	 * that shows a message.
	 */
	private Dialog progressOverlay;

	// ActionBar
	private ImageView infoButton;
	private Button settingsButton;
	/**
	 * followActionButton exists only on a standalone user page, and infoButton and settingsButton
	 * only on a standalone own page. The click listener compares with equals, so a field left null
	 * never matches.
	 */
	private Button followActionButton;

	// ヘッダ
	WebImageView userImage;
	TextView usernameView;
	Button followButton;
	TextView followTextView;
	TextView followCountView;
	Button followerButton;
	TextView followerTextView;
	TextView followerCountView;
	TextView nailCountView;
	ImageView nailmarkView;
	/**
	 * Tappable header area that opens the profile; its listener is set in onResume.
	 */
	ImageView touchView;

	// タブ
	TabContentView mynails;
	/**
	 * Tab indicators whose labels show the nail and bookmark counts; they are created only on the
	 * own page.
	 */
	TabContentView cutenails;
	TabHost tabHost;

	// Myネイルリスト領域
	RelativeLayout myNailsFooter;
	LinearLayout myNailsUpdateText;
	ViewSwitcher myNailsSwitcher;
	BetterGridView myNailsGrid;
	NailGalleryGridAdapter myNailsAdapter;

	// かわいい！領域
	RelativeLayout cuteNailsFooter;
	LinearLayout cuteNailsUpdateText;
	ViewSwitcher cuteNailsSwitcher;
	BetterGridView cuteNailsGrid;
	NailGalleryGridAdapter cuteNailsAdapter;

	/**
	 * Typed target for List.toArray when building selectionArgs.
	 */
	private static final String[] EMPTY_ARRAY = new String[0];

	/**
	 * Handler on the creating thread, used to post the delayed banner show.
	 */
	private final Handler handler = new Handler();
	/**
	 * True only on an own page opened without user extras. It is passed to updateFooterViews so
	 * the footer shows at the end of the list once paging has ended.
	 */
	private boolean useTopFooter = false;
	/**
	 * Set once the header tap has opened the profile, so repeat taps do nothing until the next
	 * onResume.
	 */
	private boolean touchHandled = false;

	/**
	 * Whether the banner is shown. It flips only when a show or hide animation ends.
	 */
	private boolean bannerVisible = true;

	/**
	 * Set by a list_time broadcast carrying a later time than listTime, which makes the pending
	 * own-list response be dropped; loadMyNails clears it when it starts a request.
	 */
	private boolean listOutdated = false;
	/**
	 * Dispatches naildata-change broadcasts on the type extra. delete and update change the page
	 * table. account_change and account_delete reset the identity on the own page so the next
	 * onResume rebuilds it. list_time compares request start times.
	 */
	private final BroadcastReceiver dataChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				final String type = intent.getStringExtra("type");
				// Read for every type but used only by delete and update, which need it to be
				// present.
				final Nail nail = intent.getParcelableExtra("nail");
				if ("delete".equals(type)) {
					removeNail(nail.id);
				} else if ("update".equals(type)) {
					updateNailInDb(nail);
				} else if ("account_change".equals(type)) {
					if (isMyPage) {
						// Clearing targetFollowInfo makes the next onResume copy initialFollowInfo
						// again, refresh the header and reload with the new account.
						targetFollowInfo = null;
						initialFollowInfo = new FollowInfo();
						initialFollowInfo.user_id = intent
								.getStringExtra("userId");
						initialFollowInfo.account_type = intent
								.getStringExtra("account_type");
						initialFollowInfo.user_account = intent
								.getStringExtra("user_account");
					}
				} else if ("account_delete".equals(type)) {
					if (isMyPage) {
						targetFollowInfo = null;
						initialFollowInfo = new FollowInfo();
						initialFollowInfo.user_id = accountPrefs
								.getNailapUserId();
						initialFollowInfo.account_type = accountPrefs
								.getMainAccount();

						// A main account other than TW takes the Facebook name; a null or TW main
						// account takes the Twitter name.
						initialFollowInfo.user_account = (initialFollowInfo.account_type != null && !initialFollowInfo.account_type
								.equals("TW")) ? accountPrefs
								.getFacebookUserName() : accountPrefs
								.getTwitterUserName();
					}
				} else if ("list_time".equals(type)) {
					int bTime = intent.getIntExtra("time", 0);
					// An equal time means this activity's own broadcast came back, which clears
					// the flag; only a strictly later time marks the pending list as outdated.
					if (listTime < bTime) {
						listOutdated = true;
					} else {
						listOutdated = false;
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		socialManager = SocialConnections
				.getInstance(getApplicationContext());
		accountPrefs = new AppPreferences(getApplicationContext());
		followCache = new NamedPreferences(this, "followlist");
		followUserCache = new NamedPreferences(this, "user_followlist");
		followerCache = new NamedPreferences(this, "followerlist");
		followerUserCache = new NamedPreferences(this, "user_followerlist");
		// Registered before any request can start, so the list_time broadcast of the first load is
		// received here too; onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				dataChangeReceiver,
				new IntentFilter("naildata-change"));

		// The reset helpers leave loading alone, so it is zeroed here to allow the first load.
		myNailsPaging = new PagingInfo();
		resetMyPaging();
		myNailsPaging.loading = 0;

		cuteNailsPaging = new PagingInfo();
		resetCutePaging();
		cuteNailsPaging.loading = 0;

		Intent intent = getIntent();

		// Any one non-empty extra makes the page a candidate for another user; with none, the
		// stored account is shown as the own page.
		String uid = intent.getStringExtra("user_id");
		String ustype = intent.getStringExtra("account_type");
		String uname = intent.getStringExtra("user_account");

		if (!TextUtils.isEmpty(uid) || !TextUtils.isEmpty(ustype)
				|| !TextUtils.isEmpty(uname)) {
			initialFollowInfo = new FollowInfo();
			initialFollowInfo.user_id = uid;
			initialFollowInfo.account_type = ustype;
			initialFollowInfo.user_account = uname;
		}

		if (initialFollowInfo == null) {
			// 現在のアクティビティに呼び先の追加情報がない場合は自分のPPのデータ
			initialFollowInfo = new FollowInfo();
			initialFollowInfo.user_id = accountPrefs.getNailapUserId();
			initialFollowInfo.account_type = accountPrefs.getMainAccount();
			// Same account-name choice as in the receiver.
			initialFollowInfo.user_account = (initialFollowInfo.account_type != null && !initialFollowInfo.account_type
					.equals("TW")) ? accountPrefs
					.getFacebookUserName() : accountPrefs
					.getTwitterUserName();
			isMyPage = true;
			// Only this path turns useTopFooter on, so an own page reached through extras keeps it
			// off.
			useTopFooter = true;
		} else {
			// When signed in and a user_id is given, matching the stored id decides. Without an
			// id, the page counts as own only if the account type is empty or TW and the name
			// equals the stored Twitter name. When signed out, the page is never own.
			if (SocialConnections.getInstance(getApplicationContext())
					.hasAccount()) {
				if (!TextUtils.isEmpty(initialFollowInfo.user_id)) {
					if (initialFollowInfo.user_id.equals(accountPrefs
							.getNailapUserId())) {
						isMyPage = true;
					} else {
						isMyPage = false;
					}
				} else {
					if ((!TextUtils.isEmpty(initialFollowInfo.account_type) && !initialFollowInfo.account_type
							.equals("TW"))
							|| !initialFollowInfo.user_account
									.equals(accountPrefs.getTwitterUserName())) {
						isMyPage = false;
					} else {
						isMyPage = true;
					}
				}
			} else {
				isMyPage = false;
			}

			useTopFooter = false;
		}

		pageName = isMyPage ? "MyNailViewController2"
				: "UserNailViewController";
		// Following is looked up by user id when one is known and by account name otherwise, in
		// caches written by updateFollows on an own page.
		if (!TextUtils.isEmpty(initialFollowInfo.user_id)) {
			isFollowing = followUserCache.hasValue(initialFollowInfo.user_id);
		} else {
			isFollowing = followCache.hasValue(initialFollowInfo.user_account);
		}
		// A parent means this activity runs embedded in another one. It then uses the shared
		// layout without an action bar and reports scrolling to the parent's tab auto-hide
		// listener instead of to itself.
		Activity parent = getParent();

		final boolean shared = (parent != null);

		if (shared) {
			setContentView(R.layout.activity_mypage);
		} else {
			setContentView(isMyPage ? R.layout.activity_my
					: R.layout.activity_user);
			final ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
			actionBar
					.setTitle(isMyPage ? R.string.tab_mypage : R.string.userpage);
			actionBar.setBackButtonEnabled(true);

			if (isMyPage) {
				infoButton = actionBar.addIconView(R.drawable.icn_info);
				settingsButton = actionBar
						.addTextButton(getString(R.string.tab_settings));
			} else {
				followActionButton = actionBar
						.addTextButton(isFollowing ? getString(R.string.unfollow)
								: getString(R.string.follow));
			}

			// Back finishes and info and settings open other screens. When signed out, the follow
			// button sends the user to login; when signed in, it shows the overlay and sends
			// unfollow or follow according to isFollowing.
			actionBar.setActionButtonListener(new ActionBar.OnActionButtonClickListener() {
				@Override
				public void onActionButtonClick(View button) {
					if (button.getId() == R.id.actionbar_back) {
						finish();
					} else if (button.equals(infoButton)) {
						AppNavigator.getInstance(UserActivity.this).showInfo();
					} else if (button.equals(settingsButton)) {
						AppNavigator.getInstance(UserActivity.this).showSettings(false);
					} else if (button.equals(followActionButton)) {
						if (!SocialConnections.getInstance(
								getApplicationContext()).hasAccount()) {
							AppNavigator.getInstance(UserActivity.this).openLogin();
						} else {
							if (isFollowing) {
								UserActivity.this.showLoading();
								UserActivity.this.unfollowUser();
							} else {
								UserActivity.this.showLoading();
								UserActivity.this.followUser();
							}

							// isFollowing still holds the state before the request, because the
							// callback changes it later, so ON here means the user was following.
							// targetFollowInfo must already be set by onResume.
							AnalyticsTracker
									.getInstance(UserActivity.this)
									.trackEvent(
											"Action",
											"Follow",
											"UserNailViewController;"
													+ (!TextUtils
															.isEmpty(targetFollowInfo.user_id) ? targetFollowInfo.user_id
															: targetFollowInfo.user_account)
													+ ";"
													+ (isFollowing ? "ON"
															: "OFF"), 1);
						}
					}
				}
			});
		}

		synchronized (this) {
			userImage = (WebImageView) findViewById(android.R.id.icon);
			usernameView = (TextView) findViewById(R.id.username);
		}
		followButton = (Button) findViewById(R.id.follow_button);
		// Both list buttons start disabled, and updateFollowCounts(-1) shows a dash. They are
		// enabled only when updateFollows reports a count above zero, so follow is set before a
		// click reads follow.follow.
		followButton.setEnabled(false);
		followButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = getString(R.string.following);
				AppNavigator.getInstance(UserActivity.this).openFollowList(title,
						follow.follow);
			}
		});
		followTextView = (TextView) findViewById(R.id.follow_text);

		followCountView = (TextView) findViewById(R.id.follow_count);
		updateFollowCounts(-1);

		followerButton = (Button) findViewById(R.id.follower_button);
		followerButton.setEnabled(false);
		followerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = getString(R.string.follower);
				AppNavigator.getInstance(UserActivity.this).openFollowList(title,
						follow.follower);
			}
		});
		followerTextView = (TextView) findViewById(R.id.follower_text);

		followerCountView = (TextView) findViewById(R.id.follower_count);
		updateFollowerCounts(-1);
		synchronized (this) {
			nailmarkView = (ImageView) findViewById(R.id.nailmark);
		}
		// Only the own page has a tab host with two tabs and two footers; a user page has one grid
		// and a nail count label.
		if (isMyPage) {
			tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setup();

			mynails = new TabContentView(this, R.string.tab_mynails);
			cutenails = new TabContentView(this, R.string.tab_cute);

			tabHost.addTab(tabHost.newTabSpec("my").setIndicator(mynails)
					.setContent(R.id.mynails_container));
			tabHost.addTab(tabHost.newTabSpec("cute").setIndicator(cutenails)
					.setContent(R.id.cutenails_container));

			myNailsFooter = (RelativeLayout) findViewById(R.id.mynails_footer);
			myNailsUpdateText = (LinearLayout) myNailsFooter
					.findViewById(R.id.update_text);
			cuteNailsFooter = (RelativeLayout) findViewById(R.id.cutenails_footer);
			cuteNailsUpdateText = (LinearLayout) cuteNailsFooter
					.findViewById(R.id.update_text);
		} else {
			nailCountView = (TextView) findViewById(R.id.section);
			// Shows zero until the profile's nail_count arrives.
			nailCountView
					.setText(getString(R.string.nail_count, 0));

			myNailsFooter = (RelativeLayout) findViewById(R.id.mynails_footer);
			myNailsUpdateText = (LinearLayout) myNailsFooter
					.findViewById(R.id.update_text);
		}

		myNailsSwitcher = (ViewSwitcher) findViewById(R.id.mynails_container);
		myNailsGrid = (BetterGridView) findViewById(R.id.mynails);
		// The adapter starts without a cursor; loadMyNails fills it.
		initMyAdapter();
		myNailsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Detail opens only when the cached page table has rows, and it receives the grid
				// position and the current paging state.
				final Cursor cursor = getContentResolver().query(
						PageNailTable.CONTENT_URI,
						null,
						null,
						null,
						"created_at DESC");
				final boolean hasRows = cursor != null && cursor.getCount() > 0;
				if (cursor != null) {
					cursor.close();
				}
				if (hasRows) {
					final Date now = new Date();
					// The time detail was opened is stored in the paging state; after each later
					// page load it is sent out in a load_complete broadcast.
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy MM/dd HH:mm:ss");
					myNailsPaging.goDetailTime = df.format(now.getTime());

					AppNavigator.getInstance(UserActivity.this).openNailDetail(
							PageNailTable.CONTENT_URI,
							"normal",
							position,
							myNailsPaging,
							initialFollowInfo.user_id,
							initialFollowInfo.user_account);
				}
			}
		});

		if (shared) {
			HomeActivity.TabAutoHideListener.attach(myNailsGrid,
					new HomeActivity.TabAutoHideListener(parent));
		} else {
			ListScrollListener
					.attach(myNailsGrid, new ListScrollListener(this));
		}

		if (isMyPage) {
			cuteNailsSwitcher = (ViewSwitcher) findViewById(R.id.cutenails_container);
			cuteNailsGrid = (BetterGridView) findViewById(R.id.cutenails);
			initCuteAdapter();
			cuteNailsGrid
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, final int position, long id) {
							final Cursor cursor = getContentResolver().query(
									BookmarkNailTable.CONTENT_URI,
									null,
									null,
									null,
									"created_at DESC");
							final boolean hasRows = cursor != null && cursor.getCount() > 0;
							if (cursor != null) {
								cursor.close();
							}
							if (hasRows) {
								final Date now = new Date();
								SimpleDateFormat df = new SimpleDateFormat(
										"yyyy MM/dd HH:mm:ss");
								cuteNailsPaging.goDetailTime = df.format(now
										.getTime());
								AppNavigator.getInstance(UserActivity.this)
										.openNailDetail(
												BookmarkNailTable.CONTENT_URI,
												"cute",
												position,
												cuteNailsPaging,
												initialFollowInfo.user_id,
												initialFollowInfo.user_account);
							}
						}
					});

			if (shared) {
				HomeActivity.TabAutoHideListener.attach(cuteNailsGrid,
						new HomeActivity.TabAutoHideListener(parent));
			} else {
				ListScrollListener.attach(cuteNailsGrid,
						new ListScrollListener(this));
			}
		}

		// Starts on the own-nails tab.
		if (isMyPage) {
			tabHost.setCurrentTab(0);
		}
	}

	@Override
	protected void onDestroy() {
		// Adapters close their cursors before the receiver goes away. The cute adapter
		// exists only on the own page.
		if (isMyPage) {
			cuteNailsAdapter.changeCursor(null);
		}
		myNailsAdapter.changeCursor(null);
		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(dataChangeReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.getInstance(this).trackScreen(pageName);
		// Reset on every resume so the header can open the profile once more.
		touchHandled = false;
		synchronized (this) {
			// targetFollowInfo is null on the first resume and after an account broadcast; only
			// then are the header filled and the touch listener set.
			if (targetFollowInfo == null) {
				if (isMyPage) {
					// If the own page was opened while signed out and an id is now stored, the
					// stored account replaces the empty identity.
					if (TextUtils.isEmpty(initialFollowInfo.user_id)
							&& !TextUtils.isEmpty(accountPrefs
									.getNailapUserId())) {
						initialFollowInfo.user_id = accountPrefs
								.getNailapUserId();
						initialFollowInfo.account_type = accountPrefs
								.getMainAccount();
						initialFollowInfo.user_account = (initialFollowInfo.account_type != null && !initialFollowInfo.account_type
								.equals("TW")) ? accountPrefs
								.getFacebookUserName() : accountPrefs
								.getTwitterUserName();
					}

					// Without an id, the own page keeps targetFollowInfo null, so reload empties
					// the lists but starts no request.
					if (!TextUtils.isEmpty(initialFollowInfo.user_id)) {
						targetFollowInfo = initialFollowInfo;
						usernameView.setText(targetFollowInfo.user_account);
						userImage.setImageUserAccount(targetFollowInfo.user_id,
								targetFollowInfo.user_account,
								targetFollowInfo.account_type, false);
					}
				} else {
					targetFollowInfo = initialFollowInfo;
					usernameView.setText(targetFollowInfo.user_account);
					userImage.setImageUserAccount(targetFollowInfo.user_id,
							targetFollowInfo.user_account,
							targetFollowInfo.account_type, false);
				}

				touchView = (ImageView) findViewById(R.id.touch);
				touchView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (touchHandled || targetFollowInfo == null) {
							return;
						}
						AnalyticsTracker
								.getInstance(UserActivity.this)
								.trackEvent(
										"PageFlow",
										isMyPage ? "ToMyProfile"
												: "ToUserProfile", pageName, 1);
						AppNavigator.getInstance(UserActivity.this).openProfile(
								targetFollowInfo.user_id,
								targetFollowInfo.user_account);
						touchHandled = true;
					}
				});
			}
			// Runs on every resume so the nail mark follows the latest profile.
			updateNailmark();
		}

		// The detail result arrives before this resume and sets skipNextRefresh, which suppresses
		// exactly one reload.
		if (!skipNextRefresh) {
			reload();
		} else {
			skipNextRefresh = false;
		}
	}

	/**
	 * Clears paging and swaps in empty adapters, then refetches everything when an identity is
	 * known. The bookmark reset runs only on the own page, where its grid exists.
	 */
	public void reload() {
		resetMyPaging();
		initMyAdapter();
		if (isMyPage) {
			resetCutePaging();
			initCuteAdapter();
		}
		if (targetFollowInfo != null) {
			reloadFor("ALL");
		}
	}

	// 通信可能な場合のみ読み込む。"ALL"以外はかわいい！一覧のみ
	private void reloadFor(String type) {
		if (ConnectionChecker.isConnected(this)) {
			if ("ALL".equals(type)) {
				fetchProfile();
				fetchFollowList();
				loadMyNails();
				loadCuteNails();
			} else {
				loadCuteNails();
			}
		}
	}

	/**
	 * Tab indicator with a count label. The label starts with its format string filled with 0 and
	 * is rewritten by updateNailCount and setCuteCount.
	 */
	public class TabContentView extends FrameLayout {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		public TabContentView(Context context, int textId) {
			super(context);

			final View child = inflater.inflate(R.layout.tab_indicator_user,
					this);

			final TextView textView = (TextView) child.findViewById(R.id.text);

			textView.setText(getString(textId, 0));
		}
	}

	public String getPageName() {
		return pageName;
	}

	/**
	 * Shows the server count minus the target user's blacklisted nails counted by countNails; a
	 * nail_count of 12 with 2 blacklisted shows 10.
	 */
	public void updateNailCount(int value) {
		final int rc = value - countNails();

		if (isMyPage) {
			((TextView) mynails.findViewById(R.id.text)).setText(getString(
					R.string.tab_mynails,
					rc));
		} else {
			nailCountView.setText(getString(R.string.nail_count, rc));
		}
	}

	/**
	 * On the own page, type selects the list. A user page always uses the own-nails footer and
	 * passes true so its footer shows at the end once paging has ended.
	 */
	public void updateFooter(boolean lastItem, String type) {
		if (isMyPage) {
			if ("my".equals(type)) {
				updateFooterViews(
						lastItem,
						myNailsPaging,
						myLoadFailed,
						myNailsFooter,
						myNailsUpdateText,
						useTopFooter);
			} else {
				updateFooterViews(
						lastItem,
						cuteNailsPaging,
						cuteLoadFailed,
						cuteNailsFooter,
						cuteNailsUpdateText,
						useTopFooter);
			}
		} else {
			updateFooterViews(
					lastItem,
					myNailsPaging,
					myLoadFailed,
					myNailsFooter,
					myNailsUpdateText,
					true);
		}
	}

	/**
	 * Each pair of visibility calls leaves the second value in force. At the last item, while
	 * loading with no prior failure, the footer and update text show. At the last item otherwise,
	 * the update text hides and the footer shows only when useTopFooter is on and paging has
	 * ended. Away from the end, the footer hides.
	 */
	private void updateFooterViews(boolean lastItem, PagingInfo paging,
			boolean loadFailed, RelativeLayout footer,
			LinearLayout footerUpdateText, boolean useTopFooter) {
		if (lastItem) {
			if (paging.loading == 1 && !loadFailed) {
				footer.setVisibility(View.GONE);
				footer.setVisibility(View.VISIBLE);
				footerUpdateText.setVisibility(View.GONE);
				footerUpdateText.setVisibility(View.VISIBLE);
			} else {
				if (useTopFooter) {
					if (paging.endPage == 1) {
						footer.setVisibility(View.GONE);
						footer.setVisibility(View.VISIBLE);
					} else {
						footer.setVisibility(View.VISIBLE);
						footer.setVisibility(View.GONE);
					}
				} else {
					footer.setVisibility(View.VISIBLE);
					footer.setVisibility(View.GONE);
				}
				footerUpdateText.setVisibility(View.VISIBLE);
				footerUpdateText.setVisibility(View.GONE);
			}
		} else {
			footer.setVisibility(View.VISIBLE);
			footer.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a user page has the banner; hideBanner cancels a show posted here.
	 */
	public void postShowBanner(long delay) {
		if (!isMyPage) {
			handler.postDelayed(showBannerRunnable, delay);
		}
	}

	/**
	 * On the own page, only the visible tab may load more.
	 */
	public void onPageScrolled(int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (isMyPage) {
			if ("my".equals(tabHost.getCurrentTabTag())) {
				maybeLoadMyNails(firstVisibleItem, visibleItemCount);
			} else {
				maybeLoadCuteNails(firstVisibleItem, visibleItemCount);
			}
		} else {
			maybeLoadMyNails(firstVisibleItem, visibleItemCount);
		}
	}

	/**
	 * Loads the next page when no request is running, paging has not ended, and the bottom visible
	 * position passes autoUpdateOffset. After a first page of 90, autoUpdateOffset is 45, so a
	 * first visible item of 40 with 6 visible (46) triggers it.
	 */
	private void maybeLoadMyNails(int firstVisibleItem, int visibleItemCount) {
		if (myNailsPaging.loading == 0
				&& myNailsPaging.endPage == 0
				&& myNailsPaging.autoUpdateOffset < (firstVisibleItem + visibleItemCount)) {
			loadMyNails();
		}
	}

	private void maybeLoadCuteNails(int firstVisibleItem, int visibleItemCount) {
		if (cuteNailsPaging.loading == 0
				&& cuteNailsPaging.endPage == 0
				&& cuteNailsPaging.autoUpdateOffset < (firstVisibleItem + visibleItemCount)) {
			loadCuteNails();
		}
	}

	/**
	 * Ignored on a user page, which has no tab host.
	 */
	public void selectTab(String value) {
		if (isMyPage) {
			tabHost.setCurrentTabByTag(value);
		}
	}

	/**
	 * Bookmark count on the cute tab label; only the own page has that tab.
	 */
	public void setCuteCount(int value) {
		if (isMyPage) {
			((TextView) cutenails.findViewById(R.id.text)).setText(getString(
					R.string.tab_cute,
					value));
		}
	}

	/**
	 * Deletes the row from the page table and gives the adapter a fresh cursor; nothing happens
	 * before the adapter exists.
	 */
	public void removeNail(String nailId) {
		if (myNailsAdapter != null) {
			List<String> selectionArgs = new ArrayList<String>();
			selectionArgs.add(nailId);
			getContentResolver().delete(
					PageNailTable.CONTENT_URI,
					"nail_id = ?",
					selectionArgs.toArray(EMPTY_ARRAY));

			final Cursor cursor = getContentResolver().query(
					PageNailTable.CONTENT_URI,
					null,
					null,
					null,
					"created_at DESC");
			myNailsAdapter.changeCursor(cursor);
		}
	}

	/**
	 * Scans the page table for the nail's id and, if found, overwrites that row. The adapter is
	 * only notified and keeps its current cursor.
	 */
	private void updateNailInDb(Nail nail) {
		if (myNailsAdapter != null) {
			final Cursor cursor = getContentResolver().query(
					PageNailTable.CONTENT_URI,
					null,
					null,
					null,
					"created_at DESC");
			for (int i = 0; cursor != null && i < cursor.getCount(); i++) {
				if (cursor.moveToPosition(i)) {
					Nail tmp = new Nail();
					tmp.id = cursor.getString(cursor
							.getColumnIndex("nail_id"));

					if (nail.id.equals(tmp.id)) {
						List<String> selectionArgs = new ArrayList<String>();
						selectionArgs.add(nail.id);
						getContentResolver().update(
								PageNailTable.CONTENT_URI,
								PageNailTable.toContentValues(nail),
								"nail_id = ?",
								selectionArgs.toArray(EMPTY_ARRAY));
						break;
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}

			myNailsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * スクロール位置に応じた追加読み込みとフッタ表示の更新
	 */
	@Override
	public void onScrolled(final int firstVisibleItem,
			final int visibleItemCount, final int totalItemCount) {
		// MyNail一覧表示数更新と追加読み込み
		onPageScrolled(firstVisibleItem, visibleItemCount, totalItemCount);
		// フッタ表示切り替え制御
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			// The last item is in view when the first visible item plus the visible count equals
			// the total, for example 84 + 6 = 90 in a list of 90.
			updateFooter(true, isMyPage ? tabHost.getCurrentTabTag() : "");
		} else {
			updateFooter(false, isMyPage ? tabHost.getCurrentTabTag() : "");
		}
	}

	/**
	 * Public entry that feeds scroll positions into the same paging and footer logic.
	 */
	public void dispatchScrolled(int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		onScrolled(firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStopped() {
		// Brings the banner back one second after scrolling stops.
		postShowBanner(1000);
	}

	@Override
	public void onScrollUp() {
		showBanner();
	}

	@Override
	public void onScrollDown() {
		hideBanner();
	}

	/**
	 * Starts the open animation only while the banner is marked hidden and its view is visible;
	 * bannerVisible becomes true when the animation ends.
	 */
	public void showBanner() {
		if (!isMyPage) {
			synchronized (this) {
				if (!bannerVisible) {
					RelativeLayout bannerFooter = (RelativeLayout) findViewById(R.id.banner_footer);
					if (bannerFooter.getVisibility() == View.VISIBLE) {
						Animation bannerAnime = AnimationUtils.loadAnimation(
								getApplicationContext(),
								R.anim.bottom_up_open);
						bannerAnime
								.setAnimationListener(bannerShowListener);
						bannerFooter.clearAnimation();
						bannerFooter.startAnimation(bannerAnime);
					}
				}
			}
		}
	}

	/**
	 * Cancels any pending delayed show first, then starts the close animation if the banner is
	 * marked shown.
	 */
	public void hideBanner() {
		if (!isMyPage) {
			synchronized (this) {
				handler.removeCallbacks(showBannerRunnable);
				if (bannerVisible) {
					RelativeLayout bannerFooter = (RelativeLayout) findViewById(R.id.banner_footer);
					if (bannerFooter.getVisibility() == View.VISIBLE) {
						Animation bannerAnime = AnimationUtils.loadAnimation(
								getApplicationContext(),
								R.anim.bottom_up_close);
						bannerAnime
								.setAnimationListener(bannerHideListener);
						bannerFooter.clearAnimation();
						bannerFooter.startAnimation(bannerAnime);
					}
				}
			}
		}
	}

	/**
	 * Posted by postShowBanner and removed again by hideBanner.
	 */
	private final Runnable showBannerRunnable = new Runnable() {
		@Override
		public void run() {
			showBanner();
		}
	};

	private final Animation.AnimationListener bannerShowListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			synchronized (UserActivity.this) {
				bannerVisible = true;
			}
		}
	};

	private final Animation.AnimationListener bannerHideListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			synchronized (UserActivity.this) {
				bannerVisible = false;
			}
		}
	};

	/**
	 * Counts blacklist rows for the target user, matched by user_id when known and by twitter_name
	 * otherwise. It returns 0 before the adapter exists or when no row matches, and needs
	 * targetFollowInfo to be set.
	 */
	private int countNails() {
		if (myNailsAdapter != null) {
			List<String> selectionArgs = new ArrayList<String>();
			String where = null;

			if (!TextUtils.isEmpty(targetFollowInfo.user_id)) {
				where = "user_id = ?";
				selectionArgs.add(targetFollowInfo.user_id);
			} else {
				where = "twitter_name = ?";
				selectionArgs.add(targetFollowInfo.user_account);
			}

			ArrayList<Nail> nails = new ArrayList<Nail>();
			final Cursor cursor = getContentResolver().query(
					BlacklistNailColumns.BLACKLIST_URI,
					null,
					where,
					selectionArgs.toArray(EMPTY_ARRAY),
					"created_at DESC");
			if (cursor != null) {
				try {
					Collections.addAll(nails, BlacklistNailColumns
							.fromCursorList(cursor));
				} finally {
					cursor.close();
				}
			}

			if (nails != null && !nails.isEmpty()) {
				return nails.size();
			}
		}

		return 0;
	}

	/**
	 * The adapter starts with no cursor; it is filled by changeCursor once rows are cached. The
	 * cursor of an adapter being replaced is closed.
	 */
	private void initMyAdapter() {
		if (myNailsAdapter != null) {
			myNailsAdapter.changeCursor(null);
		}
		myNailsAdapter = new NailGalleryGridAdapter(this, null);
		myNailsGrid.setAdapter(myNailsAdapter);
	}

	/**
	 * Same as initMyAdapter for the bookmark grid, which exists only on the own page.
	 */
	private void initCuteAdapter() {
		if (cuteNailsAdapter != null) {
			cuteNailsAdapter.changeCursor(null);
		}
		cuteNailsAdapter = new NailGalleryGridAdapter(this, null);
		cuteNailsGrid.setAdapter(cuteNailsAdapter);
	}

	/**
	 * Starts own-list paging over at offset 0 with no latest time, no failure and a new
	 * deletedNailIds. loading is left as it is, so a running request still blocks another one.
	 */
	private void resetMyPaging() {
		deletedNailIds = new ArrayList<String>();
		myNailsPaging.autoUpdateOffset = 0;
		myNailsPaging.autoUpdateOffsetLimit = 0;
		myNailsPaging.updateOffset = 0;
		myNailsPaging.updateLatest = 0L;
		myNailsPaging.endPage = 0;
		myLoadFailed = false;
	}

	private void resetCutePaging() {
		cuteNailsPaging.autoUpdateOffset = 0;
		cuteNailsPaging.autoUpdateOffsetLimit = 0;
		cuteNailsPaging.updateOffset = 0;
		cuteNailsPaging.updateLatest = 0L;
		cuteNailsPaging.endPage = 0;
		cuteLoadFailed = false;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		switch (requestCode) {
		// ログインからの復帰
		case 100: {
			// After login, a connected Twitter main account gets dialog 3 and a connected Facebook
			// main account gets dialog 4, each after tracking the finish; any other state shows
			// nothing.
			String mainAccount = accountPrefs.getMainAccount();
			if (socialManager.hasAccount() && !TextUtils.isEmpty(mainAccount)) {
				if (socialManager.isTwitterConnected()
						&& mainAccount.equals("TW")) {
					AnalyticsTracker.getInstance(this).trackScreen("action_login");
					AnalyticsTracker.getInstance(this).trackEvent(
							"Action",
							"LoginFinish",
							"RegistViewController;twitter",
							1);
					showDialog(3);
				} else if (socialManager.isFacebookConnected()
						&& mainAccount.equals("FB")) {
					AnalyticsTracker.getInstance(this).trackScreen("action_login");
					AnalyticsTracker.getInstance(this).trackEvent(
							"Action",
							"LoginFinish",
							"RegistViewController;facebook",
							1);
					showDialog(4);
				}
			}
			break;
		}
		// ネイル詳細からの復帰
		case 104: {
			if (resultCode == RESULT_OK) {
				// Detail returns the paging state it reached. The matching list's adapter is
				// rebuilt from the table and its paging copied, so later loads continue from
				// there.
				if (data.hasExtra("PAGE_INFO")) {
					PagingInfo detailPaging = (PagingInfo) data.getExtras()
							.getParcelable("PAGE_INFO");

					if (isMyPage) {
						if ("my".equals(tabHost.getCurrentTabTag())) {
							initMyAdapter();
							myNailsPaging.autoUpdateOffset = detailPaging.autoUpdateOffset;
							myNailsPaging.autoUpdateOffsetLimit = detailPaging.autoUpdateOffsetLimit;
							myNailsPaging.updateOffset = detailPaging.updateOffset;
							myNailsPaging.updateLatest = detailPaging.updateLatest;
							myNailsPaging.endPage = detailPaging.endPage;
							final Cursor cursor = getContentResolver().query(
									PageNailTable.CONTENT_URI,
									null,
									null,
									null,
									"created_at DESC");
							myNailsAdapter.changeCursor(cursor);
						} else {
							initCuteAdapter();
							cuteNailsPaging.autoUpdateOffset = detailPaging.autoUpdateOffset;
							cuteNailsPaging.autoUpdateOffsetLimit = detailPaging.autoUpdateOffsetLimit;
							cuteNailsPaging.updateOffset = detailPaging.updateOffset;
							cuteNailsPaging.updateLatest = detailPaging.updateLatest;
							cuteNailsPaging.endPage = detailPaging.endPage;
							// The bookmark table is queried without a sort order, as in
							// loadCuteNails.
							final Cursor cursor = getContentResolver().query(
									BookmarkNailTable.CONTENT_URI,
									null,
									null,
									null,
									null);
							cuteNailsAdapter.changeCursor(cursor);
						}
					} else {
						initMyAdapter();
						myNailsPaging.autoUpdateOffset = detailPaging.autoUpdateOffset;
						myNailsPaging.autoUpdateOffsetLimit = detailPaging.autoUpdateOffsetLimit;
						myNailsPaging.updateOffset = detailPaging.updateOffset;
						myNailsPaging.updateLatest = detailPaging.updateLatest;
						myNailsPaging.endPage = detailPaging.endPage;
						final Cursor cursor = getContentResolver().query(
								PageNailTable.CONTENT_URI,
								null,
								null,
								null,
								"created_at DESC");
						myNailsAdapter.changeCursor(cursor);
					}
				}

				// Returning to the cute tab also reloads the own-nails list from its first page.
				if (isMyPage && "cute".equals(tabHost.getCurrentTabTag())) {
					resetMyPaging();
					initMyAdapter();
					loadMyNails();
				}

				// Scrolls so the item shown in detail sits one row below the top; with 3 columns
				// and position 10, the selection is 7.
				int padding = 1 * myNailsGrid.getNumberOfColumns();
				final int pos = data.getIntExtra("position", 0) - padding;
				if (isMyPage) {
					if ("my".equals(tabHost.getCurrentTabTag())) {
						myNailsGrid.setSelection(pos);
					} else {
						cuteNailsGrid.setSelection(pos);
					}
				} else {
					myNailsGrid.setSelection(pos);
				}

				// Rows blacklisted in the meantime leave the page table before the list is seen
				// again.
				clearNailCache();

				skipNextRefresh = true;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Deletes every blacklisted nail, for any user, from the page table and records each id whose
	 * delete removed a row. The adapter gets a new cursor only when the blacklist is not empty.
	 */
	private void clearNailCache() {
		if (myNailsAdapter != null) {
			ArrayList<Nail> nails = new ArrayList<Nail>();
			final Cursor cursor = getContentResolver().query(
					BlacklistNailColumns.BLACKLIST_URI,
					null,
					null,
					null,
					"created_at DESC");
			if (cursor != null) {
				try {
					Collections.addAll(nails, BlacklistNailColumns
							.fromCursorList(cursor));
				} finally {
					cursor.close();
				}
			}

			if (nails != null && !nails.isEmpty()) {
				for (Nail nail : nails) {
					List<String> selectionArgs = new ArrayList<String>();
					selectionArgs.add(nail.id);
					int count = getContentResolver().delete(
							PageNailTable.CONTENT_URI,
							"nail_id = ?",
							selectionArgs.toArray(EMPTY_ARRAY));
					if (count > 0) {
						deletedNailIds.add(nail.id);
					}
				}

				final Cursor listCursor = getContentResolver().query(
						PageNailTable.CONTENT_URI,
						null,
						null,
						null,
						"created_at DESC");
				myNailsAdapter.changeCursor(listCursor);
			}
		}
	}

	/**
	 * Removes the target user's blacklist rows whose id is neither in rnails nor in
	 * deletedNailIds, and reports whether any row went. It returns false when nothing is
	 * blacklisted or before the adapter exists.
	 */
	private boolean deleteStaleNails(Nail[] rnails) {
		if (myNailsAdapter != null) {
			List<String> selectionArgs = new ArrayList<String>();
			String where = null;

			if (!TextUtils.isEmpty(targetFollowInfo.user_id)) {
				where = "user_id = ?";
				selectionArgs.add(targetFollowInfo.user_id);
			} else {
				where = "twitter_name = ?";
				selectionArgs.add(targetFollowInfo.user_account);
			}

			Nail[] blacklist = null;
			final Cursor cursor = getContentResolver().query(
					BlacklistNailColumns.BLACKLIST_URI,
					null,
					where,
					selectionArgs.toArray(EMPTY_ARRAY),
					"created_at DESC");
			if (cursor != null) {
				try {
					blacklist = BlacklistNailColumns.fromCursorList(cursor);
				} finally {
					cursor.close();
				}
			}

			if (blacklist != null && blacklist.length >= 1) {
				boolean deleted = false;
				for (Nail black : blacklist) {
					boolean exists = false;
					for (Nail rnail : rnails) {
						if (black.id.equals(rnail.id)) {
							exists = true;
						}
					}

					for (String id : deletedNailIds) {
						// Once exists is true it stays true; an id listed in deletedNailIds also
						// counts as present.
						exists = black.id.equals(id) ? true : exists;
					}

					if (!exists) {
						selectionArgs = new ArrayList<String>();
						selectionArgs.add(black.id);
						getContentResolver().delete(
								BlacklistNailColumns.BLACKLIST_URI,
								"nail_id = ?",
								selectionArgs.toArray(EMPTY_ARRAY));
						deleted = true;
					}
				}
				return deleted;
			}
		}

		return false;
	}

	/**
	 * Stores the lists for the follow buttons. On the own page each non-null side fully replaces
	 * its two caches, one keyed by account name and one by user id. Then both counts are shown,
	 * with a null side counting as 0.
	 */
	void updateFollows(Follow follow) {
		this.follow = follow;
		if (isMyPage) {
			if (follow.follow != null) {
				followCache.clear2();
				followUserCache.clear2();
				for (int i = 0; i < follow.follow.length; i++) {
					FollowInfo info = follow.follow[i];
					followCache.appendString("followlist", info.user_account);
					followUserCache
							.appendString("user_followlist", info.user_id);
				}
			}

			if (follow.follower != null) {
				followerCache.clear2();
				followerUserCache.clear2();
				for (int i = 0; i < follow.follower.length; i++) {
					FollowInfo info = follow.follower[i];
					followerCache.appendString("followerlist", info.user_account);
					followerUserCache.appendString("user_followerlist",
							info.user_id);
				}
			}
		}

		updateFollowCounts(follow.follow != null ? follow.follow.length : 0);
		updateFollowerCounts(follow.follower != null ? follow.follower.length
				: 0);
	}

	/**
	 * A negative value shows a dash. A positive value uses the active colour and enables the
	 * button; zero uses the inactive colour with the button off.
	 */
	private void updateFollowCounts(int value) {
		int color;
		if (value > 0) {
			color = getResources().getColor(R.color.text_active_color);
		} else {
			color = getResources().getColor(R.color.text_unactive_color);
		}
		followCountView.setTextColor(color);
		followCountView.setText(value < 0 ? "-" : String.valueOf(value));
		followButton.setEnabled(value > 0);
		followTextView.setTextColor(color);
	}

	private void updateFollowerCounts(int value) {
		int color;
		if (value > 0) {
			color = getResources().getColor(R.color.text_active_color);
		} else {
			color = getResources().getColor(R.color.text_unactive_color);
		}
		followerCountView.setText(value < 0 ? "-" : String.valueOf(value));
		followerCountView.setTextColor(color);
		followerButton.setEnabled(value > 0);
		followerTextView.setTextColor(color);
	}

	/**
	 * Follows the account named in a string resource through the Twitter API off the main thread,
	 * behind a progress dialog, then opens mypage whatever the outcome.
	 */
	private void followTwitter() {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				showProgress(getString(R.string.login_follow));
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					Twitter twitter = socialManager.getTwitterApi();
					String userAccount = getString(R.string.nailap_twitter_username);
					twitter.friendOperations().follow(userAccount);
				}
				// フォロー失敗は無視する
				catch (ApiException e) {
				} catch (RestClientException e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				hideLoading();

				AppNavigator.getInstance(UserActivity.this).openPage("mypage");
			}

		}.execute();
	}

	/**
	 * Sends the target by user id, or by account name marked TW when no id is known. On success
	 * both caches get the target, the button switches to unfollow, the follow list is refetched
	 * and dialog 1 shows; any failure shows dialog 0. The overlay is hidden in every case, even
	 * when finishing.
	 */
	private void followUser() {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
		if (!TextUtils.isEmpty(targetFollowInfo.user_id)) {
			form.add("target", targetFollowInfo.user_id);
		} else {
			form.add("target", targetFollowInfo.user_account);
			form.add("account_type", "TW");
		}

		ApiRequestFactory factory = new ApiRequestFactory(this);
		factory.newPostRequest(
				"/follow/add",
				form,
				String.class).setCallback(new HttpRequestTask.ResponseCallback<String>() {

			@Override
			public void deliverResult(
					ResponseEntity<String> result) {
				if (!isFinishing()) {
					if (result != null) {
						if (result.getStatusCode() == HttpStatus.OK
								&& result.getBody() != null) {
							followCache
									.appendString(
											"followlist",
											targetFollowInfo.user_account);
							followUserCache
									.appendString("user_followlist",
											targetFollowInfo.user_id);
							followActionButton
									.setText(getString(R.string.unfollow));
							isFollowing = true;
							fetchFollowList();

							showDialog(1);
						} else {
							showDialog(0);
						}
					} else {
						showDialog(0);
					}
				}

				hideLoading();
			}
		}).execute(new String[0]);
	}

	/**
	 * Counterpart of followUser, except that success removes only one cache entry: by user id when
	 * known, otherwise by account name. Success shows dialog 2.
	 */
	private void unfollowUser() {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
		if (!TextUtils.isEmpty(targetFollowInfo.user_id)) {
			form.add("target", targetFollowInfo.user_id);
		} else {
			form.add("target", targetFollowInfo.user_account);
			form.add("account_type", "TW");
		}

		ApiRequestFactory factory = new ApiRequestFactory(this);
		factory.newPostRequest(
				"/follow/delete",
				form,
				String.class).setCallback(new HttpRequestTask.ResponseCallback<String>() {

			@Override
			public void deliverResult(
					ResponseEntity<String> result) {
				if (!isFinishing()) {
					if (result != null) {
						if (result.getStatusCode() == HttpStatus.OK
								&& result.getBody() != null) {
							if (!TextUtils.isEmpty(targetFollowInfo.user_id)) {
								followUserCache.removeValue(
										"user_followlist",
										targetFollowInfo.user_id);
							} else {
								followCache.removeValue(
										"followlist",
										targetFollowInfo.user_account);
							}
							followActionButton
									.setText(getString(R.string.follow));
							isFollowing = false;
							fetchFollowList();

							showDialog(2);
						} else {
							showDialog(0);
						}
					} else {
						showDialog(0);
					}
				}
				hideLoading();
			}
		}).execute(new String[0]);
	}

	/**
	 * The sender is added only when the target has a user id and an own id is stored; a target
	 * known only by Twitter name is sent with account_type TW. The response updates the nail mark
	 * and counts, and on the own page it also stores whether any nail was uploaded and whether
	 * nailist is above zero.
	 */
	private void fetchProfile() {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
		String uid = accountPrefs.getNailapUserId();
		if (!TextUtils.isEmpty(targetFollowInfo.user_id)) {
			if (!TextUtils.isEmpty(uid)) {
				form.add("sender", uid);
			}
			form.add("target", targetFollowInfo.user_id);
		} else {
			form.add("target", targetFollowInfo.user_account);
			form.add("account_type", "TW");
		}

		ApiRequestFactory factory = new ApiRequestFactory(this);
		factory.newPostRequest(
				"/profile_v2",
				form,
				Profile.class).setCallback(new HttpRequestTask.ResponseCallback<Profile>() {

			@Override
			public void deliverResult(
					ResponseEntity<Profile> result) {
				if (!isFinishing()) {
					if (result != null) {
						if (result.getStatusCode() == HttpStatus.OK
								&& result.getBody() != null) {
							profile = result.getBody();
							// A profile without an account type shows dialog 5 and leaves the
							// counts unchanged.
							if (TextUtils.isEmpty(profile.account_type)) {
								showDialog(5);
							} else {
								updateNailmark();
								updateNailCount(Integer
										.parseInt(profile.nail_count));
								if (isMyPage) {
									setCuteCount(Integer
											.parseInt(profile.bookmark_count));
									int nailCount = Integer
											.parseInt(profile.nail_count);
									accountPrefs.setNailUpload(nailCount > 0);
									ProfileUserData
											.setUserData1002(
													UserActivity.this,
													nailCount > 0);
									accountPrefs.setNailist(profile.nailist > 0);
									ProfileUserData
											.setUserData1003(
													UserActivity.this,
													profile.nailist > 0);
								}
							}
						} else {
							showDialog(0);
						}
					} else {
						showDialog(0);
					}
				}
			}
		}).execute(new String[0]);
	}

	/**
	 * Requests the target's follow and follower lists, by user id or by Twitter name, and passes a
	 * good response to updateFollows; a failure shows dialog 0.
	 */
	private void fetchFollowList() {
		requestParams = new LinkedHashMap<String, String>();

		if (!TextUtils.isEmpty(targetFollowInfo.user_id)) {
			requestParams.put("sender", targetFollowInfo.user_id);
		} else {
			requestParams.put("sender", targetFollowInfo.user_account);
			requestParams.put("account_type", "TW");
		}

		ApiRequestFactory factory = new ApiRequestFactory(this);
		factory.newGetRequestWithParams(
				"/follow/list",
				requestParams,
				Follow.class).setCallback(new HttpRequestTask.ResponseCallback<Follow>() {

			@Override
			public void deliverResult(
					ResponseEntity<Follow> result) {
				if (!isFinishing()) {
					if (result != null) {
						if (result.getStatusCode() == HttpStatus.OK
								&& result.getBody() != null) {
							updateFollows(result.getBody());
						} else {
							showDialog(0);
						}
					} else {
						showDialog(0);
					}
				}
			}
		}).execute(new String[0]);
	}

	/**
	 * Fetches one page of up to 90 nails for the target. At offset 0 the page table is emptied and
	 * the loading view shown first; later pages are appended. A call while loading, or before
	 * targetFollowInfo is set, does nothing.
	 */
	private void loadMyNails() {
		if (myNailsPaging.loading == 1 || targetFollowInfo == null) {
			return;
		}
		myNailsPaging.loading = 1;

		if (myNailsPaging.updateOffset == 0) {
			getContentResolver().delete(PageNailTable.CONTENT_URI, null, null);
			myNailsSwitcher.setDisplayedChild(1);
		}

		requestParams = new LinkedHashMap<String, String>();
		if (!TextUtils.isEmpty(targetFollowInfo.user_id)) {
			requestParams.put("sender", targetFollowInfo.user_id);
			requestParams
					.put("limit", String
							.valueOf(90));
			requestParams.put("offset",
					String.valueOf(myNailsPaging.updateOffset));
			// latest is sent once the first page has set it; 0 means it is not known yet.
			if (myNailsPaging.updateLatest != 0L) {
				requestParams.put("latest",
						String.valueOf(myNailsPaging.updateLatest));
			}
		} else {
			requestParams.put("sender", targetFollowInfo.user_account);
			// Requests by Twitter name also carry api_ver 1.
			requestParams.put("api_ver", "1");
			requestParams
					.put("limit", String
							.valueOf(90));
			requestParams.put("offset",
					String.valueOf(myNailsPaging.updateOffset));
			if (myNailsPaging.updateLatest != 0L) {
				requestParams.put("latest",
						String.valueOf(myNailsPaging.updateLatest));
			}
		}

		// The new time is broadcast, so any other registered receiver holding an earlier listTime
		// drops its pending response; this activity's own copy clears the flag again.
		listOutdated = false;
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
		listTime = Integer.parseInt(sdf.format(date.getTime()));
		broadcastListTime(listTime);

		ApiRequestFactory factory = new ApiRequestFactory(this);
		factory.newGetRequestWithParams(
				"/nail/list",
				requestParams,
				Nail[].class).setCallback(new HttpRequestTask.ResponseCallback<Nail[]>() {

			@Override
			public void deliverResult(
					ResponseEntity<Nail[]> response) {
				// An outdated response changes no table or view; it only frees the list for the
				// next load.
				if (listOutdated) {
					myNailsPaging.loading = 0;
					return;
				}

				// Captured before the offset moves, so the loading view is switched back only
				// after a first page.
				boolean show = myNailsPaging.updateOffset == 0;

				myNailsPaging.loading = 0;
				updateFooter(false, "my");

				if (!isFinishing()) {
					if (response != null) {
						if (response.getStatusCode() == HttpStatus.OK
								&& response.getBody() != null) {

							Nail[] nails = response.getBody();

							if (nails != null) {
								final int length = nails.length;
								if (length > 0) {
									ContentValues[] values = new ContentValues[length];
									for (int i = 0; i < length; i++) {
										values[i] = PageNailTable.toContentValues(nails[i]);
									}
									getContentResolver().bulkInsert(
											PageNailTable.CONTENT_URI,
											values);
									final Cursor cursor = getContentResolver()
											.query(
													PageNailTable.CONTENT_URI,
													null,
													null,
													null,
													"created_at DESC");
									myNailsAdapter.changeCursor(cursor);

									clearNailCache();

									// Only the first page sets latest, from the first nail of the
									// response.
									if (myNailsPaging.updateOffset == 0) {
										myNailsPaging.updateLatest = nails[0].created_at;
									}

									// The next trigger sits halfway into the page just added. A
									// first page of 90 gives autoUpdateOffset 45, limit 90 and
									// offset 90; a second page of 60 gives 120, 150 and 180. The
									// offset always grows by 90.
									myNailsPaging.autoUpdateOffset = myNailsPaging.autoUpdateOffsetLimit
											+ (length / 2);
									myNailsPaging.autoUpdateOffsetLimit += length;
									myNailsPaging.updateOffset += 90;
								} else {
									// An empty page ends paging.
									myNailsPaging.endPage = 1;
								}
							} else {
								myNailsPaging.endPage = 1;
							}

							// deleteStaleNails compares against this response, which is empty when
							// it has just ended paging, so only blacklist rows listed in
							// deletedNailIds are kept then. If any row was deleted, the count
							// label is recomputed from the stored profile.
							if (myNailsPaging.endPage == 1
									&& deleteStaleNails(nails)
									&& profile != null) {
								updateNailCount(Integer
										.parseInt(profile.nail_count));
							}

							AnalyticsTracker
									.getInstance(UserActivity.this)
									.trackEvent(
											"Action",
											"Paging",
											pageName
													+ ";"
													+ myNailsPaging.updateOffset,
											1);

							myLoadFailed = false;
						} else {
							// Only a first-page failure shows the error dialog; a later failed
							// page just marks the list as failed.
							if (myNailsPaging.updateOffset == 0) {
								showDialog(0);
							}
							myLoadFailed = true;
						}
					} else {
						if (myNailsPaging.updateOffset == 0) {
							showDialog(0);
						}
						myLoadFailed = true;
					}
				}
				if (show) {
					myNailsSwitcher.setDisplayedChild(0);
				}
				// After a detail visit, every later page load announces the stored detail time.
				if (!TextUtils.isEmpty(myNailsPaging.goDetailTime)) {
					broadcastLoadComplete(myNailsPaging.goDetailTime);
				}
			}
		}).execute(new String[0]);
	}

	/**
	 * Bookmark counterpart of loadMyNails for the own page. It filters by bookmark_user_id, clears
	 * the bookmark table at offset 0, and has no latest time, outdated check or blacklist
	 * handling.
	 */
	private void loadCuteNails() {
		if (!isMyPage) {
			return;
		}
		if (cuteNailsPaging.loading == 1) {
			return;
		}
		if (cuteNailsPaging.updateOffset == 0) {
			getContentResolver().delete(BookmarkNailTable.CONTENT_URI, null,
					null);
			cuteNailsSwitcher.setDisplayedChild(1);
		}
		cuteNailsPaging.loading = 1;

		if (filterParams == null) {
			filterParams = new LinkedHashMap<String, String>();
		}
		// filterParams is kept between calls, and these puts overwrite the previous page's values.
		filterParams.put("bookmark_user_id", targetFollowInfo.user_id);
		filterParams.put("limit",
				String.valueOf(90));
		filterParams.put("offset",
				String.valueOf(cuteNailsPaging.updateOffset));

		ApiRequestFactory factory = new ApiRequestFactory(this);
		factory.newGetRequestWithParams(
				"/nail/filter",
				filterParams,
				Nail[].class).setCallback(new HttpRequestTask.ResponseCallback<Nail[]>() {

			@Override
			public void deliverResult(
					ResponseEntity<Nail[]> response) {
				boolean show = cuteNailsPaging.updateOffset == 0;

				cuteNailsPaging.loading = 0;
				updateFooter(false, "cute");

				if (!isFinishing()) {
					if (response != null) {
						if (response.getStatusCode() == HttpStatus.OK
								&& response.getBody() != null) {

							Nail[] nails = response.getBody();

							if (nails != null) {
								final int length = nails.length;
								if (length > 0) {
									ContentValues[] values = new ContentValues[length];
									for (int i = 0; i < length; i++) {
										values[i] = BookmarkNailTable.toContentValues(nails[i]);
									}
									getContentResolver().bulkInsert(
											BookmarkNailTable.CONTENT_URI,
											values);
									final Cursor cursor = getContentResolver()
											.query(
													BookmarkNailTable.CONTENT_URI,
													null,
													null,
													null,
													null);
									cuteNailsAdapter.changeCursor(cursor);

									cuteNailsPaging.autoUpdateOffset = cuteNailsPaging.autoUpdateOffsetLimit
											+ (length / 2);
									cuteNailsPaging.autoUpdateOffsetLimit += length;
									cuteNailsPaging.updateOffset += 90;
								} else {
									cuteNailsPaging.endPage = 1;
								}
							} else {
								cuteNailsPaging.endPage = 1;
							}

							AnalyticsTracker
									.getInstance(UserActivity.this)
									.trackEvent(
											"Action",
											"Paging",
											pageName
													+ ";"
													+ cuteNailsPaging.updateOffset,
											1);

							cuteLoadFailed = false;
						} else {
							if (cuteNailsPaging.updateOffset == 0) {
								showDialog(0);
							}
							cuteLoadFailed = true;
						}
					} else {
						if (cuteNailsPaging.updateOffset == 0) {
							showDialog(0);
						}
						cuteLoadFailed = true;
					}
				}
				if (show) {
					cuteNailsSwitcher.setDisplayedChild(0);
				}
				if (!TextUtils.isEmpty(cuteNailsPaging.goDetailTime)) {
					broadcastLoadComplete(cuteNailsPaging.goDetailTime);
				}
			}
		}).execute(new String[0]);
	}

	/**
	 * Sent on the shared naildata-change action with type load_complete and the stored time.
	 */
	private void broadcastLoadComplete(String time) {
		Intent intent = new Intent("naildata-change");
		intent.putExtra("type", "load_complete");
		intent.putExtra("time", time);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * This activity's own receiver gets it too, where the equal time clears listOutdated.
	 */
	private void broadcastListTime(int time) {
		Intent intent = new Intent("naildata-change");
		intent.putExtra("type", "list_time");
		intent.putExtra("time", time);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Builds the dialogs for ids 0 to 5, and each button removes its dialog so the next showDialog
	 * builds it anew; any other id throws.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// 通信エラー
		case 0:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.network_error)
					.setMessage(R.string.network_error_message)
					.setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(id);
								}
							}).create();
		// フォロー追加
		case 1:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.add_favorite)
					.setMessage(R.string.navi_followed)
					.setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(id);
								}
							}).create();
		// フォロー解除
		case 2:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.remove_favorite)
					.setMessage(R.string.remove_favorite_message)
					.setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(id);
								}
							}).create();
		// Twitterログイン完了
		case 3:
			// The positive button, labelled cancel, opens mypage; the negative button, labelled
			// ok, starts followTwitter.
			return new AlertDialog.Builder(this)
					.setTitle(R.string.login_complete_dialog_title)
					.setMessage(R.string.tw_login_complete_dialog_message)
					.setPositiveButton(
							getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									AppNavigator.getInstance(UserActivity.this)
											.openPage("mypage");
									removeDialog(id);
								}
							})
					.setNegativeButton(
							getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									followTwitter();
									removeDialog(id);
								}
							}).create();
		// Facebookログイン完了
		case 4:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.login_complete_dialog_title)
					.setMessage(R.string.fb_login_complete_dialog_message)
					.setPositiveButton(
							getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									AppNavigator.getInstance(UserActivity.this)
											.openPage("mypage");
									removeDialog(id);
								}
							}).create();
		// 退会済みユーザー
		case 5:
			return new AlertDialog.Builder(this)
					.setMessage(R.string.delete_user)
					.setPositiveButton(
							getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(id);
								}
							}).create();
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * A message shows a progress dialog and null shows the plain overlay. Each is built once and
	 * reused until hideLoading drops it, so a dialog already built keeps its first message.
	 */
	private void showProgress(CharSequence message) {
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
				if (progressOverlay == null) {

					progressOverlay = new Dialog(this,
							R.style.Theme_CustomProgressDialog);
					progressOverlay.setContentView(R.layout.custom_progress);
					progressOverlay.setCancelable(false);
					progressOverlay.setCanceledOnTouchOutside(false);
				}
				progressOverlay.show();
			}
		}
	}

	private void showLoading() {
		showProgress(null);
	}

	/**
	 * Dismisses and forgets both kinds, so the next show builds them again; nothing is done once
	 * the activity is finishing.
	 */
	private void hideLoading() {
		if (!isFinishing()) {
			synchronized (this) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (progressOverlay != null) {
					progressOverlay.dismiss();
					progressOverlay = null;
				}
			}
		}
	}

	/**
	 * Shows the nail mark when the profile's nailist is 1 and makes it invisible, keeping its
	 * space, for any other value. Without a profile the view is left as it is.
	 */
	void updateNailmark() {
		synchronized (this) {
			if (profile != null) {
				nailmarkView.setVisibility(profile.nailist == 1 ? View.VISIBLE
						: View.INVISIBLE);
			}
		}
	}
}
