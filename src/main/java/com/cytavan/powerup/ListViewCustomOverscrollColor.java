/*
 * A ListView that passes each constructor's Context through OverscrollColorContextWrapper.get
 * before the superclass sees it, so resources read during construction come from the wrapped
 * context.
 */
package com.cytavan.powerup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** A ListView whose context is wrapped by OverscrollColorContextWrapper, **/
/** which decides the overscroll color.                                    **/
public class ListViewCustomOverscrollColor extends ListView{
	@SuppressWarnings("unused")
	private static final String TAG = "ListViewCustomOverscrollColor";

	/**
	 * All three constructors wrap the context the same way, so creation in code and inflation from
	 * XML behave alike.
	 */
	public ListViewCustomOverscrollColor(Context context){
		super(OverscrollColorContextWrapper.get(context));
	}
	
	public ListViewCustomOverscrollColor(Context context, AttributeSet attrs){
		super(OverscrollColorContextWrapper.get(context), attrs);
	}
	
	public ListViewCustomOverscrollColor(Context context, AttributeSet attrs, int defStyle){
		super(OverscrollColorContextWrapper.get(context), attrs, defStyle);
	}
}
