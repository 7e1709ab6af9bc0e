/*
 * List adapter that shows an array of Info entries as rows with an account image, formatted time,
 * account name and a message chosen by entry type. setInfos swaps the whole array and asks the
 * list to refresh; getCount, getItem and getView all read that same array, so a position always
 * indexes it directly. Rows reuse inflated views through InfoViewHolder to skip repeated
 * findViewById lookups.
 */
package jp.co.solnevan.android.apps.nailap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.model.Info;
import jp.co.solnevan.android.apps.nailap.preferences.DateFormatter;
import jp.co.solnevan.android.apps.nailap.ui.WebImageView;

public final class InfoAdapter extends BaseAdapter {

	private final DateFormatter dateFormatter;
	private final LayoutInflater inflater;
	private Info[] infos;

	public InfoAdapter(Context context) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dateFormatter = new DateFormatter(context.getApplicationContext());
	}

	/**
	 * position must lie within 0 to getCount() - 1 of the current array.
	 */
	public Info getInfo(int position) {
		return infos[position];
	}

	public void setInfos(Info[] infos) {
		this.infos = infos;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (infos != null ? infos.length : 0);
	}

	@Override
	public Object getItem(int position) {
		return getInfo(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow an entry when setInfos changes the
		// order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InfoViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_info_item, null);
			holder = new InfoViewHolder();
			holder.image = (WebImageView) convertView.findViewById(android.R.id.icon);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			convertView.setTag(holder);
		} else {
			holder = (InfoViewHolder) convertView.getTag();
		}
		Info info = infos[position];
		holder.image.setImageUserAccount(info.user_id, info.user_account, null, false);
		holder.time.setText(dateFormatter.formatTime(info.time));
		holder.name.setText(info.user_account);
		// Comparing from the constant side keeps a null type from throwing; such an entry falls to
		// the last branch.
		if ("cute".equals(info.type)) {
			holder.message.setText(R.string.info_cute);
		} else if ("comment".equals(info.type)) {
			holder.message.setText(R.string.info_comment);
		} else if ("follow".equals(info.type)) {
			holder.message.setText(R.string.info_follower);
		} else {
			// Clearing the text stops a recycled row from showing the previous entry's message.
			holder.message.setText(null);
		}
		return convertView;
	}

	static class InfoViewHolder {
		WebImageView image;
		TextView time;
		TextView name;
		TextView message;
	}
}
