/*
 * Keeps the inherited getWidth/getHeight read; the factory uses it for API 8 to 10.
 */
package com.sybevia.android.display;

import android.annotation.TargetApi;
import android.content.Context;

@TargetApi(8)
class Api8DisplaySize extends WindowDisplaySize {

	public Api8DisplaySize(Context context) {
		super(context);
	}

}
