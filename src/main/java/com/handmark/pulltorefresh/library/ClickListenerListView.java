package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView whose item clicks tell which part of the row was touched: the id handed to
 * {@link android.widget.AdapterView.OnItemClickListener#onItemClick} is the id of the innermost
 * visible view with an id under the touch (for example a like button in the row), or the
 * adapter's item id when the touch hit no such view.
 */
public class ClickListenerListView extends ListView {

	private float downX;
	private float downY;

	public ClickListenerListView(Context context) {
		super(context);
	}

	public ClickListenerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClickListenerListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		if (view != null) {
			int childId = findIdAt(view, downX - view.getLeft(), downY - view.getTop());
			if (childId != View.NO_ID) {
				id = childId;
			}
		}
		return super.performItemClick(view, position, id);
	}

	/** The id of the innermost visible descendant of parent under (x, y), in parent's coordinates. */
	private static int findIdAt(View parent, float x, float y) {
		if (!(parent instanceof ViewGroup)) {
			return View.NO_ID;
		}
		ViewGroup group = (ViewGroup) parent;
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			View child = group.getChildAt(i);
			if (child.getVisibility() != View.VISIBLE
					|| x < child.getLeft() || x >= child.getRight()
					|| y < child.getTop() || y >= child.getBottom()) {
				continue;
			}
			int inner = findIdAt(child, x - child.getLeft(), y - child.getTop());
			if (inner != View.NO_ID) {
				return inner;
			}
			if (child.getId() != View.NO_ID) {
				return child.getId();
			}
		}
		return View.NO_ID;
	}
}
