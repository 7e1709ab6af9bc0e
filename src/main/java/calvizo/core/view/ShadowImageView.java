package calvizo.core.view;

import java.lang.reflect.Method;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import calvizo.core.net.AttributeReader;

/**
 * ImageView with shadow for the image.
 * 
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class ShadowImageView extends ImageView {
    /**
     * Created lazily by prepareShadow on the first measure and set up only then. Later changes to
     * the shadow radius, offset or color don't reach an existing paint.
     */
    Paint shadowPaint;

    private final int maxHeight;

    private final int maxWidth;

    /**
     * Extra right and bottom padding reserved for the shadow. The shadow rectangle itself follows
     * the scaled drawable bounds.
     */
    int shadowWidth = 15;
    int defaultShadowColor = Color.BLACK;
    int shadowColor = defaultShadowColor;
    float shadowRadius = 6;
    float shadowDx = 10;
    float shadowDy = 10;
    
    /**
     * Cached drawable, its size, and padding, position and scroll values of this view.
     */
    Drawable d;
    /**
     * Filled by prepareShadow during each measure, so onDraw sees the values of the latest
     * measure. All are zero before the first one.
     */
    int mPaddingTop;
    int mPaddingLeft;
    int mPaddingRight;
    int mPaddingBottom;
    int mScrollX;
    int mScrollY;

    int mRight;
    int mLeft;
    int mTop;
    int mBottom;
    Matrix mMatrix;
    int mDrawableHeight;
    int mDrawableWidth;
    boolean mAdjustViewBounds;
    /**
     * Set only by the three-argument constructor; false otherwise.
     */
    boolean mTargetSdkLegacy;

    /**
     * Creates new instance of ShadowImageView.
     * 
     * @param context context object
     */
    public ShadowImageView(Context context) {
        super(context);
        maxWidth = Integer.MAX_VALUE;
        maxHeight = Integer.MAX_VALUE;
        applyShadowPadding();
    }

    /**
     * Creates new instance of ShadowImageView.
     * 
     * @param context context object
     * @param attrs attribute set to read shadow params from
     */
    public ShadowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxWidth = Integer.MAX_VALUE;
        maxHeight = Integer.MAX_VALUE;
        setShadowParams(attrs);
        applyShadowPadding();
    }

    /**
     * Creates new instance of ShadowImageView.
     * @param context context object
     * @param attrs attribute set to read shadow params from
     * @param defStyle default style
     */
    public ShadowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maxWidth = Integer.MAX_VALUE;
        maxHeight = Integer.MAX_VALUE;
        setShadowParams(attrs);
        applyShadowPadding();
        
        // For targets at or below 17, onMeasure keeps the adjusted width or height unclamped when
        // the other dimension is fixed, even when it exceeds an AT_MOST limit.
        int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        mTargetSdkLegacy = (targetSdkVersion <= 17);
    }

    /**
     * Similar to View.resolveSizeAndState().
     * @see android.view.View#resolveSizeAndState(int, int, int)
     */
    public static int resolveSizeWithState(int size, int measureSpec, int childMeasuredState) {
        int result = size;
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = size;
                break;
            case MeasureSpec.AT_MOST:
                if (specSize < size) {
                    // When the spec is too small, the spec size is reported with the too-small
                    // state bit set. Example: size 300 in AT_MOST 200 gives 200 | 0x01000000.
                    result = specSize | 0x01000000;
                } else {
                    result = size;
                }
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            default:
                break;
        }
        // Only the top state byte of childMeasuredState is merged in; the size stays in the lower
        // 24 bits.
        return result | (childMeasuredState & 0xff000000);
    }
    
    /**
     *  Similar to View.resolveSize(), limited to the given maximum size.
     * @see android.view.View#resolveSize(int, int)
     */
    private int clampMeasuredSize(int preferred, int maxSize, int measureSpec) {
        // EXACTLY ignores both preferred and maxSize, and an unknown mode returns preferred
        // unchanged. Example: preferred 500 in AT_MOST 300 with maxSize Integer.MAX_VALUE gives
        // 300.
        int result = 0;
        int specSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        specSize = MeasureSpec.getSize(measureSpec);
        result = preferred;
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = Math.min(preferred, maxSize);
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(Math.min(preferred, specSize), maxSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }
    
    /**
     * Creates Paint if it's null and set it up.
     */
    protected void prepareShadow() {
        if (shadowPaint == null) {
            shadowPaint = new Paint();
            // Paint.setShadowLayer on shapes is drawn only by software rendering, so on level 11
            // and up the view's layer is switched to software. A reflection failure is only
            // logged, and drawing goes on without the switch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                /*
                 * Note:
                 * View.setLayerType() is API level 11.
                 */
                try {
                    Method m = View.class.getMethod("setLayerType", int.class, Paint.class);
                    m.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
                    
                } catch (Exception e) {
                    Log.w("r2core", "Failed to create an instance: " + e.getMessage());
                }
            }
            shadowPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        }
        
        /*
         * Caches padding, position and scroll values.
         */
        mPaddingTop = getPaddingTop();
        mPaddingLeft = getPaddingLeft();
        mPaddingRight = getPaddingRight();
        mPaddingBottom = getPaddingBottom();

        mLeft = getLeft();
        mTop = getTop();
        mRight = getRight();
        mBottom = getBottom();

        mScrollX = getScrollX();
        mScrollY = getScrollY();
    }
    
    /**
     * Updates padding set by android:padding* properties.
     */
    protected void applyShadowPadding() {
        // Each call adds shadowWidth once more to the right and bottom padding, so calling
        // it twice doubles the reserve. In the constructors, with the default width, the padding
        // from attributes gains 15 on the right and bottom.
        super.setPadding(
                getPaddingLeft(), 
                getPaddingTop(), 
                getPaddingRight() + shadowWidth, 
                getPaddingBottom() + shadowWidth);
        mPaddingRight += shadowWidth;
        mPaddingBottom += shadowWidth;
    }

    /**
     * Returns value of shadowColor property.
     */
    public int getShadowColor() {
        return shadowColor;
    }
    
    /**
     * Returns value of shadowDx property.
     */
    public float getShadowDx() {
        return shadowDx;
    }
    
    /**
     * Returns value of shadowDy property.
     */
    public float getShadowDy() {
        return shadowDy;
    }
    
    /**
     * Returns value of shadowPaint property.
     */
    public Paint getShadowPaint() {
        return shadowPaint;
    }
    
    /**
     * Returns value of shadowRadius property.
     */
    public float getShadowRadius() {
        return shadowRadius;
    }
    
    /**
     * Returns value of shadowWidth property.
     */
    public int getShadowWidth() {
        return shadowWidth;
    }
    
    /**
     * Draws content.
     * 
     * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        /*
         * Draws the drawable with a shadow rectangle behind it.
         */
        if (mDrawableWidth == 0 || mDrawableHeight == 0) {
            return;     // nothing to draw (empty bounds)
        }
        if (d == null) {
            return;     // no drawable set
        }
        mMatrix = getImageMatrix();
        // The fast path applies only with no matrix and no top or left padding. Otherwise the
        // canvas is first shifted by the padding.
        if (mMatrix == null && mPaddingTop == 0 && mPaddingLeft == 0) {
            d.draw(canvas);
        } else {
            // Everything below changes the canvas matrix. Restoring to this count undoes the
            // translate, the concat and both setMatrix calls.
            int saveCount = canvas.getSaveCount();
            canvas.save();
            canvas.translate(mPaddingLeft, mPaddingTop);
            float values[] = new float[9];
            if (mMatrix != null) 
                canvas.concat(mMatrix);

            /*
             * Scale can be less or greater than 1.
             */
            canvas.getMatrix().getValues(values);
            // Read from the whole canvas matrix after the padding shift and the image matrix, so
            // any scale the canvas already carried is included.
            float sx = values[Matrix.MSCALE_X];
            float sy = values[Matrix.MSCALE_Y];
            Matrix m = new Matrix();
            Rect bounds = d.copyBounds();
            if (!bounds.isEmpty()) {
                float w = d.getIntrinsicWidth() * sx;
                float h = d.getIntrinsicHeight() * sy;
                // Below a scale of 1 the shadow follows the scaled image size; otherwise it follows
                // the scaled drawable bounds. Example: intrinsic width 200 at sx 0.5 gives
                // 100, while sx 2 with bounds width 150 gives 300.
                w = (sx < 1) ?  w :  (bounds.width() * sx);
                h = (sy < 1) ?  h :  (bounds.height() * sy);
                canvas.getMatrix().getValues(values);
                // The scale is reset to 1 and the translation kept, so the rectangle is drawn in
                // pixels at the image's position.
                values[Matrix.MSCALE_X] = 1;
                values[Matrix.MSCALE_Y] = 1;
                m.setValues(values);
                canvas.setMatrix(m);
                /*
                 * Draws the shadow rectangle behind the image without scaling.
                 */
                canvas.drawRect(bounds.left, bounds.top, w + bounds.left, h + bounds.top, shadowPaint);

                // Re-read so the restore below starts from the unscaled matrix just set. With
                // empty bounds, the values read before are reused.
                canvas.getMatrix().getValues(values);
            }
            // Puts the scale back so the drawable itself is drawn at the image matrix scale.
            values[Matrix.MSCALE_X] = sx;
            values[Matrix.MSCALE_Y] = sy;
            m.setValues(values);
            canvas.setMatrix(m);
            d.draw(canvas);
            canvas.restoreToCount(saveCount);    
        }
    }

    /**
     * (non-Javadoc)
     * @see android.widget.ImageView#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float desiredAspect = 0.0f;
        boolean resizeWidth = false;
        boolean resizeHeight = false;
        
        int widthSize;
        int heightSize;
        int dw;
        int dh;

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (d == null) {
            // -1 marks that there is no drawable; onDraw returns early on a null drawable anyway.
            mDrawableWidth = -1;
            mDrawableHeight = -1;
            dw = 0;
            dh = 0;
        } else {
            dw = mDrawableWidth;
            dh = mDrawableHeight;
            // Zero or negative intrinsic sizes count as 1, which keeps the aspect ratio finite.
            if (dw <= 0) dw = 1;
            if (dh <= 0) dh = 1;
            if (mAdjustViewBounds) {
                resizeWidth = widthMode != MeasureSpec.EXACTLY;
                resizeHeight = heightMode != MeasureSpec.EXACTLY;
                desiredAspect = (float) dw / (float) dh;
            }
        }

        // Current padding, including the shadow reserve.
        int paddingW = getPaddingLeft() + getPaddingRight();
        int paddingH = getPaddingTop() + getPaddingBottom();
        if (resizeWidth || resizeHeight) {
            /* If we get here, it means we want to resize to match the
                drawables aspect ratio, and we have the freedom to change at
                least one dimension.
            */

            // Get the max possible width given our constraints
            widthSize = clampMeasuredSize(dw + paddingW, maxWidth, widthMeasureSpec);
            // Get the max possible height given our constraints
            heightSize = clampMeasuredSize(dh + paddingH, maxHeight, heightMeasureSpec);
            if (desiredAspect != 0.0f) {
                // See what our actual aspect ratio is
                final float actualAspect = (float) (widthSize - paddingW) / (heightSize - paddingH);
                // Ratios within this tolerance count as equal, so no adjustment happens.
                final double e = 1e-7;
                if (Math.abs(actualAspect - desiredAspect) > e) {
                    boolean done = false;
                    // Try adjusting width to be proportional to height
                    if (resizeWidth) {
                        // Example: aspect 2.0, height 130 and vertical padding 30 give a content
                        // height of 100, so the width is 200 plus the horizontal padding.
                        int newWidth = (int)(desiredAspect * (heightSize - paddingH)) +
                                paddingW;
                        // Allow the width to outgrow its original estimate if height is fixed.
                        if (!resizeHeight && !mTargetSdkLegacy) {
                            widthSize = clampMeasuredSize(newWidth, Integer.MAX_VALUE, widthMeasureSpec);
                            done = true;
                        } else if (!resizeHeight || newWidth <= widthSize) {
                            widthSize = newWidth;
                            done = true;
                        }
                        // Height is adjusted only when width couldn't be.
                    }
                    // Try adjusting height to be proportional to width
                    if (!done && resizeHeight) {
                        int newHeight = (int)((widthSize - paddingW) / desiredAspect) +
                                paddingH;
                        // Allow the height to outgrow its original estimate if width is fixed.
                        if (!resizeWidth && !mTargetSdkLegacy) {
                            heightSize = clampMeasuredSize(newHeight, Integer.MAX_VALUE, heightMeasureSpec);
                        } else {
                            heightSize = newHeight;
                        }
                    }
                }
            }
        } else {
            /* We are either don't want to preserve the drawables aspect ratio,
               or we are not allowed to change view dimensions. Just measure in
               the normal way.
               */
            widthSize = Math.max(dw + paddingW, getSuggestedMinimumWidth());
            heightSize = Math.max(dh + paddingH, getSuggestedMinimumHeight());
            widthSize = resolveSizeWithState(widthSize, widthMeasureSpec, 0);
            heightSize = resolveSizeWithState(heightSize, heightMeasureSpec, 0);
        }

        // Runs before setMeasuredDimension so the paint and the caches exist before the first
        // onDraw.
        prepareShadow();
        setMeasuredDimension(widthSize, heightSize);
    }
    
    /**
     * (non-Javadoc)
     * @see android.widget.ImageView#setAdjustViewBounds(boolean)
     */
    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        super.setAdjustViewBounds(adjustViewBounds);
        // Kept locally because onMeasure reads this copy.
        mAdjustViewBounds = adjustViewBounds;
    }

    /**
     * Calls super method and caches drawable.
     * 
     * @see android.widget.ImageView#setImageBitmap(android.graphics.Bitmap)
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // ImageView reuses one BitmapDrawable for every bitmap, so its sizes are re-read here.
        d = null;
        cacheDrawable();
    }

    /**
     * Calls super method and caches drawable.
     * 
     * @see android.widget.ImageView#setImageResource(int)
     */
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        cacheDrawable();
    }

    /**
     * Calls super method and caches drawable.
     * 
     * @see android.widget.ImageView#setImageURI(android.net.Uri)
     */
    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        cacheDrawable();
    }

    private void cacheDrawable() {
        Drawable drawable = getDrawable();
        if (d != drawable) {
            d = drawable;
            if (d != null) {
                mDrawableHeight = d.getIntrinsicHeight();
                mDrawableWidth = d.getIntrinsicWidth();
            }
        }
    }

    /**
     * Calls super method and caches drawable.
     * 
     * @see android.widget.ImageView#setImageDrawable(android.graphics.drawable.Drawable)
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Intrinsic sizes are re-read only when a different drawable is set. Setting null keeps
        // the old sizes, and onDraw then returns early on the null drawable.
        if (d != drawable) {
            d = drawable;
            if (d != null) {
                mDrawableHeight = d.getIntrinsicHeight();
                mDrawableWidth = d.getIntrinsicWidth();
            }
        }
    }

    /**
     * Assigns new value to shadowColor property.
     * 
     * @param color new value
     */
    public void setShadowColor(int color) {
        // -1 means "not given", the default from setShadowParams. Since -1 is also opaque white as
        // an int, that color is ignored here.
        if (color != -1) {
            shadowColor = color;
        }
    }

    /**
     * Assigns new value to shadowDx property.
     * 
     * @param dx new value
     */
    public void setShadowDx(float dx) {
        // -1 is reserved for "not given", so an offset of exactly -1 can't be set.
        if (dx != -1) {
            shadowDx = dx;     
        }
    }

    /**
     * Assigns new value to shadowDy property.
     * 
     * @param dy new value
     */
    public void setShadowDy(float dy) {
        if (dy != -1) {
            shadowDy = dy;     
        }
    }

    /**
     * Assigns new value to shadowPaint property.
     * 
     * @param p new value
     */
    public void setShadowPaint(Paint p) {
        // A paint set here is used as is: prepareShadow then neither adds the shadow layer nor
        // changes the layer type.
        shadowPaint = p;
    }

    /**
     * Fetches shadow params from layout file or XML file.
     * 
     * @param attrs attribute set to read
     */
    protected void setShadowParams(AttributeSet attrs) {
        // Each missing attribute yields -1, which the setters skip, so the field defaults stay.
        Resources res = getResources();
        setShadowWidth(AttributeReader.getIntAttr(res, attrs, null, "shadowWidth", -1));
        setShadowColor(AttributeReader.getIntAttr(res, attrs, null, "shadowColor", -1));
        setShadowRadius(AttributeReader.getFloatAttr(res, attrs, null, "shadowRadius", -1f));    
        setShadowDx(AttributeReader.getFloatAttr(res, attrs, null, "shadowDx", -1f));    
        setShadowDy(AttributeReader.getFloatAttr(res, attrs, null, "shadowDy", -1f));    
    }
    
    /**
     * Assigns new value to shadowRadius property.
     * 
     * @param radius new value
     */
    public void setShadowRadius(float radius) {
        if (radius != -1) {
            shadowRadius = radius;
        }
    }

    /**
     * Assigns new value to shadowWidth property.
     * 
     * @param width new value
     */
    public void setShadowWidth(int width) {
        if (width != -1) {
            shadowWidth = width;
        }
    }
}
