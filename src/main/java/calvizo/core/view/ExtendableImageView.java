/*
 * Sizes the view from the width it is given so that the drawable keeps its aspect ratio. It falls
 * back to ImageView's own measuring when there is no drawable or the drawable reports no positive
 * intrinsic size.
 */
package calvizo.core.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that extends its height to keep the image's aspect ratio at the width it is given.
 */
public class ExtendableImageView extends ImageView {

    public ExtendableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Scales by the drawable's height-to-width ratio: a 400x300 image at width 800 gives
        // 800*300/400 = 600. Integer division truncates, and the height spec is ignored.
        int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
        setMeasuredDimension(width, height);
    }
}
