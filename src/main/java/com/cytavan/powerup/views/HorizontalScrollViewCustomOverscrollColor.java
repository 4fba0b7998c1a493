/*
 * A HorizontalScrollView whose every constructor passes the framework the context from
 * OverscrollColorContextWrapper.get, so below API 21 its overscroll edge and glow drawables load
 * through that wrapper's resources.
 */
package com.cytavan.powerup.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HorizontalScrollViewCustomOverscrollColor extends HorizontalScrollView {

    private static final String TAG = "HorizontalScrollViewCustomOverscrollColor";

    public HorizontalScrollViewCustomOverscrollColor(Context context) {
        super(OverscrollColorContextWrapper.get(context));
    }


    public HorizontalScrollViewCustomOverscrollColor(Context context, AttributeSet attrs) {
        super(OverscrollColorContextWrapper.get(context), attrs);
    }


    public HorizontalScrollViewCustomOverscrollColor(Context context, AttributeSet attrs, int defStyle) {
        super(OverscrollColorContextWrapper.get(context), attrs, defStyle);
    }

}
