/*
 * ViewPager that hands its superclass a context passed through OverscrollColorContextWrapper.get
 * and never lets touch handling throw.
 */
package com.cytavan.powerup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerCustomOverscrollColor extends ViewPager {
    private static final String TAG = "ViewPagerCustomOverscrollColor";

    public ViewPagerCustomOverscrollColor(Context context) {
        super(OverscrollColorContextWrapper.get(context));
    }

    public ViewPagerCustomOverscrollColor(Context context, AttributeSet attrs) {
        super(OverscrollColorContextWrapper.get(context), attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Starts true, so an event whose handling threw is reported as consumed.
        boolean take = true;
        try { take = super.onTouchEvent(ev); } // exceptions from the pager's touch handling are ignored
        catch (Exception e) { }
        return take;
    }

}
