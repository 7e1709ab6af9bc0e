/*
 * Cursor adapter that turns each cursor row into a square WebImageView cell whose image URL comes
 * from the img_100 column. The overriding getView creates and binds cells on its own, so the empty
 * newView and bindView take no part in it.
 */
package jp.co.solnevan.android.apps.nailap.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.ui.WebImageView;

public final class NailGalleryGridAdapter extends CursorAdapter {

	public NailGalleryGridAdapter(Context context, Cursor c) {
		// Passing false means the adapter does not requery the cursor by itself.
		super(context, c, false);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WebImageView v;
		NailGalleryGridViewHolder holder;
		if (convertView == null) {
			v = new WebImageView(mContext);
			// The cell size comes from the nail_gallery_item_size dimension in pixels and is used
			// for both width and height.
			int size = mContext.getResources().getDimensionPixelSize(R.dimen.nail_gallery_item_size);
			v.setLayoutParams(new AbsListView.LayoutParams(size, size));
			v.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder = new NailGalleryGridViewHolder();
			holder.image = v;
			v.setTag(holder);
		} else {
			v = (WebImageView) convertView;
			holder = (NailGalleryGridViewHolder) v.getTag();
		}
		Cursor cursor = getCursor();
		// A failed move leaves a reused cell showing its previous image.
		if (cursor.moveToPosition(position)) {
			holder.image.setImageUrl(cursor.getString(cursor.getColumnIndex("img_100")));
		}
		return v;
	}

	final static class NailGalleryGridViewHolder {
		WebImageView image;
	}
}
