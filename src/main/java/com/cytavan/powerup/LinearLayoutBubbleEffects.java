/*
 * A LinearLayout that, once bubbles are turned on from XML or a helper is supplied later, hands
 * enable, background, click, size, touch and draw events to a BubbleEffectsImpl helper after its
 * own default work. Each override checks the single helper field for null, so without a helper the
 * view behaves as a plain LinearLayout.
 */
package com.cytavan.powerup;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutBubbleEffects extends LinearLayout{
	
	private BubbleEffectsImpl mHelper;
	
	public LinearLayoutBubbleEffects(Context context){
		super(context);
		init(context, null);
	}
	
	public LinearLayoutBubbleEffects(Context context, AttributeSet attributes){
		super(context, attributes);
		init(context, attributes);
	}
	
	public LinearLayoutBubbleEffects(Context context, AttributeSet attributes, int defStyle){
		super(context, attributes, defStyle);
		init(context, attributes);
	}
	
	/**
	 * Starts from defaults (bubbles off, fill on, white color, no background override) and
	 * replaces them with any values found at indexes 0 to 6 of the styleable, so the order of
	 * those indexes decides which attribute feeds which helper parameter.
	 */
	private void init(Context context, AttributeSet attributes){
		boolean bubblesParam = false;
		boolean bubbleFillParam = true;
		boolean bubbleFillRoundedParam = false;
		boolean bubbleSimpleParam = false;
		boolean bubbleNoDelayParam = false;
		int bubbleColorParam = Color.WHITE;
		int bubbleBgOverrideParam = 0;

		if(attributes != null){
			TypedArray typedArray = context.obtainStyledAttributes(attributes,  R.styleable.BubbleEffects);
			bubblesParam = typedArray.getBoolean(0, bubblesParam);
			bubbleFillParam = typedArray.getBoolean(1, bubbleFillParam);
			bubbleFillRoundedParam = typedArray.getBoolean(2, bubbleFillRoundedParam);
			bubbleSimpleParam = typedArray.getBoolean(3, bubbleSimpleParam);
			bubbleNoDelayParam = typedArray.getBoolean(4, bubbleNoDelayParam);
			bubbleColorParam = typedArray.getInt(5, bubbleColorParam);
			bubbleBgOverrideParam = typedArray.getResourceId(6, bubbleBgOverrideParam);
			
			typedArray.recycle();
		}
		if(bubblesParam){
			// LinearLayout skips onDraw by default, and clearing this flag lets onDraw reach the
			// helper.
			setWillNotDraw(false);
			mHelper = BubbleEffectsImpl.newInstance(this, bubbleColorParam, bubbleFillParam, bubbleFillRoundedParam, bubbleSimpleParam, bubbleNoDelayParam, bubbleBgOverrideParam);
		}
	}
	
	/** Uses the given BubbleEffectsImpl for this view **/
	public void setBubbleEffectsImpl(BubbleEffectsImpl impl){
		// Make sure onDraw gets called
		setWillNotDraw(false);
		mHelper = impl;
	}
	
	@Override
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		
		// Check for potentially changed state
		if(mHelper != null){
			mHelper.setEnabledHelper(this);
		}
	}
	
	/**
	 * View.setBackground exists only from API 16, and older devices go through
	 * setBackgroundDrawable, which is also overridden so both paths notify the helper.
	 */
	@TargetApi(16)
	@Override
	public void setBackground(Drawable drawable){
		super.setBackground(drawable);
		
		// Check for potentially changed state
		if(mHelper != null){
			mHelper.setBackgroundHelper(this);
		}
	}
	
	@Override
	public void setBackgroundDrawable(Drawable drawable){
		super.setBackgroundDrawable(drawable);
		
		// Check for potentially changed state
		if(mHelper != null){
			mHelper.setBackgroundHelper(this);
		}
	}
	
	/**
	 * Only listeners set while a helper exists are wrapped, and a listener registered before
	 * setBubbleEffectsImpl stays unwrapped.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener){
		// Let the helper wrap the listener if there is one
		super.setOnClickListener((mHelper != null) ? mHelper.setOnClickListenerHelper(this, listener) : listener);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		
		if(mHelper != null){
			mHelper.onSizeChangedHelper(w, h, oldw, oldh);
		}
	}
	
	/**
	 * The helper sees every touch event first, but the return value still comes from
	 * LinearLayout's own handling.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent e){
		if(mHelper != null){
			mHelper.onTouchEventHelper(this, e);
		}
		
		return super.onTouchEvent(e);
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		// The helper draws after the layout's own content, and children are dispatched after
		// onDraw, so they appear above it.
		super.onDraw(canvas);
		
		if(mHelper != null){
			mHelper.onDrawHelper(this, canvas);
		}
	}
}
