/*
 * A FrameLayout that gains the press bubble effect only when its XML attributes enable it. init
 * reads the BubbleEffects attributes and, if the effect is enabled, builds a BubbleEffectsImpl.
 * Each overridden callback then forwards to that helper. With a null helper, every override
 * reduces to plain FrameLayout behaviour.
 */
package com.cytavan.powerup.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.cytavan.powerup.R;

public class FrameLayoutBubbleEffects extends FrameLayout {

    private BubbleEffectsImpl mHelper;

    public FrameLayoutBubbleEffects(Context context) {
        super(context);
        init(context, null);
    }


    public FrameLayoutBubbleEffects(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


    public FrameLayoutBubbleEffects(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    /**
     * In the layout editor no helper is made, so the view previews as a plain FrameLayout; without
     * attributes the effect stays disabled.
     */
    private void init(Context context, AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }
        // If enabled is true, then we set mHelper to something; otherwise, we just leave it as NULL so that all references to it are no-ops.
        boolean enabled = false;
        boolean addFill = true;
        boolean rounded = false;
        boolean otherDimAdjustable = false;
        boolean immediateClickResponse = false;
        int bubbleColor = Color.WHITE;
        int fancyBgResId = 0;
        if (attrs != null) {
            // Attributes are read by fixed position in the BubbleEffects styleable, so these
            // indices must follow its entry order.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleEffects);
            enabled = a.getBoolean(6, false);
            addFill = a.getBoolean(2, true);
            rounded = a.getBoolean(4, false);
            otherDimAdjustable = a.getBoolean(5, false);
            immediateClickResponse = a.getBoolean(3, false);
            bubbleColor = a.getInt(1, Color.WHITE);
            fancyBgResId = a.getResourceId(0, 0);
            a.recycle();
        }

        if (enabled) {
            // ViewGroups skip onDraw by default, and clearing this flag is what lets onDrawHelper
            // run.
            setWillNotDraw(false);
            mHelper = BubbleEffectsImpl.newInstance(this, bubbleColor, addFill, rounded, otherDimAdjustable, immediateClickResponse, fancyBgResId);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHelper != null) {
            mHelper.onDrawHelper(this, canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mHelper != null) {
            mHelper.onSizeChangedHelper(w, h, oldw, oldh);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mHelper != null) {
            mHelper.onTouchEventHelper(this, event);
        }
        // The helper only observes the event; the return value comes from FrameLayout, so normal
        // click handling is unchanged.
        return super.onTouchEvent(event);
    }

    @Override
    public void setBackground(Drawable background) {
        // The super constructor can set a background before init runs, while mHelper is still
        // null; the helper's constructor covers that case by calling setBackgroundHelper itself.
        super.setBackground(background);
        if (mHelper != null) {
            mHelper.setBackgroundHelper(this);
        }
    }


    @Override
    @SuppressWarnings("deprecation")
    public void setBackgroundDrawable(Drawable d) {
        super.setBackgroundDrawable(d);
        if (mHelper != null) {
            mHelper.setBackgroundHelper(this);
        }
    }


    /**
     * Attaches or replaces the helper from code; a listener set earlier keeps whatever wrapping it
     * had when it was set.
     */
    public void setBubbleEffectsImpl(BubbleEffectsImpl ld) {
        setWillNotDraw(false);
        mHelper = ld;
    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mHelper != null) {
            mHelper.setEnabledHelper(this);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Wrapping happens when the listener is set, so the helper's delay and repeat filter apply
        // only to listeners set after the helper exists.
        l = mHelper != null ? mHelper.setOnClickListenerHelper(this, l) : l;
        super.setOnClickListener(l);
    }
}
