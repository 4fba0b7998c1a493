/*
 * Null-tolerant view helpers: an identity-based id string, the bitmap behind an ImageView, and
 * margin and padding setters in which UNCHANGED (Integer.MIN_VALUE) keeps a side's current value.
 */
package com.cytavan.powerup.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class ViewUtil {
	public static final int UNCHANGED = Integer.MIN_VALUE;

	/**
	 * Joins the object's identity hash with its resource id, such as "12345:-1" for a view with no
	 * id; a null view gives "".
	 */
	public static String uniqueViewId(View v) {
		return v == null ? "" : 
			String.valueOf(System.identityHashCode(v)) + ":" + String.valueOf(v.getId());
	}
	/**
	 * Returns the drawable's own bitmap, or null when the view is null or its drawable is not a
	 * BitmapDrawable.
	 */
	public static Bitmap getBitmapFromImageView(ImageView iv) {
		Bitmap bitmap = null;
		try {
			if(iv != null) {
				Drawable db = iv.getDrawable();
				if(db instanceof BitmapDrawable) {
					bitmap = ((BitmapDrawable)db).getBitmap();
				}
			}
		} catch(Exception e) {
			// swallow gracefully
		}
		return bitmap;
	}
	/**
	 * Acts on the direct parent only when that parent is a View.
	 */
	public static void setParentMargins(View v, int left, int top, int right, int bottom) {
		if(v != null) {
			ViewParent vp = v.getParent();
			if(vp instanceof View) {
				setMargins((View)vp,left,top,right,bottom);
			}
		}
	}
	public static void setMargins(View v, int left, int top, int right, int bottom) {
		if(v != null) {
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			// Only layout params that carry margins are changed; for other params the call does
			// nothing. requestLayout makes the new margins take effect.
			if(lp instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lp;
				// For example, setMargins(v, UNCHANGED, 16, UNCHANGED, UNCHANGED) changes only the
				// top margin, to 16.
				mlp.setMargins(left  ==Integer.MIN_VALUE?mlp.leftMargin:left,
						 	   top   ==Integer.MIN_VALUE?mlp.topMargin:top,
						 	   right ==Integer.MIN_VALUE?mlp.rightMargin:right, 
						 	   bottom==Integer.MIN_VALUE?mlp.bottomMargin:bottom);
				v.requestLayout();
			}
		}
	}
	public static void setPadding(View v, int left, int top, int right, int bottom) {
		if(v != null) {
			// Same rule as setMargins: each side passed as UNCHANGED keeps its current padding.
			v.setPadding(left  ==Integer.MIN_VALUE?v.getPaddingLeft():left,
			 	   		 top   ==Integer.MIN_VALUE?v.getPaddingTop():top,
			 	   		 right ==Integer.MIN_VALUE?v.getPaddingRight():right, 
			 	   		 bottom==Integer.MIN_VALUE?v.getPaddingBottom():bottom);
		}
	}
	private ViewUtil() {}

}
