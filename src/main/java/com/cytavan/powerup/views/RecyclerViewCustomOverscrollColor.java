/*
 * A RecyclerView whose constructors each pass the incoming context through
 * OverscrollColorContextWrapper.get before calling the RecyclerView constructor, so the view is
 * built with the returned context rather than the caller's.
 */
package com.cytavan.powerup.views;

import android.content.Context;
import android.util.AttributeSet;

import android.support.v7.widget.RecyclerView;

import com.cytavan.powerup.OverscrollColorContextWrapper;

public class RecyclerViewCustomOverscrollColor extends RecyclerView {

    public RecyclerViewCustomOverscrollColor(Context context) {
        super(OverscrollColorContextWrapper.get(context));
    }
    public RecyclerViewCustomOverscrollColor(Context context, AttributeSet attrs) {
        super(OverscrollColorContextWrapper.get(context), attrs);
    }
    public RecyclerViewCustomOverscrollColor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(OverscrollColorContextWrapper.get(context), attrs, defStyleAttr);
    }
}
