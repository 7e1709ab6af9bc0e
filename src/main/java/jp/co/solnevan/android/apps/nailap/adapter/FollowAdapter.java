/*
 * Binds an array of FollowInfo to list rows that show a user's icon and account name. Inflated row
 * views are reused through a ViewHolder kept in each view's tag. A null array shows as an empty
 * list.
 */
package jp.co.solnevan.android.apps.nailap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.model.FollowInfo;
import jp.co.solnevan.android.apps.nailap.ui.WebImageView;

public final class FollowAdapter extends BaseAdapter {
    
	private final LayoutInflater inflater;
	private final FollowInfo[] follows;
	
	public FollowAdapter(Context ctx, FollowInfo[] follows) {
		this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.follows = follows;
	}

	/**
	 * Indexes the array directly, so position must be below getCount.
	 */
	public FollowInfo getFollow(int position) {
		return follows[position];
	}

	@Override
	public int getCount() {
		return follows != null ? follows.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return getFollow(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_user_item, null);
			holder = new ViewHolder();
			holder.icon = (WebImageView) convertView.findViewById(android.R.id.icon);
			holder.nameView = (TextView) convertView.findViewById(android.R.id.text1);
			convertView.setTag(holder);
		} else {
			// A recycled view carries the holder created when it was first inflated, so
			// findViewById runs only once per row view.
			holder = (ViewHolder) convertView.getTag();
		}

		FollowInfo follow = follows[position];
		holder.icon.setImageUserAccount(follow.user_id, follow.user_account, follow.account_type, false);
		holder.nameView.setText(follow.user_account);
		
		return convertView;
	}

	static class ViewHolder {
		WebImageView icon;
		TextView nameView;
	}
}
