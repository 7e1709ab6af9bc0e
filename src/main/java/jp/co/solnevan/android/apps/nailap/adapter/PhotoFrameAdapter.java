/*
 * Grid adapter over a fixed list of frame drawables, shown as square ImageViews at a reduced
 * decode size. The constructor reads only the bounds of the first frame to work out one sample
 * size, which getView then applies to every frame it decodes. getFrame and getItem return the
 * drawable resource id.
 */
package jp.co.solnevan.android.apps.nailap.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import jp.co.solnevan.android.apps.nailap.R;

public final class PhotoFrameAdapter extends BaseAdapter {

	/**
	 * Fifteen drawable ids; a row's position is its index here.
	 */
	private static final int[] frames = new int[] {
		R.drawable.photo_frame_00,
		R.drawable.photo_frame_01,
		R.drawable.photo_frame_02,
		R.drawable.photo_frame_05,
		R.drawable.photo_frame_06,
		R.drawable.photo_frame_09,
		R.drawable.photo_frame_10,
		R.drawable.photo_frame_11,
		R.drawable.photo_frame_12,
		R.drawable.photo_frame_13,
		R.drawable.photo_frame_14,
		R.drawable.photo_frame_18,
		R.drawable.photo_frame_20,
		R.drawable.photo_frame_21,
		R.drawable.photo_frame_23,
	};

	private final BitmapFactory.Options decodeOptions;
	private final int gridItemSize;
	private final Context context;

	public PhotoFrameAdapter(Context context) {
		this.context = context;
		this.gridItemSize = context.getResources().getDimensionPixelSize(R.dimen.photo_frame_grid_item_size);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// inJustDecodeBounds fills only outWidth and outHeight, without allocating pixels.
		BitmapFactory.decodeResource(context.getResources(), frames[0], opts);
		this.decodeOptions = new BitmapFactory.Options();
		this.decodeOptions.inDither = true;
		// Integer division: a 600-pixel-wide frame in a 150-pixel cell gives 4, so each side is
		// decoded at a quarter of its size, while a frame narrower than the cell gives 0, which
		// BitmapFactory treats as 1.
		this.decodeOptions.inSampleSize = (opts.outWidth / this.gridItemSize);
	}

	public Integer getFrame(int position) {
		return frames[position];
	}

	@Override
	public int getCount() {
		return frames.length;
	}

	@Override
	public Object getItem(int position) {
		return getFrame(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView v;
		PhotoFrameViewHolder holder;
		if (convertView == null) {
			v = new ImageView(context);
			v.setLayoutParams(new AbsListView.LayoutParams(gridItemSize, gridItemSize));
			v.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder = new PhotoFrameViewHolder();
			holder.image = v;
			v.setTag(holder);
		} else {
			v = (ImageView) convertView;
			holder = (PhotoFrameViewHolder) v.getTag();
		}
		// The bitmap is decoded again on every call, including for recycled cells.
		holder.image.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), frames[position], decodeOptions));
		return v;
	}

	final static class PhotoFrameViewHolder {
		ImageView image;
	}
}
