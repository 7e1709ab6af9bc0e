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

/**
 * Sets the settings layout and binds its views and click listeners before handing off to
 * SettingsActivity's setupViews.
 */
public final class SettingsActivity_ extends SettingsActivity
{

	private void preCreate(Bundle savedInstanceState) {
	}

	public void onCreate(Bundle savedInstanceState) {
		// preCreate runs before super.onCreate; the layout is set only after the superclass has
		// been created.
		preCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
	}

	/**
	 * Every setContentView overload binds the views again, so fields and listeners match whichever
	 * content was set last. setupViews also runs again on each call.
	 */
	public void setContentView(int layoutResID) {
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
		// Each field is null if the current layout lacks its id. A view of another type makes the
		// cast throw ClassCastException.
		twitterCommentSwitch = (Switch)findViewById(R.id.twitter_comment);
		snsImageView = (LinearLayout)findViewById(R.id.sns_account_view);
		followSwitch = (Switch)findViewById(R.id.check_follow);
		twitterAuthCancelBtn = (Button)findViewById(R.id.btn_twitter_update);
		twitterProfileImage = (WebImageView)findViewById(R.id.twitter_icon);
		twitterAuthText = (LinearLayout)findViewById(R.id.twitter_setting_center);
		facebookAuthText = (LinearLayout)findViewById(R.id.facebook_setting_center);
		ppSdkSwitch = (Switch)findViewById(R.id.ppsdk_setting);
		ppLoggerSwitch = (Switch)findViewById(R.id.pplogger_setting);
		countryLayout = (LinearLayout)findViewById(R.id.twitter_setting);
		countryName = (TextView)findViewById(R.id.locale_text);
		nailapVersionWeb = (TextView)findViewById(R.id.rws_link);
		twitterCount = (TextView)findViewById(R.id.twitter_name);
		twitterAuthBtn = (Button)findViewById(R.id.btn_twitter_account);
		facebookCount = (TextView)findViewById(R.id.facebook_name);
		followInfoLayout = (LinearLayout)findViewById(R.id.check_follow_center);
		sepLowerLine = findViewById(R.id.privacy);
		facebookAuthCancelLayout = (LinearLayout)findViewById(R.id.facebook_profile);
		twitterAuthCancelLayout = (LinearLayout)findViewById(R.id.twitter_profile);
		faceCommentSwitch = (Switch)findViewById(R.id.facebook_comment);
		twitterSwitches = (LinearLayout)findViewById(R.id.twitter_setting_bottom);
		faceNailSwitch = (Switch)findViewById(R.id.facebook_post);
		accountDeleteBtn = (LinearLayout)findViewById(R.id.delete);
		facebookAuthImageView = (LinearLayout)findViewById(R.id.facebook_setting);
		twitterNailSwitch = (Switch)findViewById(R.id.twitter_post);
		facebookAuthCancelBtn = (Button)findViewById(R.id.btn_facebook_update);
		sepThreeLine = findViewById(R.id.locale);
		gaSwitch = (Switch)findViewById(R.id.edit_save);
		facebookSwitches = (LinearLayout)findViewById(R.id.facebook_setting_bottom);
		nailapVersion = (TextView)findViewById(R.id.version);
		ppSdkLayout = (LinearLayout)findViewById(R.id.ppsdk_setting_center);
		rwsText = findViewById(R.id.terms);
		facebookProfileImage = (WebImageView)findViewById(R.id.facebook_icon);
		facebookAuthBtn = (Button)findViewById(R.id.btn_facebook_account);
		ppLoggerText = (LinearLayout)findViewById(R.id.pplogger_setting_center);
		accountText = (TextView)findViewById(R.id.member_delete);
		sepTwoLine = findViewById(R.id.about_service);
		// sepTwoLine and this listener target share the same view, found by the same id.
		View view = findViewById(R.id.about_service);
		// Listeners are attached only to views present in the layout; a missing id is skipped
		// silently.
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
		// Runs last so setupViews sees every field and listener already in place.
		setupViews();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Routes the back key to onBackPressed on old platform versions.
		if(SdkVersionHelper.getSdkInt() < 5 && keyCode == 4 && event.getRepeatCount() == 0)
			onBackPressed();
		// The superclass still receives the key even after onBackPressed has run.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The listeners map about_service to showFaq, terms to showLicense, locale to showLegalNotice,
	 * privacy to showTermsOfService, nailap to openTwitterPage and contact to showContactDialog.
	 */
	private class AboutServiceClickListener
		implements android.view.View.OnClickListener
	{

		public void onClick(View view) {
			showFaq();
		}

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
			showLegalNotice();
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
