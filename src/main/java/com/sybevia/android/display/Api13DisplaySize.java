/*
 * Reads the size through Display.getSize, the newest path, which the factory selects from API 13
 * on.
 */
package com.sybevia.android.display;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;

@TargetApi(13)
class Api13DisplaySize extends Api11DisplaySize {

	public Api13DisplaySize(Context context) {
		super(context);
	}

	@Override
	public Point readDisplaySize() {
		final Point size = new Point();
		getDisplay().getSize(size);
		return size;
	}

}
