/*
 * A RelativeLayout that paints an optional overlay drawable, taken from its XML attribute, on top
 * of its own content and children. draw() paints the overlay after super.draw. The remaining
 * overrides keep the overlay's bounds, drawable state, hotspot and animation callbacks in step
 * with the view.
 */
package com.cytavan.powerup.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.cytavan.powerup.R;

public class OverlayRelativeLayout extends RelativeLayout {

    private Drawable mOverlayDrawable;

    public OverlayRelativeLayout(Context context) {
        super(context);
        initSelf(context, null, 0, 0);
    }


    public OverlayRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSelf(context, attrs, 0, 0);
    }


    public OverlayRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSelf(context, attrs, defStyle, 0);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OverlayRelativeLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initSelf(context, attrs, defStyle, defStyleRes);
    }


    private void initSelf(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OverlayRelativeLayout);
            // Reads index 0 of the OverlayRelativeLayout styleable; a missing attribute yields
            // null, which leaves no overlay.
            setOverlayDrawable(a.getDrawable(0));
            a.recycle();
        }
    }


    private void setOverlayDrawable(Drawable d) {
        // Detaching the old drawable's callback and unscheduling it keeps its pending animations
        // from invalidating this view after it is replaced.
        if (mOverlayDrawable != null) {
            mOverlayDrawable.setCallback(null);
            unscheduleDrawable(mOverlayDrawable);
        }
        mOverlayDrawable = d;
        if (mOverlayDrawable != null) {
            // Drawing is enabled so draw() paints the overlay, and the callback lets the drawable
            // request invalidations and schedule frames on this view.
            setWillNotDraw(false);
            mOverlayDrawable.setCallback(this);
            if (mOverlayDrawable.isStateful()) {
                mOverlayDrawable.setState(getDrawableState());
            }
        } else {
            setWillNotDraw(true);
        }
    }


    @Override
    public void draw(Canvas canvas) {
        // Calling super first places the overlay above the background and all children.
        super.draw(canvas);
        if (mOverlayDrawable != null) {
            mOverlayDrawable.draw(canvas);
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if (mOverlayDrawable != null) {
            mOverlayDrawable.setHotspot(x, y);
        }
    }


    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mOverlayDrawable != null && mOverlayDrawable.isStateful()) {
            mOverlayDrawable.setState(getDrawableState());
        }
    }


    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (mOverlayDrawable != null) {
            mOverlayDrawable.jumpToCurrentState();
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOverlayDrawable != null) {
            // The overlay covers the whole view; until the first size change this class sets no
            // bounds on it.
            mOverlayDrawable.setBounds(0, 0, w, h);
        }
    }


    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Recognising the overlay lets its invalidateSelf calls and scheduled frames reach this
        // view.
        return super.verifyDrawable(who) || who == mOverlayDrawable;
    }

}
