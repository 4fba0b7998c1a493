/*
 * A ViewPager whose constructors pass the context through OverscrollColorContextWrapper.get before
 * the superclass receives it. Its touch handlers wrap the superclass calls, log any caught
 * exceptions, and return a fixed result instead of propagating them.
 */
package com.cytavan.powerup.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import android.support.v4.view.ViewPager;

import com.cytavan.utilities.utils.LogUtil;

public class ViewPagerCustomOverscrollColor extends ViewPager {

    private static final String TAG = "ViewPagerCustomOverscrollColor";

    public ViewPagerCustomOverscrollColor(Context context) {
        super(OverscrollColorContextWrapper.get(context));
    }

    public ViewPagerCustomOverscrollColor(Context context, AttributeSet attrs) {
        super(OverscrollColorContextWrapper.get(context), attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean retVal = false;

        try {
            retVal = super.onInterceptTouchEvent(ev);

        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            LogUtil.Log.e(TAG, "ERROR:" + e.getMessage());
        }

        return retVal;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean retVal;

        try {
            retVal = super.onTouchEvent(ev);

        } catch (Exception e) {
            LogUtil.Log.e(TAG, "ERROR:" + e.getMessage());

            // Any exception is logged and the event is reported as consumed.
            retVal = true;
        }

        return retVal;
    }
}
