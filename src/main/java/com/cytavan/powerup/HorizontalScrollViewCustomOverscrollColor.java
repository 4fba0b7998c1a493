/*
 * A HorizontalScrollView whose three constructors pass the given context through
 * OverscrollColorContextWrapper.get, so the superclass builds itself with the wrapped context.
 */
package com.cytavan.powerup;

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
	
	public HorizontalScrollViewCustomOverscrollColor(Context context, AttributeSet attrs,
													 int defStyle) {
		super(OverscrollColorContextWrapper.get(context), attrs, defStyle);
	}
	
}
