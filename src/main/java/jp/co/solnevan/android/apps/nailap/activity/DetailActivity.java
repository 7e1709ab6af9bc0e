/*
 * Shows nails one at a time in a flipper of three views. The user can like, comment on, report,
 * share, delete or unbookmark the shown nail, and more nails are paged in from the server as the
 * user flicks. The list comes either from one of four content providers named by the intent's data
 * URI or from a parcelable list extra. On leaving, a provider-backed list is written back to its
 * provider together with the paging state, so the caller can resume from it. Three layout ids in
 * flickIds form a ring of left, center and right views: showNail fills one of them by data index,
 * and the flick callbacks rotate the ring. Network calls go through ApiRequestFactory, and their
 * callbacks check isFinishing before touching views; dialogs are built by id in onCreateDialog and
 * removed after use, so each is rebuilt the next time it is shown.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.geniee.gnadsdk.banner.GNAdSize;
import jp.co.geniee.gnadsdk.banner.GNAdView;
import jp.co.geniee.gnadsdk.banner.GNTouchType;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.AppNavigator;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.preferences.DateFormatter;
import jp.co.solnevan.android.apps.nailap.preferences.ImageFileHelper;
import jp.co.solnevan.android.apps.nailap.preferences.LocaleUtil;
import jp.co.solnevan.android.apps.nailap.preferences.NamedPreferences;
import jp.co.solnevan.android.apps.nailap.model.Comment;
import jp.co.solnevan.android.apps.nailap.model.CuteUploadInfo;
import jp.co.solnevan.android.apps.nailap.model.FilterInfo;
import jp.co.solnevan.android.apps.nailap.model.Nail;
import jp.co.solnevan.android.apps.nailap.model.PagingInfo;
import jp.co.solnevan.android.apps.nailap.network.ApiRequestFactory;
import jp.co.solnevan.android.apps.nailap.network.HttpRequestTask;
import jp.co.solnevan.android.apps.nailap.provider.BlacklistNailColumns;
import jp.co.solnevan.android.apps.nailap.provider.BookmarkNailTable;
import jp.co.solnevan.android.apps.nailap.provider.MasterTable;
import jp.co.solnevan.android.apps.nailap.provider.PageNailTable;
import jp.co.solnevan.android.apps.nailap.provider.TopNailContract;
import jp.co.solnevan.android.apps.nailap.provider.TrendNailContract;
import jp.co.solnevan.android.apps.nailap.social.SocialConnections;
import jp.co.solnevan.android.apps.nailap.ui.ActionBar;
import jp.co.solnevan.android.apps.nailap.ui.BetterActivity;
import jp.co.solnevan.android.apps.nailap.ui.FlickViewFlipper;
import jp.co.solnevan.android.apps.nailap.ui.MenuPopupWindow;
import jp.co.solnevan.android.apps.nailap.ui.PressTintTouchListener;
import jp.co.solnevan.android.apps.nailap.ui.WebImageView;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.social.ApiException;
import org.springframework.social.facebook.api.Facebook;
import org.springframework.social.facebook.api.FacebookLink;
import org.springframework.social.twitter.api.Twitter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;

import calvizo.core.net.DisplayUtils;
import calvizo.core.net.InstallationId;

/**
 * Activity that handles its own view clicks, action bar buttons and flick callbacks. The fields
 * declared further down hold the nail list, the paging state and the per-user preference stores
 * that all of these handlers share.
 */
public final class DetailActivity extends BetterActivity 
	implements View.OnClickListener, ActionBar.OnActionButtonClickListener, FlickViewFlipper.OnFlickEventListener {
	public static String trim(String string) {
		char[] val = string.toCharArray();
		int st = 0;
		int len = string.length();

		// Skips leading characters at or below a space, control characters included, or equal to
		// 0x3000. The st < len guard makes an all-blank string end with st equal to len, which
		// gives an empty result.
		while ((st < len) && ((val[st] <= ' ') || (val[st] == 0x3000))) {
			st++;
		}
		while ((st < len) && ((val[len - 1] <= ' ') || (val[len - 1] == 0x3000))) {
			len--;
		}
		// 0x3000 = 全角スペース
		return ((st > 0) || (len < string.length())) ?
				string.substring(st, len) : string;
	}

	/**
	 * Turns a code into a display label, first through the option table and otherwise through the
	 * tag table under defaultTypeName. Index 0 is the null "none" entry, so only index 1 and up
	 * count as a hit. Example: codes [null, "01", "02"] with value "02" return labels.get(2).
	 */
	private String lookupOption(OptionTable option, String value, String defaultTypeName) {
		final int index = option.codes.indexOf(value);
        if (index > 0) {
        	return option.labels.get(index);
        } else {
        	return lookupTag(defaultTypeName, value); 
        }
	}
	
	/**
	 * Joins the labels of six nail attributes, each followed by ", ", and skips any attribute that
	 * resolves to an empty label. Example: a color label "Red" and a design label "French", with
	 * nothing else set, give "Red, French, ". setTagText later removes the final separator.
	 */
	private String buildTagText(final Nail nail) {
		final StringBuffer buf = new StringBuffer();
		String colorName, designName, tasteName;
		String typeName, seasonName, partsName;
		
        //色（01_color）
        colorName = lookupOption(colorOptions, nail.color, "01_color");
        if (!TextUtils.isEmpty(colorName)) {
        	buf.append(colorName);
        	buf.append(", ");
        }

        //種類（02_design）
        designName = lookupOption(designOptions, nail.design, "02_design");
        if (!TextUtils.isEmpty(designName)) {
        	buf.append(designName);
        	buf.append(", ");
        }

        //テイスト（03_taste）
        tasteName = lookupOption(tasteOptions, nail.category, "03_taste");
        if (!TextUtils.isEmpty(tasteName)) {
        	buf.append(tasteName);
        	buf.append(", ");
        }

        //ジェルタイプ（gel_type）
        typeName = lookupOption(gelOptions, nail.gel_type, "gel_type");
        if (!TextUtils.isEmpty(typeName)) {
        	buf.append(typeName);
        	buf.append(", ");
        }

        //Season（season）
        seasonName = lookupOption(seasonOptions, nail.season, "season");
        if (!TextUtils.isEmpty(seasonName)) {
        	buf.append(seasonName);
        	buf.append(", ");
        }

        //ネイルパーツ（parts）
        partsName = lookupOption(partsOptions, nail.parts, "parts");
        if (!TextUtils.isEmpty(partsName)) {
        	buf.append(partsName);
        	buf.append(", ");
        }
		return buf.toString();
	}
	
	/**
	 * Takes at most count nails from the fetched page, then drops every nail whose id is in the
	 * locally stored blacklist. Example: 90 fetched, count 40 and one blacklisted id give 39
	 * nails. A null array gives an empty list.
	 */
	private ArrayList<Nail> mergeNewNails(final Nail[] nailArray, int count) {
		ArrayList<Nail> newNails = new ArrayList<Nail>();
		if (nailArray != null) {
			// A count below the array length means loadFilteredNails cut the page at its 990 cap,
			// so only the first count entries are copied.
			if (count < nailArray.length) {
				final Nail[] newArray = new Nail[count];
				System.arraycopy(nailArray, 0, newArray, 0, count);
				Collections.addAll(newNails, newArray);
			} else {
				Collections.addAll(newNails, nailArray);
			}
			ArrayList<Nail> blackList = new ArrayList<Nail>();
			// Reads the whole blacklist table on each call. The sort order has no effect here,
			// because only membership by id is tested.
			Cursor cursor = getContentResolver().query(BlacklistNailColumns.BLACKLIST_URI, null, null, null, "created_at DESC");
			if (cursor != null) {
				try {
					Collections.addAll(blackList, BlacklistNailColumns.fromCursorList(cursor));
				} finally {
					cursor.close();
				}
			}
			if (blackList != null && !blackList.isEmpty() && newNails != null) {
				// ブラックリストに含まれる ID のネイルを除外する
				for (Iterator<Nail> it = newNails.iterator(); it.hasNext();) {
					String id = it.next().id;
					for (Nail black : blackList) {
						if (id.equals(black.id)) {
							// Removing through the iterator lets the list shrink while it is being
							// walked. The break stops at the first matching blacklist entry.
							it.remove();
							break;
						}
					}
				}
			}
		}
		return newNails;
	}
	
	/**
	 * Gives the flipper the starting data index and the item count, then shows child 1. Child 1 is
	 * the center of the three views, matching flickIds[1], which holds the current nail.
	 */
	private void setupFlipper(final int initialPos, final int nailCount) {
        flipper = (FlickViewFlipper)findViewById(R.id.flipper);
        flipper.setItemPos(initialPos, nailCount);
        flipper.setDisplayedChild(1);
		flipper.setFlickEventListener(this);
	}
	
    /**
     * Fetches the comment list for one nail. If the activity is still alive, it fills the list in
     * the given layout and sets the count to the number of comments returned. A failed response,
     * or one with no body, shows the network error dialog instead.
     */
    private void loadComments(final int layout, final String nailId){
    	final LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
    	map.put("id", nailId);
        new ApiRequestFactory(this)
        	.newGetRequestWithParams("/comment/list", map, Comment[].class)
        	.setCallback(new HttpRequestTask.ResponseCallback<Comment[]>() {
				public void deliverResult(ResponseEntity<Comment[]> entity) {
					if (!isFinishing()) {
						if (entity == null || entity.getStatusCode() != HttpStatus.OK || entity.getBody() == null) {
				        	showDialog(DIALOG_REQUEST_ERROR);
						} else {
							// showComments fills the list only if the layout still shows nailId,
							// because flicks reuse the three layouts for other nails.
							showComments(entity.getBody(), nailId, layout);
							updateCommentView(layout, nailId, entity.getBody().length);
						}
					}
				}
			})
			.execute();
    }
    
    /**
     * Paints the like count and like state into one of the three layouts. A nail whose id is in
     * likeStore is drawn as already liked: its button is disabled and loses its click listener, so
     * it cannot be liked again from this view.
     */
    private void updateCuteView(final int pos, final String nailId, final int cute){
        RelativeLayout layout = (RelativeLayout)findViewById(pos);
        
        final boolean alreadyCute = likeStore.hasValue(nailId);
        final TextView cuteCountText = (TextView)layout.findViewById(R.id.cute_count);
        final int color = (alreadyCute) ?
        		getResources().getColor(R.color.text_active_alpha_color) :
        		getResources().getColor(R.color.text_count_color);   

        cuteCountText.setText(String.valueOf(cute));
        cuteCountText.setTextColor(color);
        
        final TextView cuteText = (TextView)layout.findViewById(R.id.cute_text);
        cuteText.setTextColor(color);
        
        final ImageView cuteIcon = (ImageView)layout.findViewById(R.id.cute_icon);
        // Alpha uses a 0 to 255 scale: 178 is about 70 percent opacity for the icon, and the 128
        // below is about 50 percent for the disabled button.
        cuteIcon.setAlpha((alreadyCute) ? 178 : 255);

		ImageView cuteButton = (ImageView)layout.findViewById(R.id.cute_button);
        cuteButton.setEnabled(!alreadyCute);
        cuteButton.setOnClickListener((alreadyCute) ? null : this);
        cuteButton.setAlpha((alreadyCute) ? 128 : 255);
    }
    
    /**
     * Posts a comment. On success it records the nail in commentStore, redraws the comment list
     * and count, optionally cross-posts to linked social accounts in the background, then shows
     * the completion dialog. The progress dialog shown here is dismissed at the end of the
     * callback.
     */
    private void postComment(final int layout, final String comment, final String nailId) {
        final MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
        map.add("id", nailId);
        map.add("message", comment);

    	showDefaultProgress();
        new ApiRequestFactory(this)
            .newPostRequest("/comment/post", map, Comment[].class)
            .setCallback(new HttpRequestTask.ResponseCallback<Comment[]>() {
				public void deliverResult(ResponseEntity<Comment[]> entity) {
		        	if (!isFinishing()) {
		            	if (entity == null || entity.getStatusCode() != HttpStatus.OK || entity.getBody() == null) {
				        	showDialog(DIALOG_REQUEST_ERROR);
		            	} else {
		            		// Appending only when the id is absent keeps each nail id in the
		            		// commented list once; updateCommentView uses that list to pick its
		            		// highlight color.
		            		if (!commentStore.hasValue(nailId)) {
		            			commentStore.appendString("commentlist", nailId);
		            		}
			                showComments(entity.getBody(), nailId, layout);
			                // The count is taken from the nail at the current position and
			                // incremented in memory; it is not read back from the server.
			                updateCommentView(layout, currentNail().id, ++currentNail().comment_count);
			                //コメント投稿設定が有効な場合のみ SNS に投稿する
			                if (userSession.isUserCommentPost() || userSession.isUserCommentPostFacebook()) {
    							// The Spring Social calls block on the network, so they run off
    							// the main thread. Their outcome is ignored, and the completion
    							// dialog below does not wait for them.
    							new AsyncTask<Void, Void, Void>() {
    						    	@SuppressWarnings("deprecation")
									@Override
    						    	protected Void doInBackground(Void... params) {
    						    		SocialConnections socialManager = SocialConnections.getInstance(getApplicationContext());
    		            				final String prefix = ".@" + currentNail().twitter_name + " ";
    		    			        	final String unescaped = comment;
    								    final String NAIL_URI = "http://" + ApiRequestFactory.getServerHost(getApplicationContext()) + "/" + currentNail().id;
    	            					final String postfix = NAIL_URI;
    	            	            	final String twName = userSession.getTwitterUserName();
    	            	            	final String fbName = userSession.getFacebookUserName();
    	            	            	
    									final StringBuffer buf = new StringBuffer();
    									buf.append(prefix);
    									buf.append(unescaped);
    									buf.append(' ').append(postfix).append(' ').append("#nailap");
    									 
    								    // Tweets only when Twitter is connected, a Twitter user
    								    // name is stored and the Twitter comment-post setting is
    								    // on. API and transport errors are swallowed, and the
    								    // screen event is tracked either way.
    								    if (socialManager.isTwitterConnected() && !TextUtils.isEmpty(twName) && userSession.isUserCommentPost()) {
    						            	try {
    						                	Twitter twitter = socialManager.getTwitterApi();
    											twitter.timelineOperations().updateStatus(buf.toString());
    									    } catch (ApiException e) {
    									    } catch (RestClientException e) {
    						            	}
    								    	AnalyticsTracker.getInstance(getApplicationContext()).trackScreen("action_tweet_comment");
    								    }
    								    // Facebook gets the comment followed by the nail link as
    								    // the message, plus the same link as an attachment. Errors
    								    // are swallowed as in the Twitter branch.
    								    if (socialManager.isFacebookConnected() && !TextUtils.isEmpty(fbName) && userSession.isUserCommentPostFacebook()) {
    								    	try {
    								    		StringBuffer commentBuf = new StringBuffer();
    								    		commentBuf.append(unescaped).append(' ').append(NAIL_URI);
    								            FacebookLink link_c = new FacebookLink(NAIL_URI, null, "www.photo-app.example", fbName + "'s nail photo on nailap");
    								            Facebook facebook_c = (Facebook)socialManager.getFacebookConnection().getApi();
    								            facebook_c.feedOperations().postLink(commentBuf.toString(), link_c);
        							    	} catch (ApiException e) {
        									} catch (RestClientException e) {
        									}
    								    }
    						            return null;
    						    	}
    							}.execute();
			                }
                        	showDialog(DIALOG_COMMENT_COMPLETE);
		            	}
		            }
	            	dismissProgress();
		        }
            })
			.execute();
    }
    
    /**
     * Sends a like for the nail. On an OK status it replaces the local liked list with the
     * server's full list and redraws the layout, so likeStore mirrors the server. It then picks
     * the next dialog: completion for a like that came through login, a follow prompt for someone
     * else's nail whose owner is not yet followed, or completion for the user's own nail or an
     * owner already followed.
     */
    private void postCute(final int layout, final Nail nail) {
    	final MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
    	map.add("id", nail.id);
    	map.add("good_type", "01");
    	map.add("bookmark_type", "11");
    	
    	showDefaultProgress();
        new ApiRequestFactory(this)
            .newPostRequest("/good", map, CuteUploadInfo.class)
            .setCallback(new HttpRequestTask.ResponseCallback<CuteUploadInfo>() {
				public void deliverResult(ResponseEntity<CuteUploadInfo> entity) {
		        	if (!isFinishing()) {
		            	if (entity == null || entity.getStatusCode() != HttpStatus.OK || entity.getBody() == null) {
				        	showDialog(DIALOG_REQUEST_ERROR);
		            	} else {
		            		final CuteUploadInfo info = entity.getBody();
		            		// A body whose status is not "OK" is handled like a failed HTTP
		            		// response.
		            		if (info.status.equals("OK")) {
				            	// Clearing before putStrings keeps ids the server no longer lists
				            	// from staying behind.
				            	likeStore.clear2();
				            	likeStore.putStrings("naillist", info.good_nail_list);
				            	updateCuteView(layout, nail.id, ++currentNail().like_count);
				            	if (cuteRequested) {
				            		showDialog(DIALOG_COMPLETE);
				            	} else {
					                // Nails that have a user id are checked by that id against the
					                // user's own id and userFollowStore. Nails without one fall
					                // back to the Twitter name and followStore.
					                if (!TextUtils.isEmpty(nail.user_id)) {
						                if (!nail.user_id.equals(userSession.getNailapUserId()) &&
				                			!userFollowStore.hasValue(nail.user_id)) {
						                	// With the follow prompt turned off, nothing at all is
						                	// shown for an owner who is not yet followed.
						                	if (userSession.isCheckFollow()) {
						                		showDialog(DIALOG_FOLLOW);
						                	}
						                } else {
					                    	showDialog(DIALOG_COMPLETE);	
					                    }
					                } else {
						                if (!nail.twitter_name.equals(userSession.getTwitterUserName()) &&
				                			!followStore.hasValue(nail.twitter_name)) {
						                	if (userSession.isCheckFollow()) {
						                		showDialog(DIALOG_FOLLOW);
						                	}
						                } else {
					                    	showDialog(DIALOG_COMPLETE);	
					                    }
					                }
				            	}
		            		} else {
					        	showDialog(DIALOG_REQUEST_ERROR);
		            		}
		            	}
		            	dismissProgress();
		            }
		        }
            })
			.execute();
    }

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog. Each must be unique, and
	 * an id that the switch does not handle throws IllegalArgumentException.
	 */
	private static final int DIALOG_REQUEST_ERROR     = 0;
	private static final int DIALOG_COMPLETE          = 1;
	private static final int DIALOG_COMMENT_COMPLETE  = 2;
	private static final int DIALOG_ADD_REPORT        = 3;
	private static final int DIALOG_MAIL_IMAGE_ERROR  = 4;
	private static final int DIALOG_MAIL_SDCARD_ERROR = 5;
	private static final int DIALOG_DELETE = 6;
	private static final int DIALOG_FOLLOW = 7;
	private static final int DIALOG_TWITTER_LOGIN_COMPLETE = 8;
	private static final int DIALOG_CUTEDELETE = 9;
	private static final int DIALOG_COMMENT_OVERFLOW = 10;
	private static final int DIALOG_VIOLATION = 11;
	private static final int DIALOG_COMMENT = 12;
	private static final int DIALOG_FACEBOOK_LOGIN_COMPLETE = 13;

	/**
	 * Turns a double tap on a photo into zoomImage. onTouch returns false, so the touch event is
	 * not consumed and still reaches the view's own handling.
	 */
	private final class DoubleTapListener implements View.OnTouchListener {
		final GestureDetector gestureDetector;

		public DoubleTapListener(final WebImageView imageView) {
			this.gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					zoomImage();
					return true;
				}
			});
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			gestureDetector.onTouchEvent(event);
			return false;
		}	
	}
	
	/**
	 * Listens for the local "naildata-change" broadcast. A "load_complete" whose "time" extra
	 * equals pagingInfo.goDetailTime clears the loading flag and may start the next page; any
	 * other stamp is ignored.
	 */
	private final BroadcastReceiver naildataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
	        	final String type = intent.getStringExtra("type");
	        	if ("load_complete".equals(type)) {
					final String result = intent.getStringExtra("time");
					// An empty goDetailTime makes every broadcast return here, so the loading flag
					// is only cleared by a matching stamp.
					if (TextUtils.isEmpty(pagingInfo.goDetailTime) || !result.equals(pagingInfo.goDetailTime)) {
						return;
					}
					pagingInfo.loading = 0;
					maybeLoadMore();
				}
			}
		}
	};
	
	/**
	 * Shows a spinner with the given message, or a custom dialog with no message when message is
	 * null. Each kind is created on first use and reused until dismissProgress clears it. Both
	 * methods synchronize on the activity.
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
					loadingDialog = new Dialog(this, R.style.Theme_CustomProgressDialog);
				    loadingDialog.setContentView(R.layout.custom_progress);
				    loadingDialog.setCancelable(false);
				    loadingDialog.setCanceledOnTouchOutside(false);
				}
				loadingDialog.show();
			}
		}
	}
	
	/**
	 * Walks a view tree depth first. It drops image drawables and stops, detaches and destroys any
	 * WebView, so that after onDestroy the views no longer hold bitmaps or web content.
	 */
	private void releaseView(final View view) {
		// ImageButton extends ImageView, so either branch clears the drawable. The ViewGroup check
		// is separate, so a container that is also one of these types still has its children
		// walked.
		if (view instanceof ImageButton) {
			((ImageButton)view).setImageDrawable(null);
		} else if (view instanceof ImageView) {
			((ImageView)view).setImageDrawable(null);
		} else if (view instanceof WebView) {
			((WebView)view).stopLoading();
			((WebView)view).setWebChromeClient(null);
			((WebView)view).setWebViewClient(null);
			unregisterForContextMenu(view);
			((WebView)view).destroy();
		}
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup)view;
			for (int i = 0, n = group.getChildCount(); i < n; ++i) {
				releaseView(group.getChildAt(i));
			}
		}
	}
	
	/**
	 * Pager that holds the three reused detail layouts. Its data position is what the flick
	 * callbacks and loaders copy into position.
	 */
	private FlickViewFlipper flipper;
	private ActionBar actionBar;
	/**
	 * Built on first use and rebuilt only when the shown nail's ownership changes, because
	 * ownership decides which items the menu lists.
	 */
	private MenuPopupWindow popupMenu;
	private Button optionButton;
	/**
	 * Character counter of the comment dialog. It is created again each time that dialog is built
	 * and is updated by updateCommentLimit.
	 */
	private TextView commentLimitView;

	/**
	 * Analytics screen name chosen in onCreate from the type. It is also the label of every action
	 * event.
	 */
	private String screenName;
	private ProgressDialog progressDialog;
	private Dialog loadingDialog;
	private GNAdView adView;
	
	private SocialConnections socialManager;
	private DateFormatter dateFormatter;
	private AppPreferences userSession;
	/**
	 * Local id lists. likeStore holds liked nail ids, commentStore commented nail ids, followStore
	 * followed names and userFollowStore followed user ids. They drive the highlight colors and
	 * the follow prompt.
	 */
	private NamedPreferences likeStore;
	private NamedPreferences commentStore;
	private NamedPreferences followStore;
	private NamedPreferences userFollowStore;

	/**
	 * Lookup tables built in onCreate. Labels come from the japanese or the english column
	 * depending on isJapanese, so the tables must be built after that flag is set.
	 */
	private TagTable tagTable;
	private OptionTable colorOptions;
	private OptionTable designOptions;
	private OptionTable tasteOptions;
	
	/**
	 * Taken from the locale once and carried through the saved instance state, which keeps the
	 * label language the same when the activity is recreated.
	 */
	private boolean isJapanese;

	private OptionTable situationOptions;
	private OptionTable gelOptions;
	private OptionTable seasonOptions;
	private OptionTable partsOptions;
	
	/**
	 * Layout ids of the left, center and right views. The flick callbacks reorder them in place,
	 * so index 1 always names the layout that shows position.
	 */
	private final int[] flickIds = new int[] { R.id.flickleft, R.id.flickcenter, R.id.flickright };
	/**
	 * Cached nails.size(). It is refreshed whenever a page is appended, and showNail uses it for
	 * wrap-around.
	 */
	private int nailCount;
	/**
	 * Data index in nails of the center nail. It starts from the "POS" extra.
	 */
	private int position = 0;

	private ArrayList<Nail> nails;
	/**
	 * Provider URI the list was read from, or null when the list arrived as a parcelable extra.
	 * loadMore also chooses its loader by this URI.
	 */
	private Uri dataUri;
	
	private String type;
	/**
	 * True when nails came from a provider; finishWithResult then rewrites that provider's table.
	 */
	private boolean isProviderBacked;
	/**
	 * Shared paging state. endPage 1 stops further loads and loading 1 marks a request in flight.
	 * autoUpdateOffset is the index that triggers the next load, autoUpdateOffsetLimit is the
	 * running total checked against the 990 cap, and updateOffset is the offset sent to the
	 * server.
	 */
	private PagingInfo pagingInfo;
	private FilterInfo filterInfo;

	private String userId;
	private String userAccount;
	
	/**
	 * Whether the current nail belongs to the signed-in user, as of the last time the popup menu
	 * was shown.
	 */
	private boolean isOwnNail = false;
	/**
	 * Over-long comment text, kept between the overflow dialog and the comment dialog it reopens.
	 */
	private String pendingComment;
	
	/**
	 * Set when a like is tapped while signed out. After login it makes afterLogin post the like,
	 * and it makes the completion dialog go on to the "mypage" page.
	 */
	private boolean cuteRequested = false;
	/**
	 * Blocks repeated profile navigation from quick taps; onResume clears it.
	 */
	private boolean profileClicked = false;
	
	/**
	 * Builds the lookup tables and stores, registers the paging receiver and loads the nail list.
	 * If the list is empty the activity finishes at once. Otherwise it fills the three views
	 * around position and sets up the action bar and the banner.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// isJapanese has to be set before the tables below load, because they choose their label
		// column by it.
		if (savedInstanceState != null) {
			isJapanese = savedInstanceState.getBoolean("isJapanese");
        } else {
        	isJapanese = LocaleUtil.isJapanese();
        }
		tagTable = new TagTable();
		tagTable.loadTags();
				
		colorOptions = new OptionTable();
		colorOptions.loadOptions("01_color");

		designOptions = new OptionTable();
		designOptions.loadOptions("02_design");

		tasteOptions = new OptionTable();
		tasteOptions.loadOptions("03_taste");

		situationOptions = new OptionTable();
		situationOptions.loadOptions("situation");

		gelOptions = new OptionTable();
		gelOptions.loadOptions("gel_type");

		seasonOptions = new OptionTable();
		seasonOptions.loadOptions("season");

		partsOptions = new OptionTable();
		partsOptions.loadOptions("parts");
		
    	socialManager = SocialConnections.getInstance(getApplicationContext());
    	dateFormatter = new DateFormatter(getApplicationContext());
		userSession = new AppPreferences(this);
		likeStore = new NamedPreferences(this, "naillist");
		commentStore = new NamedPreferences(this, "commentlist");
		followStore = new NamedPreferences(this, "followlist");
		userFollowStore = new NamedPreferences(this, "user_followlist");
		
        // Paired with the unregister call in onDestroy.
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(naildataReceiver, new IntentFilter("naildata-change"));

		setContentView(R.layout.activity_detail);
		
		// Data from Intent
		final Intent intent = getIntent();
		Bundle args = intent.getExtras();
		type = intent.getStringExtra("TYPE");

		dataUri = intent.getData();
		position = intent.getIntExtra("POS", 0);
		// A data URI selects one of four provider tables. Each is read newest first, except
		// bookmarks, which use the provider's default order. Any other URI leaves the list empty,
		// and the empty check below then finishes the activity.
		if (dataUri != null) {
			nails = new ArrayList<Nail>();
			if (TopNailContract.contentUri.equals(dataUri)) {
				Cursor c = getContentResolver().query(dataUri, null, null, null, 
						"created_at DESC");
				if (c != null) {
					try {
						Collections.addAll(nails, TopNailContract.fromCursorToArray(c));
					} finally {
						c.close();
					}
				}
			} else if (PageNailTable.CONTENT_URI.equals(dataUri)) {
				Cursor c = getContentResolver().query(dataUri, null, null, null, 
						"created_at DESC");
				if (c != null) {
					try {
						Collections.addAll(nails, PageNailTable.fromCursorList(c));
					} finally {
						c.close();
					}
				}
			} else if (TrendNailContract.contentUri.equals(dataUri)) {
				Cursor c = getContentResolver().query(dataUri, null, null, null, 
						"created_at DESC");
				if (c != null) {
					try {
						Collections.addAll(nails, TrendNailContract.fromCursorToArray(c));
					} finally {
						c.close();
					}
				}
			} else if (BookmarkNailTable.CONTENT_URI.equals(dataUri)) {
				Cursor c = getContentResolver().query(dataUri, null, null, null, null);
				if (c != null) {
					try {
						Collections.addAll(nails, BookmarkNailTable.fromCursorList(c));
					} finally {
						c.close();
					}
				}
			}
			isProviderBacked = true;
		} else {
			// Without a data URI, the list has to arrive in the "LIST" extra.
			nails = args.getParcelableArrayList("LIST");
			isProviderBacked = false;
		}
		if (intent.hasExtra("PAGE_INFO")) {
			pagingInfo = (PagingInfo)args.getParcelable("PAGE_INFO");
			// オフセットが未設定の場合は追加読み込みを行わない
			if (pagingInfo.autoUpdateOffset == 0 || pagingInfo.updateOffset == 0) {
				pagingInfo.endPage = 1;
			}
		} else {
        	// Without paging info the list is treated as complete, so maybeLoadMore never starts a
        	// load.
        	pagingInfo = new PagingInfo();
        	pagingInfo.endPage = 1;
			pagingInfo.loading = 0;
		}
		userId = intent.getStringExtra("USER_ID");
		userAccount = intent.getStringExtra("USER_ACCOUNT");
		if (intent.hasExtra("FILTER")) {
			filterInfo = (FilterInfo)args.getParcelable("FILTER");
		} else {
			filterInfo = new FilterInfo();
		}
		// Runs before nailCount is set. It reads only the paging state and position; a request it
		// starts appends to nails when it returns.
		maybeLoadMore();

		nailCount = nails.size();
		// An empty list finishes the activity before any view or the action bar is touched.
		if (nailCount <= 0) {
			finishWithResult();
		} else {
	        setupFlipper(position, nailCount);
	
	        // Fills left, center and right with position - 1, position and position + 1. showNail
	        // wraps out-of-range indexes around to the other end of the list.
	        showNail(flickIds[0], position - 1);
	        showNail(flickIds[1], position);
	        showNail(flickIds[2], position + 1);
	        
	        actionBar = (ActionBar)findViewById(R.id.actionbar);
	        
	        actionBar.setBackButtonEnabled(true);
	        
	        // "normal" gets the options menu and the like, comment and tag views. Any other type
	        // is shown with the cute title and a remove button in place of those views.
	        if ("normal".equals(type)) {
	        	screenName = "NailDetailViewController";
	            actionBar.setTitle(getTitle());
	            optionButton = actionBar.addTextButton(getString(R.string.option));
	        } else {
	        	screenName = "BookNailDetailViewController";
	            actionBar.setTitle(getString(R.string.cute));
	        }
	        actionBar.setActionButtonListener(this);
			setupBanner();
		}
	}
	
    /**
     * Banner container. The ad view is added once, then onPause, onResume and onDestroy control
     * it.
     */
    LinearLayout bannerLayout;
    private void setupBanner() {
        bannerLayout = (LinearLayout) findViewById(R.id.banner_layout);
        // The null check keeps a second call from adding another ad view.
        if (adView == null) {
            adView = new GNAdView(this, GNAdSize.W320H50, GNTouchType.TAP);
            adView.setAppId("YOUR_GENIEE_APP_ID");  //アプリID
            adView.setGeoLocationEnable(false);     //位置情報計測・送信をするかしないか
            adView.setLogPriority(Integer.MAX_VALUE);       //logcat表示レベル
            bannerLayout.addView(adView);
        }
    }

	/**
	 * Unregisters the receiver, then frees the ad view and all three detail layouts before the
	 * base class tears down.
	 */
	@Override
	protected void onDestroy() {
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.unregisterReceiver(naildataReceiver);
        
		if (adView != null) {
			adView.clearAdView();
			releaseView(adView);
		}
		// flickIds may be in any rotation at this point, but it always holds the same three ids,
		// so every layout is released.
		for (int step = 0; step < flickIds.length; ++step) {
			releaseView(findViewById(flickIds[step]));
		}
		
		super.onDestroy();
	}

	/**
	 * Only the language flag is saved; the list and position are rebuilt from the intent in
	 * onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isJapanese", isJapanese);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null) {
			adView.stopAdLoop();
		}
	}
	
	/**
	 * Clearing profileClicked here allows profile taps again after returning from a profile
	 * screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.getInstance(this).trackScreen(screenName);
		profileClicked = false;
		if (adView != null) {
			adView.startAdLoop();
		}
	}

	/**
	 * Request 100 checks whether a login finished. A connected account whose main-account marker
	 * matches the connected network shows that network's login-complete dialog, and that dialog
	 * then runs afterLogin. With no account or no main account, a pending like is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 100:
        {
        	final AppPreferences session = new AppPreferences(getApplicationContext());
			String mainAccount = session.getMainAccount();
        	
        	// If an account exists but neither branch matches, nothing is shown and cuteRequested
        	// keeps its value.
        	if (socialManager.hasAccount() && !TextUtils.isEmpty(mainAccount)) {
        		if (socialManager.isTwitterConnected() && mainAccount.equals("TW")) {
		    		AnalyticsTracker.getInstance(this).trackScreen("action_login");//ANALYTICS
			        AnalyticsTracker.getInstance(this).trackEvent("Action", "LoginFinish", "RegistViewController;twitter", 1);
					showDialog(DIALOG_TWITTER_LOGIN_COMPLETE);
        		} else if (socialManager.isFacebookConnected() && mainAccount.equals("FB")) {
		    		AnalyticsTracker.getInstance(this).trackScreen("action_login");//ANALYTICS
			        AnalyticsTracker.getInstance(this).trackEvent("Action", "LoginFinish", "RegistViewController;facebook", 1);
					showDialog(DIALOG_FACEBOOK_LOGIN_COMPLETE);
        		}
        	} else {
        		cuteRequested = false;
        	}	
            break;
        }
		default:
			break;
		}
	}
	
    /**
     * Handles clicks from all three layouts by view id. The ids are shared between layouts, so
     * these actions apply to the current nail, not to the layout that was tapped.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.detail_allow_left:
                flipper.flipProgrammatically(1);
                break;
            case R.id.detail_allow_right:
                flipper.flipProgrammatically(0);
                break;
            case R.id.detail_zoom:
            {
                zoomImage();
                break;
            }
            case R.id.detail_comment_report:
            {
            	showDialog(DIALOG_VIOLATION);
                break;
            }
            case R.id.comment_button:
            	//未ログインの場合はログイン画面に遷移
        		if (!socialManager.hasAccount()) {
            		AppNavigator.getInstance(this).openLogin();
                    break;
        		}
                AnalyticsTracker.getInstance(this).trackEvent("Action", "Precomment", screenName, 1);
                showDialog(DIALOG_COMMENT);
                break;
            case R.id.cute_button:
            	// A like tapped while signed out goes through login first; cuteRequested lets
            	// onActivityResult and afterLogin complete the like afterwards.
            	if (!socialManager.hasAccount()) {
            		// ログイン後に cute を行う
    				cuteRequested = true;
            		AppNavigator.getInstance(this).openLogin();
                    break;
        		}
    			AnalyticsTracker.getInstance(this).trackEvent("Action", "Cute", screenName, 1);
    			AnalyticsTracker.getInstance(this).trackScreen("action_cute");//ANALYTICS
                // currentPosition returns the center layout id, which postCute redraws.
                postCute(currentPosition(), currentNail());
                break;
            case R.id.profile_button:
            {
            	if (!profileClicked) {
            		// The name shown follows account_type: null or "TW" uses twitter_name, and any
            		// other value uses facebook_name.
            		final String displayName = (currentNail().account_type == null) ? currentNail().twitter_name :
            			(currentNail().account_type.equals("TW")) ? currentNail().twitter_name :
            				currentNail().facebook_name;
        			AppNavigator.getInstance(this).openProfile(currentNail().user_id, currentNail().account_type, displayName);
            		profileClicked = true;
        		}
                break;
            }
            case R.id.btn_remove:
                showDialog(DIALOG_CUTEDELETE);
                break;
        }
    }
    
	/**
	 * The back arrow finishes with a result, just as the back key does. The options text button
	 * exists only for the "normal" type.
	 */
	@Override
	public void onActionButtonClick(View view) {
		if (view.getId() == R.id.actionbar_back) {
			finishWithResult();
		} else if (view.equals(optionButton)) {
			showPopupMenu();
		}
    }

	/**
	 * hasAnimation separates button-driven flips from finger flicks in analytics. Any open menu is
	 * closed, because it belongs to the nail being left.
	 */
	@Override
	public void onFlickStarted(boolean hasAnimation) {
    	final String locator = (hasAnimation) ? "FlickButton" : "FlickInput";  
		AnalyticsTracker.getInstance(this).trackEvent("Action", locator, screenName, 1);
		hidePopupMenu();
    }
	
	/**
	 * After a forward flick, the old center becomes the left view and the old right becomes the
	 * center. The old left layout is reused as the new right and filled with position + 1.
	 * Example: ids [L, C, R] become [C, R, L].
	 */
	@Override
	public void onNextFlickDone() {
        // maybeLoadMore runs before position is updated, so it compares the previous index with
        // autoUpdateOffset.
        maybeLoadMore();
		
        position = flipper.getDataPos();
        int[] tmp = new int[3];
        tmp[2] = flickIds[0];
        tmp[1] = flickIds[2];
        tmp[0] = flickIds[1];
        System.arraycopy(tmp, 0, flickIds, 0, flickIds.length);
        showNail(flickIds[2], position + 1);
    }

	/**
	 * Mirror of onNextFlickDone: [L, C, R] becomes [R, L, C], and the old right layout, now on the
	 * left, is filled with position - 1. Backward flicks never trigger a page load.
	 */
	@Override
	public void onPreviousFlickDone() {
		position = flipper.getDataPos();
		int[] tmp = new int[3];
        tmp[2] = flickIds[1];
        tmp[1] = flickIds[0];
        tmp[0] = flickIds[2];
        System.arraycopy(tmp, 0, flickIds, 0, flickIds.length);
		showNail(flickIds[0], position - 1);
	}

	/**
	 * Back is consumed on key down, so finishWithResult writes back the list and paging state
	 * before finishing.
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				finishWithResult();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * MENU_WIDTH is passed to MenuPopupWindow as is, while showPopupMenu converts the two margins
	 * from dp to pixels.
	 */
	private static final int MENU_WIDTH = 150;
	private static final int MENU_MARGIN_RIGHT = 4; 
	private static final int MENU_MARGIN_TOP = 60;
	
	/**
	 * Menu item ids; popupClickListener switches on them through its long action argument.
	 */
	private static final int ACTION_TAG = 1;
    private static final int ACTION_SHARE_MAIL = 2;
    private static final int ACTION_DELETE = 3;
	
	private final MenuPopupWindow.MenuItemClickListener popupClickListener = new MenuPopupWindow.MenuItemClickListener() {
        @Override
        public void onItemClick2(int position, long action) {
            switch ((int)action) {
                case ACTION_TAG:
                	openPostActivity();
                    break;
                case ACTION_SHARE_MAIL:
                	shareByMail();
                	break;
                case ACTION_DELETE:
                	showDeleteDialog();
                	break;
            }
        }
	};

    /**
     * Builds the menu items in the order tag, share, delete. The user's own nail gets all three;
     * any other nail gets share only.
     */
    private List<MenuPopupWindow.MenuItem> buildMenuItems(boolean editable) {
        List<MenuPopupWindow.MenuItem> items = new ArrayList<MenuPopupWindow.MenuItem>();
        if (editable) {
            MenuPopupWindow.MenuItem item = new MenuPopupWindow.MenuItem();
            item.id = ACTION_TAG;
            item.title = getString(R.string.menu_tag);
            items.add(item);
        }

        MenuPopupWindow.MenuItem shareItem = new MenuPopupWindow.MenuItem();
        shareItem.id = ACTION_SHARE_MAIL;
        shareItem.title = getString(R.string.menu_share);
        items.add(shareItem);
        
        if (editable) {
        	MenuPopupWindow.MenuItem item = new MenuPopupWindow.MenuItem();
        	item.id = ACTION_DELETE;
        	item.title = getString(R.string.menu_delete);
        	items.add(item);
        }
        return items;
    }

    private void openPostActivity() {
    	startActivity(new Intent(this, PostActivity.class).
    			putExtra("nail", currentNail()));
    }

    private void shareByMail() {
    	AnalyticsTracker.getInstance(this).trackEvent("Action", "ShareMail", screenName, 1);
    	shareImage(currentNail().img, currentNail().id);
    }

    private void showDeleteDialog() {
    	showDialog(DIALOG_DELETE);
    }

    private void hidePopupMenu() {
    	if (popupMenu != null && popupMenu.isShowing()) {
    		popupMenu.dismiss();
    	}
    }

    /**
     * Works out ownership of the current nail and rebuilds the menu only when ownership changed.
     * Otherwise the existing window is dismissed and shown again. Either way it is anchored to the
     * action bar at the top right with the dp margins.
     */
    private void showPopupMenu() {
        if (!nails.isEmpty()) {
            final boolean previousIsOwnNail = isOwnNail;
            
            // Ownership is decided by user id when the nail has one, and by the Twitter name
            // otherwise.
            if (!TextUtils.isEmpty(currentNail().user_id)) {
            	isOwnNail = currentNail().user_id.equals(userSession.getNailapUserId());
            } else {
            	isOwnNail = currentNail().twitter_name.equals(userSession.getTwitterUserName());
            }
        	
            // 表示中のアイテムの種類が、表示済みのメニュー配置から変化した
            // 場合には、あらためてメニュー内容を準備しなければならない
        	if (popupMenu == null || isOwnNail != previousIsOwnNail) {
	        	popupMenu = new MenuPopupWindow(actionBar, MENU_WIDTH, buildMenuItems(isOwnNail),
	        			R.drawable.popup_inline, // background
	        			R.drawable.selector_list_item_background, // selector
	        			R.style.AnimationScaleUpDown, // popupAnimation
	        			-1 // horizontalOffset
	        			);
	        	popupMenu.setItemClickListener(popupClickListener);
	        } else {
	        	// 以前のメニューと同タイプなのでそのまま表示すればいい
	        	popupMenu.dismiss();
	        }
	    	popupMenu.show(Gravity.TOP | Gravity.RIGHT, 
	    			DisplayUtils.dpToPx(this, MENU_MARGIN_RIGHT),
	    			DisplayUtils.dpToPx(this, MENU_MARGIN_TOP));
        }
    }

    /**
     * Fills one of the three layouts with the nail at pos. A pos outside 0..nailCount-1 wraps to
     * the other end: with 5 nails, -1 shows index 4 and 5 shows index 0; with 1 nail, all three
     * views show index 0. For "normal" the comment list is cleared and reloaded, so every fill
     * starts a network request.
     */
    private void showNail(final int id, final int pos) {
        final Nail nail;
        final int i;
        final int LAST = nailCount - 1;
        
        if (pos < 0) {
        	i = LAST;
		} else if (pos > LAST) {
			i = 0;
		} else {
			i = pos;
		}
		nail = nails.get(i);
        
        RelativeLayout layout = (RelativeLayout)findViewById(id);

        ScrollView detailScroll = (ScrollView)layout.findViewById(R.id.detail_scrollview);
        // Layouts are reused, so the scroll position is reset to the top for the new nail.
        detailScroll.fullScroll(View.FOCUS_UP);
        
        final TextView nailIdText = (TextView)layout.findViewById(R.id.detail_nail_id); 
        // This id text is also the marker showComments checks before filling this layout.
        nailIdText.setText(String.valueOf(nail.id));
        
        ImageButton leftButton = (ImageButton)layout.findViewById(R.id.detail_allow_left);
        // The flipper is asked about arrow visibility using the wrapped index i.
        leftButton.setVisibility(flipper.hasPrevious(i) ? View.VISIBLE : View.INVISIBLE);
        leftButton.setOnClickListener(this);

        ImageButton rightButton = (ImageButton)layout.findViewById(R.id.detail_allow_right);
        rightButton.setVisibility(flipper.hasNext(i) ? View.VISIBLE : View.INVISIBLE);
        rightButton.setOnClickListener(this);

        if ("normal".equals(type)) {
        	updateCuteView(id, nail.id, nail.like_count);
        	// -1 shows "-" until loadComments below returns the real count.
        	updateCommentView(id, nail.id, -1);
        } else {
            RelativeLayout actionView = (RelativeLayout)layout.findViewById(R.id.detail_action_view);
            actionView.setVisibility(View.INVISIBLE);
        }

        EditText commentText = (EditText)layout.findViewById(R.id.detail_title_comment); 
        commentText.setText(nail.title);

        StringBuilder uploadText = new StringBuilder();
        uploadText.append(getString(R.string.upload_date));
        uploadText.append(" ");
        uploadText.append(dateFormatter.format(nail.created_at));

        TextView uploadTextView = (TextView)layout.findViewById(R.id.upload_text);
        uploadTextView.setText(uploadText.toString());
        
        final String twitterName;
        // A null account_type counts as Twitter, both for the name and for the account passed to
        // the profile image.
        if (nail.account_type == null) {
        	twitterName = nail.twitter_name;
        } else {
        	twitterName = (nail.account_type.equals("TW")) ? nail.twitter_name : nail.facebook_name;
        }

        TextView titleUserText = (TextView)layout.findViewById(R.id.detail_title_user); 
        titleUserText.setText(twitterName);
        
		WebImageView profileView = (WebImageView)layout.findViewById(R.id.detail_thumbnail); 
		profileView.setImageUserAccount(nail.user_id, twitterName, (nail.account_type == null) ? "TW" : nail.account_type, false);

        ImageView icon = (ImageView)layout.findViewById(R.id.detail_nailist_icon); 
        icon.setVisibility((nail.nailist == 0) ? View.GONE : View.VISIBLE);

        WebImageView imageView = (WebImageView)layout.findViewById(R.id.detail_photo);
        imageView.setImageUrl(nail.img);
        // Each fill sets a new listener, replacing the one set for the previous nail.
        imageView.setOnTouchListener(new DoubleTapListener(imageView));
        
        Button profileButton = (Button)layout.findViewById(R.id.profile_button);
        profileButton.setOnTouchListener(new PressTintTouchListener()); 
        profileButton.setOnClickListener(this);

		if ("normal".equals(type)) {
			setTagText(id, nail);
			setTagIcon(id, nail.situation);

	        Button reportButton = (Button)layout.findViewById(R.id.detail_comment_report);
            reportButton.setOnClickListener(this);	

	        LinearLayout list = (LinearLayout)layout.findViewById(R.id.detail_comment_listview); 
	        // Old comments are removed at once, so the previous nail's list does not show while
	        // the request runs.
	        list.removeAllViews();
	        loadComments(id, nail.id);
		} else {
	        View text = layout.findViewById(R.id.tag_text);
	        text.setVisibility(View.GONE);

	        View commentView = layout.findViewById(R.id.detail_comment_view);
	        commentView.setVisibility(View.GONE);

	        RelativeLayout removeView = (RelativeLayout)layout.findViewById(R.id.detail_remove_view);
            removeView.setVisibility(View.VISIBLE);
            
            Button upButton = (Button)layout.findViewById(R.id.btn_remove);
            upButton.setOnTouchListener(new PressTintTouchListener()); 
            upButton.setOnClickListener(this);
		}
		
        Button zoomButton = (Button)layout.findViewById(R.id.detail_zoom);
        zoomButton.setOnClickListener(this);
    }
    
    /**
     * Maps the situation code "1", "2" or "3" to its own drawable. An empty value or any other
     * value hides the icon.
     */
    private void setTagIcon(final int layout, final String situation){
        RelativeLayout rlayout = (RelativeLayout)findViewById(layout);
        ImageView view = (ImageView)rlayout.findViewById(R.id.detail_tag);
        int resId = 0;
        if (!TextUtils.isEmpty(situation)) {
        	if ("1".equals(situation)) {
            	resId = R.drawable.icon_salon;
            } else if ("2".equals(situation)) {
            	resId = R.drawable.icon_myself;
            } else if ("3".equals(situation)) {
            	resId = R.drawable.icon_customer;
            }
        }
        if (resId != 0) {
        	view.setImageResource(resId);
        	view.setVisibility(View.VISIBLE);
        } else {
        	view.setVisibility(View.GONE);
        }
    }
    
    /**
     * Writes the comment count into a layout, using "-" for a negative count. The count and label
     * are colored by whether commentStore holds the nail id. The button listener is set each time
     * because layouts are reused.
     */
    private void updateCommentView(final int layout, final String nailId, final int comment) {
        final RelativeLayout rlayout = (RelativeLayout)findViewById(layout);

        final boolean alreadyComment = commentStore.hasValue(nailId);
        final TextView commentCountText = (TextView)rlayout.findViewById(R.id.comment_count);
        final int color = (alreadyComment) ?
        		getResources().getColor(R.color.text_detail_active_color) :
        		getResources().getColor(R.color.text_count_color);   

        commentCountText.setText((comment < 0) ? "-" : String.valueOf(comment));
        commentCountText.setTextColor(color);
        
        final TextView commentText = (TextView)rlayout.findViewById(R.id.comment_text);
        commentText.setTextColor(color);

		ImageView commentButton = (ImageView)rlayout.findViewById(R.id.comment_button);
		commentButton.setOnClickListener(this);
    }
    
    /**
     * Shows the joined tags without the trailing ", ". Non-empty text from buildTagText always
     * ends in that two-character separator, so cutting two characters removes exactly it: "Red,
     * French, " becomes "Red, French". Empty text hides and clears the view.
     */
    private void setTagText(final int layout, final Nail nail){
    	RelativeLayout rlayout = (RelativeLayout)findViewById(layout);
    	TextView view = (TextView)rlayout.findViewById(R.id.tag_text);
    	final String text = buildTagText(nail);
    	if (!TextUtils.isEmpty(text)) {
    		final String trimmed = text.substring(0, text.length() - 2);
    		view.setVisibility(View.VISIBLE);
        	view.setText(trimmed);
    	} else {
    		view.setVisibility(View.GONE);
    		view.setText("");
    	}
    }
        
    /**
     * Rebuilds a layout's comment list as a bold name line and a bold message line per comment, or
     * one gray placeholder when there are none. Nothing happens when the layout is gone or now
     * shows another nail id, which drops responses for a nail the user has flicked past.
     */
    private void showComments(final Comment[] values, final String id, final int layout) {
        final RelativeLayout rlayout = (RelativeLayout)findViewById(layout);

        if (rlayout != null) {
	        final LinearLayout list = (LinearLayout)rlayout.findViewById(R.id.detail_comment_listview);
	        final TextView nailIdText = (TextView)rlayout.findViewById(R.id.detail_nail_id);
	
	        final Resources res = getResources();
	        final float commentSize = res.getDimension(R.dimen.detail_comment_size);
	
	        final String nailIdString = nailIdText.getText().toString();
	        if (nailIdString.equals(id)) {
		        list.removeAllViews();
		        final int width = getResources().getDimensionPixelSize(R.dimen.comment_text_width);
	            if (values != null && values.length > 0) {
	            	for (final Comment comment : values) {
	                    TextView name = new TextView(this);
	                    name.setText(comment.sender);
	                    name.setTextSize(TypedValue.COMPLEX_UNIT_PX, commentSize);
	                    name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	                    name.setTextColor(res.getColor(R.color.text_name_color));
	                    name.setWidth(width);
	                    // Tapping the name or the message opens the commenter's profile with a
	                    // null account type. profileClicked guards it, as it does the profile
	                    // button.
	                    name.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!profileClicked) {
									AppNavigator.getInstance(DetailActivity.this).openProfile(comment.user_id, null, comment.sender);
									profileClicked = true;
								}
							}
	                    });
	
	                    TextView message = new TextView(this);
	                    message.setText(comment.message);
	                    message.setTextSize(TypedValue.COMPLEX_UNIT_PX, commentSize);
	                    message.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	                    message.setTextColor(Color.BLACK);
	                    message.setWidth(width);
	                    message.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!profileClicked) {
									AppNavigator.getInstance(DetailActivity.this).openProfile(comment.user_id, null, comment.sender);
									profileClicked = true;
								}
							}
	                    });
	
	                    list.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	                    list.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	                }
	            } else {
	                TextView comment = new TextView(this);
	                comment.setText(getString(R.string.detail_comment_nothing));
	                comment.setTextSize(TypedValue.COMPLEX_UNIT_PX, commentSize);
	                comment.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	                comment.setTextColor(res.getColor(R.color.text_gray_color));
	                list.addView(comment, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	            }
	        }
        }
    }      
    
    /**
     * Parallel lists with one entry per master row of type "trend_fromAtoZ", holding each tag's
     * type, code and label. lookupTag reads the three lists by the same index, so they must stay
     * the same length.
     */
    private class TagTable {
   		public ArrayList<String> types = new ArrayList<String>();
   		public ArrayList<String> codes = new ArrayList<String>();
   		public ArrayList<String> labels = new ArrayList<String>();

   		TagTable() {
   		}

   		private void loadTags() {
   			final Cursor cursor = getContentResolver().query(MasterTable.CONTENT_URI, 
   					new String[] { "_id", "code", "tag_type", "japanese", "english", "icon_ja", "icon_en" }, 
   					"type = ?", new String[] { "trend_fromAtoZ"}, null);
   			if (cursor == null) {
   				return;
   			}
   			try {
	   			final int tagTypeIndex = cursor.getColumnIndex("tag_type");
	   			final int codeIndex = cursor.getColumnIndex("code");
	   			final int labelIndex; 
	   			if (isJapanese) {
	   				labelIndex = cursor.getColumnIndex("japanese");
	   			} else {
	   				labelIndex = cursor.getColumnIndex("english");
	   			}
	   			while (cursor.moveToNext()) {
	   				String tagType = cursor.getString(tagTypeIndex);
	   				// Renames the color, design and category tag types to the option type keys
	   				// that buildTagText passes, so lookupTag can match them. Other types are kept
	   				// unchanged.
	   				if (tagType.equals("color")) {
	   					tagType = "01_color";
	   				} else if (tagType.equals("design")) {
	   					tagType = "02_design";
	   				} else if (tagType.equals("category")) {
	   					tagType = "03_taste";
	   				}
	   				types.add(tagType);
					codes.add(cursor.getString(codeIndex));
	   				labels.add(cursor.getString(labelIndex));
		        }
   			} finally {
		        cursor.close();
   			}
		}
    }
    
   /**
    * Codes and labels of one master option type, in display order, with rows whose code is "99"
    * left out. Index 0 always holds a null code with the "none" label, and lookupOption relies on
    * that slot by treating index 0 as no match.
    */
   private class OptionTable {
   		public ArrayList<String> codes = new ArrayList<String>();
   		public ArrayList<String> labels = new ArrayList<String>();

   		OptionTable() {
        }
        
        private void loadOptions(final String optionType) {
            final Cursor cursor = getContentResolver().query(MasterTable.CONTENT_URI, 
            		new String[] { "code", "japanese", "english" }, "type = ?", new String[] { optionType }, "display_order");
            
            cursor.getCount();
            
            codes.add(null);
            labels.add(getString(R.string.none));

            try {
	            final int codeIndex = cursor.getColumnIndex("code");
	            final int labelIndex; 
	            if (isJapanese) {
		            labelIndex = cursor.getColumnIndex("japanese");
	            } else {
		            labelIndex = cursor.getColumnIndex("english");
	            }
	            
	            while (cursor.moveToNext()) {
					final String value = cursor.getString(codeIndex); 
		            if ("99".equals(value)) {
		            	continue;
		            }
		            codes.add(value);
		            labels.add(cursor.getString(labelIndex));
	            }
            } finally {
                cursor.close();
            }
        }
    }

   /**
    * Scans linearly for the first entry whose type and code both match. It returns the empty
    * string when none does, and buildTagText treats that as no label.
    */
   private String lookupTag(final String type, final String value) {
	   for (int index = 0; index < tagTable.types.size(); ++index) {
		   if (type.equals(tagTable.types.get(index)) && value.equals(tagTable.codes.get(index))) {
			   return tagTable.labels.get(index);
		   }
	   }
	   return "";
   }
   /**
    * Nail at the center position. Callers rely on position being inside nails, which holds because
    * the flick callbacks and loaders copy it from the flipper.
    */
   private Nail currentNail() {
       return nails.get(position);
   }

   /**
    * Returns a layout id, not a data index. It is the center layout, used as the layout argument
    * of postCute and postComment.
    */
   private int currentPosition() {
   	return flickIds[1];
   }
    
   /**
    * For a provider-backed list, replaces the provider's rows with the in-memory list, pages
    * loaded here included, and returns the position and paging info. Otherwise it returns only the
    * position. Both paths return RESULT_OK.
    */
   private void finishWithResult() {
        if (isProviderBacked) {
        	// Deleting first and then bulk inserting leaves the table holding exactly the nails in
        	// list order.
        	getContentResolver().delete(dataUri, null, null);
        	final int size = nails.size();
        	final ContentValues[] values = new ContentValues[size];
        	if (TopNailContract.contentUri.equals(dataUri)) {
        		for (int i = 0; i < size; ++i) {
        			values[i] = TopNailContract.toContentValues(nails.get(i));
        		}
        	} else if (PageNailTable.CONTENT_URI.equals(dataUri)) {
        		for (int i = 0; i < size; ++i) {
        			values[i] = PageNailTable.toContentValues(nails.get(i));
        		}
        	} else if (TrendNailContract.contentUri.equals(dataUri)) {
        		for (int i = 0; i < size; ++i) {
        			values[i] = TrendNailContract.toContentValues(nails.get(i));
        		}
        	} else if (BookmarkNailTable.CONTENT_URI.equals(dataUri)) {
        		for (int i = 0; i < size; ++i) {
        			values[i] = BookmarkNailTable.toContentValues(nails.get(i));
        		}
        	}
        	getContentResolver().bulkInsert(dataUri, values);
        	
            final Bundle args = new Bundle();
            args.putParcelable("PAGE_INFO", pagingInfo);
            
        	setResult(RESULT_OK, new Intent().
        			putExtra("position", position).putExtras(args));
        } else {
	       setResult(RESULT_OK, new Intent().
	       			putExtra("position", position));
        }
        finish();
   }
   
   /**
    * Example for the check below: with autoUpdateOffset 45, a load starts once position reaches
    * 45, provided endPage and loading are both 0.
    */
   private void maybeLoadMore() {
	   // まだページが終わりではない かつ ロード中でない かつ ロード位置以降
	   if (pagingInfo.endPage == 0 && pagingInfo.loading == 0 && position >= pagingInfo.autoUpdateOffset) {
		   loadMore();
	   }
   }
   
   /**
    * Picks the loader by source. Top and trend use the filter query and stop at 990 loaded nails,
    * page lists load by sender, and bookmarks load by bookmark user; any other source, including a
    * list passed as an extra, loads nothing. loading is set to 1 before the request, so a second
    * call does not start another one.
    */
   private void loadMore() {
	   if (pagingInfo.loading != 1) {
	       if (TopNailContract.contentUri.equals(dataUri) || TrendNailContract.contentUri.equals(dataUri)) {
		       if (pagingInfo.autoUpdateOffsetLimit < 990) {
		           pagingInfo.loading = 1;
		           loadFilteredNails();
		       }
	       } else if (PageNailTable.CONTENT_URI.equals(dataUri)) {
		       pagingInfo.loading = 1;
	    	   loadNailList();
	       } else if (BookmarkNailTable.CONTENT_URI.equals(dataUri)) {
		       pagingInfo.loading = 1;
	    	   loadBookmarkedNails();
	       }
	   }
   }
   
   /**
    * Records the follow in both local follow lists before asking the server, so the prompt is not
    * offered again whatever the server answers. The request targets the user id, or the Twitter
    * name with account type "TW" for nails without one.
    */
   private void followUser() {
	   userFollowStore.appendString("user_followlist", currentNail().user_id);
	   final String name = (currentNail().account_type == null || currentNail().account_type.equals("TW")) ?
			   currentNail().twitter_name : currentNail().facebook_name;
	   followStore.appendString("followlist", name);
	   
       final MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
       if (!TextUtils.isEmpty(currentNail().user_id)) {
   	       map.add("target", currentNail().user_id);
      } else {
   	       map.add("target", currentNail().twitter_name);
   	       map.add("account_type", "TW");
      }
      
      new ApiRequestFactory(this)
          .newPostRequest("/follow/add", map, String.class)
          .setCallback(new HttpRequestTask.ResponseCallback<String>() {
				public void deliverResult(ResponseEntity<String> entity) {
					if (!isFinishing()) {
		            	if (entity == null || entity.getStatusCode() != HttpStatus.OK || entity.getBody() == null) {
				        	showDialog(DIALOG_REQUEST_ERROR);
		            	}
					}
				}
          })
			.execute();
   }
   
   /**
    * Completes a like that was started while signed out; with none pending, it opens the "mypage"
    * page.
    */
   private void afterLogin() {
       if (cuteRequested) {// ログイン画面を経由したCute要求
			AnalyticsTracker.getInstance(this).trackEvent("Action", "Cute", screenName, 1);
			AnalyticsTracker.getInstance(this).trackScreen("action_cute");//ANALYTICS
	       	postCute(currentPosition(), currentNail());
       } else {
       	AppNavigator.getInstance(this).openPage("mypage");
       }
   }
   
   /**
    * Follows the app's Twitter account in the background while a progress message is shown,
    * ignoring API and transport errors. Once the task ends, it runs afterLogin either way.
    */
   private void followOfficialAccount() {
		new AsyncTask<Void, Void, Void>() {
	    	@SuppressWarnings("deprecation")
			@Override
	    	protected Void doInBackground(Void... params) {
	            try {
    	        	Twitter twitter = socialManager.getTwitterApi();
			    	final String officialName = getString(R.string.nailap_twitter_username);
    				twitter.friendOperations().follow(officialName);
		        } catch (final ApiException e) {
			    } catch (final RestClientException e) {
		        }
	            return null;
	    	}

	    	@Override
	        protected void onPreExecute() {
	        	showProgress(getString(R.string.login_follow));
	        }
	
	        @Override
	        protected void onPostExecute(Void result) {
	        	dismissProgress();
	        	afterLogin();
	        }
		}.execute();
    }
   
   /**
    * Copies the current photo from storage into the private "scaleImage" file under a key built
    * from its URL. The zoom screen opens only if the copy succeeded.
    */
   private void zoomImage() {
	   Context context = getApplicationContext();
	   // The key is the URL's String hashCode in hex, the same scheme shareImage uses, so both
	   // look up the same stored image.
	   final String key = Integer.toHexString(currentNail().img.hashCode());
	   final File storeFile = new File(getFilesDir(), "scaleImage");
	   final boolean saved = ImageFileHelper.copyImageFromStorage(context, storeFile, key);
	   if (saved) {
           AppNavigator.getInstance(this).openZoom();
	   }
   }
   
    // メッセージ無しのカスタムプログレスを表示する
	private void showDefaultProgress() {
		showProgress(null);
	}
	
	/**
	 * Dismisses both dialogs and forgets them, so the next showProgress creates new ones. Nothing
	 * happens once the activity is finishing.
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
	 * Shares the photo as a JPEG through the system chooser, with a subject, a text made of the
	 * title, the nail link and a body string, and the copied image file. The image goes to
	 * sendimages under the app's external files dir, taken from the first source that has it. If
	 * storage is not mounted, or no source has the image, a separate error dialog is shown for
	 * each case.
	 */
	private void shareImage(final String url, final String nailId) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			final Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("image/jpg");
			final Nail nail = currentNail();
					
	        final long now = System.currentTimeMillis();
	        final Date date = new Date(now);
	        // The name carries a timestamp to the second in yyyyMMddHHmmss form, so shares made in
	        // different seconds get different files.
	        final String fileName = "nail" + new SimpleDateFormat("yyyyMMddHHmmss").format(date) + ".jpg";
	        
    		Context context = this.getApplicationContext();
	        final String rootStorageDir = context.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
	        final String sendFilesDir = new StringBuffer().append(rootStorageDir).
	        		append(File.separatorChar).append("sendimages").toString();
	        final File imageFile = new File(sendFilesDir, fileName);
	        final File parentFile = imageFile.getParentFile();
	        // Creates sendimages if it is missing. The result is not checked; a failed copy ends
	        // in the image error dialog instead.
	        parentFile.mkdir();
	        imageFile.deleteOnExit();//アプリ終了時にファイルを削除

	        final String key = Integer.toHexString(url.hashCode());
	        // || stops at the first success: memory cache, then disk cache, then storage.
	        final boolean saved = ImageFileHelper.copyImageFromCache(context, imageFile, key) ||
        			ImageFileHelper.copyImageFromDisk(context, imageFile, key) ||
        			ImageFileHelper.copyImageFromStorage(context, imageFile, key);
	        if (saved) {
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_title));
				shareIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder()
					.append(nail.title).append('\n')
					.append(ApiRequestFactory.getServerHost(getApplicationContext())).append("/").append(nailId).append('\n').
					append(getString(R.string.mail_body)).toString());
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(shareIntent, null /* dialog title */));
	        } else {
	            showDialog(DIALOG_MAIL_IMAGE_ERROR);
	        }
		} else {
            showDialog(DIALOG_MAIL_SDCARD_ERROR);
		}
	}
	    /**
	     * Asks the server to delete the nail. On success it opens the "mypage" page with a
	     * "delete" action and the current nail; on failure it shows the network error dialog.
	     */
	    private void showDeleteNail(final String target) {
			final MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
			map.add("id", target);

			showDefaultProgress();
			new ApiRequestFactory(this)
				.newPostRequest("/nail/delete", map, String.class)
	            .setCallback(new HttpRequestTask.ResponseCallback<String>() {
					public void deliverResult(ResponseEntity<String> entity) {
						if (!isFinishing()) {
							if (entity != null && entity.getStatusCode() == HttpStatus.OK && entity.getBody() != null) {
								AppNavigator.getInstance(DetailActivity.this).openPage("mypage", "my", "delete", currentNail());
			                } else {
			                	showDialog(DIALOG_REQUEST_ERROR);
			                }
			            }
						dismissProgress();
					}
	            })
				.execute();
		}
	    
	    /**
	     * Blacklists the nail locally first, so mergeNewNails filters it out of later pages
	     * whatever the server answers. It then posts the report with its type and the installation
	     * id. On success a dialog is shown whose OK button finishes this screen.
	     */
	    private void showReportNail(final String type, final Nail report) {
	    	getContentResolver().insert(BlacklistNailColumns.BLACKLIST_URI, 
					BlacklistNailColumns.toContentValues(report));

			final MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
			map.add("id", report.id);
			map.add("type", type);
			map.add("uuid", InstallationId.getInstallationId(this));
			
			showDefaultProgress();
			new ApiRequestFactory(this)
			    .newPostRequest("/nail/violation", map, String.class)
			    .setCallback(new HttpRequestTask.ResponseCallback<String>() {
					public void deliverResult(ResponseEntity<String> entity) {
						if (!isFinishing()) {
							if (entity == null || entity.getStatusCode() != HttpStatus.OK || entity.getBody() == null) {
					        	showDialog(DIALOG_REQUEST_ERROR);
				        	} else {
					        	showDialog(DIALOG_ADD_REPORT);
				        	}
					    }
					    dismissProgress();
					}
			    })
				.execute();
	    }
    
    /**
     * Builds each dialog by id. Every path calls removeDialog(id), which discards the cached
     * instance so the next showDialog builds a new one; that is how the comment dialog picks up
     * new args.
     */
    @Override
    protected Dialog onCreateDialog(final int id, Bundle args) {
    	final AlertDialog dialog;
        switch (id) {
        case DIALOG_REQUEST_ERROR:
	        dialog =  new AlertDialog.Builder(this)
		        .setTitle(R.string.network_error)
		        .setMessage(R.string.network_error_message)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	removeDialog(id);
		            }
		        })
		        .create();
        	break;
        case DIALOG_COMPLETE:
	        dialog =  new AlertDialog.Builder(this)
		    	.setTitle(R.string.detail_complete_dialog_title)
		    	.setMessage(R.string.detail_complete_dialog_kawaii_message)
		    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// A like that came through login ends on the "mypage" page; an ordinary
						// like just closes the dialog.
						if (cuteRequested) { 
							cuteRequested = false;
					    	AppNavigator.getInstance(DetailActivity.this).openPage("mypage");
						}
						removeDialog(id);
					}
		    	})
	    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (cuteRequested) { 
							cuteRequested = false;
					    	AppNavigator.getInstance(DetailActivity.this).openPage("mypage");
						}
						removeDialog(id);
					}
	    		})
			    .create();
        	break;
        case DIALOG_TWITTER_LOGIN_COMPLETE:
	        // Here the positive button carries the cancel label and skips the follow, while the
	        // negative button carries OK and follows the official account before afterLogin runs.
	        dialog =  new AlertDialog.Builder(this)
		    	.setTitle(R.string.login_complete_dialog_title)
		    	.setMessage(R.string.tw_login_complete_dialog_message)
		    	.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						afterLogin();
						removeDialog(id);
					}
		    	})
		    	.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						followOfficialAccount();
						removeDialog(id);
					}
		    	})
	    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						afterLogin();
						removeDialog(id);
					}
	    		})
			    .create();
        	break;
        case DIALOG_FACEBOOK_LOGIN_COMPLETE:
	        dialog =  new AlertDialog.Builder(this)
		    	.setTitle(R.string.login_complete_dialog_title)
		    	.setMessage(R.string.fb_login_complete_dialog_message)
		    	.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						afterLogin();
						removeDialog(id);
					}
		    	})
	    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						afterLogin();
						removeDialog(id);
					}
	    		})
			    .create();
        	break;
        case DIALOG_COMMENT_COMPLETE:
	        dialog = new AlertDialog.Builder(this)
		    	.setTitle(R.string.detail_complete_dialog_title)
		    	.setMessage(R.string.detail_complete_dialog_comment_message)
		    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						removeDialog(id);
					}
		    	})
			    .create();
	        break;
        case DIALOG_MAIL_IMAGE_ERROR:
        	dialog =  new AlertDialog.Builder(this)
		        .setTitle(R.string.error_title).setMessage(R.string.mail_image_error)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	removeDialog(id);
		            }
		        })
		        .create();
        	break;
        case DIALOG_MAIL_SDCARD_ERROR:
	        dialog =  new AlertDialog.Builder(this)
		        .setTitle(R.string.error_title).setMessage(R.string.mail_sdcard_error)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	removeDialog(id);
		            }
		        })
		        .create();
	        break;
        case DIALOG_ADD_REPORT:
        	dialog =  new AlertDialog.Builder(this)
		        .setTitle(R.string.detail_addreport_dialog_title).setMessage(R.string.detail_addreport_dialog_message)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	removeDialog(id);
		                finishWithResult();
		            }
		        })
		        .create();
        	break;
        case DIALOG_DELETE:
        	// Same label swap as the login dialog: the positive button cancels, and the negative
        	// one, labelled OK, starts the delete.
        	dialog =  new AlertDialog.Builder(this)
        		.setTitle(R.string.menu_delete).setMessage(R.string.menu_delete_message)
				.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						removeDialog(id);
					}
				})
		        .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	AnalyticsTracker.getInstance(DetailActivity.this).trackEvent("Action", "DeleteNail", screenName, 1);
		            	showDeleteNail(currentNail().id);
		            	removeDialog(id);
		            }
		        })
		        .create();
        	break;
        case DIALOG_CUTEDELETE:
        	dialog = new AlertDialog.Builder(this)
        		.setMessage(R.string.menu_cutedelete_message)
        		.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				removeDialog(id);
        			}
        		})
        		.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				AnalyticsTracker.getInstance(DetailActivity.this).trackEvent("Action", "DeleteBookMark", screenName, 1);
	                	removeDialog(id);
	                	showRemoveCute(currentNail().id);
        			}
        		})
        		.create();
        	break;
        case DIALOG_FOLLOW:
        	dialog = new AlertDialog.Builder(this)
        		.setTitle(R.string.detail_complete_dialog_kawaii_message)
        		.create();
        	
        	// The follow dialog uses a custom layout in which button1 closes it and button2
        	// follows the nail's owner.
        	final LayoutInflater inflater = getLayoutInflater();
			final View layout = inflater.inflate(R.layout.dialog_follow, null);
			
			final View checkbox = layout.findViewById(R.id.checkbox);
			checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v instanceof CheckBox) {
						// Saves the opposite of the box state, so checking the box turns the
						// follow prompt off for later likes.
						final boolean checked = !((CheckBox)v).isChecked();
						userSession.setCheckFollow(checked);
					}
				}
			});
        	
			final View cancelButton = layout.findViewById(android.R.id.button1);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialog(id);
				}
			});

			final View okButton = layout.findViewById(android.R.id.button2);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					followUser();
					removeDialog(id);
				}
			});
			
        	dialog.setView(layout, 0, 0, 0, 0);
        	break;
        case DIALOG_COMMENT:
        	final EditText comment = new EditText(this);
        	commentLimitView = new TextView(this);
            commentLimitView.setGravity(Gravity.RIGHT);
            
	        Resources res = getResources();
	        float commentLimitSize = res.getDimension(R.dimen.comment_limit_size);
	        commentLimitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, commentLimitSize);
           
		    // args carries the text kept by the overflow dialog; without args the box starts
		    // empty.
		    if (args != null && args.size() > 0) {
		        String pending = args.getString("text");
		        comment.setText(pending);
		        
		    }
		    // Sets the counter before any typing, so it shows the starting length right away.
		    updateCommentLimit(comment.getText().toString());
        	
        	comment.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					updateCommentLimit(s);
				}
        	});
            
            LinearLayout mlayout = new LinearLayout(this);    
            mlayout.setOrientation(LinearLayout.VERTICAL);
            mlayout.addView(commentLimitView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            mlayout.addView(comment, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            dialog = new AlertDialog.Builder(this)
        		.setTitle(getString(R.string.detail_comment_dialog_title))
                .setView(mlayout)
        		.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				removeDialog(id);
        			}
        		})
        		.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
			        	// The trimmed text decides the outcome. More than 80 characters is kept in
			        	// pendingComment and sent to the overflow dialog. 1 to 80 characters is
			        	// posted. Empty or all-blank text closes the dialog without posting.
			        	String commentString = trim(comment.getText().toString());
			        	final int length = commentString.length();
			        	
			        	if (length > 80) {
			        		pendingComment = commentString;
			        		removeDialog(id);
			        		showDialog(DIALOG_COMMENT_OVERFLOW);
			        	} else {
					        if (length > 0) {
					        	AnalyticsTracker.getInstance(DetailActivity.this).trackScreen("action_comment");//ANALYTICS
					            postComment(currentPosition(), commentString, currentNail().id);
					        }
					        removeDialog(id);
			        	}
        			}
        		})  
        		.create();
        	break;
        case DIALOG_COMMENT_OVERFLOW:
        	dialog = new AlertDialog.Builder(this)
        		.setMessage(R.string.comment_over_flow)
        		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				final Bundle bundle = new Bundle();
        				// Reopens the comment dialog with the kept text. Calling removeDialog
        				// first makes onCreateDialog run again with this bundle.
        				bundle.putString("text", pendingComment);
        				removeDialog(id);
        				showDialog(DIALOG_COMMENT, bundle);
        			}
        		})
        		.create();
        	break;
        case DIALOG_VIOLATION:
        	dialog = new AlertDialog.Builder(this)
        		.setTitle(getString(R.string.report))
				.setMessage(getString(R.string.detail_violation_dialog_message))
				.setPositiveButton(getString(R.string.copyright), new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int whichButton) {
	                	 showReportNail("0", currentNail());
	                   	 removeDialog(id);
	                 }
				})
				.setNeutralButton(getString(R.string.unsuitable), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showReportNail("1", currentNail());
						removeDialog(id);
				    }
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						removeDialog(id);
				    }
			    })
	        	.create();
        	break;
        default:
        	throw new IllegalArgumentException();
        }
        return dialog;
    }
    
    /**
     * Shows the length out of 80 and turns red past 80. The limit part is the string "80 " with a
     * trailing space, so 12 characters show "12/80 ". It counts untrimmed text, so it can be red
     * for text whose trimmed length is still 80 or less.
     */
    private void updateCommentLimit(CharSequence text) {
    	final int length = text.length();
    	commentLimitView.setTextColor((length > 80) ?
        		Color.RED : Color.parseColor("#4C566C"));
        commentLimitView.setText(String.valueOf(length) + "/" + String.valueOf(80 + " "));
    }

    /**
     * Requests the next filtered page of up to 90 nails starting at updateOffset. It adds the
     * locale unless that is empty or "all", and adds latest when it is set. On success it cuts the
     * page so the total stays within 990, appends the nails that are not blacklisted, refills the
     * three views and moves the paging markers. An empty page, or one cut down to nothing, marks
     * the end.
     */
    private void loadFilteredNails() {
		final LinkedHashMap<String, String> params = MoreFilterActivity.filterInfoToMap(filterInfo);

		final String locale = userSession.getNailapLocale();
		if (!TextUtils.isEmpty(locale) && !locale.equals("all")) {
			params.put("locale", locale);
		}
        final int pageSize = 90;
        params.put("limit", String.valueOf(pageSize));
        params.put("offset", String.valueOf(pagingInfo.updateOffset));
        if (pagingInfo.updateLatest != 0L) {
        	params.put("latest", String.valueOf(pagingInfo.updateLatest));
        }
        
		new ApiRequestFactory(this)
			.newGetRequestWithParams("/nail/filter", params, Nail[].class)
			.setCallback(new HttpRequestTask.ResponseCallback<Nail[]>() {
				public void deliverResult(ResponseEntity<Nail[]> entity) {
					// loading is cleared first, even when the activity is finishing or the request
					// failed, so a later flick can try again.
					pagingInfo.loading = 0;
					if (!isFinishing()) {
						if (entity != null && entity.getStatusCode() == HttpStatus.OK && entity.getBody() != null) {
							final Nail[] array = entity.getBody();
							if (array != null) {
								int size = array.length;
								// 上限 990 件を超える分は切り詰めて最終ページとする
								final int newLimit = pagingInfo.autoUpdateOffsetLimit + size;
								// Example: 950 already loaded and 90 returned give 1040, so size
								// drops by 50 to 40 and this becomes the last page.
								if (newLimit > 990) {
									size -= (newLimit - 990);
									pagingInfo.endPage = 1;
								}
								
								if (size > 0) {
									nails.addAll(mergeNewNails(array, size));
									nailCount = nails.size();
									// The flipper's data position is read again and given back
									// with the new count. All three views are refilled, because
									// wrap-around targets change with the count.
									position = flipper.getDataPos();
							        flipper.setItemPos(position, nailCount);
							        showNail(flickIds[0], position - 1);
									showNail(flickIds[1], position);
							        showNail(flickIds[2], position + 1);
									// The next load triggers halfway through the batch just added.
									// With 180 loaded and 90 new, autoUpdateOffset becomes 225 and
									// the total 270, while updateOffset grows by the full 90
									// requested.
									pagingInfo.autoUpdateOffset = pagingInfo.autoUpdateOffsetLimit + (size / 2);
									pagingInfo.autoUpdateOffsetLimit += size;
							        pagingInfo.updateOffset += pageSize;
								} else {
									pagingInfo.endPage = 1;
								}
							} else {
								pagingInfo.endPage = 1;
							}
							
							// Paging is tracked on every OK response, labelled with the screen
							// name and the new offset.
							AnalyticsTracker.getInstance(DetailActivity.this).trackEvent("Action", "Paging", screenName + ';' + pagingInfo.updateOffset, 1);
						}
		            }
				}
			})
			.execute();
	}

    /**
     * Loads the next page of one sender's nails: by user id when known, otherwise by account name
     * with api_ver 1. Paging moves as in loadFilteredNails, without the 990 cap.
     */
    private void loadNailList() {
		final String userId = this.userId;
		final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		if (!TextUtils.isEmpty(userId)) {
			params.put("sender", userId);
			params.put("limit", String.valueOf(90));
	        params.put("offset", String.valueOf(pagingInfo.updateOffset));
	        if (pagingInfo.updateLatest != 0L) {
	        	params.put("latest", String.valueOf(pagingInfo.updateLatest));
	        }
		} else {
			params.put("sender", userAccount);
			params.put("api_ver", "1");
			params.put("limit", String.valueOf(90));
	        params.put("offset", String.valueOf(pagingInfo.updateOffset));
	        if (pagingInfo.updateLatest != 0L) {
	        	params.put("latest", String.valueOf(pagingInfo.updateLatest));
	        }
		}
		
		new ApiRequestFactory(this)
			.newGetRequestWithParams("/nail/list", params, Nail[].class)
			.setCallback(new HttpRequestTask.ResponseCallback<Nail[]>() {
				public void deliverResult(ResponseEntity<Nail[]> entity) {
					pagingInfo.loading = 0;
					if (!isFinishing()) {
						if (entity != null && entity.getStatusCode() == HttpStatus.OK && entity.getBody() != null) {
							final Nail[] array = entity.getBody();
							if (array != null) {
								int size = array.length;
								if (size > 0) {
									nails.addAll(mergeNewNails(array, size));
									nailCount = nails.size();
									position = flipper.getDataPos();
							        flipper.setItemPos(position, nailCount);
							        showNail(flickIds[0], position - 1);
							        showNail(flickIds[1], position);
							        showNail(flickIds[2], position + 1);
									pagingInfo.autoUpdateOffset = pagingInfo.autoUpdateOffsetLimit + (size / 2);
									pagingInfo.autoUpdateOffsetLimit += size;	
							        pagingInfo.updateOffset += 90;
								} else {
									pagingInfo.endPage = 1;
								}
							} else {
								pagingInfo.endPage = 1;
							}
			
							AnalyticsTracker.getInstance(DetailActivity.this).trackEvent("Action", "Paging", screenName + ';' + pagingInfo.updateOffset, 1);
						}
					}
				}
			})
			.execute();
	}

	/**
	 * Loads the next page of a user's bookmarked nails from the filter endpoint. The page is
	 * appended as is, with no blacklist filtering and no cap, and paging moves as in the other
	 * loaders.
	 */
	private void loadBookmarkedNails() {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("bookmark_user_id", userId);
        final int pageSize = 90;
        params.put("limit", String.valueOf(pageSize));
        params.put("offset", String.valueOf(pagingInfo.updateOffset));
        
		new ApiRequestFactory(this)
			.newGetRequestWithParams("/nail/filter", params, Nail[].class)
			.setCallback(new HttpRequestTask.ResponseCallback<Nail[]>() {
				public void deliverResult(ResponseEntity<Nail[]> entity) {
					pagingInfo.loading = 0;
					if (!isFinishing()) {
						if (entity != null && entity.getStatusCode() == HttpStatus.OK && entity.getBody() != null) {
							final Nail[] array = entity.getBody();
							if (array != null) {
								int size = array.length;
								if (size > 0) {
									Collections.addAll(nails, array);
									nailCount = nails.size();
									position = flipper.getDataPos();
							        flipper.setItemPos(position, nailCount);
							        showNail(flickIds[0], position - 1);
							        showNail(flickIds[1], position);
							        showNail(flickIds[2], position + 1);
									pagingInfo.autoUpdateOffset = pagingInfo.autoUpdateOffsetLimit + (size / 2);
									pagingInfo.autoUpdateOffsetLimit += size;
							        pagingInfo.updateOffset += pageSize;
								} else {
									pagingInfo.endPage = 1;
								}
							} else {
								pagingInfo.endPage = 1;
							}
			
							AnalyticsTracker.getInstance(DetailActivity.this).trackEvent("Action", "Paging", screenName + ';' + pagingInfo.updateOffset, 1);
						}
					}
				}
			})
			.execute();
	}

	/**
	 * Sends the un-like form of the like request. On an OK status it replaces the local liked list
	 * with the server's and opens the "cute" tab of the "mypage" page. Progress is dismissed only
	 * while the activity is not finishing.
	 */
	private void showRemoveCute(final String target) {
		final MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
		map.add("id", target);
		map.add("good_type", "00");
		map.add("bookmark_type", "12");
	    
		showDefaultProgress();
		new ApiRequestFactory(this)
	        .newPostRequest("/good", map, CuteUploadInfo.class)
	        .setCallback(new HttpRequestTask.ResponseCallback<CuteUploadInfo>() {
	        	public void deliverResult(ResponseEntity<CuteUploadInfo> entity) {
	        		if (!isFinishing()) {
			        	if (entity != null && entity.getStatusCode() == HttpStatus.OK && entity.getBody() != null) {
			        		final CuteUploadInfo info = entity.getBody();
			        		if (info.status.equals("OK")) {
				            	likeStore.clear2();
				            	likeStore.putStrings("naillist", info.good_nail_list);
								AppNavigator.getInstance(DetailActivity.this).
				        			openPage("mypage", "cute", null, null);
				            } else {
				            	showDialog(DIALOG_REQUEST_ERROR);
				            }
			        	} else {
			            	showDialog(DIALOG_REQUEST_ERROR);
			        	}
			        	dismissProgress();
	        		}
	           }
	        })
	        .execute();
	}

}
