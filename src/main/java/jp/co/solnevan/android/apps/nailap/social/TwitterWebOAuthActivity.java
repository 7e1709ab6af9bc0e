/*
 * Runs the three-legged OAuth 1 sign-in with Twitter inside a WebView, then logs the user into the
 * app's own server. Without a data URI, onStart runs RequestTokenTask, which fetches a request
 * token, saves it in private preferences and loads the authorization page. With the callback URI,
 * onStart runs AccessTokenTask, which reloads that token, trades it and the verifier for an access
 * token, records the profile name and icon, and stores the connection. Success leads to
 * loginToServer, an optional account switch and then sendGood, each step starting the next from
 * its response callback. Most failures show dialog 1, whose button finishes the activity.
 */
package jp.co.solnevan.android.apps.nailap.social;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.WebView;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.network.ApiRequestFactory;
import jp.co.solnevan.android.apps.nailap.network.HttpRequestTask;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.preferences.NamedPreferences;
import jp.co.solnevan.android.apps.nailap.model.CuteUploadInfo;
import jp.co.solnevan.android.apps.nailap.model.User;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.connect.DuplicateConnectionException;
import org.springframework.social.oauth1.AuthorizedRequestToken;
import org.springframework.social.oauth1.OAuth1Parameters;
import org.springframework.social.oauth1.OAuthToken;
import org.springframework.social.twitter.api.TwitterProfile;
import org.springframework.social.twitter.connect.TwitterConnectionFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;

public final class TwitterWebOAuthActivity extends BaseWebActivity {

	/**
	 * Text progress dialog from showLoadingDialog. It is separate from the base class dialog that
	 * the token tasks use, and it shares the lock on this with customDialog.
	 */
	private ProgressDialog progressDialog3;

	/**
	 * Themed spinner dialog, shown when showLoadingDialog gets a null message, as happens during
	 * the server login chain.
	 */
	private Dialog customDialog;

	private ConnectionRepository connectionRepository;

	private TwitterConnectionFactory connectionFactory;

	/**
	 * Private preferences file that holds the request token between the two legs of the flow, so
	 * the token is still there when the callback is handled.
	 */
	private SharedPreferences prefs;
	/**
	 * Static, so it keeps the value from the last launch that carried CHANGE_ACCOUNT, even for a
	 * later launch without that extra. When true, loginToServer also switches the main account to
	 * Twitter.
	 */
	private static boolean changeAccount = false;
	/**
	 * Set before AccessTokenTask starts, so a repeated onStart for the same callback does not
	 * exchange the verifier twice.
	 */
	private boolean accessTokenRequested = false;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("CHANGE_ACCOUNT")){
        	changeAccount = getIntent().getBooleanExtra("CHANGE_ACCOUNT", false);

        }
        SocialConnections socialConnections = SocialConnections.getInstance(getApplicationContext());
        connectionRepository = socialConnections.getConnectionRepository();
        connectionFactory = socialConnections.getTwitterFactory();
        prefs = getSharedPreferences("TwitterConnectPreferences", Context.MODE_PRIVATE);
    }

    @Override
	protected Dialog onCreateDialog(int id, Bundle args) {
    	Dialog dialog;
		switch (id) {
		// Dialog 1 is the only id handled; any other id throws. Its OK button finishes the
		// activity and removes the dialog, so a later showDialog(1) builds it again.
		case 1:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.network_error)
                .setMessage(R.string.network_error_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish(); // finish webView activity
						removeDialog(id);
					}
                }).create();
			break;
		default:
			throw new IllegalArgumentException();
		}
		return dialog;
	}

	/**
     * Called when the activity is becoming visible to the user.
     * Tests if we are authorizing the callback, and if so, proceeds with {@link AccessTokenTask}, otherwise proceeds with {@link RequestTokenTask}.
     */
    @Override
    public void onStart() {
        super.onStart();
        Uri uri = getIntent().getData();
        if (uri == null) {
            // We're not being called back from Twitter yet. Commence the authorization flow.
            // First, we must fetch a request token
            new RequestTokenTask().execute();
        } else {
            // We're being called back from Twitter. Complete the authorization flow.
            String verifier = uri.getQueryParameter("oauth_verifier");
            if (verifier != null && !accessTokenRequested) {
                accessTokenRequested = true;
                WebView webView = getWebView();
                // Clears the authorization page left in the view while the exchange runs.
                webView.clearView();
                new AccessTokenTask().execute(verifier);
            }
        }
    }

    /*
     *  Private helper methods
     */
    
    private void showSpinner() {
    	showLoadingDialog(null);

    }
    
    /**
     * Dismisses and forgets both loading dialogs under the same lock as showLoadingDialog, so a
     * show cannot interleave with this teardown. Setting them to null makes the next show build
     * fresh dialogs.
     */
    private void dismissLoading() {
		synchronized (this) {
			if (progressDialog3 != null) {
				progressDialog3.dismiss();
				progressDialog3 = null;
			}
			if (customDialog != null) {
				customDialog.dismiss();
				customDialog = null;
			}
		}
    }
    
    @Override
    protected void onDestroy() {
        // Dismissed while their windows are still attached; a task that ends later finds none.
        dismissLoading();
        super.onDestroy();
    }

    /**
     * Local broadcast on the naildata-change action. Receivers tell events apart by the type
     * extra, which here is account_change, with the user id, display name and main account type.
     */
    private void broadcastAccountChange(String userId, String userAccount, String mainType) {
    	Intent intent = new Intent("naildata-change");
    	intent.putExtra("type", "account_change");
    	intent.putExtra("userId", userId);
    	intent.putExtra("user_account", userAccount);
    	intent.putExtra("account_type", mainType);
    	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Same action as broadcastAccountChange, but with type cute_upload and no other data.
     */
    private void broadcastCuteUpload() {
    	Intent intent = new Intent("naildata-change");
    	intent.putExtra("type", "cute_upload");
    	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Sends the Twitter screen name and icon URL saved by AccessTokenTask to /account/login. The
     * stored server user id is added only when one exists, so a first login goes without it. The
     * spinner stays up across this request and the following ones until sendGood or an error
     * dismisses it.
     */
    private void loginToServer() {
    	final AppPreferences appPrefs =  new AppPreferences(getApplicationContext());
    	MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
    	final String username = appPrefs.getTwitterUserName();
    	final String userId = appPrefs.getNailapUserId();
    	final String iconUrl = appPrefs.getTwitterIconUrl();
    	params.add("sender", username);
    	params.add("user_name",username);
        params.add("account_type", "TW");
        params.add("img_url", iconUrl);

        if (!TextUtils.isEmpty(userId)) {
            params.add("user_id", userId);
        }
        showSpinner();
        ApiRequestFactory factory = new ApiRequestFactory(this);
        
        HttpRequestTask.ResponseCallback<User> callback = new HttpRequestTask.ResponseCallback<User>() {
			@Override
			public void deliverResult(ResponseEntity<User> result) {
				// A response that arrives after the activity has started finishing is dropped, so
				// no dialog appears on a closing window.
				if (isFinishing()) return;
                // A null, non-200 or empty response counts as failure and ends in dialog 1.
                if (result == null || result.getStatusCode() != HttpStatus.OK || result.getBody()==null)  {
                    dismissLoading();
                    showDialog(1);
                    return;
                }
                User user = result.getBody();
                // The id returned by the server replaces the stored one, so a later login sends it
                // as user_id.
                appPrefs.setNailapUserId(user.user_id);
                // When switching accounts, the chain inserts /account/switch before sendGood;
                // otherwise it goes straight to sendGood.
                if (changeAccount == true) {
                    // Switch the main account to Twitter
                    MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
                    params.add("user_name",username);
                    params.add("main_type", "TW");
                    ApiRequestFactory factory = new ApiRequestFactory(TwitterWebOAuthActivity.this);
                    HttpRequestTask.ResponseCallback<User> callback = new HttpRequestTask.ResponseCallback<User>() {
                        @Override
                        public void deliverResult(ResponseEntity<User> result) {
                            if (isFinishing()) return;

                            if (result == null || result.getStatusCode() != HttpStatus.OK || result.getBody()==null)  {
                                dismissLoading();
                                showDialog(1);
                                return;
                            }
                            User user = result.getBody();
                            // main_account from the response decides the analytics label and which
                            // stored name goes into the broadcast: TW picks the Twitter name, and
                            // any other value picks the Facebook name.
                            appPrefs.setMainAccount(user.main_account);
                            AnalyticsTracker.getInstance(TwitterWebOAuthActivity.this).trackEvent(
                                    "Action",
                                    "ChangeMainAccount",
                                    "RegistViewController;" +
                                            (user.main_account.equals("TW") ? "twitter" : "facebook"),
                                    1
                            );
                            // Marks login as finished, which SocialConnections.hasAccount reports.
                            appPrefs.setLoginFinishId(true);
                            //ブロードキャストでアカウント変更を通知
                            broadcastAccountChange(appPrefs.getNailapUserId(),appPrefs.getMainAccount().equals("TW") ? appPrefs.getTwitterUserName() :  appPrefs.getFacebookUserName(), appPrefs.getMainAccount());
                            sendGood();
                        }
                    };
                    factory.newPostRequest("/account/switch",
                    params,User.class).setCallback(callback).execute();
                } else {
                    sendGood();
                }

			}
		};
		factory.newPostRequest("/account/login",
                params,
                User.class
                ).setCallback(callback).execute();

    }

    /**
     * Last step of the chain: posts to /good and, when the body's status is OK, rewrites the
     * naillist preferences with the returned good_nail_list and broadcasts cute_upload. Unless the
     * activity is already finishing, it then dismisses the spinner and finishes the activity
     * whatever the outcome, so a failure here shows no dialog.
     */
    private void sendGood() {

    	MultiValueMap<String,String> params = new LinkedMultiValueMap<String,String>();
    	params.add("id", "");
    	params.add("good_type", "00");
    	params.add("bookmark_type", "00");

    	ApiRequestFactory factory = new ApiRequestFactory(this);

    	HttpRequestTask.ResponseCallback<CuteUploadInfo> callback = new HttpRequestTask.ResponseCallback<CuteUploadInfo>() {

			@Override
			public void deliverResult(ResponseEntity<CuteUploadInfo> result) {
				if (isFinishing()) return;
				if (result != null && result.getStatusCode() == HttpStatus.OK && result.getBody() != null) {
                    CuteUploadInfo info = result.getBody();
                    if (info.status.equals("OK")) {
                        // Replace the locally stored good list
                        NamedPreferences nailPrefs = new NamedPreferences(TwitterWebOAuthActivity.this, "naillist");
                        nailPrefs.clear2();
                        nailPrefs.putStrings("naillist", info.good_nail_list);
                        broadcastCuteUpload();
                    }
                }
				dismissLoading();
				finish(); // finish twitterOauth activity
			}

		};
		factory.newPostRequest("/good",
                params,
                CuteUploadInfo.class
        ).setCallback(callback).execute();

    }


    /**
     * Saves the temporary OAuth credentials received from the service provider in a request token so that they may be used later in the authorization flow.
     * @param requestToken the temporary request token
     */
    void saveRequestToken(org.springframework.social.oauth1.OAuthToken requestToken) {
        // commit writes synchronously, so the token is stored before the WebView leaves for the
        // authorization page.
        prefs.edit().putString("request_token", requestToken.getValue()).putString("request_token_secret", requestToken.getSecret()).commit();
    }
    
    /**
     * Loads the previously saved OAuth request token from the store.
     * @return the request token
     */
    OAuthToken loadRequestToken() {
        // Missing keys come back as null. If no request token was saved, the result is a token
        // with a null value and secret.
        String token = prefs.getString("request_token", null);
        String secret = prefs.getString("request_token_secret", null);
        return new OAuthToken(token, secret);
    }

    /**
     * Clears the temporary OAuth credentials after the authorization handshake is complete.
     */
    void clearRequestToken() {
        // clear removes every key in this preferences file, not only the two token entries.
        prefs.edit().clear().commit();
    }
    
	/**
	 * 
	 * Displays a progress dialog
	 */
	public void showLoadingDialog(CharSequence message) {
        // A non-null message selects the text dialog, and null selects the themed spinner. Each is
        // built once and then reused, so an existing text dialog keeps its first message.
        if (isFinishing()) return;
		synchronized (this) {
			if (message != null) {
				if (progressDialog3 == null) {
					progressDialog3 = new ProgressDialog(this);
					progressDialog3.setMessage(message.toString());
					progressDialog3.setIndeterminate(true);
					progressDialog3.setCancelable(false);
					progressDialog3.setCanceledOnTouchOutside(false);
				}
				progressDialog3.show();
			} else {
				if (customDialog == null) {
					customDialog = new Dialog(this, R.style.Theme_CustomProgressDialog);
					customDialog.setContentView(R.layout.custom_progress);
					customDialog.setCancelable(false);
					customDialog.setCanceledOnTouchOutside(false); // avoid and touch event.
				}
				customDialog.show();
			}
		}
	}
	
    /*
     * Private helper tasks
     */
    
    /**
     * AsyncTask for fetching the request token from Twitter on a separate non-UI thread.
     */
    private final class RequestTokenTask extends AsyncTask<Void,Void,OAuthToken> {

        @Override
        protected void onPreExecute() {
            showProgress(getString(R.string.login_access));
        }

        @Override
        protected OAuthToken doInBackground(Void... params) {
	    	OAuthToken requestToken = null;
	    	try {
	    	    // Twitter redirects to this callback URL after approval, adding the oauth_verifier
	    	    // that onStart reads from the intent data. A RestClientException leaves the token
	    	    // null, which onPostExecute turns into dialog 1.
	    	    requestToken = connectionFactory.getOAuthOperations().fetchRequestToken(getString(R.string.twitter_oauth_callback_url), null);
	    	} catch (RestClientException e) {
	    	}
	    	return requestToken;
        }

        @Override
        protected void onPostExecute(OAuthToken requestToken) {
            dismissProgress();
	    	if (requestToken == null) {
                // The progress dialog is dismissed first, and the finishing check guards only the
                // error dialog.
                if (isFinishing()) return;
	    		showDialog(1);
	    	} else {
	    		// Saved before the page loads, because AccessTokenTask needs this token and its
	    		// secret for the exchange.
	    		saveRequestToken(requestToken);
	    		// OAuth1Parameters.NONE adds no extra query parameters to the authorization URL.
	    		String authorizeUrl = connectionFactory.getOAuthOperations().buildAuthorizeUrl(requestToken.getValue(), OAuth1Parameters.NONE);
	    		getWebView().loadUrl(authorizeUrl);
	    	}
        }        

    }

    /**
     * AsyncTask for exchanging a Twitter request token for an access token on a separate non-UI thread after the service provider redirects back to the app.
     */
    private class AccessTokenTask extends AsyncTask<String, Void, String> {

        /**
         * Result codes passed from doInBackground to onPostExecute; only OK continues to the
         * server login.
         */
        private static final String OK = "OK";

        private static final String NG = "NG";

        @Override
        protected void onPreExecute() {
            showProgress(getString(R.string.login_confirm));
        }

        @Override
        protected String doInBackground(String... params) {

            // Without a verifier argument, the task reports OK without contacting Twitter, so
            // onPostExecute still runs loginToServer on whatever account data is already stored.
            if (params.length <= 0) {
                return OK;
            }
            String verifier = params[0];
            OAuthToken requestToken = loadRequestToken();
            AuthorizedRequestToken authRequest = new AuthorizedRequestToken(requestToken, verifier);
            OAuthToken accessToken = null;
            try {
                accessToken = connectionFactory.getOAuthOperations().exchangeForAccessToken(authRequest, null);
            } catch (RestClientException e) {
                return NG;
            } catch (IllegalStateException e) {
                return NG;
            }
            // The saved request token is cleared right after a successful exchange and before the
            // profile is fetched. If the profile step then fails, no request token remains for
            // another exchange.
            clearRequestToken();

            // Add a connection to our store
            Connection<org.springframework.social.twitter.api.Twitter> connection;
            TwitterProfile profile;
            // Any runtime failure while creating the connection or reading the profile, such as a
            // network error, returns NG.
            try {
                connection = connectionFactory.createConnection(accessToken);

                org.springframework.social.twitter.api.Twitter api = connection.getApi();
                profile = api.userOperations().getUserProfile();
            } catch (RuntimeException e) {
                return NG;
            }

            // A profile without a screen name counts as failure, because loginToServer sends the
            // screen name as sender and user_name.
            if (profile == null || TextUtils.isEmpty(profile.getScreenName())) {
                return NG;
            }

            // Name and icon go into AppPreferences for loginToServer to read, before the
            // connection is stored.
            AppPreferences accountStore = new AppPreferences(getApplicationContext());
            accountStore.setTwitterUserName(profile.getScreenName());
            accountStore.setTwitterIconUrl(profile.getProfileImageUrl());

            try {
                // Adding the same Twitter user again throws DuplicateConnectionException, which
                // still counts as success.
                connectionRepository.addConnection(connection);
            } catch (DuplicateConnectionException e) {
                // the connection already exists in the store; proceed
            }
            return OK;
        }

        @Override
        protected void onPostExecute(String result) {
            // On both paths, the base progress dialog is dismissed before loginToServer raises its
            // own spinner or dialog 1 is shown.
            if (OK.equals(result)) {

                dismissProgress();
                loginToServer();
            } else {
                dismissProgress();
                if (isFinishing()) return;
                showDialog(1);
            }
        }

    }

}
