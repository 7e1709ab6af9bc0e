/*
 * Turns horizontal swipes into animated page changes on a ViewFlipper while tracking a position,
 * dataPos, within itemCount items set through setItemPos. onInterceptTouchEvent records the
 * touch-down point and time. handleFlick then judges the gesture on ACTION_UP, or on the first
 * move more than 250 ms after touch-down. A leftward flick shows the next page and a rightward one
 * the previous. Both out animations report their start and end to the OnFlickEventListener, which
 * they call without a null check, so it must be set before the first flip.
 */
package jp.co.solnevan.android.apps.nailap.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import jp.co.solnevan.android.apps.nailap.R;

/**
 * flickイベントに応じてアニメーションをするViewFlipper
 */
public class FlickViewFlipper extends ViewFlipper implements View.OnTouchListener {

	/**
	 * リスナーをもたせる
	 */
	public interface OnFlickEventListener {
		/**
		 * flickがはじまる際のリスナー
		 */
		void onFlickStarted(boolean programatically);
		/**
		 * nextへのflickが終わった際のリスナー
		 */
		void onNextFlickDone();
		/**
		 * previousへのflickが終わった際のリスナー
		 */
		void onPreviousFlickDone();
	}
	
	private OnFlickEventListener flickListener;

	// 押したときの位置の関係用
	private long touchDownTime;
	private float touchDownX;
	private float touchDownY;
	
	// 処理の実行有無
	private boolean flickInProgress = false;
	
	// flip対象のデータ位置
	private int dataPos;
	// 総アイテム数
	private int itemCount;
	
	/**
	 * Set by flipProgrammatically or flipByUser just before a flip and read when the out animation
	 * starts, so the listener learns which kind of flip it was.
	 */
	private boolean programmatic;

	Animation nextInAnimation;
	Animation nextOutAnimation;
	Animation previousInAnimation;
	Animation previousOutAnimation;

	
	public FlickViewFlipper(Context context) {
		super(context);
		setAnimations(context);
	}

	public FlickViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAnimations(context);
	}

	private int getSwipeAxis(final float deltaX, final float deltaY) {
		// Ties go to the vertical axis, so a swipe at exactly 45 degrees never flips.
		if (Math.abs(deltaY) >= Math.abs(deltaX)) {
			return MotionEvent.AXIS_Y;
		}
		return MotionEvent.AXIS_X;
	}

	/**
	 * Onflingイベント
	 * @return true:処理した falseしていない場合
	 */
	private boolean handleFlick(final float nowX, final float distanceX, final float distanceY) {
		
		final int minFlickSpeed = ViewConfiguration.getMinimumFlingVelocity();
		// Both deltas are raw pixel distances, compared against the framework's minimum fling
		// velocity value. If neither reaches it, the gesture is not a flick and the event is left
		// to the children.
		if (Math.abs(distanceX) < minFlickSpeed && Math.abs(distanceY) < minFlickSpeed) {
			return false;
		}

		// Example: a touch-down at x 300 and a release at x 100 with 20px of vertical drift gives
		// axis X, and since 100 < 300 it selects direction 0, the next page.
		final int axis = getSwipeAxis(Math.abs(distanceX), Math.abs(distanceY));
		if (axis == MotionEvent.AXIS_Y) {
			return false;
		}
		
		// 押した位置と離した位置の比較をして左にスワイプした場合
		if (nowX < touchDownX) {
			// 右にめくる
			flipByUser(0);
		} else {
			// 左にめくる
			flipByUser(1);
		}
		
		return true;
	}

	/**
	 * ACTION_MOVEイベントの処理
	 */
	private boolean handleMove(final MotionEvent event) {
		
		float nowX = event.getRawX();
		float nowY = event.getRawY();
		final long eventTime = event.getEventTime();
		
		boolean result = false;
		// event監視時間超えてるかつ、flickが始まっている場合
		if (flickInProgress && (eventTime - touchDownTime) > 250L) {
			// Clearing the flag before judging means a long drag is judged only once, at the first
			// move past 250 ms, and a later ACTION_UP finds the flag cleared and does nothing.
			flickInProgress = false;
			result = handleFlick(nowX, (nowX - touchDownX), (nowY - touchDownY));
		}
		
		return result;
	}
	
	private void flipToDirection(final int direction) {
		
		// Direction 0 advances and direction 1 goes back, and any other value does nothing. At
		// either end the flip is skipped entirely, so no animation runs and the listener hears
		// nothing.
		switch (direction) {
		case 0:
			// 左
			if(hasNext(dataPos)) {
				dataPos++;
				setInAnimation(nextInAnimation);
				setOutAnimation(nextOutAnimation);
				showNext();
			}
			break;
		case 1:
			// 右
			if(hasPrevious(dataPos)) {
				dataPos--;
				setInAnimation(previousInAnimation);
				setOutAnimation(previousOutAnimation);
				showPrevious();
			}
			break;
		}
		
	}

	/**
	 * アニメーションの設定を行う
	 */
	private void setAnimations(Context context){
		nextInAnimation = AnimationUtils.loadAnimation(context, R.anim.right_in);
		previousInAnimation = AnimationUtils.loadAnimation(context, R.anim.left_in);

		// previousOutAnimationの開始・終了をリスナーに通知
		previousOutAnimation = AnimationUtils.loadAnimation(context, R.anim.right_out);
		previousOutAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				flickListener.onFlickStarted(programmatic);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				flickListener.onPreviousFlickDone();
			}
		});
		
		// nextOutAnimationの開始・終了をリスナーに通知
		nextOutAnimation = AnimationUtils.loadAnimation(context, R.anim.left_out);
		nextOutAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				flickListener.onFlickStarted(programmatic);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				flickListener.onNextFlickDone();
			}
		});
	
	}

	/**
	 * 処理されたflickをプログラムから実行
	 */
	public void flipProgrammatically(final int direction) {
		this.programmatic = true;
		flipToDirection(direction);
	}

	/**
	 * 処理されたflickをユーザの動作から実行
	 */
	public void flipByUser(final int direction) {
		this.programmatic = false;
		flipToDirection(direction);
	}
	
	/**
	 * 直前に何かあるか
	 * @return true 直前にデータがある　すべて0番目になっている場合　falseを返す
	 */
	public boolean hasPrevious(int dataPos) {
		// These check the argument, not the field: hasPrevious(0) is false, and hasNext(itemCount
		// - 1) is false.
		return dataPos - 1 >= 0;
	}
	
	/**
	 * 直後に何かあるか
	 * @return true 直後にデータがある
	 */
	public boolean hasNext(int dataPos) {
		return dataPos + 1 < itemCount;
	}
	
	/**
	 * 現在の表示位置を取得
	 */
	public int getDataPos() {
		return dataPos;
	}
	
	public int getFlickCheckTime() {
		return 250;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (final IllegalArgumentException e) {
			
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent moveEvent) {
		
		// アニメーション中は操作を受け付けない
		final Animation inAnim = getInAnimation();
		
		// While an in-animation is still running, true is returned, so the children get no touches
		// and no new gesture starts.
		if (inAnim == null || inAnim.hasEnded()) {
			switch (moveEvent.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// 押したときの位置を記録
				touchDownX = moveEvent.getRawX();
				touchDownY = moveEvent.getRawY();
				touchDownTime = moveEvent.getEventTime();
				flickInProgress = true;
				// Returning false on ACTION_DOWN lets the children receive the touch while the
				// gesture is still being judged.
				return false;
				
			case MotionEvent.ACTION_UP:
				if (flickInProgress) {
					float lastX = moveEvent.getRawX();
					float lastY = moveEvent.getRawY();
					flickInProgress = false;
					return handleFlick(lastX, (lastX - touchDownX), (lastY - touchDownY));
				}
				return false;
				
			case MotionEvent.ACTION_MOVE:
				return handleMove(moveEvent);
				
			case MotionEvent.ACTION_CANCEL:
				flickInProgress = false;
				return true;
				
			default:
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean onTouch(View v, final MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			float nowX = event.getRawX();
			float nowY = event.getRawY();
			int directionOfTouch = getSwipeAxis((nowX - touchDownX), (nowY - touchDownY));
			if (directionOfTouch == MotionEvent.AXIS_X) {
				handleMove(event);
				return true;
			} else if (directionOfTouch == MotionEvent.AXIS_Y) {
				if (flickInProgress) {
					// 縦方向のスワイプの場合は解除
					flickInProgress = false;
				}
			}
		// A vertical move also reaches this case, because the MOVE case has no break after its
		// vertical branch. onInterceptTouchEvent then finds flickInProgress cleared, and
		// handleMove returns false.
		default:
			return onInterceptTouchEvent(event);
		}
		
	}
	
	public void setFlickEventListener(Activity activity) {
		try {
			// A null activity casts without error and leaves the listener null. An activity that
			// does not implement the interface raises a ClassCastException that names it.
			flickListener = (OnFlickEventListener)activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFlickEventListener");
		}
		
	}

	public void setItemPos(int dataPos, int itemCount) {
		this.dataPos = dataPos;
		this.itemCount = itemCount;
	}

}
