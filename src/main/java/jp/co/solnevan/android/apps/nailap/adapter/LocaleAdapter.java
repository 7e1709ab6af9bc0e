/*
 * List adapter for locale strings with optional section headers. setData stores the locales
 * together with Section markers and refreshes the list; getView shows each locale and, when a
 * Section's position equals the row position, shows that section's text as a header in the row.
 */
package jp.co.solnevan.android.apps.nailap.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.model.Section;

public final class LocaleAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private String[] locales;
	private Section[] sections;

	public LocaleAdapter(Context context) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Linear scan over sections; the first Section whose position matches wins, and null sections
	 * or no match give null.
	 */
	private String getSectionTitle(int position) {
		if (sections != null) {
			for (Section section : sections) {
				if (section.position == position) {
					return section.text;
				}
			}
		}
		return null;
	}

	public String getLocale(int position) {
		return locales[position];
	}

	/**
	 * Section positions are row indexes into this locales array, so both are replaced in one call.
	 */
	public void setData(String[] locales, Section[] sections) {
		this.locales = locales;
		this.sections = sections;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (locales != null ? locales.length : 0);
	}

	@Override
	public Object getItem(int position) {
		return getLocale(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LocaleViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_locale_item, null);
			holder = new LocaleViewHolder();
			holder.section = (TextView) convertView.findViewById(R.id.section);
			holder.locale = (TextView) convertView.findViewById(android.R.id.text1);
			convertView.setTag(holder);
		} else {
			holder = (LocaleViewHolder) convertView.getTag();
		}
		holder.locale.setText(locales[position]);
		String title = getSectionTitle(position);
		// Null and empty titles both hide the header; GONE also removes its space from the row
		// layout.
		if (!TextUtils.isEmpty(title)) {
			holder.section.setVisibility(View.VISIBLE);
			holder.section.setText(title);
		} else {
			holder.section.setVisibility(View.GONE);
			// Clearing the text keeps a recycled row from carrying an older header.
			holder.section.setText(null);
		}
		return convertView;
	}

	static class LocaleViewHolder {
		TextView section;
		TextView locale;
	}
}
