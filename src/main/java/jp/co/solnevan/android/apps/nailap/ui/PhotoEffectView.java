/*
 * Shows a photo over a square board with a frame image on top. The three children are added in
 * drawing order: a FrameLayout board with a background, a PhotoView, and an ImageView scaled with
 * FIT_CENTER. onLayout centres the board as a square inset by a margin. It then puts the photo and
 * the frame exactly over the board's padded inner area. This works because the board is child 0,
 * so it is laid out first in the same pass and the other two can read its fresh bounds.
 */
package jp.co.solnevan.android.apps.nailap.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.gl.PhotoView;

public final class PhotoEffectView extends ViewGroup {
	private PhotoView photoView;
	private ImageView frameView;
	private FrameLayout boardLayout;

	public PhotoEffectView(Context context) {
		super(context);
		initViews(context);
	}

	public PhotoEffectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public PhotoEffectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}
	
	private void initViews(Context context) {
		boardLayout = new FrameLayout(context);
		boardLayout.setBackgroundResource(R.drawable.arrange_board);
		addView(boardLayout);
		
		photoView = new PhotoView(context);
		addView(photoView);
		
		frameView = new ImageView(context);
		frameView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(frameView);
		
		// Requests a layout pass so that onLayout places the three children that were just added.
		requestLayout();
	}
	
	public ImageView getFrameView() {
		return frameView;
	}
	
	public PhotoView getPhotoView() {
		return photoView;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		synchronized (this) {
			// Children are repositioned only when this view's own bounds changed; if the size
			// stays the same, earlier child positions are kept.
			if(changed) {
				int childCount = getChildCount();
				int width, height; 
				for(int i = 0; i < childCount; i++) {
					View child = getChildAt(i);
					if(child.equals(boardLayout)) {
						width = r-l;
						height = b-t;
						
						
						int padding =  getResources().getDimensionPixelSize(R.dimen.arrange_board_margin);
						// The board is a square whose side is the shorter dimension minus a margin
						// on both sides, e.g. 1080x1920 with margin 20 gives 1040.
						int contentSize = Math.min(width, height)-padding*2;
						// Both sides are multiplied by the same contentSize, so this reduces to
						// width > height for a positive size.
						if(width*contentSize>height*contentSize) {
							int boardWidth = contentSize*height/contentSize;
							// In landscape boardWidth works out to the full height, so the board
							// spans the height minus the margins and is centred horizontally.
							child.layout((width-boardWidth)/2+padding, padding, (width+boardWidth)/2-padding, height-padding);
						}else{
							int boardHeight = contentSize*width/contentSize;
							// Portrait example 1080x1920, margin 20: boardHeight is 1080, giving
							// bounds (20, 440, 1060, 1480), a 1040x1040 square centred vertically.
							child.layout(padding, (height-boardHeight)/2+padding, width-padding, (height+boardHeight)/2-padding);
						}
					}
					// The photo and the frame both fill the board's inner area
					else if(child.equals(photoView)) {
						// Reads the board's bounds that were set earlier in this loop, because the
						// board is the first child.
						child.layout(boardLayout.getLeft() + boardLayout.getPaddingLeft(), boardLayout.getTop() + boardLayout.getPaddingTop(), boardLayout.getRight() - boardLayout.getPaddingRight(), boardLayout.getBottom() - boardLayout.getPaddingBottom());
					}
					else if(child.equals(frameView)) {
						child.layout(boardLayout.getLeft() + boardLayout.getPaddingLeft(), boardLayout.getTop() + boardLayout.getPaddingTop(), boardLayout.getRight() - boardLayout.getPaddingRight(), boardLayout.getBottom() - boardLayout.getPaddingBottom());
					}
				}
			}
		}
	}

}
