/*
 * Shows the settings screen by inflating R.layout.activity_settings in onCreate and binding its
 * views into fields that SettingsActivity declares. Each setContentView overload first lets the
 * superclass install the content and then calls sendAccountDeleteBroadcast. That method looks up
 * every view, attaches click listeners to six rows and finally calls setupViews. So superclass
 * setup always runs after the fields it reads are assigned, and setting the content again rebinds
 * everything and reruns setupViews.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.compat.api.sdk.SdkVersionHelper;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.ui.Switch;
import jp.co.solnevan.android.apps.nailap.ui.WebImageView;

public final class SettingsActivity_ extends SettingsActivity
{

	/**
	 * Does nothing; it is called first in onCreate, before super.onCreate, and receives the same
	 * saved state.
	 */
	private void preCreate(Bundle savedInstanceState) {
	}

	public void onCreate(Bundle savedInstanceState) {
		preCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		// The view binding happens inside this call, after super.onCreate has returned, so the
		// bound fields are not yet assigned while super.onCreate runs.
		setContentView(R.layout.activity_settings);
	}

	public void setContentView(int layoutResID) {
		// The superclass must install the content before binding, because findViewById searches
		// the content that is already set.
		super.setContentView(layoutResID);
		sendAccountDeleteBroadcast();
	}

	public void setContentView(View view) {
		super.setContentView(view);
		sendAccountDeleteBroadcast();
	}

	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		sendAccountDeleteBroadcast();
	}

	// Binds the layout's views and click listeners once the content view is set.
	private void sendAccountDeleteBroadcast() {
		// findViewById gives null for an id absent from the layout, and the cast of null succeeds,
		// so that field stays null. A view of another type would throw ClassCastException here.
		switchTwitterCommentUpload = (Switch)findViewById(R.id.twitter_comment);
		loginSection = (LinearLayout)findViewById(R.id.sns_account_view);
		switchLocation = (Switch)findViewById(R.id.check_follow);
		twitterUpdateButton = (Button)findViewById(R.id.btn_twitter_update);
		twitterAvatar = (WebImageView)findViewById(R.id.twitter_icon);
		twitterActionsLayout = (LinearLayout)findViewById(R.id.twitter_setting_center);
		facebookActionsLayout = (LinearLayout)findViewById(R.id.facebook_setting_center);
		switchPpSdk = (Switch)findViewById(R.id.ppsdk_setting);
		switchPpLogger = (Switch)findViewById(R.id.pplogger_setting);
		twitterLayout = (LinearLayout)findViewById(R.id.twitter_setting);
		countryText = (TextView)findViewById(R.id.locale_text);
		poweredByText = (TextView)findViewById(R.id.rws_link);
		twitterNameText = (TextView)findViewById(R.id.twitter_name);
		twitterAddButton = (Button)findViewById(R.id.btn_twitter_account);
		facebookNameText = (TextView)findViewById(R.id.facebook_name);
		accountSectionLayout = (LinearLayout)findViewById(R.id.check_follow_center);
		// The four separator fields are kept as plain View with no cast, and three of them share
		// ids with the clickable rows bound below.
		separatorFour = findViewById(R.id.privacy);
		facebookUpdateLayout = (LinearLayout)findViewById(R.id.facebook_profile);
		twitterUpdateLayout = (LinearLayout)findViewById(R.id.twitter_profile);
		switchFacebookCommentUpload = (Switch)findViewById(R.id.facebook_comment);
		twitterLogoutLayout = (LinearLayout)findViewById(R.id.twitter_setting_bottom);
		switchFacebookNailUpload = (Switch)findViewById(R.id.facebook_post);
		logoutLayout = (LinearLayout)findViewById(R.id.delete);
		facebookLayout = (LinearLayout)findViewById(R.id.facebook_setting);
		switchTwitterNailUpload = (Switch)findViewById(R.id.twitter_post);
		facebookUpdateButton = (Button)findViewById(R.id.btn_facebook_update);
		separatorThree = findViewById(R.id.locale);
		switchAdTracking = (Switch)findViewById(R.id.edit_save);
		facebookLogoutLayout = (LinearLayout)findViewById(R.id.facebook_setting_bottom);
		versionText = (TextView)findViewById(R.id.version);
		ppSdkLayout = (LinearLayout)findViewById(R.id.ppsdk_setting_center);
		separatorTwo = findViewById(R.id.terms);
		facebookAvatar = (WebImageView)findViewById(R.id.facebook_icon);
		facebookAddButton = (Button)findViewById(R.id.btn_facebook_account);
		ppLoggerLayout = (LinearLayout)findViewById(R.id.pplogger_setting_center);
		deleteAccountText = (TextView)findViewById(R.id.member_delete);
		separatorOne = findViewById(R.id.about_service);
		// separatorOne and this listener target share the same view, found by the same id.
		View view = findViewById(R.id.about_service);
		// The null check lets a layout that lacks one of these rows skip its listener instead of
		// throwing.
		if(view != null)
			view.setOnClickListener(new AboutServiceClickListener());
		view = findViewById(R.id.terms);
		if(view != null)
			view.setOnClickListener(new TermsClickListener());
		view = findViewById(R.id.locale);
		if(view != null)
			view.setOnClickListener(new LocaleClickListener());
		view = findViewById(R.id.privacy);
		if(view != null)
			view.setOnClickListener(new PrivacyClickListener());
		view = findViewById(R.id.nailap);
		if(view != null)
			view.setOnClickListener(new NailapClickListener());
		view = findViewById(R.id.contact);
		if(view != null)
			view.setOnClickListener(new ContactClickListener());
		// This runs last, so setupViews can rely on every field and listener assigned above.
		setupViews();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Routes the back key to onBackPressed on old platform versions.
		if(SdkVersionHelper.getSdkInt() < 5 && keyCode == 4 && event.getRepeatCount() == 0)
			onBackPressed();
		// The event is passed to super whether or not onBackPressed ran, and super's result is
		// returned.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The listeners map about_service to showFaq, terms to showLicense, locale to showCountrySelection,
	 * privacy to showTermsOfService, nailap to openTwitterPage and contact to showContactDialog.
	 */
	private class AboutServiceClickListener
		implements android.view.View.OnClickListener
	{

		/**
		 * The clicked view is ignored; the action depends only on which row the listener was
		 * attached to.
		 */
		public void onClick(View view) {
			showFaq();
		}

		/**
		 * One instance is created for each bind in sendAccountDeleteBroadcast, so rebinding
		 * replaces the earlier listener on the row.
		 */
		AboutServiceClickListener() {
		}
	}


	private class TermsClickListener
		implements android.view.View.OnClickListener
	{

		public void onClick(View view) {
			showLicense();
		}

		TermsClickListener() {
		}
	}


	private class LocaleClickListener
		implements android.view.View.OnClickListener
	{

		public void onClick(View view) {
			showCountrySelection();
		}

		LocaleClickListener() {
		}
	}


	private class PrivacyClickListener
		implements android.view.View.OnClickListener
	{

		public void onClick(View view) {
			showTermsOfService();
		}

		PrivacyClickListener() {
		}
	}


	private class NailapClickListener
		implements android.view.View.OnClickListener
	{

		public void onClick(View view) {
			openTwitterPage();
		}

		NailapClickListener() {
		}
	}


	private class ContactClickListener
		implements android.view.View.OnClickListener
	{

		public void onClick(View view) {
			showContactDialog();
		}

		ContactClickListener() {
		}
	}

}
