/*
 * Chooses a DisplaySizeProvider from the parsed SDK level: 13 and up gets Api13DisplaySize, 11–12
 * Api11DisplaySize, 8–10 Api8DisplaySize, and anything lower WindowDisplaySize.
 */
package com.sybevia.android.display;

import android.content.Context;
import android.os.Build;

public final class DisplaySizeFactory {

	public static DisplaySizeProvider create(final Context activity) {
		final int version = Integer.parseInt(Build.VERSION.SDK);
		return (version >= Build.VERSION_CODES.HONEYCOMB_MR2) ? new Api13DisplaySize(activity)
			: (version >= Build.VERSION_CODES.HONEYCOMB) ? new Api11DisplaySize(activity)
			: (version >= Build.VERSION_CODES.FROYO) ? new Api8DisplaySize(activity)
			: new WindowDisplaySize(activity);
	}

}
