/*
 * What the factory returns: the display's width and height as a Point.
 */
package com.sybevia.android.display;

import android.graphics.Point;

public interface DisplaySizeProvider {

	Point getDisplaySize();

}
