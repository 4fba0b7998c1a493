/*
 * A ScrollView whose three constructors each pass the incoming Context through
 * OverscrollColorContextWrapper.get before calling ScrollView, so the view is always built on the
 * wrapped context whichever constructor inflation uses.
 */
package com.cytavan.powerup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewCustomOverscrollColor extends ScrollView {

   private final static String TAG = "OverscrollColorScrollView";

   public ScrollViewCustomOverscrollColor(Context context) {
      super(OverscrollColorContextWrapper.get(context));
   }

   public ScrollViewCustomOverscrollColor(Context context, AttributeSet attrs) {
      super(OverscrollColorContextWrapper.get(context), attrs);
   }

   public ScrollViewCustomOverscrollColor(Context context, AttributeSet attrs, int defStyle) {
      super(OverscrollColorContextWrapper.get(context), attrs, defStyle);
   }

}
