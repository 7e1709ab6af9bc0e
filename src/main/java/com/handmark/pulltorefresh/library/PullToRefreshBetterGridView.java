package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * The library's pull-to-refresh grid, whose refreshable view is a {@link BetterGridView} (the
 * screens cast it so); the library's own grid, made in its final createRefreshableView, is
 * swapped for one built from the same attributes.
 */
public class PullToRefreshBetterGridView extends PullToRefreshGridView {

	public PullToRefreshBetterGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		BetterGridView grid = new BetterGridView(context, attrs);
		grid.setId(mRefreshableView.getId());
		getRefreshableViewWrapper().removeView(mRefreshableView);
		getRefreshableViewWrapper().addView(grid, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mRefreshableView = grid;
		grid.setOnScrollListener(this);
	}
}
