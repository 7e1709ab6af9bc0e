/*
 * Truncates text that lays out past the maximum line count. setText keeps the uncut text in
 * fullText, and after each layout onLayout cuts fullText at the end of the last allowed line and
 * sets it back with an ellipsis. The ellipsizing flag marks that inner setText so the cut copy
 * never replaces fullText.
 */
package calvizo.core.view;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that cuts text running past its maximum number of lines and ends it with an ellipsis.
 */
public class EllipsizingTextView extends TextView {

    private static final String ELLIPSIS = "\u2026";

    private CharSequence fullText = "";
    private boolean ellipsizing;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!ellipsizing) {
            fullText = text == null ? "" : text;
        }
        super.setText(text, type);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Layout layout = getLayout();
        int maxLines = getMaxLines();
        if (layout == null || maxLines <= 0 || layout.getLineCount() <= maxLines) {
            return;
        }
        // End offset of the last allowed line, moved back by the ellipsis length so the cut text
        // plus the ellipsis ends where that line did; a line ending at 40 gives a cut at 39.
        // Math.max below stops it going negative.
        int end = layout.getLineEnd(maxLines - 1) - ELLIPSIS.length();
        // Without this flag, the truncated copy would be stored as fullText and later layouts
        // could not bring back the rest.
        ellipsizing = true;
        setText(fullText.subSequence(0, Math.max(0, end)) + ELLIPSIS);
        ellipsizing = false;
    }
}
