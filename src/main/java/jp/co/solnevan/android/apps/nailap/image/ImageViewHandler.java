/*
 * Receives a decoded bitmap from ImageLoader and sets it on its ImageView only if the view's tag
 * still equals the tag this handler was created with, so a view whose tag has changed keeps its
 * current image.
 */
package jp.co.solnevan.android.apps.nailap.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

public class ImageViewHandler extends Handler {

	public final String tag;

	private ImageView view;

	public ImageViewHandler(final String tag, final ImageView view) {
		this.tag = tag;
		this.view = view;
	}

	/**
	 * Returns true once the bitmap is set and then drops the view reference; on a tag mismatch it
	 * changes nothing and returns false.
	 */
	protected boolean applyBitmap(Bitmap bitmap) {
		if (tag.equals(view.getTag())) {
			view.setImageBitmap(bitmap);
			view = null;
			return true;
		}
		return false;
	}

	@Override
	public void handleMessage(Message msg) {
		// The what value and bundle key must match those used in ImageLoader.deliver; other
		// messages are ignored.
		if (msg.what == 0) {
			final String name = "com.sybevia.android.commons.bitmap";
			Bitmap bitmap = msg.getData().getParcelable(name);
			applyBitmap(bitmap);
		}
	}

}
