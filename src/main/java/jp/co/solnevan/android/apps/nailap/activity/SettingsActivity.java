/*
 * Drives a settings screen that shows and manages the user's Twitter and Facebook logins, binds
 * several switches to stored preferences, and offers help pages, a contact mail and account
 * deletion. setupViews binds prefs, socialManager and every control, so it must run before
 * onResume or any handler. updateAccountViews redraws both account rows from the stored main
 * account, names and SocialConnections state, and most account actions end by calling it again or
 * by leaving for the login screen. Network work runs through ApiRequestFactory POST callbacks or
 * AsyncTasks, bracketed by showProgressOverlay and hideProgress. Outcomes reach other screens as
 * local broadcasts on the naildata-change action, and failures surface through managed dialogs
 * built in onCreateDialog.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.network.ApiRequestFactory;
import jp.co.solnevan.android.apps.nailap.network.HttpRequestTask;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.AppNavigator;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.preferences.LocaleUtil;
import jp.co.solnevan.android.apps.nailap.preferences.NamedPreferences;
import jp.co.solnevan.android.apps.nailap.model.User;
import jp.co.solnevan.android.apps.nailap.provider.CuteNailTable;
import jp.co.solnevan.android.apps.nailap.social.SocialConnections;
import jp.co.solnevan.android.apps.nailap.ui.ActionBar;
import jp.co.solnevan.android.apps.nailap.ui.BetterActivity;
import jp.co.solnevan.android.apps.nailap.ui.Switch;
import jp.co.solnevan.android.apps.nailap.ui.WebImageView;
import jp.co.solnevan.android.apps.nailap.ppsdk2.PPServiceStartListener;
import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSettingsManager;
import jp.evvetro.android.logger.PPLogger;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.social.ApiException;
import org.springframework.social.facebook.api.FacebookProfile;
import org.springframework.social.twitter.api.Twitter;
import org.springframework.social.twitter.api.TwitterProfile;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;

public class SettingsActivity extends BetterActivity implements ActionBar.OnActionButtonClickListener {

	/**
	 * Request codes compared in onActivityResult; REQUEST_SELECT_COUNTRY is the one passed by
	 * showCountrySelection.
	 */
	private static final int REQUEST_LOGIN = 100;
	private static final int REQUEST_SELECT_COUNTRY = 105;
	/**
	 * Managed dialog ids switched on in onCreateDialog; each must be distinct, and an id with no
	 * case there makes it throw IllegalArgumentException.
	 */
	private static final int DIALOG_CONTACT = 1;
	private static final int DIALOG_LOGIN_TW = 2;
	private static final int DIALOG_LOGIN_FB = 3;
	private static final int DIALOG_ERROR = 4;
	private static final int DIALOG_DELETE_ACCOUNT = 5;

	/**
	 * Both are assigned in setupViews, so every method below that touches them, onResume included,
	 * relies on setupViews having run first.
	 */
	private AppPreferences prefs;
	private SocialConnections socialManager;

	/**
	 * Snapshots taken before a profile refresh so the stored values can be put back if the fetch
	 * or the server update fails; they are written on the AsyncTask worker thread and read back in
	 * onPostExecute or the request callback.
	 */
	private String previousTwitterName;
	private String previousTwitterImageUrl;
	private String previousFacebookId;
	private String previousFacebookName;

	/**
	 * Two overlay kinds: progressDialog carries a text message, loadingDialog is the message-less
	 * custom spinner; showProgress creates them lazily and hideProgress dismisses and drops them.
	 */
	private ProgressDialog progressDialog;
	private Dialog loadingDialog;

	/**
	 * setupViews and updateAccountViews dereference these view fields directly, so they must be
	 * populated before setupViews is called.
	 */
	LinearLayout loginSection;

	WebImageView twitterAvatar;
	TextView twitterNameText;
	Button twitterAddButton;
	Button twitterUpdateButton;
	LinearLayout twitterUpdateLayout;
	LinearLayout twitterActionsLayout;
	LinearLayout twitterLayout;
	LinearLayout twitterLogoutLayout;
	Switch switchTwitterNailUpload;
	Switch switchTwitterCommentUpload;

	WebImageView facebookAvatar;
	TextView facebookNameText;
	Button facebookAddButton;
	Button facebookUpdateButton;
	LinearLayout facebookUpdateLayout;
	LinearLayout facebookActionsLayout;
	LinearLayout facebookLayout;
	LinearLayout facebookLogoutLayout;
	Switch switchFacebookNailUpload;
	Switch switchFacebookCommentUpload;

	LinearLayout ppSdkLayout;
	Switch switchPpSdk;
	Switch switchAdTracking;
	LinearLayout ppLoggerLayout;
	Switch switchPpLogger;
	Switch switchLocation;

	TextView versionText;
	TextView countryText;
	LinearLayout accountSectionLayout;
	LinearLayout logoutLayout;
	TextView poweredByText;
	TextView deleteAccountText;

	View separatorOne;
	View separatorTwo;
	View separatorThree;
	View separatorFour;

	/**
	 * A non-null message selects the standard ProgressDialog and null selects the custom layout
	 * dialog. An existing dialog is reused, so a second call with a different message keeps the
	 * first message. Neither dialog can be closed by back or an outside touch, so each caller's
	 * paths must reach hideProgress.
	 */
	private void showProgress(CharSequence message) {
        // Locks on the activity, as hideProgress does, so creation and dismissal of the shared
        // dialog fields are guarded together.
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
	 * Asks the server to make the named account the main one and, on a 200 with a body, stores the
	 * returned main_account, broadcasts the change and redraws the rows. Every call here passes
	 * "TW" or "FB" as mainType and that service's stored name as userName. A null result, any
	 * other status or an empty body shows DIALOG_ERROR and leaves prefs untouched.
	 */
	private void switchAccount(final String userName,			final String mainType) {
		MultiValueMap<String, String> parameters= new LinkedMultiValueMap<String, String>();
		parameters.add("user_name", userName);
		parameters.add("main_type", mainType);

		showProgressOverlay();
		new ApiRequestFactory(this)
			.newPostRequest("/account/switch", parameters, User.class)
			.setCallback(new HttpRequestTask.ResponseCallback<User>() {

				@Override
				public void deliverResult(ResponseEntity<User> result) {
					// A callback that arrives once the activity is finishing does nothing, not
					// even hiding the overlay.
					if(!isFinishing()) {
						if(result == null || result.getStatusCode() != HttpStatus.OK || result.getBody() == null) {
							hideProgress();
							showDialog(DIALOG_ERROR);
						} else {
							prefs.setMainAccount(result.getBody().main_account);
							String id = prefs.getNailapUserId();
							String senderID;
							// The sender id follows the new main account: the Twitter name for
							// "TW", otherwise the Facebook name. For example, a body with
							// main_account "FB" broadcasts the stored Facebook name.
							if(prefs.getMainAccount().equals("TW")) {
								senderID = prefs.getTwitterUserName();
							} else {
								senderID = prefs.getFacebookUserName();
							}
							sendAccountChangeBroadcast(id, senderID, prefs.getMainAccount());
							AnalyticsTracker tracker = AnalyticsTracker.getInstance(SettingsActivity.this);
							// The label ends in twitter only when the returned main_account is
							// exactly "TW"; any other value gives facebook.
							tracker.trackEvent("Action", "ChangeMainAccount", "RegistViewController;" + (result.getBody().main_account.equals("TW")? "twitter": "facebook"), 1);
							hideProgress();
							updateAccountViews();
						}
						
					}
				}
			})
			.execute();
	}

	/**
	 * Posts an account_change notice on the naildata-change action through LocalBroadcastManager,
	 * so only receivers registered in this process see it. The first argument goes into the userId
	 * extra and the second into user_account; every caller here passes the stored user id first
	 * and the main account's social name second, with "TW" or "FB" as account_type.
	 */
	private void sendAccountChangeBroadcast(String senderID, String userId, String _account_type) {
		Intent intent = new Intent("naildata-change");
		intent.putExtra("type", "account_change");
		intent.putExtra("userId", senderID);
		intent.putExtra("user_account", userId);
		intent.putExtra("account_type", _account_type);
		LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(intent);
	}

	/**
	 * Carries only the type extra account_delete, with no ids.
	 */
	private void sendAccountDeleteBroadcast() {
		Intent intent = new Intent("naildata-change");
		intent.putExtra("type", "account_delete");
		LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(intent);
	}

	/**
	 * Same action with type cute_upload; the callers send it right after they clear local data.
	 */
	private void sendCuteUploadBroadcast() {
		Intent intent = new Intent("naildata-change");
		intent.putExtra("type", "cute_upload");
		LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(intent);

	}

	/**
	 * Calls clear2 on each of the ten named preference stores listed; secedeAccount runs it after
	 * deleting the CuteNailTable rows.
	 */
	private void deleteLocalTables() {
		new NamedPreferences(this, "photodata").clear2();
		new NamedPreferences(this, "naillist").clear2();
		new NamedPreferences(this, "commentlist").clear2();
		new NamedPreferences(this, "followlist").clear2();
		new NamedPreferences(this, "followerlist").clear2();
		new NamedPreferences(this, "user_followlist").clear2();
		new NamedPreferences(this, "user_followerlist").clear2();
		new NamedPreferences(this, "pdf_download").clear2();
		new NamedPreferences(this, "pdf_cute").clear2();
		new NamedPreferences(this, "sds_number").clear2();
	}


	/**
	 * Deletes the account on the server first and only after a 200 with a body wipes local state,
	 * disconnects the social services in the background and opens the login screen. On failure the
	 * overlay is hidden and DIALOG_ERROR shown, with every local value left as it was. The
	 * analytics event is sent before the request, so it is recorded even when deletion fails.
	 */
	private void secedeAccount() {
		AnalyticsTracker tracker;
		MultiValueMap<String, String> parameters;
		tracker = AnalyticsTracker.getInstance(SettingsActivity.this);
		tracker.trackEvent("Action", "DeleteAccount", "ManageViewController", 1);
		showProgressOverlay();
		parameters = new LinkedMultiValueMap<String, String>();
		// The server identifies the account by the stored user id, which is why the request is
		// built before the success path clears that id.
		parameters.add("sender", prefs.getNailapUserId());
		new ApiRequestFactory(SettingsActivity.this)
			.newPostRequest("/account/secede", parameters, String.class)
			.setCallback(new HttpRequestTask.ResponseCallback<String>() {

				@Override
				public void deliverResult(ResponseEntity<String> result) {
					if(!isFinishing()) {
						if(result == null || result.getStatusCode() != HttpStatus.OK || result.getBody() == null) {
							hideProgress();
							showDialog(DIALOG_ERROR);
						} else {
							// The overlay stays up through this whole block and the disconnect
							// task; only that task's onPostExecute hides it.
							prefs.setNailapUserId("");
							prefs.setLoginFinishId(false);
							// プリファレンス削除
							prefs.setTwitterUserName("");
							prefs.setTwitterIconUrl("");
							prefs.setFacebookUserId("");
							prefs.setFacebookUserName("");
							// アカウント削除を他の画面にも通知させる
							sendAccountDeleteBroadcast();
							// キューテーブル削除
							getContentResolver().delete(CuteNailTable.CONTENT_URI, null, null);
							// 各データテーブル削除
							deleteLocalTables();
							// キューアップロードを他の画面にも通知させる
							sendCuteUploadBroadcast();


							// Twitter/Facebookからのログアウト
							new AsyncTask<Void, Void, Boolean>() {
								// Each service is disconnected only if connected, and its logout
								// event is sent after the disconnect. A RestClientException from
								// Twitter returns false before Facebook is tried; onPostExecute
								// ignores the result either way.
								@Override
								protected Boolean doInBackground(Void... params) {
									try {
										if (socialManager.isTwitterConnected()) {
											socialManager.disconnectTwitter();
											
											AnalyticsTracker tracker = AnalyticsTracker.getInstance(SettingsActivity.this);
											tracker.trackEvent("Action", "Logout", "RegistViewController;twitter", 1);
										}

										if (socialManager.isFacebookConnected()) {
											socialManager.disconnectFacebook();
											AnalyticsTracker tracker = AnalyticsTracker.getInstance(SettingsActivity.this);
											tracker.trackEvent("Action", "Logout", "RegistViewController;facebook", 1);
										}
									} catch (RestClientException e) {
										return false;
									}

									return true;
								}

								@Override
								protected void onPostExecute(Boolean success) {
									hideProgress();
									// Twitter/Facebookからのログアウトが成功したか失敗したかに関わらず、ログイン画面へ戻る
									AppNavigator.getInstance(SettingsActivity.this).navigateToLogin();

								}
							}.execute();
						}
					}
				}
			})
			.execute();
	}

	/**
	 * Disconnects Twitter off the main thread, then decides what remains. If Facebook is not
	 * connected or has no stored name, the user is fully signed out: id and login flag cleared,
	 * the naillist store cleared, cute_upload broadcast and the login screen opened. Otherwise
	 * Facebook is promoted through switchAccount if Twitter was main, or only the rows are
	 * redrawn. A RestClientException shows DIALOG_ERROR and keeps the Twitter name and icon.
	 */
	private void logoutTwitter() {
		showProgressOverlay();

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					SocialConnections sm = SocialConnections.getInstance(getApplicationContext());
					sm.disconnectTwitter();
				} catch (RestClientException e) {
					return false;
				}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				String senderID;
				String name;
				hideProgress();
				if(!success) {
					showDialog(DIALOG_ERROR);
				} else {
					AnalyticsTracker tracker = AnalyticsTracker.getInstance(SettingsActivity.this);
					tracker.trackEvent("Action", "Logout", "RegistViewController;twitter", 1);

					prefs.setTwitterUserName("");
					prefs.setTwitterIconUrl("");
					name = prefs.getFacebookUserName();
					if(!socialManager.isFacebookConnected() || TextUtils.isEmpty(name)) {
						// ログアウトしたのでデータベース削除
						prefs.setNailapUserId("");
						prefs.setLoginFinishId(false);
						new NamedPreferences(SettingsActivity.this, "naillist").clear2();
						sendCuteUploadBroadcast();
						AppNavigator.getInstance(SettingsActivity.this).navigateToLogin();
					} else {
						// Example: main "TW" with a Facebook name stored calls switchAccount with
						// that name and "FB", whose callback then redraws the rows.
						if (prefs.getMainAccount().equals("TW")) { // twitter current
							senderID = prefs.getFacebookUserName();
							switchAccount(senderID, "FB");
						} else {  // facebook current
							updateAccountViews();
						}
					}

				}

			}

		}.execute();
	}

	/**
	 * Re-reads the Twitter profile, stores the screen name and image URL, then reports them to
	 * /account/login; the button shows the doing text until either step ends. A fetch that throws
	 * or yields an empty name, or a rejected server update, restores previousTwitterName and
	 * previousTwitterImageUrl, so prefs keep the new profile only when both steps succeed.
	 */
	private void refreshTwitterProfile() {
		AnalyticsTracker tracker = AnalyticsTracker.getInstance(this);
		tracker.trackEvent("Action", "RefreshAccount", "ManageViewController;twitter", 1);

		showProgressOverlay();
		twitterUpdateButton.setText(getString(R.string.update_profile_doing));

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// The snapshot is taken before the fetch; if getUserProfile throws, prefs were
					// never written and the restore in onPostExecute writes back the same values.
					previousTwitterName  = prefs.getTwitterUserName();
					previousTwitterImageUrl  = prefs.getTwitterIconUrl();
					// プロフィール取得
					TwitterProfile profile = socialManager.getTwitterApi().userOperations().getUserProfile();
					prefs.setTwitterUserName(profile.getScreenName());
					prefs.setTwitterIconUrl(profile.getProfileImageUrl());
				} catch (RestClientException | ApiException e) {
					return false;
				}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// Reads from prefs rather than from the task because doInBackground stored the
				// fetched values there.
				String name = prefs.getTwitterUserName();
				final String imageUrl = prefs.getTwitterIconUrl();
				if(!success || TextUtils.isEmpty(name)) {
					hideProgress();
					prefs.setTwitterUserName(previousTwitterName);
					prefs.setTwitterIconUrl(previousTwitterImageUrl);
					showDialog(DIALOG_ERROR);
					twitterUpdateButton.setText(getString(R.string.update_profile));
				} else {
					MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();
					
					final String userId = prefs.getNailapUserId();
					final String accountType = prefs.getMainAccount();
					
					// The Twitter name is sent as both sender and user_name, along with the stored
					// user id, the current main type and the new image URL.
					parameters.add("sender", name);
					parameters.add("user_name", name);
					parameters.add("user_id", userId);
					parameters.add("account_type", accountType);
					parameters.add("img_url", imageUrl);
					final String twitterName = name;
					new ApiRequestFactory(SettingsActivity.this)
					.newPostRequest("/account/login", parameters, User.class)
					.setCallback(new HttpRequestTask.ResponseCallback<User>() {

						@Override
						public void deliverResult(ResponseEntity<User> result) {
							if(!isFinishing()) {
								// Both outcomes hide the overlay here; the earlier failure path
								// hides it itself because no request is made there.
								hideProgress();
								if(result == null || result.getStatusCode() != HttpStatus.OK || result.getBody() == null) {
									prefs.setTwitterUserName(previousTwitterName);
									prefs.setTwitterIconUrl(previousTwitterImageUrl);
									showDialog(DIALOG_ERROR);
									twitterUpdateButton.setText(getString(R.string.update_profile));
								} else {
									// The display uses twitterName, userId and accountType
									// captured before the request, not values re-read from prefs
									// after it.
									twitterNameText.setText(twitterName);
									twitterAvatar.setImageUserAccount(userId, twitterName, accountType, true);
									twitterUpdateButton.setText(getString(R.string.update_profile));
									
									String id = prefs.getNailapUserId();
									String senderID;
									if(prefs.getMainAccount().equals("TW")) {
										senderID = prefs.getTwitterUserName();
									} else {
										senderID = prefs.getFacebookUserName();
									}
									sendAccountChangeBroadcast(id, senderID, prefs.getMainAccount());
								}
							}
						}
					})
					.execute();
				}

			}
		}.execute();

	}

	/**
	 * Mirrors logoutTwitter with the roles swapped: after a successful disconnect the Facebook id
	 * and name are cleared. With no connected, named Twitter account left the user is signed out
	 * and sent to login; otherwise Twitter is promoted if Facebook was main, or the rows are just
	 * redrawn.
	 */
	private void logoutFacebook() {
		showProgressOverlay();

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					SocialConnections sm = SocialConnections.getInstance(getApplicationContext());
					sm.disconnectFacebook();
				} catch (RestClientException e) {
					return false;
				}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				String senderID;
				String name;
				hideProgress();
				if(!success) {
					showDialog(DIALOG_ERROR);
				} else {
					AnalyticsTracker tracker = AnalyticsTracker.getInstance(SettingsActivity.this);
					tracker.trackEvent("Action", "Logout", "RegistViewController;facebook", 1);
					prefs.setFacebookUserId("");
					prefs.setFacebookUserName("");
					name = prefs.getTwitterUserName();
					if(!socialManager.isTwitterConnected() || TextUtils.isEmpty(name)) {
						// アカウント両方ログアウトしたのでデータベース削除
						prefs.setNailapUserId("");
						prefs.setLoginFinishId(false);
						new NamedPreferences(SettingsActivity.this, "naillist").clear2();
						sendCuteUploadBroadcast();
						AppNavigator.getInstance(SettingsActivity.this).navigateToLogin();
					} else {
						if (prefs.getMainAccount().equals("FB")) { // facebook current
							senderID = prefs.getTwitterUserName();
							switchAccount(senderID, "TW");
						} else {  // twitter current
							updateAccountViews();
						}
					}

				}

			}

		}.execute();
	}

	/**
	 * Same two-step flow as refreshTwitterProfile, but it stores the Facebook id and name, needs
	 * both non-empty, sends the id as sender with no image URL, and rolls back to
	 * previousFacebookId and previousFacebookName on either failure.
	 */
	private void refreshFacebookProfile() {
		AnalyticsTracker tracker = AnalyticsTracker.getInstance(this);
		tracker.trackEvent("Action", "RefreshAccount", "ManageViewController;facebook", 1);

		showProgressOverlay();
		facebookUpdateButton.setText(getString(R.string.update_profile_doing));

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					previousFacebookId  = prefs.getFacebookUserId();
					previousFacebookName  = prefs.getFacebookUserName();
					// プロフィール取得
					FacebookProfile profile = socialManager.getFacebookApi().userOperations().getUserProfile();
					prefs.setFacebookUserId(profile.getId());
					prefs.setFacebookUserName(profile.getName());
				} catch (RestClientException | ApiException e) {
					return false;
				}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				String id = prefs.getFacebookUserId();
				String name = prefs.getFacebookUserName();
				// Example: a fetch that returns an id but an empty name counts as failure, so both
				// fields revert and DIALOG_ERROR shows.
				if(!success || TextUtils.isEmpty(id) || TextUtils.isEmpty(name)) {
					hideProgress();
					prefs.setFacebookUserId(previousFacebookId);
					prefs.setFacebookUserName(previousFacebookName);
					showDialog(DIALOG_ERROR);
					facebookUpdateButton.setText(getString(R.string.update_profile));
				} else {
					MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();
					
					final String userId = prefs.getNailapUserId();
					final String accountType = prefs.getMainAccount();
					
					parameters.add("sender", id);
					parameters.add("user_name", name);
					parameters.add("user_id", userId);
					parameters.add("account_type", accountType);
					final String facebookName = name;
					new ApiRequestFactory(SettingsActivity.this)
					.newPostRequest("/account/login", parameters, User.class)
					.setCallback(new HttpRequestTask.ResponseCallback<User>() {

						@Override
						public void deliverResult(ResponseEntity<User> result) {
							if(!isFinishing()) {
								hideProgress();
								if(result == null || result.getStatusCode() != HttpStatus.OK || result.getBody() == null) {
									prefs.setFacebookUserId(previousFacebookId);
									prefs.setFacebookUserName(previousFacebookName);
									showDialog(DIALOG_ERROR);
									facebookUpdateButton.setText(getString(R.string.update_profile));
								} else {
									facebookNameText.setText(facebookName);
									facebookAvatar.setImageUserAccount(userId, facebookName, accountType, true);
									facebookUpdateButton.setText(getString(R.string.update_profile));
									
									String id = prefs.getNailapUserId();
									String senderID;
									if(prefs.getMainAccount().equals("TW")) {
										senderID = prefs.getTwitterUserName();
									} else {
										senderID = prefs.getFacebookUserName();
									}
									sendAccountChangeBroadcast(id, senderID, prefs.getMainAccount());
								}
							}
						}
					})
					.execute();
				}


			}
		}.execute();
	}

	/**
	 * Redraws each service row on its own into one of three states. Connected, named and main: add
	 * button hidden, update and logout wired. Connected and named but not main: add button
	 * relabelled use_profile and wired to switchAccount. Otherwise: add_account opens that
	 * service's login and the actions are hidden. For example, main "FB" with both services
	 * connected and named puts Facebook in the first state and Twitter in the second. Listeners
	 * are set anew on every call.
	 */
	private void updateAccountViews() {
		final String mainAccount = prefs.getMainAccount();
		final String userId = prefs.getNailapUserId();
		final String twitterName = prefs.getTwitterUserName();
		final String facebookName = prefs.getFacebookUserName();
		
		// The isEmpty check comes before equals, so an empty main account never selects this
		// branch and a connected, named Twitter then lands in the second one.
		if (socialManager.isTwitterConnected() && !TextUtils.isEmpty(twitterName) && !TextUtils.isEmpty(mainAccount) && mainAccount.equals("TW")) {
			twitterAddButton.setVisibility(View.GONE);
			twitterUpdateLayout.setVisibility(View.VISIBLE);
			twitterUpdateButton.setText(getString(R.string.update_profile));
			twitterUpdateButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							refreshTwitterProfile();
						}
					});

			twitterActionsLayout.setVisibility(View.VISIBLE);
			twitterLayout.setBackgroundResource(R.drawable.roundrect_center_background);
			twitterLogoutLayout.setVisibility(View.VISIBLE);
			twitterLogoutLayout.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							logoutTwitter();
						}
					});

			// The avatar is keyed by the stored user id, the Twitter name and the main type, with
			// true as the last argument at every call here.
			twitterAvatar.setImageUserAccount(userId, twitterName, mainAccount, true);
			twitterNameText.setText(twitterName);
		} else if (socialManager.isTwitterConnected() && !TextUtils.isEmpty(twitterName)){
			twitterAddButton.setText(getString(R.string.use_profile));
			twitterAddButton.setVisibility(View.VISIBLE);
			twitterAddButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The listener captures twitterName as read at redraw time, and
							// switchAccount sends it as user_name.
							switchAccount(twitterName, "TW");
						}
					});
			twitterUpdateLayout.setVisibility(View.GONE);

			twitterActionsLayout.setVisibility(View.VISIBLE);
			twitterLayout.setBackgroundResource(R.drawable.roundrect_center_background);
			twitterLogoutLayout.setVisibility(View.VISIBLE);
			twitterLogoutLayout.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							logoutTwitter();
						}
					});

		} else {
			twitterAddButton.setText(getString(R.string.add_account));
			twitterAddButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The argument is true only when Facebook is not connected.
							AppNavigator.getInstance(SettingsActivity.this).openTwitterLogin(!socialManager.isFacebookConnected());
						}
					});

			twitterAddButton.setVisibility(View.VISIBLE);
			twitterUpdateLayout.setVisibility(View.GONE);
			twitterActionsLayout.setVisibility(View.GONE);
		}

		// Same three-state logic as the Twitter row, keyed on "FB" and the Facebook name.
		if (socialManager.isFacebookConnected() && !TextUtils.isEmpty(facebookName) && !TextUtils.isEmpty(mainAccount) && mainAccount.equals("FB")) {
			facebookAddButton.setVisibility(View.GONE);
			facebookUpdateLayout.setVisibility(View.VISIBLE);
			facebookUpdateButton.setText(getString(R.string.update_profile));
			facebookUpdateButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							refreshFacebookProfile();
						}
					});

			facebookActionsLayout.setVisibility(View.VISIBLE);
			facebookLayout.setBackgroundResource(R.drawable.roundrect_center_background);
			facebookLogoutLayout.setVisibility(LinearLayout.VISIBLE);
			facebookLogoutLayout.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							logoutFacebook();
						}
					});

			facebookAvatar.setImageUserAccount(userId, facebookName, mainAccount, true);
			facebookNameText.setText(facebookName);
		} else if (socialManager.isFacebookConnected() && !TextUtils.isEmpty(facebookName)){
			facebookAddButton.setText(getString(R.string.use_profile));
			facebookAddButton.setVisibility(View.VISIBLE);
			facebookAddButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switchAccount(facebookName, "FB");
						}
					});
			facebookUpdateLayout.setVisibility(View.GONE);
			facebookActionsLayout.setVisibility(View.VISIBLE);
			facebookLayout.setBackgroundResource(R.drawable.roundrect_center_background);
			facebookLogoutLayout.setVisibility(LinearLayout.VISIBLE);
			facebookLogoutLayout.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							logoutFacebook();
						}
					});
		} else {
			facebookAddButton.setText(getString(R.string.add_account));
			facebookAddButton.setVisibility(View.VISIBLE);
			facebookAddButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppNavigator.getInstance(SettingsActivity.this).openFacebookLogin(!socialManager.isTwitterConnected());
						}
					});
			facebookUpdateLayout.setVisibility(View.GONE);
			facebookActionsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Follows the account named by R.string.nailap_twitter_username through the stored Twitter
	 * connection. API and REST errors are swallowed, so no failure is shown; the text dialog from
	 * onPreExecute is hidden in onPostExecute either way.
	 */
	private void followNailapOnTwitter() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Twitter twitter = socialManager.getTwitterApi();
					String nailapTwitterUsername = getString(R.string.nailap_twitter_username);
					twitter.friendOperations().follow(nailapTwitterUsername);
				} catch (ApiException | RestClientException e) {}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				hideProgress();
			}

			@Override
			protected void onPreExecute() {
				showProgress(getString(R.string.login_follow));
			}
		}.execute();
	}

	/**
	 * A null message makes showProgress use the custom message-less dialog.
	 */
	private void showProgressOverlay() {
		showProgress(null);
	}

	/**
	 * Dismisses and nulls whichever overlays exist, so the next showProgress builds fresh ones.
	 * While the activity is finishing nothing is dismissed and the fields keep their dialogs.
	 */
	private void hideProgress() {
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
	 * Sets the detail-location flag before starting the service with the pp_app_id string and the
	 * listener from PPServiceStartListener.getInstance; only the switchPpSdk listener calls it,
	 * and only when the switch is on and the locale is supported.
	 */
	private void startPpSdk() {
		PPSettingsManager.setFlagForAddDetailLocParamToAreaLog(getApplicationContext(), true);
		PPSDKManager.serviceStartWithAppId(getApplicationContext(), getString(R.string.pp_app_id), PPServiceStartListener.getInstance(getApplicationContext()));
	}

	/**
	 * The switchPpSdk listener calls this right after turning notifications off.
	 */
	private void stopPpSdk() {
		PPSDKManager.serviceStop(getApplicationContext());
	}


	/**
	 * Hands the nailap_twitter_url string to whatever app handles ACTION_VIEW for it.
	 */
	void openTwitterPage() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.nailap_twitter_url))));
	}

	void showFaq() {
		AppNavigator.getInstance(this).navigateToFaq();
	}
	
	void showTermsOfService() {
		AppNavigator.getInstance(this).navigateToTermsOfService();
	}

	void showLicense() {
		AppNavigator.getInstance(this).navigateToLicense();
	}

	/**
	 * The dialog itself is built with three actions in onCreateDialog.
	 */
	void showContactDialog() {
		showDialog(DIALOG_CONTACT);
	}

	void showLegalNotice() {
		AppNavigator.getInstance(this).navigateToLegalNotice();
	}

	/** The country filter's choice; its result refreshes the country text. */
	void showCountrySelection() {
		startActivityForResult(new Intent(this, LocaleActivity.class), REQUEST_SELECT_COUNTRY);
	}

	/**
	 * Binds prefs and socialManager, the action bar and each switch to its stored preference,
	 * fills the version and country text, hides the login sections when asked, draws the account
	 * rows and wires deletion and the footer text. Each switch is set checked before its listener
	 * is attached, so loading the stored value fires no listener and no analytics event.
	 */
	void setupViews() {
		prefs = new AppPreferences(getApplicationContext());
		socialManager = SocialConnections.getInstance(getApplicationContext());

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setBackButtonEnabled(true);
        actionBar.setTitle(getTitle());
        actionBar.setActionButtonListener(this);

		switchTwitterNailUpload.setChecked(prefs.isUserNailPost());
		switchTwitterNailUpload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.setUserNailPost(isChecked);
				AnalyticsTracker tracker = AnalyticsTracker.getInstance(SettingsActivity.this);
				// The label appends ON or OFF to the screen name, for example
				// ManageViewController;ON; the other reporting switches use the same scheme.
				tracker.trackEvent("Action", "ManageTwitterNailUpload", "ManageViewController;" + (isChecked? "ON": "OFF"), 1);
			}
		});
		switchTwitterCommentUpload.setChecked(prefs.isUserCommentPost());
		switchTwitterCommentUpload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.setUserCommentPost(isChecked);
				AnalyticsTracker tracker = AnalyticsTracker.getInstance(SettingsActivity.this);
				tracker.trackEvent("Action", "ManageTwitterCommentUpload", "ManageViewController;" + (isChecked? "ON": "OFF"), 1);
			}
		});
		switchFacebookNailUpload.setChecked(prefs.isUserNailPostFacebook());
		switchFacebookNailUpload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.setUserNailPostFacebook(isChecked);
				AnalyticsTracker tracker = AnalyticsTracker.getInstance(SettingsActivity.this);
				tracker.trackEvent("Action", "ManageFacebookNailUpload", "ManageViewController;" + (isChecked? "ON": "OFF"), 1);
			}
		});
		switchFacebookCommentUpload.setChecked(prefs.isUserCommentPostFacebook());
		switchFacebookCommentUpload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.setUserCommentPostFacebook(isChecked);
				AnalyticsTracker tracker = AnalyticsTracker.getInstance(SettingsActivity.this);
				tracker.trackEvent("Action", "ManageFacebookCommentUpload", "ManageViewController;" + (isChecked? "ON": "OFF"), 1);
			}
		});

		switchPpSdk.setChecked(prefs.isEnablePpsdkKey());
		switchPpSdk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.setEnablePpsdkKey(isChecked);
				// Starting needs both the switch on and a supported locale; any other case turns
				// notifications off and stops the service. For example, switching on under an
				// unsupported locale saves true yet still stops the service.
				if (isChecked && LocaleUtil.isSupportedLocale()) {
					startPpSdk();
				} else {
					PPSettingsManager.setIsActiveNotification(getApplicationContext(), false); // PUSH OFF
					stopPpSdk();
				}
				
				AnalyticsTracker tracker = AnalyticsTracker.getInstance(SettingsActivity.this);
				tracker.trackEvent("Action", "PermissionPPSdk", "ManageViewController;" + (isChecked? "ON": "OFF"), 1);
			}
		});

		switchAdTracking.setChecked(prefs.isNailPhotoSave());
		switchAdTracking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.setNailPhotoSave(isChecked);
			}
		});

		switchPpLogger.setChecked(prefs.isEnablePploggerKey());
		switchPpLogger.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.setEnablePploggerKey(isChecked);
				// The logger follows the same rule: on with a supported locale starts it, anything
				// else stops it, while the saved preference always takes the switch value.
				if (isChecked && LocaleUtil.isSupportedLocale())
					PPLogger.getLogger(getApplicationContext()).start();
				else
					PPLogger.getLogger(getApplicationContext()).stop();

				AnalyticsTracker tracker = AnalyticsTracker.getInstance(SettingsActivity.this);
				tracker.trackEvent("Action", "PermissionPPLogger", "ManageViewController;" + (isChecked? "ON": "OFF"), 1);
			}
		});
		switchLocation.setChecked(prefs.isCheckFollow());
		switchLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.setCheckFollow(isChecked);
			}
		});

		// version name
		try {
			PackageInfo docInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			// Produces the app name, a space and "(v" plus versionName plus ")", so versionName
			// 2.1 ends in "(v2.1)". If the package lookup fails the text is left unchanged.
			versionText.setText(getString(R.string.app_name) + ' ' + '(' + 'v' + docInfo.versionName + ')');
		} catch (PackageManager.NameNotFoundException e) { }

		// An empty language means no country filter and shows the all string; otherwise the stored
		// language and locale build a Locale whose country name appears in the device's default
		// language, for example "ja" and "JP" show Japan on an English device.
		String language = prefs.getNailapLanguage();

        if (!TextUtils.isEmpty(language)) {
    		String country = prefs.getNailapLocale();
    		Locale localeSetting = new Locale(language, country);
    		countryText.setText(localeSetting.getDisplayCountry());
        } else {
        	countryText.setText(R.string.all);
        }

		// The LOGIN extra, false when absent, hides the login, account and logout sections
		// together when true.
		boolean areTwoSignedIn = getIntent().getBooleanExtra("LOGIN", false);

        loginSection.setVisibility(areTwoSignedIn? View.GONE: View.VISIBLE);

		accountSectionLayout.setVisibility(areTwoSignedIn? View.GONE: View.VISIBLE);
		
		logoutLayout.setVisibility(areTwoSignedIn? View.GONE: View.VISIBLE);

		updateAccountViews();

		// Deletion goes through a confirmation dialog, and only its delete button calls
		// secedeAccount.
		deleteAccountText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_DELETE_ACCOUNT);
			}
		});
		
		poweredByText.setText(Html.fromHtml("Powered by <a href=\"http://webservice.solnevan.co.jp/\">ホットペッパーBeauty Webサービス</a>"));
	    // LinkMovementMethod makes the anchor in the footer text respond to taps.
	    MovementMethod m = LinkMovementMethod.getInstance();
		poweredByText.setMovementMethod(m);
	}
	
	/**
	 * Builds a plain-text mail body from the mail_send_info format with the app version, OS
	 * release, device model and stored user id, then starts a send intent to the fixed contact
	 * address. A failed version lookup leaves an empty version and an empty id is passed as an
	 * empty string; if no app handles the intent, the exception is swallowed and nothing happens.
	 */
	void sendContactMail() {
		try {
			String v = "";
			String m;
			try {
				PackageInfo docInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
				v = docInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) { }

			String userID = prefs.getNailapUserId();

			m = getString(R.string.mail_send_info, v, Build.VERSION.RELEASE, Build.MODEL, TextUtils.isEmpty(userID) ? "" : userID);
			Intent intent = ShareCompat.IntentBuilder.from(this).setType("text/plain").setText((CharSequence) m).addEmailTo("contact@mail.example").getIntent();
			startActivity(intent);
		} catch (ActivityNotFoundException e) { }
	}

	@Override
	public void onActionButtonClick(View view) {
		switch (view.getId()) {
			case R.id.actionbar_back:
				finish();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_LOGIN ignores resultCode and always redraws the rows. When an account exists and
		// a main type is stored, a connected Twitter under main "FB" offers the follow dialog, and
		// a connected Facebook under main "TW" shows the completion dialog; the Twitter check wins
		// when both hold. REQUEST_SELECT_COUNTRY refreshes the country text only on RESULT_OK,
		// using the same rule as setupViews.
		switch(requestCode) {
		case REQUEST_LOGIN:
			final String mainAccount = prefs.getMainAccount();
			if (socialManager.hasAccount() && !TextUtils.isEmpty(mainAccount)) {
				if (socialManager.isTwitterConnected() && mainAccount.equals("FB")) {
					AnalyticsTracker tracker2 = AnalyticsTracker.getInstance(SettingsActivity.this);
					// The screen hit and the LoginFinish event are both recorded before the dialog
					// appears.
					tracker2.trackScreen("action_login");
					AnalyticsTracker tracker = AnalyticsTracker.getInstance(SettingsActivity.this);
					tracker.trackEvent("Action", "LoginFinish", "RegistViewController;twitter", 1);
					showDialog(DIALOG_LOGIN_TW);
				} else if (socialManager.isFacebookConnected() && mainAccount.equals("TW")) {
					AnalyticsTracker tracker2 = AnalyticsTracker.getInstance(SettingsActivity.this);
					tracker2.trackScreen("action_login");
					AnalyticsTracker tracker = AnalyticsTracker.getInstance(SettingsActivity.this);
					tracker.trackEvent("Action", "LoginFinish", "RegistViewController;facebook", 1);
					showDialog(DIALOG_LOGIN_FB);
				}
			}
			updateAccountViews();
			break;
		case REQUEST_SELECT_COUNTRY:
			if (resultCode == RESULT_OK) {
				String language = prefs.getNailapLanguage();
		        if (!TextUtils.isEmpty(language)) {
		    		String country = prefs.getNailapLocale();
		    		Locale localeSetting = new Locale(language, country);
		    		countryText.setText(localeSetting.getDisplayCountry());
		        } else {
		        	countryText.setText(R.string.all);
		        }
			}
			break;
		}
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(final int id) {
		Dialog d;

		switch (id) {
		case DIALOG_CONTACT:
			d = new AlertDialog.Builder(this)
				.setTitle(R.string.mail_alert_title)
				.create();
			// The layout supplies three buttons under the platform ids: button1 opens the terms,
			// button2 sends mail and button3 only closes.
			View view = getLayoutInflater().inflate(R.layout.dialog_contact, null);
			view.findViewById(android.R.id.button1).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showTermsOfService();
							removeDialog(id);
						}
					});
			view.findViewById(android.R.id.button2).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sendContactMail();
							removeDialog(id);
						}
					});
			view.findViewById(android.R.id.button3).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							removeDialog(id);
						}
					});
			((AlertDialog) d).setView(view, 0, 0, 0, 0);
			break;

		case DIALOG_LOGIN_TW:
			// The ok-labelled button sits in the negative slot and is the one that follows on
			// Twitter; the cancel-labelled positive button only closes.
			d = new AlertDialog.Builder(this)
				.setTitle(R.string.login_complete_dialog_title)
				.setMessage(R.string.tw_login_complete_dialog_message)
				.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(id);
					}
				})
				.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						followNailapOnTwitter();
						removeDialog(id);
					}
				})
				.create();
			break;

		case DIALOG_LOGIN_FB:
			d = new AlertDialog.Builder(this)
				.setTitle(R.string.login_complete_dialog_title)
				.setMessage(R.string.fb_login_complete_dialog_message)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(id);
					}
				})
				.create();
			break;
		case DIALOG_ERROR:
			d = new AlertDialog.Builder(this)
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
		case DIALOG_DELETE_ACCOUNT:
			// Same slot layout: the delete-labelled negative button starts secedeAccount, and the
			// cancel-labelled positive one only closes.
			d = new AlertDialog.Builder(this)
					.setTitle(R.string.delete_account)
					.setMessage(R.string.delete_account_message)
					.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(id);
						}
					})
					.setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							secedeAccount();
							removeDialog(id);
						}
					})
					.create();
			break;
		default:
			throw new IllegalArgumentException();
		}

		return d;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (socialManager.hasAccount())
			updateAccountViews();
		AnalyticsTracker.getInstance(this).trackScreen("ManageViewController");
	}

}
