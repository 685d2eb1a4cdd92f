/*
 * A span that sets one Typeface on the text paint both for drawing and for measuring, so the
 * spanned text is laid out with the same face it is painted in.
 */
package com.prisanex.bookreader;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    /**
     * Applies the given {@link Typeface} to the spanned text.
     */
    TypefaceSpan(Typeface newTypeFace) {
        typeface = newTypeFace;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint ds) {
        ds.setTypeface(typeface);
    }
}
