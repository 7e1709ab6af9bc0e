/*
 * Shows a list of users whose FollowInfo entries arrive in the launching intent under "users",
 * titled by the "title" extra. The header shows the count and the raw title. Tapping a row opens
 * that user's profile through AppNavigator, and the back action button finishes the activity.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.adapter.FollowAdapter;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.AppNavigator;
import jp.co.solnevan.android.apps.nailap.preferences.LocaleUtil;
import jp.co.solnevan.android.apps.nailap.model.FollowInfo;
import jp.co.solnevan.android.apps.nailap.ui.ActionBar;
import jp.co.solnevan.android.apps.nailap.ui.BetterListActivity;

public final class UserListActivity extends BetterListActivity implements
		ActionBar.OnActionButtonClickListener {

	private FollowAdapter adapter;
	private ActionBar actionBar;

	@Override
	public void onActionButtonClick(View v) {
		// Only the back button is handled; clicks from other action bar ids do nothing.
		if (v.getId() == R.id.actionbar_back) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String title = intent.getStringExtra("title");

		setContentView(R.layout.activity_user_list);

		// The intent must carry extras with a "users" list; without extras or that key this line
		// throws NullPointerException.
		FollowInfo[] follows = bundle.<FollowInfo> getParcelableArrayList("users").toArray(new FollowInfo[0]);
		TextView section = (TextView) findViewById(R.id.section);
		// For example, three entries and a title of "followers" give "3 followers"; this uses the
		// title before the case change below.
		section.setText(String.format("%d %s", follows.length, title));

		actionBar = (ActionBar) findViewById(R.id.actionbar);
		
		if (!LocaleUtil.isJapanese()) {
			// Outside Japanese it re-cases the title, so "FOLLOWERS" becomes "Followers"; this
			// needs a non-null, non-empty title, or substring throws.
			title = String.format("%s%s", title.substring(0,1).toUpperCase(), title.substring(1).toLowerCase());
		}
		actionBar.setTitle(title);
		
		actionBar.setBackButtonEnabled(true);
		actionBar.setActionButtonListener(this);

		adapter = new FollowAdapter(this, follows);
		setListAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		AnalyticsTracker.getInstance(this).trackScreen("UserListViewController");
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		// List positions count header rows, so they are shifted to adapter indexes; a tap on a
		// header gives a negative value and is ignored.
		position = position - listView.getHeaderViewsCount();
		if (position >= 0) {
			FollowInfo follow = adapter.getFollow(position);
			AppNavigator.getInstance(this).openProfile(follow.user_id, follow.account_type, follow.user_account);
		}
	}
}
