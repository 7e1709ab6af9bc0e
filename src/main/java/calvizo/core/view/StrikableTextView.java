package calvizo.core.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that can draw a strike line over its text.
 * <p>
 * Reads the line_color and stroke_width attributes from the layout.
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class StrikableTextView extends TextView {
    /**
     * The one-argument constructor reads no attributes, so the color and the width stay 0 until
     * set.
     */
    int lineColor;

    boolean strikeLine = false;

    float strokeWidth;

    /**
     * Creates new TextView object.
     * @param context context object
     */
    public StrikableTextView(Context context) {
        super(context);
    }

    /**
     * Creates new TextView object with layout parameter set.
     * @param context context object
     * @param attrs attribute set to read
     */
    public StrikableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readLineAttributes(attrs);
    }

    /**
     * Creates new instance of StrikableTextView.
     * @param context a context object.
     * @param attrs a layout attributes to influence view styles. 
     * @param defStyle default style.
     */
    public StrikableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readLineAttributes(attrs);
    }

    /**
     * Reads strikethrough properties from attribute set.
     * @param attrs list of attributes.
     */
    private void readLineAttributes(AttributeSet attrs) {
        String value = attrs.getAttributeValue(null, "line_color");
        if (value == null) {
            lineColor = Color.WHITE;
        } else {
            // Color.parseColor throws IllegalArgumentException for a string it can't parse.
            lineColor = Color.parseColor(value);
        }
        // Defaults to 1 when stroke_width is missing.
        strokeWidth = attrs.getAttributeFloatValue(null, "stroke_width", 1.f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (strikeLine) {
            Paint p = new Paint();
            p.setColor(lineColor);
            p.setStrokeWidth(strokeWidth);
            // Just below the middle: a height of 36 gives y 20.
            int y = (int) (getHeight() / 1.8);
            canvas.drawLine(0, y, getWidth(), y, p);
        }
    }

    /**
     * Set strike line color
     *
     * @param newLineColor color to draw strike line
     */
    public void setLineColor(int newLineColor) {
        // The setters don't invalidate; a change shows on the next redraw.
        lineColor = newLineColor;
    }

    /**
     * Set show strike line on text view or not.
     *
     * @param doStrike true to drawing line, false to hiding line.
     */
    public void setStrikeLine(boolean doStrike) {
        strikeLine = doStrike;
    }

    /**
     * Set stroke of strike line
     *
     * @param stroke new stroke width
     */
    public void setStrokeWidth(float stroke) {
        strokeWidth = stroke;
    }
}
