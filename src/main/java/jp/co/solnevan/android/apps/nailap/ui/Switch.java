/*
 * Draws an on/off toggle made of a track and a sliding thumb at the right end of the button's
 * label, and lets the user tap or drag it. onMeasure builds the on and off text layouts and sizes
 * the track and thumb. onLayout places the track and snaps the thumb to the checked end. onDraw
 * paints the track, the clipped thumb and the text for the thumb's current side. Touch input goes
 * through an idle, pressed and dragging state and ends in a fling or a snap decision.
 * thumbPosition is the shared pixel offset that setChecked, onLayout, drawing and dragging all
 * read or move. Measuring must happen before drawing or hit tests, because sizes and layouts are
 * set there.
 */
package jp.co.solnevan.android.apps.nailap.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;

import jp.co.solnevan.android.apps.nailap.NailapResources;
import jp.co.solnevan.android.apps.nailap.R;

public final class Switch extends CompoundButton {
		private Drawable thumbDrawable;
		private Drawable trackDrawable;
		private int thumbTextPadding;
		private int switchMinWidth;
		private int switchPadding;
		private CharSequence textOn;
		private CharSequence textOff;
		private final Rect paddingRect = new Rect();
		private final TextPaint textPaint;
		private Layout onTextLayout;
		private Layout offTextLayout;
		private ColorStateList textColor;
		/**
		 * Pixel offset of the thumb from the left of the track's inner area, kept between 0 and
		 * getThumbScrollRange().
		 */
		private float thumbPosition;
		private int switchWidth;
		private int switchHeight;
		private int thumbWidth; // Recomputed sum of padding and text width
		private int trackTop; // For convenience in layout
		private int trackLeft;
		private int trackBottom;
		private int trackRight;
		/**
		 * 0 means idle, 1 means pressed on the thumb but not yet past the touch slop, and 2 means
		 * dragging.
		 */
		private int touchMode;
		private float touchX;
		private float touchY;
		private static final int[] CHECKED_STATE_SET = {
			android.R.attr.state_checked
		};
		private final VelocityTracker velocityTracker = VelocityTracker.obtain();
		private final int minimumFlingVelocity;
		private final int touchSlop;

		/**
		 * Construct a new Switch button with default style.
		 */
		public Switch(Context context) {
			this(context, null);
		}

		/**
		 * Construct a new Switch button with the given attributes.
		 */
		public Switch(Context context, AttributeSet attrs) {
			this(context, attrs, R.attr.switchStyle);
		}

		/**
		 * Construct a new Switch button with the given attributes and default style.
		 */
		public Switch(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			setClickable(true);
			setFocusable(true);

			textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			TypedArray a = context.obtainStyledAttributes(
					attrs,
					NailapResources.Styleables.Switch,
					defStyle, 0
					);

			// Styleable indices: 0 on text, 1 off text, 2 thumb, 3 minimum width, 4 thumb-text
			// padding, 5 text appearance, 6 switch padding, 7 track.
			thumbDrawable = a.getDrawable(2);
			trackDrawable = a.getDrawable(7);
			textOn = a.getText(0);
			textOff = a.getText(1);
			switchPadding = a.getDimensionPixelSize(6,0);
			switchMinWidth = a.getDimensionPixelSize(3, 0);
			thumbTextPadding = a.getDimensionPixelSize(
					4,0);
			int appearance = a.getResourceId(5, 0);
			if (appearance != 0) {
				setSwitchTextAppearance(context, appearance);
			}
			a.recycle();

			final ViewConfiguration config = ViewConfiguration.get(context);
			touchSlop = config.getScaledTouchSlop();
			minimumFlingVelocity = config.getScaledMinimumFlingVelocity();

			// Refresh display with current params
			refreshDrawableState();
			// Runs this class's setChecked so the thumb offset matches the initial state; onLayout
			// recomputes it once the sizes are known.
			setChecked(isChecked());
		}

		private Layout makeLayout(CharSequence text) {
			// Sizes the layout to the ceiling of the text's desired width so the label stays on
			// one line.
			return new StaticLayout(text, textPaint,
					(int) Math.ceil(Layout.getDesiredWidth(text, textPaint)),
					Layout.Alignment.ALIGN_NORMAL, 1.f, 0, true);
		}

		/**
		 * @return the text displayed when the button is in the checked state
		 */
		public CharSequence getTextOn() {
			return textOn;
		}

		/**
		 * @return the text displayed when the button is not in the checked state
		 */
		public CharSequence getTextOff() {
			return textOff;
		}


		private void applyTypeface(int typefaceIndex, int styleIndex) {
			Typeface tf = null;
			// Values other than 1 to 3 (including the -1 default) leave tf null, which falls back
			// to the default typeface.
			switch (typefaceIndex) {
			case 1:
				tf = Typeface.SANS_SERIF;
				break;

			case 2:
				tf = Typeface.SERIF;
				break;

			case 3:
				tf = Typeface.MONOSPACE;
				break;
			}

			setSwitchTypeface(tf, styleIndex);
		}

		private void cancelTouch(MotionEvent event) {
			// Gives the superclass a cancelled copy of the event so its pending press or click is
			// dropped and a drag release does not also toggle by click.
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}

		private void setCheckedFromDrag(boolean checked) {
			setChecked(checked);
		}

		private boolean isThumbOnRight() {
			// Example: with a range of 60, positions from 30 up count as the right (checked) side.
			return thumbPosition >= getThumbScrollRange() / 2;
		}

		private boolean isPointInThumb(float x, float y) {

			thumbDrawable.getPadding(paddingRect);
			int top = trackTop - touchSlop;
			// The hit box grows by touchSlop on the left, top and bottom. The slop added on the
			// right cancels the left shift, so the right edge is the thumb's position plus
			// thumbWidth and its padding.
			int left = trackLeft + (int) (thumbPosition + 0.5f) - touchSlop;
			int right = left + thumbWidth + paddingRect.left + paddingRect.right + touchSlop;
			int bottom = trackBottom + touchSlop;
			return x > left && x < right && y > top && y < bottom;
		}

		private void handleDragRelease(MotionEvent event) {
			touchMode = 0;
			// A change is committed only on a real ACTION_UP while enabled; a cancel or disabled
			// state snaps back to the current checked state.
			final boolean commitChange = event.getAction() == MotionEvent.ACTION_UP && isEnabled();
			cancelTouch(event);

			if (commitChange) {
				// Velocity is in pixels per second. A fling faster than the minimum decides by
				// direction, positive meaning right (checked); otherwise the nearer half decides.
				velocityTracker.computeCurrentVelocity(1000);
				float xvel = velocityTracker.getXVelocity();
				boolean newState;
				if (Math.abs(xvel) > minimumFlingVelocity) {
					newState = xvel > 0;
				} else {
					newState = isThumbOnRight();
				}
				setCheckedFromDrag(newState);
			} else {
				setCheckedFromDrag(isChecked());
			}
		}

		private int getThumbScrollRange() {
			if (trackDrawable == null) {
				return 0;
			}
			trackDrawable.getPadding(paddingRect);
			// Example: switchWidth 120, thumbWidth 50 and track padding 5+5 give a travel range of
			// 60.
			return switchWidth - thumbWidth - paddingRect.left - paddingRect.right;
		}

		@Override
		public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
			super.dispatchPopulateAccessibilityEvent(event);
			if(!isShown()){
				return false;
			}
			CharSequence text;
			// Reads the text of the layouts built in onMeasure and falls back to "ON" or "OFF"
			// when that text is empty.
			if (isChecked()) {
				text = onTextLayout.getText();
				if(TextUtils.isEmpty(text)){
					text = "ON";
				}
				event.getText().add(text);
			} else {
				text = offTextLayout.getText();
				if(TextUtils.isEmpty(text)){
					text = "OFF";
				}
				event.getText().add(text);
			}
			return true;
		}

		@Override
		protected void drawableStateChanged() {
			super.drawableStateChanged();
			int[] myDrawableState = getDrawableState();

			if (thumbDrawable != null) {
				thumbDrawable.setState(myDrawableState);
			}

			if (trackDrawable != null) {
				trackDrawable.setState(myDrawableState);
			}

			invalidate();
		}

		@Override
		public int getCompoundPaddingRight() {
			// Reserves the track's width on the right so the label does not run under the switch;
			// the thumb-text gap is added only when there is a label.
			int padding = super.getCompoundPaddingRight() + switchWidth;
			if (!TextUtils.isEmpty(getText())) {
				padding += thumbTextPadding;
			}
			return padding;
		}

		@Override
		protected int[] onCreateDrawableState(int extraSpace) {
			// One extra slot is requested so that state_checked can be merged in.
			final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
			if (isChecked()) {
				mergeDrawableStates(drawableState, CHECKED_STATE_SET);
			}
			return drawableState;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			int switchLeft = trackLeft;
			int switchTop = trackTop;
			int switchRight = trackRight;
			int switchBottom = trackBottom;

			trackDrawable.setBounds(switchLeft, switchTop, switchRight, switchBottom);
			trackDrawable.draw(canvas);

			canvas.save();

			trackDrawable.getPadding(paddingRect);
			int switchInnerLeft = switchLeft + paddingRect.left;
			int switchInnerTop = switchTop + paddingRect.top;
			int switchInnerRight = switchRight - paddingRect.right;
			int switchInnerBottom = switchBottom - paddingRect.bottom;
			// Clips horizontally to the track's inner area so the thumb's padding cannot spill
			// past the track; vertically the full track height is kept.
			canvas.clipRect(switchInnerLeft, switchTop, switchInnerRight, switchBottom);

			thumbDrawable.getPadding(paddingRect);
			final int thumbPos = (int) (thumbPosition + 0.5f);
			// Shifting left by the thumb's own padding makes its visible content start exactly at
			// inner left plus the offset.
			int thumbLeft = switchInnerLeft - paddingRect.left + thumbPos;
			int thumbRight = switchInnerLeft + thumbPos + thumbWidth + paddingRect.right;

			thumbDrawable.setBounds(thumbLeft, switchTop, thumbRight, switchBottom);
			thumbDrawable.draw(canvas);

			if (textColor != null) {
				textPaint.setColor(textColor.getColorForState(getDrawableState(), 
						textColor.getDefaultColor()));
			}

			textPaint.drawableState = getDrawableState();

			// The text follows the thumb's side, not the checked state, so it flips mid-drag as
			// the thumb passes the midpoint.
			Layout switchText = isThumbOnRight() ? onTextLayout : offTextLayout;
			canvas.translate((thumbLeft + thumbRight) / 2 - switchText.getWidth() / 2,
					(switchInnerTop + switchInnerBottom) / 2 - switchText.getHeight() / 2);
			switchText.draw(canvas);

			// Undoes the clip and the text translation.
			canvas.restore();
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);

			// Any pending drag offset is discarded and the thumb snaps to the end that matches the
			// checked state.
			thumbPosition = isChecked() ? getThumbScrollRange() : 0;
			// The track is pinned to the right edge, inside the right padding.
			int switchRight = getWidth() - getPaddingRight();
			int switchLeft = switchRight - switchWidth;

			int switchTop = 0;
			int switchBottom = 0;
			switch (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
			// Any vertical gravity other than centre or bottom is treated as top.
			default:
			case Gravity.TOP:
				switchTop = getPaddingTop();
				switchBottom = switchTop + switchHeight;
				break;

			case Gravity.CENTER_VERTICAL:
				// Example: height 100, padding 10 top and bottom, switchHeight 40 gives a top of
				// 30 and a bottom of 70.
				switchTop = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2 -
				switchHeight / 2;
				switchBottom = switchTop + switchHeight;
				break;

			case Gravity.BOTTOM:
				switchBottom = getHeight() - getPaddingBottom();
				switchTop = switchBottom - switchHeight;
				break;
			}

			trackLeft = switchLeft;
			trackTop = switchTop;
			trackBottom = switchBottom;
			trackRight = switchRight;
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			MeasureSpec.getMode(heightMeasureSpec);
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);

			// The layouts are built when missing and reused until the text or paint changes.
			if (onTextLayout == null) {
				onTextLayout = makeLayout(textOn);
			}

			if (offTextLayout == null) {
				offTextLayout = makeLayout(textOff);
			}

			trackDrawable.getPadding(paddingRect);

			final int maxTextWidth = Math.max(onTextLayout.getWidth(), offTextLayout.getWidth());
			// Fits both labels side by side, e.g. text width 40, switchPadding 6 and track padding
			// 4+4 give 80+24+8 = 112 unless the minimum width is larger.
			final int switchWidth = Math.max(switchMinWidth,
					maxTextWidth * 2 + switchPadding * 4 + paddingRect.left + paddingRect.right);
			final int switchHeight = trackDrawable.getIntrinsicHeight();

			// The thumb holds the wider label plus padding on both sides, 52 in the example above.
			thumbWidth = maxTextWidth + switchPadding * 2;

			int measuredWidth = widthSize;

			switch (widthMode) {
			case MeasureSpec.AT_MOST:
				measuredWidth = Math.min(measuredWidth, switchWidth);
				break;

			case MeasureSpec.UNSPECIFIED:
				measuredWidth = switchWidth;
				break;

			case MeasureSpec.EXACTLY:
				break;
			}

			// Stored before super.onMeasure so the superclass measure, which reads
			// getCompoundPaddingRight, reserves the new width.
			this.switchWidth = switchWidth;
			this.switchHeight = switchHeight;

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			// The height is never less than the track. The width measured by super is kept.
			if (getMeasuredHeight() < switchHeight) {
				setMeasuredDimension(getMeasuredWidth(), switchHeight);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// Every event is fed to the tracker so release velocity covers the whole gesture.
			velocityTracker.addMovement(ev);
			final int action = ev.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: {
					float x = ev.getX();
					float y = ev.getY();
					// A press outside the thumb leaves touchMode at 0, so only the superclass
					// click handling applies.
					if (isEnabled() && isPointInThumb(x, y)) {
						touchMode = 1;
						touchX = x;
						touchY = y;
					}
					break;
				}

				case MotionEvent.ACTION_MOVE: {
					switch (touchMode) {
						case 1: {
							float x = ev.getX();
							float y = ev.getY();
							if (Math.abs(x - touchX) > touchSlop || Math.abs(y - touchY) > touchSlop) {
								touchMode = 2;
								// Once dragging starts, ancestors such as scroll containers stop
								// stealing the gesture; the move is consumed.
								getParent().requestDisallowInterceptTouchEvent(true);
								touchX = x;
								touchY = y;
								return true;
							}
							break;
						}
						case 2: {
							float x = ev.getX();
							final int thumbScrollRange = getThumbScrollRange();
							float thumbScrollOffset = x - touchX;
							// Example: range 60, offset 55 and a move of +10 clamp to 60. touchX
							// is updated only when the offset changes, so past a limit the thumb
							// waits until the finger comes back.
							float thumbPos = Math.max(0,
									Math.min(thumbPosition + thumbScrollOffset, thumbScrollRange));
							if (thumbPos != thumbPosition) {
								thumbPosition = thumbPos;
								touchX = x;
								invalidate();
							}
							return true;
						}
					}
					break;
				}
				
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					// A finished drag is settled by handleDragRelease and not passed on. A plain
					// tap resets state and goes to the superclass, which toggles through
					// setChecked.
					if (touchMode == 2) {
						handleDragRelease(ev);
						return true;
					}
					touchMode = 0;
					velocityTracker.clear();
					break;
				}
			}

			return super.onTouchEvent(ev);
		}

		@Override
		public void setChecked(boolean checked) {
			super.setChecked(checked);
			// Snaps the thumb to the end that matches the state; this also runs for taps and for a
			// drag release.
			thumbPosition = checked ? getThumbScrollRange() : 0;
			invalidate();
		}

		/**
		 * Sets the switch text color and size from the style
		 * @param context the application environment
		 * @param resid the resource identifier of the style to apply
		 */
		public void setSwitchTextAppearance(Context context, int resid) {
			TypedArray appearance =
				context.obtainStyledAttributes(resid, NailapResources.Styleables.SwitchTextAppearance);

			ColorStateList colors;
			int ts;

			// Appearance indices: 0 text size, 1 typeface, 2 style, 3 colour.
			colors = appearance.getColorStateList(3);
			if (colors != null) {
				textColor = colors;
			} else {
				// If no color set in TextAppearance, default to the view's textColor
				textColor = getTextColors();
			}

			ts = appearance.getDimensionPixelSize(0, 0);
			// A size of 0 leaves the paint's size unchanged. A new size drops both layouts so
			// onMeasure rebuilds them.
			if (ts != 0) {
				if (ts != textPaint.getTextSize()) {
					textPaint.setTextSize(ts); 
					onTextLayout = null;
					offTextLayout = null;
					requestLayout();
				}
			}

			int typefaceIndex, styleIndex;

			typefaceIndex = appearance.getInt(1, -1);
			styleIndex = appearance.getInt(2, -1);

			applyTypeface(typefaceIndex, styleIndex);

			appearance.recycle();
		}

		/**
		 * Sets the Typeface used for the switch text.
		 * 
		 * @param tf a typeface
		 */
		public void setSwitchTypeface(Typeface tf) {
			// Typefaces are compared by reference, so only a different object drops the layouts
			// and triggers a new measure.
			if (textPaint.getTypeface() != tf) {
				textPaint.setTypeface(tf);
				onTextLayout = null;
				offTextLayout = null;
				requestLayout();
				invalidate();
			}
		}

		/**
		 * Sets the Typeface taking into account the given attributes.
		 * 
		 * @param tf a typeface
		 * @param style an integer constant from Typeface such as BOLD
		 */
		public void setSwitchTypeface(Typeface tf, int style) {
			if (style > 0) {
				if (tf == null) {
					tf = Typeface.defaultFromStyle(style);
				} else {
					tf = Typeface.create(tf, style);
				}

				setSwitchTypeface(tf);
				// now compute what (if any) algorithmic styling is needed
				int typefaceStyle = tf != null ? tf.getStyle() : 0;
				// Style bits the typeface lacks are faked: asking for BOLD|ITALIC on a bold-only
				// face leaves only ITALIC, which is drawn with a -0.25 skew.
				int need = style & ~typefaceStyle;
				textPaint.setFakeBoldText((need & Typeface.BOLD) != 0);
				textPaint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
			} else {
				textPaint.setFakeBoldText(false);
				textPaint.setTextSkewX(0);
				setSwitchTypeface(tf);
			}
		}

		/**
		 * Specifies the text to display in the checked state
		 * 
		 * @param textOn the text to display when the button is checked
		 */
		public void setTextOn(CharSequence textOn) {
			this.textOn = textOn;
			// Only the on layout is dropped; onMeasure rebuilds it from the new text.
			onTextLayout = null;
			requestLayout();
		}

		/**
		 * Specifies the text to display in the unchecked state
		 * 
		 * @param textOff the text to display when the button is not checked
		 */
		public void setTextOff(CharSequence textOff) {
			this.textOff = textOff;
			offTextLayout = null;
			requestLayout();
		}

		@Override
		protected boolean verifyDrawable(Drawable who) {
			// Reports the thumb and track as this view's own drawables, alongside those known to
			// the superclass.
			return super.verifyDrawable(who) || who == thumbDrawable || who == trackDrawable;
		}
	}
