/*
 * List adapter over a prefecture name array fixed at construction, one text row per name. The
 * array never changes, so there is no setter or refresh call, and a null array yields an empty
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

public final class PrefectureAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final String[] prefectures;

	public PrefectureAdapter(Context context, String[] prefectures) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.prefectures = prefectures;
	}

	public String getPrefecture(int position) {
		// position must be within 0 to getCount() - 1.
		return prefectures[position];
	}

	@Override
	public int getCount() {
		return (prefectures != null ? prefectures.length : 0);
	}

	@Override
	public Object getItem(int position) {
		return getPrefecture(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PrefectureViewHolder holder;
		if (convertView == null) {
			// With a null root, the root layout attributes of the item layout are not applied to
			// the row.
			convertView = inflater.inflate(R.layout.adapter_prefecture_item, null);
			holder = new PrefectureViewHolder();
			holder.name = (TextView) convertView.findViewById(android.R.id.text1);
			convertView.setTag(holder);
		} else {
			holder = (PrefectureViewHolder) convertView.getTag();
		}
		// The name overwrites whatever a recycled row showed.
		holder.name.setText(prefectures[position]);
		return convertView;
	}

	static class PrefectureViewHolder {
		TextView name;
	}
}
