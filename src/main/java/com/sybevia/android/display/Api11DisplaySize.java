package com.sybevia.android.display;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;

@TargetApi(11)
class Api11DisplaySize extends Api8DisplaySize {

	public Api11DisplaySize(Context context) {
		super(context);
	}

	@Override
	public Point readDisplaySize() {
		// getRawWidth and getRawHeight are looked up by reflection. Any failure, including a
		// missing method, falls back to the size the superclass reads.
		final Display display = getDisplay();
		Point point;
		try {
			point = new Point(
				((Integer) Display.class.getMethod("getRawWidth").invoke(display)).intValue(),
				((Integer) Display.class.getMethod("getRawHeight").invoke(display)).intValue()
			);
		} catch (Exception e) {
			point = super.readDisplaySize();
		}
		return point;
	}

}
