package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Pull-to-refresh around a {@link ClickListenerListView}.
 */
public class PullToRefreshClickListenerListView extends PullToRefreshAdapterViewBase<ClickListenerListView> {

	public PullToRefreshClickListenerListView(Context context) {
		super(context);
	}

	public PullToRefreshClickListenerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshClickListenerListView(Context context, Mode mode) {
		super(context, mode);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected ClickListenerListView createRefreshableView(Context context, AttributeSet attrs) {
		ClickListenerListView lv = new ClickListenerListView(context, attrs);
		lv.setId(android.R.id.list);
		return lv;
	}

	@Override
	protected void handleStyledAttributes(TypedArray a) {
		super.handleStyledAttributes(a);
		// Like PullToRefreshListView, the list holds one header row of its own, so list
		// positions of the adapter's items start at 1.
		mRefreshableView.addHeaderView(new FrameLayout(getContext()), null, false);
	}
}
