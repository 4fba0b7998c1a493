/*
 * A RelativeLayout that can hand touch, click, size, enable, background and drawing events to a
 * BubbleEffectsImpl helper for bubble effects. The helper is built from XML attributes when the
 * bubbles flag is set, or supplied later through setBubbleEffectsImpl. Each override first runs
 * the normal RelativeLayout behaviour, except touch, and then calls the matching helper method
 * only if a helper exists.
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
import android.widget.RelativeLayout;

public class RelativeLayoutBubbleEffects extends RelativeLayout {
    /**
     * Stays null when bubbles are off, so every override checks it before delegating.
     */
    private BubbleEffectsImpl mHelper;

    public RelativeLayoutBubbleEffects(Context context) {
        super(context);
        init(context, null);

    }

    public RelativeLayoutBubbleEffects(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RelativeLayoutBubbleEffects(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        boolean hasBubbles = false;
        boolean bubbleFill = true;
        boolean bubbleFillRounded = false;
        boolean bubbleSimple = false;
        boolean bubbleNoDelay = false;
        int bubbleColor = Color.WHITE;
        int bubbleBgResId = 0;

        // Views built in code get no attributes, so the defaults hold, hasBubbles stays false and
        // no helper is created.
        if (attrs != null) {
            // The indices 0 to 6 are positions in the BubbleEffects styleable array, so they must
            // follow its declared attribute order.
            TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.BubbleEffects);
            hasBubbles = attr.getBoolean(0, hasBubbles);
            bubbleFill = attr.getBoolean(1, bubbleFill);
            bubbleFillRounded = attr.getBoolean(2, bubbleFillRounded);
            bubbleSimple = attr.getBoolean(3, bubbleSimple);
            bubbleNoDelay = attr.getBoolean(4, bubbleNoDelay);
            bubbleColor = attr.getInt(5, bubbleColor);
            bubbleBgResId = attr.getResourceId(6, bubbleBgResId);
            attr.recycle();
        }

        if (hasBubbles) {
            // ViewGroups skip onDraw by default, so without this the helper's drawing would never
            // run.
            setWillNotDraw(false);

            mHelper = BubbleEffectsImpl.newInstance(this, bubbleColor, bubbleFill, bubbleFillRounded, bubbleSimple, bubbleNoDelay, bubbleBgResId);
        }
    }

    public void setBubbleEffectsImpl(BubbleEffectsImpl helper) {
        // Enables drawing for the same reason and replaces any helper built from XML.
        setWillNotDraw(false);
        mHelper = helper;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if(mHelper != null) {
            mHelper.setEnabledHelper(this);
        }
    }

    @Override @TargetApi(16)
    public void setBackground(Drawable background) {
        super.setBackground(background);

        if(mHelper != null) {
            mHelper.setBackgroundHelper(this);
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);

        if(mHelper != null) {
            mHelper.setBackgroundHelper(this);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // A listener set before a helper is attached is passed through unwrapped.
        super.setOnClickListener(mHelper != null ? mHelper.setOnClickListenerHelper(this, listener) : listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if(mHelper != null) {
            mHelper.onSizeChangedHelper(w, h, oldw, oldh);
        }
    }

    @Override @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if(mHelper != null) {
            // The helper sees each event before the normal handling, and its result is ignored, so
            // the return value always comes from super.
            mHelper.onTouchEventHelper(this, event);
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(mHelper != null) {
            // Runs after the background is drawn and before child views, which are painted over
            // the effect.
            mHelper.onDrawHelper(this, canvas);
        }
    }
}
