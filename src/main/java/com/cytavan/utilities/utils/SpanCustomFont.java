/*
 * A text span that sets the given Typeface on the paint for both drawing and measuring, so
 * laid-out widths match the drawn glyphs. It also turns on subpixel positioning.
 * StringFormatter.makeFont attaches it.
 */
package com.cytavan.utilities.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class SpanCustomFont extends MetricAffectingSpan {
    private Typeface mTypeface;

    public SpanCustomFont(final Typeface typeface) {
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setTypeface(mTypeface);
        // OR-ing adds the subpixel flag while keeping whatever flags the paint already had.
        ds.setFlags(ds.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(mTypeface);
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
