/*
 * Lays out a StringBuilder's text in a helper TextView at this view's measured size, then draws
 * that TextView onto its own canvas. fitText lowers the line limit until the text fits the height,
 * and records an overflow flag that setTextAndCheckFit returns. setTextView must be called before
 * any text is set or drawn.
 */
package com.prisanex.bookreader;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

/**
 * Single view of screen text
 */
class PageTextView extends View {
    private int viewWidth;
    private int viewHeight;
    private int lastWidth;
    private int lastLength;
    private StringBuilder text;
    private TextView textView;
    private boolean overflowed;
    private ReaderActivity activity; // owning activity, if any
    public PageTextView(Context context) {
        super(context);
        if(context instanceof ReaderActivity)
            this.activity = (ReaderActivity)context;
    }
    void fitText() {
        if(text == null)
            return;
        // Only length and width are compared, so new text with the same length as the last one is
        // not refitted.
        if(lastLength == text.length() && lastWidth == viewWidth)
            return;
        lastLength = text.length();
        lastWidth = viewWidth;
        overflowed = false;
        int measuredWidth  = View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.setText(text.toString());
        final int maxLines = 12;
        textView.setMaxLines(maxLines);
        textView.measure(measuredWidth, measuredHeight);
        int height = textView.getMeasuredHeight();
        // A zero height, as before the first onMeasure, skips the shrinking.
        if(viewHeight > 0 && height > viewHeight) {
            int trialCount = viewHeight / textView.getLineHeight(); // initial number of lines
            int i = trialCount;
            for(; i > 0; i--) {
                textView.setMaxLines(i);
                textView.measure(measuredWidth, measuredHeight);
                height = textView.getMeasuredHeight();
                if(height <= viewHeight)
                    break;
            }
            // Example: a viewHeight of 300 with a line height of 30 gives trialCount 10; fitting
            // at 8 lines sets the flag because 16 > 10, while fitting at only 4 lines clears it.
            overflowed = i * 2  > trialCount;
        }
        // The layout width comes from the activity's frame, not from viewWidth.
        textView.layout(0, 0, activity.frameWidth, height);
        invalidate();
    }
    void setTextView(TextView textView) {
        this.textView = textView;
    }
    boolean setTextAndCheckFit(StringBuilder text) {
        this.text = text;
        fitText();
        // An early return keeps the value from the last fit of the same text.
        return overflowed;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        textView.draw(canvas);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth  = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }
}
