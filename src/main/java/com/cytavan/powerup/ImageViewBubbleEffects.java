/*
 * Subclasses ImageView to add optional bubble effects via a BubbleEffectsImpl helper, created from
 * the BubbleEffects XML attributes or attached later. Background, enabled, size, touch, draw and
 * click-listener changes each go to the helper after or around the normal ImageView behaviour.
 * Without a helper it behaves as a plain ImageView.
 */
package com.cytavan.powerup;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView extension that delegates its touch and drawing effects to a BubbleEffectsImpl helper
 *
 */

public class ImageViewBubbleEffects extends ImageView {
	
	/**
	 * Null unless hasBubbles is set in XML or setBubbleEffectsImpl is called; every override
	 * checks it.
	 */
	private BubbleEffectsImpl mHelper;

	public ImageViewBubbleEffects(Context context) {
		super(context);
		init(context, null);
	}

	public ImageViewBubbleEffects(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ImageViewBubbleEffects(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		
		// Parse XML attributes
		
		int bubbleColor = Color.WHITE;
		int bubbleBgResId = 0;
		boolean hasBubbles = false;
		boolean bubbleFill = true;
		boolean bubbleFillRounded = false;
		boolean bubbleSimple = false;
		boolean bubbleNoDelay = false;
		
		// Without attributes, the defaults above apply and no helper is created.
		if(attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleEffects);

			// Indices into R.styleable.BubbleEffects
			hasBubbles = a.getBoolean(0, hasBubbles);
			bubbleFill = a.getBoolean(1, bubbleFill);
			bubbleFillRounded = a.getBoolean(2, bubbleFillRounded);
			bubbleSimple = a.getBoolean(3, bubbleSimple);
			bubbleNoDelay = a.getBoolean(4, bubbleNoDelay);
			bubbleColor = a.getInt(5, bubbleColor);
			bubbleBgResId = a.getResourceId(6, bubbleBgResId);
			
			a.recycle();
		}
		
		// Create a helper class to implement the behavior
		
		if(hasBubbles) {
			// Views marked will-not-draw skip onDraw; clearing the flag lets onDraw reach the
			// helper's drawing.
			this.setWillNotDraw(false); // important flag
			mHelper = BubbleEffectsImpl.newInstance(this, bubbleColor, bubbleFill, bubbleFillRounded, bubbleSimple, bubbleNoDelay, bubbleBgResId);
		}
	}
	
	/**
	 * Listeners set before this call are not wrapped by the new helper, since wrapping happens
	 * only in setOnClickListener.
	 */
	public void setBubbleEffectsImpl(BubbleEffectsImpl helper) {
		this.setWillNotDraw(false); // important flag
		mHelper = helper;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// Use the helper class
		
		if(mHelper != null) {
			// Called after super so the helper reads the new enabled state from the view.
			mHelper.setEnabledHelper(this);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressWarnings("deprecation")
	@Override
	public void setBackground(Drawable background) {
		super.setBackground(background);
		
		// Use the helper class
		
		if(mHelper != null) {
			mHelper.setBackgroundHelper(this);
		}
	}
	
	@Override
	public void setBackgroundDrawable(Drawable background) {
		super.setBackgroundDrawable(background);
		
		// Use the helper class
		
		if(mHelper != null) {
			mHelper.setBackgroundHelper(this);
		}
	}
	
	@Override
	public void setOnClickListener(final View.OnClickListener listener) {
		// Use the helper class
		
		if(mHelper != null) {
			// The helper gets the caller's listener and returns the listener actually installed on
			// the view.
			super.setOnClickListener(mHelper.setOnClickListenerHelper(this, listener));
		} else {
			super.setOnClickListener(listener);
		}
	}
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
		
		// Use the helper class
		
		if(mHelper != null) {
	    	mHelper.onSizeChangedHelper(w, h, oldw, oldh);
		}
    }
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Use the helper class
		
		if(mHelper != null) {
			// The helper sees each event before ImageView, and its result is ignored; the return
			// value comes from super.
			mHelper.onTouchEventHelper(this, event);
		}
		
		return super.onTouchEvent(event);
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
    	// The helper draws after the image, so its effects appear on top.
    	super.onDraw(canvas);
		
		// Use the helper class
		
		if(mHelper != null) {
	    	mHelper.onDrawHelper(this, canvas);
		}
    }
    
}
