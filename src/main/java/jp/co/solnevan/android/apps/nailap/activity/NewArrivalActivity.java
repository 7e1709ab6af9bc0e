/*
 * Shows a paged grid of nails fetched from the /nail/filter API, caches them in a content provider
 * table and displays them through a cursor adapter. A non-empty "title" extra switches on trend
 * mode, which uses the trend table, an action bar and an animated banner footer; otherwise the top
 * table and a collapsible trend header are used. fetchNailPage sends a request, and deliverResult
 * bulk-inserts the page, requeries the table, removes blacklisted nails and advances pagingInfo.
 * Scroll callbacks fetch the next page as the user nears the end, and "naildata-change" broadcasts
 * and results from other screens delete, update or reload rows.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.BetterGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.adapter.NailGalleryCursorAdapter;
import jp.co.solnevan.android.apps.nailap.network.ApiRequestFactory;
import jp.co.solnevan.android.apps.nailap.network.HttpRequestTask;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.AppNavigator;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.preferences.ConnectionChecker;
import jp.co.solnevan.android.apps.nailap.preferences.ListLoadingHelper;
import jp.co.solnevan.android.apps.nailap.preferences.LocaleUtil;
import jp.co.solnevan.android.apps.nailap.model.FilterInfo;
import jp.co.solnevan.android.apps.nailap.model.Nail;
import jp.co.solnevan.android.apps.nailap.model.PagingInfo;
import jp.co.solnevan.android.apps.nailap.provider.BlacklistNailColumns;
import jp.co.solnevan.android.apps.nailap.provider.MasterTable;
import jp.co.solnevan.android.apps.nailap.provider.TopNailContract;
import jp.co.solnevan.android.apps.nailap.provider.TrendNailContract;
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
import org.springframework.web.client.RestClientException;

/**
 * 新着ネイル一覧画面。
 */
public final class NewArrivalActivity extends BetterActivity implements
		AdapterView.OnItemClickListener, HttpRequestTask.ResponseCallback<Nail[]>,
		ActionBar.OnActionButtonClickListener, ListScrollListener.ScrollCallback {
	/**
	 * Typed target for List.toArray when building selection arguments for provider calls.
	 */
	private static final String[] EMPTY = new String[0];

	private static final String LEGACY_SCREEN_NAME = "TrendRegistViewController";

	private AppPreferences userSettings;

	/**
	 * Label sent to analytics on resume and with each paging event; onCreate and the filter result
	 * replace it.
	 */
	private String screenName = "AllNailViewController";
	private NailGalleryCursorAdapter adapter;

	private PullToRefreshGridView pullToRefreshGrid;
	private BetterGridView gridView;

	/**
	 * Paging state shared by fetchNailPage, deliverResult, scrolling and the detail screen:
	 * loading is 1 while a request is in flight, endPage is 1 once no more pages will be fetched,
	 * and the offsets count rows already loaded.
	 */
	private PagingInfo pagingInfo;
	private FilterInfo filterInfo;

	/**
	 * Query parameters for /nail/filter: filter keys, plus limit, offset, locale and latest, which
	 * fetchNailPage adds before each request.
	 */
	private LinkedHashMap<String, String> filterParams;
	private ProgressDialog progressDialog;
	private Dialog loadingDialog;
	private TextView sectionTitle;
	private ListLoadingHelper refreshFooterHelper;
	private RelativeLayout footerLayout;
	private LinearLayout updateTextLayout;
	/**
	 * Set when the last request failed; setLoadingFooter then stops showing the loading text.
	 */
	private boolean hasError;
	/**
	 * Chosen once in onCreate. It selects the provider table through getNailUri and
	 * toContentValues, and decides whether the header or the footer animations are active.
	 */
	private boolean isTrendMode;
	private boolean isJapanese;
	private String title;
	private String iconUrl;
	private String tagType;
	private String tagCode;
	private ActionBar actionBar;
	private ImageButton reloadButton;
	private SocialConnections socialManager;
	/**
	 * Posts the delayed footer reshow; hideFooter removes pending posts from it.
	 */
	private final Handler handler = new Handler();
	/**
	 * True while the trend header is expanded or expanding; it becomes false only when the
	 * collapse animation ends.
	 */
	private boolean headerAnimating = true;
	/**
	 * True once the banner footer's show animation has ended, and false after its hide animation
	 * ends.
	 */
	private boolean footerShown = true;

	/**
	 * A non-null message uses a standard ProgressDialog with that text, and null uses the custom
	 * spinner dialog. Each dialog is created once and reused until dismissProgress clears it, so a
	 * later message is ignored while the ProgressDialog still exists.
	 */
	private void showProgress(final CharSequence message) {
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
				if (loadingDialog == null) {
					loadingDialog = new Dialog(NewArrivalActivity.this,
							R.style.Theme_CustomProgressDialog);
					loadingDialog.setContentView(R.layout.custom_progress);
					loadingDialog.setCancelable(false);
					loadingDialog.setCanceledOnTouchOutside(false);
				}
				loadingDialog.show();
			}
		}
	}

	/**
	 * Sent on the same action this activity listens to. Its "load_complete" type matches no branch
	 * in refreshReceiver, so only other receivers act on it.
	 */
	private void sendLoadCompleteBroadcast(String time) {
		Intent intent = new Intent("naildata-change");
		intent.putExtra("type", "load_complete");
		intent.putExtra("time", time);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Returns true as soon as any filter key in filterParams has a value different from the
	 * matching field of the nail. For example, {color=red, limit=90} against a nail whose color is
	 * blue gives true. Keys such as limit, offset, locale and latest are ignored, and a null
	 * filterParams gives false.
	 */
	private boolean isFilterChanged(Nail nail) {
		if (filterParams != null) {
			for (Map.Entry<String, String> entry : filterParams.entrySet()) {
				if (entry.getKey().equals("category")) {
					if (!entry.getValue().equals(nail.category)) {
						return true;
					}
				} else if (entry.getKey().equals("color")) {
					if (!entry.getValue().equals(nail.color)) {
						return true;
					}
				} else if (entry.getKey().equals("areacategory")) {
					if (!entry.getValue().equals(nail.areacategory)) {
						return true;
					}
				} else if (entry.getKey().equals("design")) {
					if (!entry.getValue().equals(nail.design)) {
						return true;
					}
				} else if (entry.getKey().equals("gel_type")) {
					if (!entry.getValue().equals(nail.gel_type)) {
						return true;
					}
				} else if (entry.getKey().equals("situation")) {
					if (!entry.getValue().equals(nail.situation)) {
						return true;
					}
				} else if (entry.getKey().equals("season")) {
					if (!entry.getValue().equals(nail.season)) {
						return true;
					}
				} else if (entry.getKey().equals("operator")) {
					if (!entry.getValue().equals(nail.operator)) {
						return true;
					}
				} else if (entry.getKey().equals("parts")) {
					if (!entry.getValue().equals(nail.parts)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Applies an edited nail received by broadcast. If the nail is in the table and no longer
	 * matches the active filters, it is deleted. Otherwise the row with its id is overwritten.
	 */
	private void updateNail(Nail nail) {
		if (adapter != null) {
			boolean isDeleteNail = false;
			// テーブル内のネイルデータ取得準備
			Cursor deleteCursor = getContentResolver().query(getNailUri(), null, null, null, getCreatedAtColumn() + " DESC");
			// Linear scan over all cached rows to find the nail by id; the first match decides the
			// outcome.
			for (int i = 0; i < deleteCursor.getCount(); i++) {
				if (deleteCursor.moveToPosition(i)) {
					Nail tempNail = new Nail();
					tempNail.id = deleteCursor.getString(deleteCursor.getColumnIndex(getNailIdColumn()));
					// 更新元データと同じデータが見つかるか
					if (nail.id.equals(tempNail.id)) {
						// フィルタ設定を変更されていたらTrue
						isDeleteNail = isFilterChanged(nail);
						break;
					}
				}
			}
			// When no row matched, isDeleteNail stays false and control falls through to the
			// update path.
			deleteCursor.close();
			// 削除判定
			if (isDeleteNail) {
				// ネイル削除
				deleteNail(nail.id);
			} else {
				// 集合の編集
				String where = getNailIdColumn() + " = ?";
				List<String> selectionArgs = new ArrayList<String>();
				selectionArgs.add(nail.id);
				// ネイル更新
				getContentResolver().update(getNailUri(), toContentValues(nail), where, selectionArgs.toArray(EMPTY));
			}
			// In the delete path, deleteNail has already replaced the cursor; in the update path,
			// this call alone prompts the grid to redraw.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Removes every cached nail whose id is in the local blacklist table, then gives the adapter a
	 * fresh cursor. Nothing changes when the blacklist is empty.
	 */
	private void purgeLoadedNails() {
		if (adapter != null) {
			Cursor blacklistNailCursor = null;
			ArrayList<Nail> blacklistNails = new ArrayList<Nail>();
			String sortCreatedAt = "created_at DESC";

			// ネイルblacklist取得準備
			blacklistNailCursor = getContentResolver().query(BlacklistNailColumns.BLACKLIST_URI, null, null, null, sortCreatedAt);
			if (blacklistNailCursor != null) {
				try {
					Collections.addAll(blacklistNails,
							BlacklistNailColumns.fromCursorList(blacklistNailCursor));
				} finally {
					blacklistNailCursor.close();
				}
			}

			if (blacklistNails != null && !blacklistNails.isEmpty()) {
				// blacklistのネイルid一覧取得
				List<String> blackNailIdList = new ArrayList<String>();
				for (Nail deleteNail : blacklistNails) {
					blackNailIdList.add(deleteNail.id);
				}
				// 集合の編集
				StringBuffer where = new StringBuffer();
				int nailIdCount = blackNailIdList.size();
				// Builds one placeholder per id so the ids bind as arguments. For example, 3 ids
				// give "nail_id IN (?, ?, ?)", and a single id gives "nail_id = ?".
				if (nailIdCount >= 2) {
					where.append(getNailIdColumn() + " IN (");
					for (int i = 0; i < nailIdCount - 1; i++) {
						where.append("?, ");
					}
					where.append("?)");
				} else {
					where.append(getNailIdColumn() + " = ?");
				}
				// blacklistと一致するネイルデータ削除
				getContentResolver().delete(getNailUri(), where.toString(), blackNailIdList.toArray(EMPTY));
				// blacklistを除く表示ネイル取得
				Cursor nailCursor = getContentResolver().query(getNailUri(), null, null, null, getCreatedAtColumn() + " DESC");
				// adapterにカーソルセット
				adapter.changeCursor(nailCursor);
			}
		}
	}

	/**
	 * Requests the next page unless a request is already running or 990 rows have been stored. The
	 * first page (updateOffset 0) first empties the cached table, so a reload starts from a clean
	 * list.
	 */
	private void fetchNailPage() {
		if (pagingInfo.loading != 1 && pagingInfo.autoUpdateOffsetLimit < 990) {
			// 初回の場合のみ
			if (pagingInfo.updateOffset == 0) {
				getContentResolver().delete(getNailUri(), null, null);
			}

			// Marked before the request is sent, so scroll callbacks arriving meanwhile do not
			// start a second request; deliverResult clears it.
			pagingInfo.loading = 1;
			// During a pull-to-refresh the pull header already shows progress, so the footer
			// helper is only reset for a first page started some other way.
			if (!pullToRefreshGrid.isRefreshing()
					&& pagingInfo.updateOffset == 0) {
				refreshFooterHelper.setLoaded(false);
			}
			applyLocaleFilter();
			// Each page asks for 90 rows; deliverResult steps updateOffset by the same 90.
			filterParams.put("limit", String.valueOf(90));
			filterParams.put("offset", String.valueOf(pagingInfo.updateOffset));
			// latest is recorded from the newest nail of the first page and is then sent with
			// every later page; reloadFromStart removes it.
			if (pagingInfo.updateLatest != 0) {
				filterParams.put("latest", String.valueOf(pagingInfo.updateLatest));
			}

			final ApiRequestFactory factory = new ApiRequestFactory(this);
			final HttpRequestTask<Nail[]> req = factory.newGetRequestWithParams(
					"/nail/filter", filterParams, Nail[].class);
			// The response comes back through deliverResult, which this activity implements.
			req.setCallback(this).execute();
		}
	}

	/**
	 * Creates filterParams if needed and refreshes the locale entry from preferences. An empty
	 * locale or "all" leaves the key out, so no locale restriction is sent.
	 */
	private void applyLocaleFilter() {
		if (filterParams == null) {
			filterParams = new LinkedHashMap<String, String>();
		}
		filterParams.remove("locale");
		final String locale = userSettings.getNailapLocale();
		if (!TextUtils.isEmpty(locale) && !locale.equals("all")) {
			filterParams.put("locale", locale);
		}
	}

	/**
	 * Passing null to changeCursor closes the old adapter's cursor before a new, empty adapter is
	 * attached. The grid stays blank until the next query sets a cursor.
	 */
	private void resetAdapter() {
		if (adapter != null) {
			// Closes the cursor of the adapter being replaced.
			adapter.changeCursor(null);
		}
		adapter = new NailGalleryCursorAdapter(NewArrivalActivity.this, null);
		gridView.setAdapter(adapter);
	}

	/**
	 * Zeroes every counter and clears the error flag. The loading flag is left untouched, so a
	 * request still in flight keeps blocking fetchNailPage.
	 */
	private void resetPaging() {
		pagingInfo.autoUpdateOffset = 0;
		pagingInfo.autoUpdateOffsetLimit = 0;
		pagingInfo.updateOffset = 0;
		pagingInfo.updateLatest = 0;
		pagingInfo.endPage = 0;
		hasError = false;
	}

	/**
	 * Follows the account named by the nailap_twitter_username string on a background thread while
	 * a progress dialog is shown. API and REST errors are caught and ignored, and onPostExecute
	 * then dismisses the dialog and clears the stored login state.
	 */
	private void followTwitterAccount() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				showProgress((CharSequence) getString(R.string.login_follow));
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// フォロー
					Twitter twitter = socialManager.getTwitterApi();
					final String userId = getString(R.string.nailap_twitter_username);
					twitter.friendOperations().follow(userId);
				} catch (ApiException e) {
					// 特に何もしない
				} catch (RestClientException e) {
					// 特に何もしない
				}
				return null;
			};

			@Override
			protected void onPostExecute(Void result) {
				dismissProgress();
				// ログイン情報クリア
				AppNavigator.getInstance(NewArrivalActivity.this).clearLoginState();
			}
		}.execute();
	}

	/**
	 * Skipped while the activity is finishing. Nulling both fields makes the next showProgress
	 * build fresh dialogs.
	 */
	private void dismissProgress() {
		if (!isFinishing()) {
			synchronized (this) {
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
	 * Converts a nail into a row for whichever table getNailUri currently points at.
	 */
	public ContentValues toContentValues(Nail nail) {
		return isTrendMode ?
				TrendNailContract.toContentValues(nail) :
				TopNailContract.toContentValues(nail);
	}

	public String getScreenName() {
		return screenName;
	}

	/**
	 * Outside trend mode, re-expands the trend header when the given position is in the first grid
	 * row. For example, with 3 columns, position 2 gives row 0 and position 5 gives row 1.
	 */
	public void showHeader(int position) {
		synchronized (this) {
			if(!isTrendMode){
				RelativeLayout trendArriHeader = (RelativeLayout) findViewById(R.id.trend_arrival_header);
	
				int column = gridView.getNumberOfColumns(); // グリッド列数
				int offsetPosition = position / column; // 現在位置と列数から行数算出
	
				// Expands only when the header has fully collapsed (headerAnimating false) and is
				// on screen. The flag is set to true here at once, so repeated calls at row 0
				// start no second expansion.
				if (offsetPosition == 0 && !headerAnimating && trendArriHeader.isShown()) {
					Resources res = getResources();
					int maxHeight = res.getDimensionPixelSize(R.dimen.trend_header_height);
					int duration = res.getInteger(R.integer.scale_anim_duration);
					// bannerview拡張処理
					ExpandAnimation anime = new ExpandAnimation(trendArriHeader, 0, maxHeight, duration);
					headerAnimating = true;
					trendArriHeader.clearAnimation();
					trendArriHeader.startAnimation(anime);
				}
			}
		}
	}


	/**
	 * Starts the next page when online, idle, not at the end, and the visible range passes
	 * autoUpdateOffset. For example, after the first 90-row page autoUpdateOffset is 45, so first
	 * 40 plus 9 visible (49) triggers a fetch.
	 */
	public void loadMoreIfNeeded(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (ConnectionChecker.isConnected(this)) {
			if (pagingInfo.loading == 0 && pagingInfo.endPage == 0 && pagingInfo.autoUpdateOffset < firstVisibleItem + visibleItemCount) {
				fetchNailPage();
			}
		}
	}

	/**
	 * Trend mode only: shows the footer again after the delay unless hideFooter removes the post
	 * first.
	 */
	public void scheduleFooterShow(long delayMillis) {
		if(isTrendMode){
			handler.postDelayed(showFooterRunnable, delayMillis);
		}
	}

	/**
	 * Deletes the row with the given id from the active table and swaps in a freshly queried
	 * cursor.
	 */
	public void deleteNail(String nailId) {
		if (adapter != null) {
			// ネイル削除
			String where = getNailIdColumn() + " = ?";
			List<String> selectionArgs = new ArrayList<String>();
			selectionArgs.add(nailId);
			getContentResolver().delete(getNailUri(), where, selectionArgs.toArray(EMPTY));
			Cursor cursor = getContentResolver().query(getNailUri(), null, null, null, getCreatedAtColumn() + " DESC");
			adapter.changeCursor(cursor);
		}
	}

	@Override
	public void deliverResult(ResponseEntity<Nail[]> response) {
		if (!isFinishing()) {
			if (pullToRefreshGrid.isRefreshing()) {
				pullToRefreshGrid.onRefreshComplete();
			} else {
				refreshFooterHelper.setLoaded(true);
			}

			pagingInfo.loading = 0;
			setLoadingFooter(false);
			// Success requires status 200 and a body; anything else, including a null response,
			// takes the error branch.
			if (response != null && response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
				Nail[] nails = response.getBody();
				if (nails != null) {
					int newSize = nails.length;
					int currentSize = pagingInfo.autoUpdateOffsetLimit;
					// Caps storage at 990 rows. For example, 960 stored plus 90 new gives 1050, so
					// only 30 are kept and endPage becomes 1. The limit then reaches 990, which
					// also stops fetchNailPage.
					if (currentSize + newSize > 990) {
						newSize -= (currentSize + newSize) - 990;
						pagingInfo.endPage = 1;
					}

					if (newSize > 0) {
						ContentValues[] values = new ContentValues[newSize];
						for (int i = 0; i < newSize; ++i) {
							values[i] = toContentValues(nails[i]);
						}
						getContentResolver().bulkInsert(getNailUri(), values);
						// adapterにlist_itemセット
						Cursor cursor = getContentResolver().query(getNailUri(), null, null, null, getCreatedAtColumn() + " DESC");
						adapter.changeCursor(cursor);
						// Runs after the insert, so blacklisted nails from this page are removed
						// and the adapter receives another fresh cursor.
						purgeLoadedNails();
						if (pagingInfo.updateOffset == 0) {
							pagingInfo.updateLatest = nails[0].created_at;
						}
						// The next fetch triggers halfway through the newly added rows. For
						// example, with 90 stored and 90 new, autoUpdateOffset becomes 135 and the
						// limit becomes 180.
						pagingInfo.autoUpdateOffset = pagingInfo.autoUpdateOffsetLimit + newSize / 2;
						pagingInfo.autoUpdateOffsetLimit += newSize;
						pagingInfo.updateOffset += 90;

					} else {
						// An empty page means the server has no more nails, so paging stops.
						pagingInfo.endPage = 1;
					}

				} else {
					pagingInfo.endPage = 1;
				}
				AnalyticsTracker
						.getInstance(this)
						.trackEvent("Action", "Paging", screenName + ";" + pagingInfo.updateOffset, 1);
				hasError = false;

			} else {
				// The error dialog appears only for the first page; later page failures only set
				// hasError.
				if (pagingInfo.updateOffset == 0) {
					showDialog(0);
				}
				hasError = true;
			}
		}
		// goDetailTime is set by onItemClick before the detail screen opens. This runs even when
		// the activity is finishing, so listeners learn that the page load finished.
		if (!TextUtils.isEmpty(pagingInfo.goDetailTime)) {
			sendLoadCompleteBroadcast(pagingInfo.goDetailTime);
		}
	}

	/**
	 * Shows the footer with the loading text while a request runs without error, shows the footer
	 * alone once paging has ended, and otherwise hides it. In each pair of setVisibility calls the
	 * second one decides the final state.
	 */
	public void setLoadingFooter(boolean isEnable) {
		if (isEnable) {
			if (pagingInfo.loading == 1 && !hasError) {
				// フッター表示
				footerLayout.setVisibility(View.GONE);
				footerLayout.setVisibility(View.VISIBLE);
				updateTextLayout.setVisibility(View.GONE);
				updateTextLayout.setVisibility(View.VISIBLE);
			} else {

				if (pagingInfo.endPage == 1) {
					// フッター表示
					footerLayout.setVisibility(View.GONE);
					footerLayout.setVisibility(View.VISIBLE);
				} else {
					// フッター非表示
					footerLayout.setVisibility(View.VISIBLE);
					footerLayout.setVisibility(View.GONE);
				}

				updateTextLayout.setVisibility(View.VISIBLE);
				updateTextLayout.setVisibility(View.GONE);
			}

		} else {
			footerLayout.setVisibility(View.VISIBLE);
			footerLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Outside trend mode, collapses the trend header once the position is in row 1 or below.
	 * headerAnimationListener sets headerAnimating to false when the collapse ends, which lets
	 * showHeader expand it again.
	 */
	public void hideHeader(int position) {
		synchronized (this) {
			if(!isTrendMode){
				RelativeLayout trendArriHeader = (RelativeLayout) findViewById(R.id.trend_arrival_header);

				int column = gridView.getNumberOfColumns(); // グリッド列数
				int offsetPosition = position / column; // 現在位置と列数から行数算出

				if (offsetPosition >= 1 && headerAnimating && trendArriHeader.isShown()) {
					Resources res = getResources();
					int maxHeight = res.getDimensionPixelSize(R.dimen.trend_header_height);
					int duration = res.getInteger(R.integer.scale_anim_duration);
					// bannerview縮小処理
					Animation anime = new CollapseAnimation(trendArriHeader, maxHeight, 0, duration);
					anime.setAnimationListener(headerAnimationListener);
					trendArriHeader.clearAnimation();
					trendArriHeader.startAnimation(anime);
				}
			}
		}
	}

	/**
	 * Passes scroll positions straight to onScrolled.
	 */
	public void forwardScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		onScrolled(firstVisibleItem, visibleItemCount, totalItemCount);
	}

	/**
	 * Copies the current filter values into a FilterInfo and opens the filter screen with request
	 * code 1. When filterParams is null every field is "", and a missing key gives null.
	 */
	public void saveFilterInfo() {
		FilterInfo info = new FilterInfo();
		info.color = (filterParams != null) ? filterParams.get("color") : "";
		info.design = (filterParams != null) ? filterParams.get("design") : "";
		info.category = (filterParams != null) ? filterParams.get("category") : "";
		info.gel_type = (filterParams != null) ? filterParams.get("gel_type") : "";
		info.situation = (filterParams != null) ? filterParams.get("situation") : "";
		info.season = (filterParams != null) ? filterParams.get("season") : "";
		info.parts = (filterParams != null) ? filterParams.get("parts") : "";
		AppNavigator.getInstance(this).openFilter(1, info);
	}

	/**
	 * Used by pull-to-refresh, the reload button and account or locale changes. Removing latest
	 * and zeroing the paging counters makes the next request fetch the first page again, which
	 * first empties the table.
	 */
	public void reloadFromStart() {
		if (filterParams != null && filterParams.containsKey("latest")) {
			filterParams.remove("latest");
		}
		resetPaging();
		fetchNailPage();
	}

	/**
	 * Handles "naildata-change" broadcasts: "delete" and "update" act on the parcelable "nail"
	 * extra, while locale or account changes rebuild the adapter and reload. Other types, such as
	 * the load_complete this activity sends, are ignored.
	 */
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String saveType = intent.getStringExtra("type");
				Nail updateNail = null;
				updateNail = intent.getParcelableExtra("nail");
				if ("delete".equals(saveType)) {
					deleteNail(updateNail.id);
				} else if ("update".equals(saveType)) {
					updateNail(updateNail);
				} else if ("local_change".equals(saveType) || "account_change".equals(saveType)) {
					resetAdapter();
					reloadFromStart();
				}
			}
		}
	};

	/**
	 * Ends the header collapse by marking it settled, which allows showHeader to expand it again.
	 */
	private final Animation.AnimationListener headerAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			// 処理なし
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// 処理なし
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			synchronized (NewArrivalActivity.this) {
				headerAnimating = false;
			}
		}
	};

	@Override
	public void onScrolled(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		loadMoreIfNeeded(firstVisibleItem, visibleItemCount, totalItemCount);

		// 最下行到達時フッター表示
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			setLoadingFooter(true);
		} else {
			setLoadingFooter(false);
		}
	};

	@Override
	public void onScrollStopped() {
		scheduleFooterShow(1000);
	}

	@Override
	public void onScrollUp() {
		showFooter();
	}

	@Override
	public void onScrollDown() {
		hideFooter();
	}

	public void onFooterHidden() {
	}
	/**
	 * Posted by scheduleFooterShow and removed by hideFooter.
	 */
	private final Runnable showFooterRunnable = new Runnable() {
		@Override
		public void run() {
			showFooter();
		}
	};

	/**
	 * Fills the trend header from the first master table row of type "trend_show" in display order
	 * and hides the header when there is none. It does nothing while the header is already shown.
	 */
	public void showTrendHeader() {
		RelativeLayout trendHeader = (RelativeLayout) findViewById(R.id.trend_arrival_header);

		if (!trendHeader.isShown()) {

			isJapanese = LocaleUtil.isJapanese();
			Cursor cursor = getContentResolver().query(
					MasterTable.CONTENT_URI,
					new String[] { "_id", "code", "tag_type",
							"japanese", "english", "icon_ja", "icon_en"},
							"type = ?", new String[] {"trend_show"}, "display_order");
			int count = 0;
			if (cursor != null) {
				try {
						count = cursor.getCount();
						int idxTagType = cursor.getColumnIndex("tag_type");
						int idxCode = cursor.getColumnIndex("code");
						int idxTitle = cursor.getColumnIndex(isJapanese
							? "japanese" : "english");
						int idxIconUrl = cursor.getColumnIndex(isJapanese
							? "icon_ja" : "icon_en");

						while (cursor.moveToNext()) {
							title = cursor.getString(idxTitle);
							iconUrl = cursor.getString(idxIconUrl);
							tagType = cursor.getString(idxTagType);

							// Converts the raw tag type into the prefixed code passed to
							// openTrend; other values pass through unchanged.
							if (tagType.equals("color")) {
								tagType = "01_color";
							} else if (tagType.equals("design")) {
								tagType = "02_design";
							} else if (tagType.equals("category")) {
								tagType = "03_taste";
							}
							tagCode = cursor.getString(idxCode);
							// Only the first row is used; count still holds the total row count.
							break;
						}
					} finally {
					cursor.close();
				}
			}

			if (count > 0) {
				int visibleNo = View.VISIBLE;
				trendHeader.setVisibility(visibleNo);

				WebImageView img = (WebImageView)trendHeader.findViewById(R.id.trend_thumbnail);
				img.setImageUrl(iconUrl);

				Button button = (Button)trendHeader.findViewById(R.id.trend_button);
				button.setText(title);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Sends users without a linked account to login; onActivityResult code 100
						// handles the return.
						if (!socialManager.hasAccount()) {

							// 未ログインの場合
							AppNavigator.getInstance(NewArrivalActivity.this).openLogin();

						} else {
							AppNavigator.getInstance(NewArrivalActivity.this)
									.openTrend(title, tagType, tagCode);
						}
					}
				});
			} else {
				int visibilityNo = View.GONE;
				trendHeader.setVisibility(visibilityNo);
			}
		}
	}

	/**
	 * Every read and write of cached nails goes through this URI, so trend and normal screens keep
	 * separate tables.
	 */
	public Uri getNailUri() {
		return isTrendMode ?
				TrendNailContract.contentUri :
				TopNailContract.contentUri;
	}

	public String getNailIdColumn() {
		return "nail_id";
	}

	public String getCreatedAtColumn() {
		return "created_at";
	}

	/**
	 * Trend mode only: slides the banner footer back in when it is hidden and its view is visible.
	 * footerShowListener sets footerShown to true only when the animation ends.
	 */
	public void showFooter() {
		if(isTrendMode){
			synchronized(this) {
				if (!footerShown) {
					// bannerview表示処理
					RelativeLayout trendFooter = (RelativeLayout) findViewById(R.id.banner_footer);
	
					if (trendFooter.getVisibility() == View.VISIBLE) {
						Animation anime = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up_open);
						anime.setAnimationListener(footerShowListener);
						trendFooter.clearAnimation();
						trendFooter.startAnimation(anime);
					}
				}
			}
		}
	}

	/**
	 * Removing the pending reshow first means a scroll down cancels a show scheduled by
	 * onScrollStopped. The slide-out runs only while the footer counts as shown.
	 */
	public void hideFooter() {
		if(isTrendMode){
			synchronized(this) {
				// 実行前のRunnableを中止
				handler.removeCallbacks(showFooterRunnable);
	
				if (footerShown) {
					// bannerview非表示処理
					RelativeLayout trendFooter = (RelativeLayout) findViewById(R.id.banner_footer);
	
					if (trendFooter.getVisibility() == View.VISIBLE) {
						Animation anime = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up_close);
						anime.setAnimationListener(footerHideListener);
						trendFooter.clearAnimation();
						trendFooter.startAnimation(anime);
					}
				}
			}
		}
	}

	private final Animation.AnimationListener footerShowListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			// 処理なし
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// 処理なし
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			synchronized (NewArrivalActivity.this) {
				footerShown = true;
			}
		}
	};

	private final Animation.AnimationListener footerHideListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			// 処理なし
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// 処理なし
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			synchronized (NewArrivalActivity.this) {
				footerShown = false;
			}
		}
	};

	@Override
	public void onActionButtonClick(View view) {
		if (view.getId() == R.id.actionbar_back) {
			finish();
		} else if (view.equals(reloadButton)) {
			// 画面遷移なし
			reloadFromStart();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String selectedSocial;
		switch (requestCode) {
		case 100:
			// ソーシャル連携後
			// 連携したアカウントを取得
			selectedSocial = new AppPreferences(getApplicationContext()).getMainAccount();

			// A login dialog appears only when an account exists and the saved main account
			// matches the connected network: "TW" offers a Twitter follow (dialog 1) and "FB"
			// confirms Facebook (dialog 2).
			if (socialManager.hasAccount() && !TextUtils.isEmpty(selectedSocial)) {
				if (socialManager.isTwitterConnected() && selectedSocial.equals("TW")) {
					AnalyticsTracker.getInstance(this).trackScreen("action_login");
					AnalyticsTracker.getInstance(this)
							.trackEvent("Action", "LoginFinish", "TrendRegistViewController;twitter", 1);
					// ユーザからTwitterフォローしてもらえるようにする
					showDialog(1);

				} else if (socialManager.isFacebookConnected() && selectedSocial.equals("FB")) {
					AnalyticsTracker.getInstance(this).trackScreen("action_login");
					AnalyticsTracker.getInstance(this)
							.trackEvent("Action", "LoginFinish", "TrendRegistViewController;facebook", 1);
					// Facebookログイン完了ダイアログへ
					showDialog(2);
				}
			}
			break;
		case 104:
			if (data != null) {
				// Moves the selection back by one grid row from the position the detail screen
				// returns. For example, with 3 columns, position 10 becomes 7.
				int columnNum = gridView.getNumberOfColumns();
				int position = 1 * columnNum; // オフセット
				int movePosition = data.getIntExtra("position", 0);

				movePosition -= position;

				// The detail screen may have loaded more pages into the same table, so the paging
				// counters are copied back and the table is requeried into the new adapter.
				if (data.hasExtra("PAGE_INFO")) {
					resetAdapter();
					PagingInfo info = (PagingInfo) data.getExtras().getParcelable("PAGE_INFO");
					pagingInfo.autoUpdateOffset = info.autoUpdateOffset;
					pagingInfo.autoUpdateOffsetLimit = info.autoUpdateOffsetLimit;
					pagingInfo.updateOffset = info.updateOffset;
					pagingInfo.updateLatest = info.updateLatest;
					pagingInfo.endPage = info.endPage;
					// adapterにlist_itemセット
					Cursor cursor = getContentResolver().query(getNailUri(), null, null, null, getCreatedAtColumn() + " DESC");
					adapter.swapCursor(cursor);
				}
				gridView.setSelection(movePosition);
			}
			// blacklistネイル削除判定
			purgeLoadedNails();
			break;

		case 107:
			// A new filter clears the grid and paging, updates the title and analytics name,
			// rebuilds filterParams from the result and fetches the first page.
			if (data != null) {
				// フィルタが変更された時
				resetAdapter();
				resetPaging();
				if (!TextUtils.isEmpty(data.getStringExtra("label"))) {
					sectionTitle.setText(data.getStringExtra("label"));
					screenName = "SearchedNailViewController";
				} else {
					sectionTitle.setText(R.string.all); // 全て
					screenName = "AllNailViewController";
				}
				filterInfo = new FilterInfo();
				filterParams = MoreFilterActivity.loadFilterFromIntent(data, filterInfo);

				fetchNailPage();
			} else {
				// filterInfoだけは空にしておく
				filterInfo = new FilterInfo();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A non-empty "title" extra selects trend mode, which decides the layout, table, scroll
		// listener and analytics name for the whole activity.
		super.onCreate(savedInstanceState);

		socialManager = SocialConnections.getInstance(getApplicationContext());

		Intent intent = getIntent();
		title = intent.getStringExtra("title");

		filterInfo = new FilterInfo();

		// トレンド画面かどうかの判定
		if (!TextUtils.isEmpty(title)) {
			setContentView(R.layout.activity_trend_arrival);
			actionBar = (ActionBar) findViewById(R.id.actionbar);
			actionBar.setBackButtonEnabled(true);
			actionBar.setTitle(getString(R.string.trend_new)); // 新着
			actionBar.setActionButtonListener(this);
			reloadButton = actionBar.addIconButton(R.drawable.btn_reload);

			// フィルタ設定を読み込み
			filterParams = MoreFilterActivity.applyIntentToFilter(intent,
					filterInfo);

			screenName = "TrendAllNailViewController";
			isTrendMode = true;
		} else {
			setContentView(R.layout.activity_arrival);

			screenName = "AllNailViewController";
			isTrendMode = false;
		}

		// Registered for the activity's lifetime; onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("naildata-change"));

		userSettings = new AppPreferences(getApplicationContext());

		sectionTitle = (TextView) findViewById(R.id.section);

		if(isTrendMode && !TextUtils.isEmpty(title)) {
			sectionTitle.setText(title);
		}

		footerLayout = (RelativeLayout) findViewById(R.id.arrival_footer);
		updateTextLayout = (LinearLayout) findViewById(R.id.update_text);

		pullToRefreshGrid = (PullToRefreshGridView) findViewById(android.R.id.list);
		pullToRefreshGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				reloadFromStart();
			}
		});

		gridView = (BetterGridView) pullToRefreshGrid.getRefreshableView();
		gridView.setOnItemClickListener(this);

		// Trend mode drives the banner footer through ListScrollListener callbacks, while the
		// normal screen hands scrolling to the parent activity's tab auto-hide listener.
		if (isTrendMode) {
			ListScrollListener.attach(gridView, new ListScrollListener(this));
		} else {
			HomeActivity.TabAutoHideListener.attach(gridView, new HomeActivity.TabAutoHideListener(getParent()));
		}

		refreshFooterHelper = new ListLoadingHelper(this);
		refreshFooterHelper.init(gridView.getId());
		// The adapter and pagingInfo must exist before fetchNailPage, because deliverResult writes
		// to both.
		resetAdapter();
		pagingInfo = new PagingInfo();
		resetPaging();
		pagingInfo.loading = 0;

		fetchNailPage();

		if(isTrendMode) {
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		AlertDialog dialog;
		switch (id) {
		case 0:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.network_error)
					.setMessage(R.string.network_error_message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							removeDialog(id);
						}
					}).create();
			break;
		case 1:
			// The positive button shows the cancel label and only clears login state. The negative
			// button shows the ok label and starts followTwitterAccount.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.login_complete_dialog_title)
					.setMessage(R.string.tw_login_complete_dialog_message)
					.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// ログイン情報クリア
							AppNavigator.getInstance(NewArrivalActivity.this).clearLoginState();
							removeDialog(id);
						}
					}).setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// twitterフォロー
							followTwitterAccount();
							removeDialog(id);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// ログイン情報クリア
							AppNavigator.getInstance(NewArrivalActivity.this).clearLoginState();
							removeDialog(id);
						}
					}).create();
			break;

		case 2:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.login_complete_dialog_title)
					.setMessage(R.string.fb_login_complete_dialog_message)
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// ログイン情報クリア
									AppNavigator.getInstance(
											NewArrivalActivity.this)
											.clearLoginState();
									removeDialog(id);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// ログイン情報クリア
							AppNavigator.getInstance(NewArrivalActivity.this)
									.clearLoginState();
							removeDialog(id);
						}
					}).create();
			break;

		default:
			throw new IllegalArgumentException();
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		// Cursor解放
		adapter.changeCursor(null);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (adapter != null) {
			Cursor cursor = getContentResolver().query(getNailUri(), null, null, null, getCreatedAtColumn() + " DESC");
			if (cursor != null && cursor.getCount() > 0) {
				Date date = new Date(); // 現在時刻の取得。
				SimpleDateFormat formatDate = new SimpleDateFormat("yyyy MM/dd HH:mm:ss");
				String dateStr = formatDate.format(date.getTime());
				pagingInfo.goDetailTime = dateStr;
				AppNavigator.getInstance(this).openDetail(getNailUri(), position, pagingInfo, filterInfo);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the current screen name each time the activity comes to the front. On the normal
		// screen it also rebuilds the trend header if it is hidden.
		AnalyticsTracker.getInstance(getApplicationContext()).trackScreen(screenName);
		// トレンド画面以外ではトレンドヘッダーを表示
		if(!isTrendMode) {
			showTrendHeader();
		}
	}

}
