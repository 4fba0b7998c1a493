/*
 * Hosts an optional bubble-effect helper inside a FrameLayout and forwards the view's lifecycle
 * events to it. init reads seven values from the BubbleEffects styled attributes, and a helper is
 * built only when the first of them is true; setBubbleEffectsImpl can attach one later instead.
 * Each override calls the superclass first and then hands the same event to mHelper if one exists,
 * except the click-listener override, which lets the helper swap in its own listener. When mHelper
 * is null, the view behaves like a plain FrameLayout.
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
import android.widget.FrameLayout;

public class FrameLayoutBubbleEffects extends FrameLayout
{
	/**
	 * Null unless bubbles were enabled in XML or set through setBubbleEffectsImpl; every
	 * forwarding method checks it before use.
	 */
	private BubbleEffectsImpl mHelper;
	

	public FrameLayoutBubbleEffects(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public FrameLayoutBubbleEffects(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public FrameLayoutBubbleEffects(Context context)
	{
		super(context);
		init(context, null);
	}

	
	//================================================================================================================//
	

	private void init(Context context, AttributeSet attrs)
	{
        // Defaults that apply when there are no attributes or an attribute is absent, such as when
        // the view is built from code with the one-argument constructor.
        boolean hasBubbles = false;
        boolean bubbleFill = true;
        boolean bubbleFillRounded = false;
        boolean bubbleSimple = false;
        boolean bubbleNoDelay = false;
        int bubbleColor = Color.WHITE;
        int bubbleBgResId = 0;
        
        if (attrs != null)
        {
            // Attribute indices within R.styleable.BubbleEffects
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BubbleEffects);
            // Indices 0 to 6 must stay in step with the attribute order declared in
            // R.styleable.BubbleEffects, or values will be read into the wrong variables.
            hasBubbles = typedArray.getBoolean(0, hasBubbles);
            bubbleFill = typedArray.getBoolean(1, bubbleFill);
    		bubbleFillRounded = typedArray.getBoolean(2, bubbleFillRounded);
    		bubbleSimple = typedArray.getBoolean(3, bubbleSimple);
    		bubbleNoDelay = typedArray.getBoolean(4, bubbleNoDelay);
            bubbleColor = typedArray.getInt(5, bubbleColor);
            bubbleBgResId = typedArray.getResourceId(6, bubbleBgResId);
            typedArray.recycle();
        }
        
        if (hasBubbles)
        {
        	// A FrameLayout skips onDraw by default; clearing that flag lets onDraw run so the
        	// helper can paint.
        	setWillNotDraw(false);
        	mHelper = BubbleEffectsImpl.newInstance(this, bubbleColor, bubbleFill, bubbleFillRounded,
        												bubbleSimple, bubbleNoDelay, bubbleBgResId);
        }
	}
	
	public void setBubbleEffectsImpl(BubbleEffectsImpl helper)
	{
		// As in init, drawing is enabled so that onDraw reaches the newly set helper.
		setWillNotDraw(false);
		mHelper = helper;
	}
	
	
	//================================================================================================================//
	
	
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
        if (mHelper != null)
        {
        	mHelper.setEnabledHelper(this);
        }
	}
	
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void setBackground(Drawable db)
    {
    	super.setBackground(db);
        // The null check also covers calls made while the view is still being built, before init
        // has assigned mHelper.
        if (mHelper != null)
        {
        	mHelper.setBackgroundHelper(this);
        }
	}

    @Override
    public void setBackgroundDrawable(Drawable db)
    {
    	super.setBackgroundDrawable(db);
        if (mHelper != null)
        {
        	mHelper.setBackgroundHelper(this);
        }
	}
	
	@Override
	public void setOnClickListener(OnClickListener l)
	{
		// The helper may return a wrapped or different listener, and that returned listener is the
		// one registered; with no helper the caller's listener is used as-is.
		OnClickListener listener = ((mHelper != null) ? mHelper.setOnClickListenerHelper(this, l) : l);

		super.setOnClickListener(listener);
	}
	
	
	//================================================================================================================//
	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

        if (mHelper != null)
        {
        	mHelper.onSizeChangedHelper(w, h, oldw, oldh);
        }
	}
	
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        // The helper only observes the event; the returned value comes solely from the superclass.
        if (mHelper != null)
        {
        	mHelper.onTouchEventHelper(this, event);
        }
    	
    	return super.onTouchEvent(event);
    }
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);

        // The helper draws after the superclass onDraw, so it paints over this view's background;
        // children are drawn after onDraw and so appear on top of it.
        if (mHelper != null)
        {
        	mHelper.onDrawHelper(this, canvas);
        }
	}
	
	
	//================================================================================================================//
}
