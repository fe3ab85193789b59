package com.meltetra.qlibrater.qmAlert.Util;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text View that auto adjusts text size to fit within the view. If the text
 * size equals the minimum text size and still does not fit, append with an
 * ellipsis.
 */
public class AutoResizeTextView extends AppCompatTextView {

    // Minimum text size for this text view
    public static final float MIN_TEXT_SIZE = 8;
    // Maximum text size for this text view
    public static final float MAX_TEXT_SIZE = 128;
    /**
     * Caps the bisection passes. The loop also stops once the range is under one pixel. With the
     * default 8..128 range that takes seven halvings (120, 60, 30, 15, 7.5, 3.75, 1.875, 0.94).
     */
    private static final int BISECTION_LOOP_WATCH_DOG = 30;
    private static final String mEllipsis = "...";
    // Interface for resize notifications
    private OnTextResizeListener mTextResizeListener;
    // Flag for text and/or size changes to force a resize
    private boolean mNeedsResize = false;
    // Text size that is set from code. This acts as a starting point for
    // resizing
    private float mTextSize;
    // Upper bounds for text size
    private float mMaxTextSize = MAX_TEXT_SIZE;
    // Lower bounds for text size
    private float mMinTextSize = MIN_TEXT_SIZE;
    // Text view line spacing multiplier
    private float mSpacingMult = 1.0f;
    // Text view additional line spacing
    private float mSpacingAdd = 0.0f;
    // Add ellipsis to text that overflows at the smallest text size
    private boolean mAddEllipsis = true;

    public AutoResizeTextView(final Context context) {
        this(context, null);
    }

    public AutoResizeTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeTextView(final Context context, final AttributeSet attrs,
                              final int defStyle) {
        super(context, attrs, defStyle);
        // The size from XML or the theme becomes the starting size that resetTextSize restores.
        mTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int lengthBefore, final int lengthAfter) {
        // Text changes flag a resize for the next onLayout and restore the starting size, so an
        // earlier shrink does not carry over to new text.
        mNeedsResize = true;
        // Since this view may be reused, it is good to reset the text size
        resetTextSize();
    }

    @Override
    protected void onSizeChanged(final int width, final int height,
                                 final int oldwidth, final int oldheight) {
        if (width != oldwidth || height != oldheight) {
            mNeedsResize = true;
        }
    }

    /**
     * Set the {@link OnTextResizeListener}.
     *
     * @param listener the listener
     */
    public void setOnResizeListener(final OnTextResizeListener listener) {
        mTextResizeListener = listener;
    }

    @Override
    public void setTextSize(final float size) {
        super.setTextSize(size);
        // resizeText ends by calling this, so the fitted size also becomes the new starting size.
        mTextSize = getTextSize();
    }

    @Override
    public void setTextSize(final int unit, final float size) {
        super.setTextSize(unit, size);
        // Same as above: any size set here, including the fitted one, is kept as the starting
        // size.
        mTextSize = getTextSize();
    }

    @Override
    public void setLineSpacing(final float add, final float mult) {
        super.setLineSpacing(add, mult);
        mSpacingMult = mult;
        mSpacingAdd = add;
    }

    /**
     * Set the upper text size limit
     *
     * @param maxTextSize the maximum text size to set
     */
    public void setMaxTextSize(float maxTextSize) {
        mMaxTextSize = maxTextSize;
        // New limits are used by the next resizeText call.
        requestLayout();
        invalidate();
    }

    /**
     * @return the upper text size limit, in pixels
     */
    public float getMaxTextSize() {
        return mMaxTextSize;
    }

    /**
     * Set the lower text size limit
     *
     * @param minTextSize the lowercase value to set
     */
    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        requestLayout();
        invalidate();
    }

    /**
     * @return the lower text size limit, in pixels
     */
    public float getMinTextSize() {
        return mMinTextSize;
    }

    /**
     * Set flag to add ellipsis to text that overflows at the smallest text size
     *
     * @param addEllipsis default = true
     */
    public void setAddEllipsis(boolean addEllipsis) {
        mAddEllipsis = addEllipsis;
    }

    /**
     * @return the flag to add ellipsis to fitted text
     */
    public boolean getAddEllipsis() {
        return mAddEllipsis;
    }

    /**
     * Reset the text to the original size
     */
    public void resetTextSize() {
        // Skipped while no positive size has been captured.
        if (mTextSize > 0) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        }
    }

    /**
     * Resize text after measuring
     */
    @Override
    protected void onLayout(final boolean changed, final int left, final int top,
                            final int right, final int bottom) {
        if (changed || mNeedsResize) {
            // Compound padding also subtracts drawables beside the text. For example, 300px wide
            // with 16px on each side leaves 268px.
            int widthLimit = (right - left) - getCompoundPaddingLeft()
                    - getCompoundPaddingRight();
            int heightLimit = (bottom - top) - getCompoundPaddingBottom()
                    - getCompoundPaddingTop();
            resizeText(widthLimit, heightLimit);
        }
        // Resizing runs before super.onLayout so the new size is in place when the text is laid
        // out.
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Resize the text size with default width and height
     */
    public void resizeText() {
        // Uses plain padding, not compound padding as onLayout does, so drawables are not
        // subtracted here.
        final int heightLimit = getHeight() - getPaddingBottom()
                - getPaddingTop();
        final int widthLimit = getWidth() - getPaddingLeft()
                - getPaddingRight();
        resizeText(widthLimit, heightLimit);
    }

    /**
     * Resize the text size with specified width and height
     *
     * @param width  the width to fit in
     * @param height the height to fit in
     */
    public void resizeText(final int width, final int height) {
        // do not resize if the view does not have dimensions or there is no
        // text
        // or if mTextSize has not been initialized
        if (getText() == null || getText().length() == 0 || height <= 0
                || width <= 0 || mTextSize == 0) {
            // Returning here leaves mNeedsResize set, so the next layout tries again.
            return;
        }
        // get the text view's paint object
        final TextPaint textPaint = getPaint();
        // store the current text size
        final float oldTextSize = textPaint.getTextSize();
        // low always holds a size that fit, or the minimum. high holds one that did not fit, or
        // the maximum.
        float high = mMaxTextSize;
        float low = mMinTextSize;
        // get the required text height
        int textHeight = getTextHeight(getText(), textPaint, width,
                (low + high) / 2);
        // bisection method to calculate optimal text size within range
        for (int i = 1; i < BISECTION_LOOP_WATCH_DOG && (high - low > 1f); i++) {
            float size = (high + low) / 2;
            textHeight = getTextHeight(getText(), textPaint, width, size);
            if (textHeight > height) {
                high = size;
            } else {
                low = size;
            }
        }
        // low is the largest tested size that fit. If no midpoint fit, it stays exactly
        // mMinTextSize, which the ellipsis check below compares against.
        float textSize = low;
        textHeight = getTextHeight(getText(), textPaint, width, textSize);
        // min size still could not fit and flag set, add ellipsis
        if (mAddEllipsis && textSize == mMinTextSize
                && textHeight > height) {
            // text view properties used for ellipsis text
            TextPaint paint = new TextPaint(textPaint);
            paint.setTextSize(textSize);
            StaticLayout layout = new StaticLayout(getText(), paint, width,
                    Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd,
                    false);
            if (layout.getLineCount() > 0) {
                // The line under the bottom edge is only partly visible, so the one above it is
                // the last full line. A result below 0 means even the first line is cut.
                int lastLine = layout.getLineForVertical(height) - 1;
                if (lastLine < 0) {
                    setText(""); // Cannot fit a single line of text!
                } else {
                    // Define the text, append, then set the text!
                    int start = layout.getLineStart(lastLine);
                    int end = layout.getLineEnd(lastLine);
                    float lineWidth = layout.getLineWidth(lastLine);
                    float ellipseWidth = paint.measureText(mEllipsis);
                    // Drops trailing characters from the last full line until the line plus the
                    // ellipsis fits within the width.
                    while (width < lineWidth + ellipseWidth) {
                        lineWidth = paint.measureText(getText().subSequence(
                                start, --end + 1).toString());
                    }
                    // setText fires onTextChanged, which resets the size and sets mNeedsResize.
                    // The setTextSize and the flag reset below must come after it.
                    setText(getText().subSequence(0, end) + mEllipsis);
                }
            }
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        setLineSpacing(mSpacingAdd, mSpacingMult);
        // Notify the listener if registered
        if (mTextResizeListener != null) {
            // The listener gets the paint size from before the search and the chosen size, both in
            // pixels.
            mTextResizeListener.onTextResize(this, oldTextSize, textSize);
        }
        // reset the flag
        mNeedsResize = false;
    }

    // Measure the height of the text laid out at the given size and width
    private int getTextHeight(final CharSequence source,
                              final TextPaint originalPaint, final int width,
                              final float textSize) {
        // Update the text paint object
        TextPaint paint = new TextPaint(originalPaint);
        // A copy is used so measuring never changes the view's own paint.
        paint.setTextSize(textSize);
        // This layout includes font padding, but the ellipsis layout does not, so their heights
        // can differ slightly.
        final StaticLayout layout = new StaticLayout(source, paint, width,
                Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
        return layout.getHeight();
    }

    /**
     * Interface definition for a callback to be invoked when the text size
     * changed.
     */
    public interface OnTextResizeListener {
        /**
         * Called after the text size has changed.
         *
         * @param textView the TextView callback for
         * @param oldSize  the previous text size
         * @param newSize  the new text size
         */
        void onTextResize(AppCompatTextView textView, float oldSize, float newSize);
    }
}
