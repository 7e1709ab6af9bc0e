package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that tells its current column count, which the screens use to step whole rows.
 */
public class BetterGridView extends GridView {

	public BetterGridView(Context context) {
		super(context);
	}

	public BetterGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BetterGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @return the number of columns laid out, or {@link #AUTO_FIT} before the first layout
	 */
	public int getNumberOfColumns() {
		return getNumColumns();
	}
}
