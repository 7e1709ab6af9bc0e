/*
 * Runs a Facebook login in a WebView and then registers the resulting account with the app's
 * server. onCreate configures the WebView and takes the Spring Social repository and factory, and
 * onStart then loads an implicit-grant authorize page. AccessTokenWebViewClient takes the token
 * from the redirect fragment and stores a connection, and proceedIfLoggedIn either continues or
 * finishes. Registration fetches the profile in the background and posts to /account/login, and
 * optionally to /account/switch. It then calls /good, which saves a list, broadcasts, and closes
 * the screen. Any request failure shows dialog 1, which finishes the activity when dismissed.
 */
package jp.co.solnevan.android.apps.nailap.social;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.model.CuteUploadInfo;
import jp.co.solnevan.android.apps.nailap.model.User;
import jp.co.solnevan.android.apps.nailap.network.ApiRequestFactory;
import jp.co.solnevan.android.apps.nailap.network.HttpRequestTask;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.AppLog;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.preferences.NamedPreferences;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.social.ApiException;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.connect.DuplicateConnectionException;
import org.springframework.social.facebook.api.Facebook;
import org.springframework.social.facebook.api.FacebookProfile;
import org.springframework.social.facebook.connect.FacebookConnectionFactory;
import org.springframework.social.oauth2.AccessGrant;
import org.springframework.social.oauth2.GrantType;
import org.springframework.social.oauth2.OAuth2Operations;
import org.springframework.social.oauth2.OAuth2Parameters;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;

/**
 * Facebook WebView OAuth
 */
public final class FacebookWebOAuthActivity extends BaseWebActivity {

	// Spring social
	private FacebookConnectionFactory facebookConnectionFactory;
	/**
	 * Store where a new Facebook connection is added; SocialConnections later reports whether
	 * Facebook is connected.
	 */
	private ConnectionRepository connectionRepository;

	private static final String TAG2 = FacebookWebOAuthActivity.class.getSimpleName();
	/**
	 * Set from the CHANGE_ACCOUNT extra in onCreate. When true, a successful login is followed by
	 * the /account/switch request.
	 */
	private boolean changeAccount = false;

	/**
	 * At most one of each kind of progress dialog exists at a time. Both are guarded by the
	 * activity's monitor in showProgress2 and dismissProgress2.
	 */
	private ProgressDialog progressDialog2;
	private Dialog customProgressDialog;

	/**
	 * Tells in-process listeners for the "naildata-change" action that the account changed,
	 * carrying the server user id, the display name and the main account type.
	 */
	private void sendAccountChangedBroadcast(String loginFinish, String facebookName, String mainAccount) {
		Intent intent = new Intent("naildata-change");
		intent.putExtra("type", "account_change");
		intent.putExtra("userId", loginFinish);
		intent.putExtra("user_account", facebookName);
		intent.putExtra("account_type", mainAccount);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private class AccessTokenWebViewClient extends WebViewClient {

		/**
		 * Runs as each page in the WebView starts loading. This includes the redirect to the
		 * callback URL, whose fragment carries the token under the implicit grant.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Uri uri = Uri.parse(url);
			// the fragment may carry the access token, so it is left out of the log
			AppLog.debug(TAG2, uri.buildUpon().fragment(null).build().toString());

			String fragmentString = uri.getFragment();
			if (fragmentString != null) {
				if (fragmentString.startsWith("access_token=")) {
					try {
						// the token is the value of the first fragment parameter: access_token=...&...
						String param = fragmentString.split("&")[0];
						// For example, "access_token=abc&expires_in=60" splits into
						// "access_token=abc" and then yields "abc".
						String accessToken = param.split("=")[1];
						AccessGrant accessGrant = new AccessGrant(accessToken);

						Connection<Facebook> connection = facebookConnectionFactory.createConnection(accessGrant);
						try {
							// A connection that already exists raises
							// DuplicateConnectionException, which is ignored so that a repeat
							// login still continues.
							connectionRepository.addConnection(connection);
						} catch (DuplicateConnectionException e) {
						}
					} catch (Exception e) {

					}
					// Reached even when parsing or connecting throws; proceedIfLoggedIn then
					// decides from the stored connection state alone.
					proceedIfLoggedIn();
				}
			}

			String error = uri.getQueryParameter("error");
			if (error != null) {
				String errorDescription = uri.getQueryParameter("error_description");
				if (errorDescription != null) {
					// Spaces in the description may arrive as '+', so they are turned back into
					// spaces before the toast is shown.
					Toast.makeText(getApplicationContext(), errorDescription.replace("+", " "), Toast.LENGTH_LONG).show();
				}
				proceedIfLoggedIn();
			}
		}
	}

	/**
	 * Requests the implicit grant so that the token comes back in the redirect URL's fragment,
	 * where the WebViewClient reads it. display=touch asks Facebook for its touch-screen dialog.
	 */
	private String buildFacebookAuthUrl() {
		String callbackUrl = getString(R.string.facebook_oauth_callback_url);
		String scope = getString(R.string.facebook_scope);

		OAuth2Parameters oAuth2Parameters = new OAuth2Parameters();
		oAuth2Parameters.setRedirectUri(callbackUrl);
		oAuth2Parameters.setScope(scope);
		oAuth2Parameters.add("display", "touch");

		OAuth2Operations oauthOperations = facebookConnectionFactory.getOAuthOperations();
		return oauthOperations.buildAuthorizeUrl(GrantType.IMPLICIT_GRANT, oAuth2Parameters);
	}

	private void proceedIfLoggedIn() {
		SocialConnections connections = SocialConnections.getInstance(getApplicationContext());
		// Continues to registration only when a Facebook connection is stored; otherwise the
		// screen closes with no account registered.
		if (connections.isFacebookConnected()) {
			registerFacebookAccount();
		} else {
			finish();
		}
	}

	/**
	 * Fetches the profile in the background and saves it to preferences. onPostExecute then reads
	 * it back on the UI thread, where a failed fetch or an empty id or name shows dialog 1.
	 */
	private void registerFacebookAccount() {
		// A null message selects the custom layout dialog rather than a ProgressDialog.
		showDefaultProgress();

		new AsyncTask<Void, Void, Void>() {
			// Written in doInBackground and read in onPostExecute. AsyncTask makes the background
			// write visible on the UI thread.
			private boolean failed = false;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					SocialConnections connections = SocialConnections.getInstance(getApplicationContext());
					FacebookProfile userProfile = connections.getFacebookApi().userOperations().getUserProfile();

					AppPreferences prefs = new AppPreferences(getApplicationContext());
					prefs.setFacebookUserId(userProfile.getId());
					prefs.setFacebookUserName(userProfile.getName());
				} catch (RestClientException e) {
					failed = true;
				} catch (ApiException e) {
					failed = true;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Post user information
				final AppPreferences prefs = new AppPreferences(getApplicationContext());

				MultiValueMap<String, String> body = new LinkedMultiValueMap<String, String>();
				String userId = prefs.getFacebookUserId();
				String facebookName = prefs.getFacebookUserName();
				// The app's own user id from an earlier login. It is sent as user_id only when one
				// is already stored.
				String mainAccount = prefs.getNailapUserId();

				if (failed || TextUtils.isEmpty(userId) || TextUtils.isEmpty(facebookName)) {
					dismissProgress2();
					if (!isFinishing()) {
						showDialog(1);
					}
					return;
				}

				// Registers the Facebook id and name with the account type FB.
				body.add("sender", userId);
				body.add("user_name", facebookName);
				body.add("account_type", "FB");
				if (!TextUtils.isEmpty(mainAccount)) {
					body.add("user_id", mainAccount);
				}

				ApiRequestFactory factory = new ApiRequestFactory(FacebookWebOAuthActivity.this);
				factory.newPostRequest("/account/login", body, User.class) //
						.setCallback(new HttpRequestTask.ResponseCallback<User>() {
							@Override
							public void deliverResult(ResponseEntity<User> result) {
								// Once the activity is finishing, late callbacks do nothing, so no
								// dialog is shown on a closing window.
								if (isFinishing())
									return;

								if (result == null || result.getStatusCode() != HttpStatus.OK || result.getBody() == null) {
									// ログインエラー Dialog
									dismissProgress2();
									showDialog(1);
									return;
								}
								// Keeps the user id returned by the server, which later requests
								// and the account broadcast rely on.
								prefs.setNailapUserId(result.getBody().user_id);

								if (changeAccount) {
									// アカウント変更からの遷移の場合、アカウントの変更を命令する。
									MultiValueMap<String, String> body = new LinkedMultiValueMap<String, String>();
									body.add("user_name", prefs.getFacebookUserName());
									body.add("main_type", "FB");
									ApiRequestFactory factory = new ApiRequestFactory(FacebookWebOAuthActivity.this);
									factory.newPostRequest("/account/switch", body, User.class) //
											.setCallback(new HttpRequestTask.ResponseCallback<User>() {
												@Override
												public void deliverResult(ResponseEntity<User> result) {
													if (isFinishing())
														return;

													if (result == null || result.getStatusCode() != HttpStatus.OK || result.getBody() == null) {
														// ログインエラー Dialog
														dismissProgress2();
														showDialog(1);
														return;
													}

													// Stores the main account type that the server
													// returns after the switch.
													prefs.setMainAccount(result.getBody().main_account);

													AnalyticsTracker.getInstance(FacebookWebOAuthActivity.this).trackEvent("Action", "ChangeMainAccount",
															"RegistViewController;" + (result.getBody().main_account.equals("TW") ? "twitter" : "facebook"), 1);

													// ここでブロードキャストを送る
													prefs.setLoginFinishId(true);
													// The display name follows the main account: "TW"
													// sends the Twitter name, and any other value sends
													// the Facebook name.
													sendAccountChangedBroadcast(prefs.getNailapUserId(), //
															prefs.getMainAccount().equals("TW") ? prefs.getTwitterUserName() : prefs.getFacebookUserName(),
															prefs.getMainAccount());
													// Both branches end in postGoodRequest, and
													// postGoodRequest is what finishes the activity
													// after a successful login.
													postGoodRequest();
												}
											}).execute();
								} else {
									postGoodRequest();
								}
							}
						}).execute();
			}
		}.execute();
	}

	private void postGoodRequest() {
		MultiValueMap<String, String> body = new LinkedMultiValueMap<String, String>();
		// Sends an empty id with "00" for both types; on success the response's good_nail_list is
		// kept.
		body.add("id", "");
		body.add("good_type", "00");
		body.add("bookmark_type", "00");

		ApiRequestFactory factory = new ApiRequestFactory(FacebookWebOAuthActivity.this);
		factory.newPostRequest("/good", body, CuteUploadInfo.class) //
				.setCallback(new HttpRequestTask.ResponseCallback<CuteUploadInfo>() {
					@Override
					public void deliverResult(ResponseEntity<CuteUploadInfo> result) {
						if (isFinishing())
							return;

						// The stored "naillist" is replaced, and the broadcast sent, only on HTTP
						// 200 with a body whose status is "OK"; otherwise the stored list is left
						// as it was.
						if (result != null && result.getStatusCode() == HttpStatus.OK && result.getBody() != null) {
							CuteUploadInfo info = result.getBody();
							if (info.status.equals("OK")) {
								NamedPreferences naillist = new NamedPreferences(FacebookWebOAuthActivity.this, "naillist");
								naillist.clear2();
								naillist.putStrings("naillist", info.good_nail_list);
								// cute_upload のブロードキャストを送る
								sendCuteUploadBroadcast();
							}
						}

						// Runs whatever the /good outcome, so a failed request still ends the
						// login screen.
						dismissProgress2();
						finish();

					}
				}).execute();
	}

	private void sendCuteUploadBroadcast() {
		Intent intent = new Intent("naildata-change");
		intent.putExtra("type", "cute_upload");
		LocalBroadcastManager.getInstance(FacebookWebOAuthActivity.this).sendBroadcast(intent);
	}

	private void showDefaultProgress() {
		showProgress2(null);
	}

	/**
	 * Synchronized with showProgress2 so a dialog is not created and dismissed at the same time.
	 */
	private void dismissProgress2() {
		synchronized (this) {
			// Nulling each field after dismissal lets the next showProgress2 build a fresh dialog
			// and makes repeated calls harmless.
			if (progressDialog2 != null) {
				progressDialog2.dismiss();
				progressDialog2 = null;
			}
			if (customProgressDialog != null) {
				customProgressDialog.dismiss();
				customProgressDialog = null;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed while their windows are still attached; a task that ends later finds none.
		dismissProgress2();
		super.onDestroy();
	}

	/**
	 * A non-null message picks the ProgressDialog and null picks the custom one. An existing
	 * dialog is shown again rather than stacked, and its message is not updated. Neither kind can
	 * be cancelled, so the user cannot dismiss it mid-request.
	 */
	public void showProgress2(CharSequence message) {
		if (!isFinishing()) {
			synchronized (this) {
				if (message != null) {
					if (progressDialog2 == null) {
						progressDialog2 = new ProgressDialog(FacebookWebOAuthActivity.this);
						progressDialog2.setMessage(message.toString());
						progressDialog2.setIndeterminate(true);
						progressDialog2.setCancelable(false);
						progressDialog2.setCanceledOnTouchOutside(false);
					}
					progressDialog2.show();
				} else {
					if (customProgressDialog == null) {
						customProgressDialog = new Dialog(FacebookWebOAuthActivity.this, R.style.Theme_CustomProgressDialog);
						customProgressDialog.setContentView(R.layout.custom_progress);
						customProgressDialog.setCancelable(false);
						customProgressDialog.setCanceledOnTouchOutside(false);
					}
					customProgressDialog.show();
				}
			}
		}
	}

	// --------------------------
	// Overrides
	// --------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to false, which means a plain login without switching the main account.
		changeAccount = getIntent().getBooleanExtra("CHANGE_ACCOUNT", false);
		getWebView().getSettings().setJavaScriptEnabled(true);
		// Cache, form data and history are cleared and caching is turned off, so each visit
		// fetches a fresh login page rather than a stored one.
		getWebView().clearCache(true);
		getWebView().clearFormData();
		getWebView().clearHistory();
		getWebView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// The client must be set before onStart loads the URL, or the token redirect would not be
		// seen.
		getWebView().setWebViewClient(new AccessTokenWebViewClient());

		SocialConnections connections = SocialConnections.getInstance(getApplicationContext());
		// Both fields are set here, before onStart builds the URL from the factory.
		connectionRepository = connections.getConnectionRepository();
		facebookConnectionFactory = connections.getFacebookFactory();
	}

	@Override
	protected Dialog onCreateDialog(final int id, Bundle args) {
		// Only id 1, the network error, is defined; any other id throws IllegalArgumentException.
		switch (id) {
		case 1:
			return new AlertDialog.Builder(this) //
					.setTitle(R.string.network_error).setMessage(R.string.network_error_message) //
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closes the screen and drops the dialog so it is not restored.
							finish();
							removeDialog(id);
						}
					}) //
					.create();
		default:
			throw new IllegalArgumentException();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back to the activity after it was stopped loads the
		// authorize page again.
		getWebView().loadUrl(buildFacebookAuthUrl());
	}
}
