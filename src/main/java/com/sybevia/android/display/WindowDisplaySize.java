/*
 * Base display-size reader: getDisplaySize calls the overridable readDisplaySize, and getDisplay
 * fetches the default display from the context's window service on each call. Here the size comes
 * from Display.getWidth and getHeight.
 */
package com.sybevia.android.display;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

class WindowDisplaySize implements DisplaySizeProvider {

	private Context context;

	public WindowDisplaySize(final Context context) {
		this.context = context;
	}

	@Override
	public Point getDisplaySize() {
		return readDisplaySize();
	}

	protected final Context getContext() {
		return context;
	}

	protected final Display getDisplay() {
		return ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	public Point readDisplaySize() {
		final Display display = getDisplay();
		return new Point(display.getWidth(), display.getHeight());
	}

}
