package calvizo.core.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.Scroller;

import calvizo.core.net.AttributeReader;
import calvizo.core.net.StringUtils;

/**
 * On/off toggle button as slider. 
 * <p>
 * Supported attribute properties are 
 * <ul>
 *  <li>offBackgroundResId: integer.</li>
 *  <li>onBackgroundResId: integer</li>
 *  <li>sliderResId: integer.</li>
 *  <li>textSize: string with px, sp, pt or dip. If no unit is specified the value is used as pixels.</li>
 *  <li>offText: string.</li>
 *  <li>offTextColor: integer.</li>
 *  <li>offCheckedTextColor: integer.</li>
 *  <li>onText: string.</li>
 *  <li>onTextColor: integer.</li>
 *  <li>onCheckedTextColor: integer.</li>
 *  <li>drawTextOnTop: true or false.</li>
 *  <li>sliderWidth: integer, or a value with dip or dp.</li>
 *  <li>touchMode: integer.
 *      <ul> 
 *      <li>TOUCH_MODE_ROUND(1)</li>
 *      <li>TOUCH_MODE_TOGGLE(2)</li>
 *      <li>TOUCH_MODE_SLIDE(3)</li> 
 *      </ul>
 *      </li>
 * </ul>
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class SlideButton extends CompoundButton {
    /**
     * Background image for the off state.
     */ 
    Drawable offBackground;
    
    /**
     * Background image for the disabled off state.
     */
    Drawable disabledOffBackground;

    /**
     * Position size to draw off background for the disabled state.
     */
    Rect disabledOffBackgroundBounds;

    /**
     * Background image for the on state.
     */
    Drawable onBackground;

    /**
     * Background image for the disabled on state.
     */
    Drawable disabledOnBackground;

    /**
     * Position size to draw on background for the disabled state.
     */
    Rect disabledOnBackgroundBounds;
    
    /**
     * Slider image for the off and on states.
     */
    Drawable slider;
    
    /**
     * Slider image for the disabled state.
     */
    Drawable disabledSlider;

    /**
     * Slider image for the dragging state.
     */
    Drawable draggedSlider;
    
    /**
     * Position size to draw slider for the off and on states.
     */
    Rect sliderBounds;

    /**
     * Position size to draw slider for the dragging state.
     */
    Rect draggedSliderBounds;

    /**
     * Position size to draw off background for the off state.
     */
    Rect offBackgroundBounds;

    /**
     * Position size to draw on background for the on state.
     */
    Rect onBackgroundBounds;

    /**
     * Position size to draw slider for the disabled state.
     */
    Rect disabledSliderBounds;
    
    /**
     * Text to draw on the off background.
     */
    String offText;
    
    /**
     * Text to draw on the on background.
     */
    String onText;
    
    /**
     * Width to draw slider.
     */
    int sliderWidth = 40;
    
    /**
     * Set in onMeasure; zero until the first measure.
     */
    int viewWidth;
    int viewHeight;

    /**
     * Half label widths, used to center each label on its quarter of the view.
     */
    int offTextHalfWidth;
    int onTextHalfWidth;
    /**
     * Half of ascent plus descent, where ascent is negative. Subtracting it from the middle height
     * centers the text vertically. Example: ascent -20 and descent 6 give -7, so the baseline sits
     * 7 below the middle. It is used for both labels and stays 0 when onText isn't set.
     */
    int onTextBaseline;
    
    /**
     * Context object to keep for optimization.
     */
    Context context;
    Paint offCheckedTextPaint;
    Paint offTextPaint;
    Paint onCheckedTextPaint;
    Paint onTextPaint;
    Scroller scroller;
    
    /**
     * Animation interval.
     */
    private int interval = 20;

    /**
     * Handler for animation.
     */
    private android.os.Handler handler;

    /**
     * Touch state.
     */
    int touchState = 0;

    /**
     * Last X position of the touch.
     */
    float lastTouchX = 0;

    /**
     * This variable represents pixel position of slider.
     */
    int sliderOffset;

    /**
     * This variable represents text size within the view.
     */
    float textSize = 24.f;

    /**
     * Indicates whether text is drawn on top of the slider or not.
     */
    boolean drawTextOnTop = true;
    
    /**
     * Start X position to touch.
     */
    float touchStartX;

    /**
     * CLICK means the touch went down outside the slider. SLIDE means it went down on the slider
     * and moved less than 30 px. DRAG means it moved 30 px or more from the down position.
     */
    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_CLICK = 1;
    private static final int TOUCH_STATE_SLIDE = 2;
    private static final int TOUCH_STATE_DRAG = 3;
    
    /**
     * On release, ROUND decides by slider position. TOGGLE flips only for touches that started on
     * the slider, and SLIDE flips on any touch. A drag always decides by position.
     */
    private static final int TOUCH_MODE_ROUND = 1;
    private static final int TOUCH_MODE_TOGGLE = 2;
    private static final int TOUCH_MODE_SLIDE = 3;
    
    /**
     * Touch mode.
     */
    int touchMode = TOUCH_MODE_ROUND;

    /**
     * Creates new button with layout parameter set.
     * @param context context object
     * @param attrs attribute set for field assignment 
     */
    public SlideButton(Context context, AttributeSet attrs) {
        // There is no one-argument constructor. The three slide resources are required, and
        // initFromAttributes throws IllegalStateException when any of them is missing.
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    /**
     * Creates new widget with layout parameter set and style.
     * @param context context object.
     * @param attrs attribute set for field assignment. 
     * @param defStyle style resource id set.
     */
    public SlideButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs);
    }

    /**
     * Converts colored image to grayscale one.
     * @param d colored image
     * @return grayscale image
     */
    private Drawable toGrayscale(Drawable d) {
        // Saturation 0 removes all color. The passed drawable is mutated first so the filter
        // stays out of the state shared with other drawables from the same resource.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        Drawable grayscale = d.mutate();
        grayscale.setColorFilter(filter);
        return grayscale;
      }

    /**
     * Initializes member variables from compound control.
     * @param context Context object.
     * @param attrs attribute set to read property. 
     */
    private void initFromAttributes(Context context, AttributeSet attrs) {
        this.context = context;
        Resources res = this.context.getResources();

        /*
         * Tries loading drawable resources for the button background. 
         */
        int offBackgroundResId = 
            attrs.getAttributeResourceValue(null, "offBackgroundResId", 0);
        // Zero is the default for a missing resource attribute, so it means "not set".
        if (offBackgroundResId == 0) {
            throw new IllegalStateException("offBackgroundResId is not set.");
        }
        offBackground = res.getDrawable(offBackgroundResId);
        int onBackgroundResId = 
            attrs.getAttributeResourceValue(null, "onBackgroundResId", 0);
        if (onBackgroundResId == 0) {
            throw new IllegalStateException("onBackgroundResId is not set.");
        }
        onBackground = res.getDrawable(onBackgroundResId);
        int sliderResId = 
            attrs.getAttributeResourceValue(null, "sliderResId", 0);
        if (sliderResId == 0) {
            throw new IllegalStateException("sliderResId is not set.");
        }
        slider = res.getDrawable(sliderResId);
        int draggedSliderResId = 
            attrs.getAttributeResourceValue(null, "draggedSliderResId", 0);
        // Without a dragged image the normal slider object is reused, so both share one bounds
        // Rect.
        if (draggedSliderResId != 0) {
            draggedSlider = res.getDrawable(draggedSliderResId);
        } else {
            /*
             * Uses normal slider 
             */
            draggedSlider = slider;
        }

        /*
         * Tries loading drawable resources for the button disabled state. 
         */
        int disabledOffBackgroundResId = 
            attrs.getAttributeResourceValue(null, "disabledOffBackgroundResId", 0);
        // A disabled background from the layout is used as given; only the fallback is grayscaled.
        if (disabledOffBackgroundResId != 0) {
            disabledOffBackground = res.getDrawable(disabledOffBackgroundResId);
        } else {
            /*
             * Converts normal off background to grey scale. 
             */
            Drawable normalOffBackground = res.getDrawable(offBackgroundResId);
            disabledOffBackground = toGrayscale(normalOffBackground);
        }
        int disabledOnBackgroundResId = 
            attrs.getAttributeResourceValue(null, "disabledOnBackgroundResId", 0);
        if (disabledOnBackgroundResId != 0) {
            disabledOnBackground = res.getDrawable(disabledOnBackgroundResId);
        } else {
            /*
             * Converts normal on background to grey scale. 
             */
            Drawable normalOnBackground = res.getDrawable(onBackgroundResId);
            disabledOnBackground = toGrayscale(normalOnBackground);
        }
        int disabledSliderResId = 
            attrs.getAttributeResourceValue(null, "disabledSliderResId", 0);
        // Unlike the backgrounds, a disabled slider image given in the layout is grayscaled too.
        if (disabledSliderResId != 0) {
            Drawable normalSlider = res.getDrawable(disabledSliderResId);
            disabledSlider = toGrayscale(normalSlider);
        } else {
            /*
             * Converts normal slider to grey scale. 
             */
            Drawable normalSlider = res.getDrawable(sliderResId);
            disabledSlider = toGrayscale(normalSlider);
        }
        
        /*
         * Tries loading attributes for generic procedures. 
         */
        drawTextOnTop = AttributeReader.getBooleanAttr(res, attrs, null, "drawTextOnTop", true);
        
        String strSliderWidth = AttributeReader.getStringAttr(res, attrs, null, "sliderWidth");
        // "dip" and "dp" values are converted by display density, e.g. "40dp" at density 1.5 gives
        // 60. Any other non-blank value must be a plain integer of pixels. A suffix such as "px"
        // makes Integer.parseInt throw NumberFormatException.
        if (StringUtils.isNotBlank(strSliderWidth) && 
                (strSliderWidth.endsWith("dip") || strSliderWidth.endsWith("dp"))) {
            float value = Float.parseFloat(strSliderWidth.replace("dip", "").replace("dp", ""));
            sliderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, res.getDisplayMetrics());
        } else if (StringUtils.isNotBlank(strSliderWidth)) {
            sliderWidth = Integer.parseInt(strSliderWidth);
        }

        touchMode = AttributeReader.getIntAttr(res, attrs, null, "touchMode", TOUCH_MODE_ROUND);
        // Out-of-range values fall back to round mode, as in setSliderTouchMode.
        switch (touchMode) {
            case TOUCH_MODE_ROUND:
            case TOUCH_MODE_TOGGLE:
            case TOUCH_MODE_SLIDE:
                break;
            default:
                touchMode = TOUCH_MODE_ROUND;
        }
        
        /*
         * Keeps the drawable bounds to update them when drawing.
         */
        onBackgroundBounds = onBackground.getBounds();
        offBackgroundBounds = offBackground.getBounds();
        sliderBounds = slider.getBounds();
        draggedSliderBounds = draggedSlider.getBounds();

        disabledOnBackgroundBounds = disabledOnBackground.getBounds();
        disabledOffBackgroundBounds = disabledOffBackground.getBounds();
        disabledSliderBounds = disabledSlider.getBounds();

        String strTextSize = AttributeReader.getStringAttr(res, attrs, null, "textSize");
        // "px" or no suffix means pixels, while "sp", "pt" and "dip" are converted. Any other
        // suffix, including "dp", reaches Float.parseFloat and throws NumberFormatException.
        if (StringUtils.isNotBlank(strTextSize)) {
            int unit = -1;
            if (strTextSize.endsWith("px")) {
                strTextSize = strTextSize.replace("px", "");
                // -1 marks pixels, so no conversion happens below.
                unit = -1;
            } else if (strTextSize.endsWith("sp")) {
                unit = TypedValue.COMPLEX_UNIT_SP;
                strTextSize = strTextSize.replace("sp", "");
            } else if (strTextSize.endsWith("pt")) {
                unit = TypedValue.COMPLEX_UNIT_PT;
                strTextSize = strTextSize.replace("pt", "");
            } else if (strTextSize.endsWith("dip")) {
                strTextSize = strTextSize.replace("dip", "");
                unit = TypedValue.COMPLEX_UNIT_DIP;
            }
            textSize = Float.parseFloat(strTextSize);
            if (unit != -1) {
                /*
                 * Converts the value in the given unit to pixels.
                 */
                textSize = TypedValue.applyDimension(unit, textSize, res.getDisplayMetrics());
            }
        } else {
            /*
             * Default text size.
             */
            textSize = 24.f;
        }
        offText = AttributeReader.getStringAttr(res, attrs, null, "offText");
        // Label paints exist only when the text is set; drawLabels checks the text first.
        if (offText != null) {
            offTextPaint = new Paint();
            offTextPaint.setAntiAlias(true);
            offTextPaint.setTextSize(textSize);
            offTextPaint.setColor(AttributeReader.getColorAttr(res, attrs, null, "offTextColor", Color.WHITE));
            offTextHalfWidth = (int) (offTextPaint.measureText(offText) / 2.f);
            offCheckedTextPaint = new Paint();
            offCheckedTextPaint.setAntiAlias(true);
            offCheckedTextPaint.setTextSize(textSize);
            offCheckedTextPaint.setColor(AttributeReader.getColorAttr(res, attrs, null, "offCheckedTextColor", Color.WHITE));
        }
        onText = AttributeReader.getStringAttr(res, attrs, null, "onText");
        if (onText != null) {
            onTextPaint = new Paint();
            onTextPaint.setAntiAlias(true);
            onTextPaint.setTextSize(textSize);
            onTextPaint.setColor(AttributeReader.getColorAttr(res, attrs, null, "onTextColor", Color.WHITE));
            
            onTextHalfWidth = (int) (onTextPaint.measureText(onText) / 2.f);

            Paint.FontMetrics metrics = onTextPaint.getFontMetrics();
            onTextBaseline = (int) ((metrics.ascent + metrics.descent) / 2.f);

            onCheckedTextPaint = new Paint();
            onCheckedTextPaint.setAntiAlias(true);
            onCheckedTextPaint.setTextSize(textSize);
            onCheckedTextPaint.setColor(AttributeReader.getColorAttr(res, attrs, null, "onCheckedTextColor", Color.WHITE));
        }
        
        // The scroller must exist before setChecked, which otherwise updates only the checked
        // state. With viewWidth still 0 the offset becomes 0 or -sliderWidth until onMeasure
        // resets it. forceFinished stops this first move from animating.
        scroller = new Scroller(context);
        setChecked(isChecked());
        scroller.forceFinished(true);
        
        // Keeps invalidating every interval ms while the window is visible. This also drives the
        // scroller animation in draw.
        startRedrawLoop();
    }

    /**
     * Draws on and off label. 
     * @param canvas Canvas to draw label
     */
    private void drawLabels(Canvas canvas) {
        // Label paints swap when the slider crosses the center: the on label uses its checked
        // paint while the slider is on the checked side.
        boolean checked = isSliderPastCenter();
        if (onText != null) {
            // The on label is centered on the left quarter and the off label on the right quarter.
            canvas.drawText(
                    onText, 
                    (viewWidth / 4) - onTextHalfWidth, 
                    (viewHeight / 2) - onTextBaseline, 
                    checked ? onCheckedTextPaint : onTextPaint);
        }
        if (offText != null) {
            canvas.drawText(
                    offText, 
                    (viewWidth * 3 / 4) - offTextHalfWidth, 
                    (viewHeight / 2) - onTextBaseline, 
                    checked ? offTextPaint : offCheckedTextPaint);
        }
    }

    /**
     * Draws slider for specified X offset.
     * @param canvas Canvas to draw slider
     * @param position slider offset position to draw
     */
    private void drawSlider(Canvas canvas, int position) {
        Drawable curSlider;
        Rect curSliderBounds;
        // Only left, right and bottom are updated; the top stays where the drawable's bounds put
        // it.
        if (touchState == TOUCH_STATE_DRAG) {
            curSlider = draggedSlider;
            curSliderBounds = draggedSliderBounds;
            curSliderBounds.left = position;
            curSliderBounds.bottom = viewHeight;
            curSliderBounds.right = position + sliderWidth;
            curSlider.draw(canvas);
        } else {
            if (isEnabled()) {
                curSlider = slider;
                curSliderBounds = sliderBounds;
                curSliderBounds.left = position;
                curSliderBounds.bottom = viewHeight;
                curSliderBounds.right = position + sliderWidth;
                curSlider.draw(canvas);
            } else {
                curSlider = disabledSlider;
                curSliderBounds = disabledSliderBounds;
                curSliderBounds.left = position;
                curSliderBounds.bottom = viewHeight;
                curSliderBounds.right = position + sliderWidth;
                curSlider.draw(canvas);
            }
        }
    }

    /**
     * Whether slider is in background for on or not.
     * @return true: on, false: off
     */
    private boolean isSliderPastCenter() {
        // True when the slider center lies left of the view center, which is the checked end.
        // Example with width 200 and slider 40: offset 79 gives 198 < 200 (true), and offset 80
        // gives 200 (false).
        return (sliderOffset * 2) + sliderWidth < viewWidth;
    }


     /**
     * Starts redrawing task by handler to call invalidate every short interval.
     */
    private void startRedrawLoop() {
        // Only one loop is started while a handler exists. Setting handler to null stops the
        // posted task at its next run.
        if (handler == null) {
            final Runnable redrawTask = new Runnable() {

                /**
                 * (non-Javadoc)
                 * 
                 * @see java.lang.Runnable#run()
                 */
                public void run() {
                    if (handler != null) {
                        invalidate();
                        // Reposts itself, so an interval change applies from the next post.
                        handler.postDelayed(this, interval);
                    }
                }
            };
            handler = new android.os.Handler();
            handler.postDelayed(redrawTask, interval);
        }
    }
    
    /**
     * How this control prints out.
     * @see android.widget.Button#draw(android.graphics.Canvas)
     * @param canvas Canvas to draw image. 
     */
    @Override
    public void draw(Canvas canvas) {
        /*
         * Calculates a slider offset, following the scroll animation if it runs. 
         */
        int currentOffset;
        // While animating, the drawn position follows the scroller. sliderOffset already holds the
        // end position set in setChecked.
        if (scroller.isFinished()) {
            currentOffset = sliderOffset;
        } else {
            scroller.computeScrollOffset();
            currentOffset = scroller.getCurrX();
        }
        // The split point is the slider center. Example: offset 100 and width 40 give 120.
        int touchOffset = (sliderWidth / 2 + currentOffset);
        /*
         *  Draws background images split at the slider center, off comes first.
         */
        if (isEnabled()) {
            // The on background spans from its left bound to the split, and the off background
            // from the split to the right edge. Off is drawn first so on covers any overlap.
            onBackgroundBounds.right = touchOffset;
            onBackgroundBounds.bottom = viewHeight;
            offBackgroundBounds.left = touchOffset;
            offBackgroundBounds.bottom = viewHeight;
            offBackgroundBounds.right = viewWidth;
            
            offBackground.draw(canvas);
            onBackground.draw(canvas);
        } else {
            disabledOnBackgroundBounds.right = touchOffset;
            disabledOnBackgroundBounds.bottom = viewHeight;
            disabledOffBackgroundBounds.left = touchOffset;
            disabledOffBackgroundBounds.bottom = viewHeight;
            disabledOffBackgroundBounds.right = viewWidth;
    
            disabledOffBackground.draw(canvas);
            disabledOnBackground.draw(canvas);
        }
        
        // Whichever is drawn second ends up on top.
        if (drawTextOnTop) {
            drawSlider(canvas, currentOffset);
            drawLabels(canvas);
        } else {
            drawLabels(canvas);
            drawSlider(canvas, currentOffset);
        }
    }

    /**
     * (non-Javadoc)
     * 
     * @see android.widget.TextView#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        
        /*
         * Restores slider offset each time the view is measured. 
         */
        if (isChecked()) {
            // Each measure puts the slider back at the end matching the checked state, dropping
            // any drag position.
            sliderOffset = 0;
        } else {
            sliderOffset = viewWidth - sliderWidth;
        }
    }

    /**
     * (non-Javadoc)
     * @return true for an effective click/slide, false for no event.
     * 
     * @see android.widget.TextView#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    lastTouchX = event.getX();
                    touchStartX = event.getX();
                    // Bounds are strict, so a touch exactly on a slider edge counts as a click.
                    if (sliderOffset < lastTouchX && lastTouchX < sliderOffset + sliderWidth) {
                        touchState = TOUCH_STATE_SLIDE;
                    } else {
                        touchState = TOUCH_STATE_CLICK;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (touchState != TOUCH_STATE_CLICK) {
                        // Measured from the down position, so moving back within 30 px turns a
                        // drag back into a slide.
                        if (Math.abs(touchStartX - event.getX()) >= 30) {
                            /*
                             * Starts drag on this slider.
                             */
                            touchState = TOUCH_STATE_DRAG;
                        } else {
                            touchState = TOUCH_STATE_SLIDE;
                        }
                        if (!scroller.isFinished()) {
                            scroller.abortAnimation();
                        }
                        float x = event.getX();
                        // Moves by the change since the previous event, not since the down.
                        float diff = (x - lastTouchX);
                        lastTouchX = x;
                        sliderOffset += diff;
                        // Keeps the slider inside the view, between 0 and viewWidth - sliderWidth.
                        if (sliderOffset < 0) {
                            /*
                             * Left edge offset. 
                             */
                            sliderOffset = 0;
                        } else if (sliderOffset > viewWidth - sliderWidth) {
                            /*
                             * Right edge offset. 
                             */
                            sliderOffset = viewWidth - sliderWidth;
                        }
                    }
                    break;
                }
                // A cancelled gesture is resolved like a release and may change the state.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    switch (touchState) {
                        case TOUCH_STATE_SLIDE:
                            switch (touchMode) {
                                case TOUCH_MODE_ROUND:
                                    if (isSliderPastCenter()) {
                                        setChecked(true);
                                    } else {
                                        setChecked(false);
                                    }
                                    break;
                                case TOUCH_MODE_TOGGLE:
                                    setChecked(!isChecked());
                                    break;
                                case TOUCH_MODE_SLIDE:
                                    setChecked(!isChecked());
                                    break;
                            }
                            break;
                        case TOUCH_STATE_DRAG:
                            if (isSliderPastCenter()) {
                                setChecked(true);
                            } else {
                                setChecked(false);
                            }
                            break;
                        case TOUCH_STATE_CLICK:
                            // In toggle mode a click outside the slider changes nothing.
                            switch (touchMode) {
                                case TOUCH_MODE_ROUND:
                                    setChecked(!isChecked());
                                    break;
                                case TOUCH_MODE_SLIDE:
                                    setChecked(!isChecked());
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    touchState = TOUCH_STATE_NONE;
                    break;
                }
            }
            // Every event is consumed while enabled. super.onTouchEvent is never called, so the
            // state changes only through the setChecked calls above.
            return true;
        }
        return false;
    }

    /**
     * (non-Javadoc)
     * 
     * @see android.widget.TextView#onWindowVisibilityChanged(int)
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Stops the redraw loop while hidden and restarts it when visible again.
        if (visibility == VISIBLE) {
            startRedrawLoop();
        } else {
            handler = null;
        }
    }


    /**
     * (non-Javadoc)
     * 
     * @see android.widget.CompoundButton#setChecked(boolean)
     */
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // scroller is null until initFromAttributes creates it; before that only the checked state
        // changes.
        if (scroller != null) {
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            if (checked) {
                // Animates from the current offset to 0 when checked or to the right end when
                // unchecked. sliderOffset jumps to the target at once.
                scroller.startScroll(sliderOffset, 0, -sliderOffset, 0);
            } else {
                scroller.startScroll(sliderOffset, 0, viewWidth - sliderWidth - sliderOffset, 0);
            }
            scroller.computeScrollOffset();
            sliderOffset = scroller.getFinalX();
        }
    }

    /**
     * Sets checked state, optionally without animation.
     * @param checked new checked state
     * @param smoothTransition false to skip the slide animation
     */
    public void setChecked(boolean checked, boolean smoothTransition) {
        setChecked(checked);
        if (!smoothTransition) {
            // Skips the animation; draw then uses sliderOffset, which already holds the final
            // position.
            scroller.forceFinished(true);
        }
    }

    /**
     * Set Animation interval.
     * @param value interval
     */
    public void setInterval(int value) {
        interval = value;
    }

    /**
     * Sets touch mode.
     * @param mode 1 (round), 2 (toggle) or 3 (slide); other values select 1.
     */
    public void setSliderTouchMode(int mode) {
        switch (mode) {
            case TOUCH_MODE_ROUND:
            case TOUCH_MODE_TOGGLE:
            case TOUCH_MODE_SLIDE:
                touchMode = mode;
                break;
            default:
                touchMode = TOUCH_MODE_ROUND;
                break;
        }
    }

    /**
     * Set width of slider.
     * @param width width value
     */
    public void setSliderWidth(int width) {
        // Doesn't remeasure or move the slider; the offset follows at the next measure or
        // setChecked.
        sliderWidth = width;
    }

    /**
     * Sets text drawing position: on top or back.
     * @param onTop is true, the text is drawn on top of slider. 
     */
    public void setTextOnTop(boolean onTop) {
        drawTextOnTop = onTop;
    }
}
