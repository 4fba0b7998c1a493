/*
 * Draws a press effect for a host view: a translucent fill while the finger is held, then two
 * growing, fading circles after a release inside the view. The host forwards size changes, touch
 * events and draws to the helper methods. onSizeChangedHelper sets mBounds. onTouchEventHelper
 * records the held state, release time, point and radius, and onDrawHelper reads them and keeps
 * invalidating until the animation ends. Click listeners can be wrapped so the callback runs after
 * the animation and quick repeat clicks are dropped.
 */
package com.cytavan.powerup.views;

import android.animation.TimeInterpolator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.cytavan.utilities.utils.AnimUtil;
import com.cytavan.utilities.utils.ViewUtil;

import java.lang.ref.WeakReference;

/**
 * Helper for adding a bubble animation effect to View subclasses when pressed, such as layouts or custom
 * components.
 */
public class BubbleEffectsImpl {

    /**
     * A white bubble colour is swapped for a fixed light bubble colour and a dark fill colour; any
     * other colour is used for both. The otherDimAdjustable flag becomes the constructor's
     * simpleMode, which centres the bubble, skips the fill and uses a stronger alpha.
     */
    public static BubbleEffectsImpl newInstance(View v, int bubbleColor, boolean addFill, boolean fillRounded,
                                                boolean otherDimAdjustable, boolean immediateClickResponse, int fancyBgResId) {
        int fillColor;
        if (bubbleColor == Color.WHITE) {
            bubbleColor = Color.parseColor("#eeeeee");
            fillColor = Color.parseColor("#111111");
        } else {
            fillColor = bubbleColor;
        }
        return new BubbleEffectsImpl(v, bubbleColor, fillColor, addFill, fillRounded, otherDimAdjustable,
                immediateClickResponse, fancyBgResId);
    }

    private final boolean mFillEnabled;
    private final boolean mFillRounded;
    private final boolean mSimpleMode;
    private final boolean mNoDelay;
    private final int mBgResId;
    private final TimeInterpolator mAnimInterp;
    private final Handler mHandler;
    private final Paint mPaint;
    private final Paint mFillPaint;
    private final PointF mTouchDownPt;
    private final RectF mBounds;
    private final float mFillRoundRad;
    private final float mMaxRad;

    /**
     * Set 100 ms after ACTION_DOWN and cleared on up, cancel or moving out of bounds; gates the
     * held fill in onDrawHelper.
     */
    private boolean mHeldDown;
    private float mAnimRad;
    private long mAnimDur;
    /**
     * System time of the last release inside the bounds; 0 means no release animation is running,
     * and onDrawHelper resets it to 0 once mAnimDur has passed.
     */
    private long mTouchDownTimeMs;
    /**
     * Time of the last accepted delayed click; because it starts at 0, the first click always
     * passes.
     */
    private long mLastClickTimeMs;


    private BubbleEffectsImpl(View v, int bubbleColor, int fillColor, boolean addFill, boolean fillRounded,
                              boolean simpleMode, boolean immediateClickResponse, int fancyBgResId) {
        mHeldDown = false;
        mHandler = new Handler(Looper.getMainLooper());
        mFillEnabled = addFill;
        mFillRounded = fillRounded;
        mSimpleMode = simpleMode;
        mNoDelay = immediateClickResponse;
        mPaint = new Paint();
        mPaint.setColor(bubbleColor);
        mFillPaint = new Paint();
        mFillPaint.setColor(fillColor);
        mBounds = new RectF();
        mTouchDownPt = new PointF();
        mAnimInterp = AnimUtil.getOvershootInterp();
        mFillRoundRad = ViewUtil.dpToPx(8);
        mMaxRad = ViewUtil.dpToPx(64);
        mBgResId = fancyBgResId;
        mTouchDownTimeMs = 0;
        mAnimDur = 400;
        // Runs last so a state-list background on the view is replaced by its current state
        // drawable once the posted work runs.
        setBackgroundHelper(v);
    }

    /**
     * Delays the wrapped click listener so the bubble animation can play first, and ignores clicks that
     * arrive too soon after the previous one.
     */
    private class DelayedOnClickListener implements View.OnClickListener {

        final long delay;
        final View.OnClickListener listener;

        public DelayedOnClickListener(long _delay, View.OnClickListener _listener) {
            delay = _delay;
            listener = _listener;
        }

        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }
            // A click is accepted only if more than mAnimDur + delay + 10 ms have passed since the
            // last accepted one; with the 420 ms delay from setOnClickListenerHelper that is 400 +
            // 430 = 830 ms, and a tap inside that window is dropped entirely.
            long now = System.currentTimeMillis();
            long lastClickDelta = now - mLastClickTimeMs;
            if (lastClickDelta > mAnimDur + (delay + 10)) {
                mLastClickTimeMs = now;
                // The posted runnable holds the view weakly, so the callback is skipped if the
                // view is collected before the delay ends.
                final WeakReference<View> vRef = new WeakReference<>(v);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View v = vRef.get();
                        if (v != null && listener != null) {
                            listener.onClick(v);
                        }
                    }
                }, delay);
            }
        }
    }

    /**
     * A disabled view draws no effect; a release animation in progress resumes only if the view is
     * enabled again before mAnimDur runs out.
     */
    public void onDrawHelper(View v, Canvas canvas) {
        if (!v.isEnabled()) {
            return;
        }

        // While held, the whole bounds are painted at alpha 50 on every draw, with an 8 dp corner
        // radius when rounding is requested.
        if (mHeldDown && mFillEnabled && !mSimpleMode) {
            mPaint.setAlpha(50);
            mFillPaint.setAlpha(50);
            if (mFillRounded) {
                canvas.drawRoundRect(mBounds, mFillRoundRad, mFillRoundRad, mFillPaint);
            } else {
                canvas.drawRect(mBounds, mFillPaint);
            }
        }

        // Process the pressUp after it was pressed and for the duration of the animation.
        if (mTouchDownTimeMs != 0) {
            long timeElapsedMs = System.currentTimeMillis() - mTouchDownTimeMs;
            // If the animation has reached its duration, then stop animating.
            if (timeElapsedMs < mAnimDur) {
                // Only draw inside the bounds of the View.
                canvas.clipRect(mBounds);
                // fraction runs from 0 to 1 over mAnimDur and fades both paints linearly; at 200
                // ms of 400, fraction is 0.5 and alpha is 25, or 37 in simple mode (75 × 0.5
                // truncated).
                final float fraction = (float) timeElapsedMs / mAnimDur;
                mPaint.setAlpha((int) ((mSimpleMode ? 75 : 50) * (1 - fraction)));
                mFillPaint.setAlpha((int) ((mSimpleMode ? 75 : 50) * (1 - fraction)));
                if (mFillEnabled && !mSimpleMode) {
                    if (mFillRounded) {
                        canvas.drawRoundRect(mBounds, mFillRoundRad, mFillRoundRad, mFillPaint);
                    } else {
                        canvas.drawRect(mBounds, mFillPaint);
                    }
                }
                // The outer circle follows the overshoot interpolator, so its radius can briefly
                // exceed mAnimRad before it settles; the inner circle grows linearly to two thirds
                // of mAnimRad.
                float animRad = mAnimInterp.getInterpolation(fraction) * mAnimRad;
                canvas.drawCircle(
                        mSimpleMode ? mBounds.centerX() : mTouchDownPt.x,
                        mSimpleMode ? mBounds.centerY() : mTouchDownPt.y,
                        animRad,
                        mPaint);
                canvas.drawCircle(
                        mSimpleMode ? mBounds.centerX() : mTouchDownPt.x,
                        mSimpleMode ? mBounds.centerY() : mTouchDownPt.y,
                        fraction * mAnimRad * 0.666666f,
                        mPaint);
                // Requesting another frame here drives the animation; the loop ends when a draw
                // finds the elapsed time at or past mAnimDur and clears mTouchDownTimeMs.
                v.invalidate();
            } else {
                mTouchDownTimeMs = 0;
            }
        }
    }

    /**
     * Bounds are in view-local coordinates and stay empty until the first size change, so until
     * then no point is inside them and releases start no animation.
     */
    public void onSizeChangedHelper(int w, int h, int oldw, int oldh) {
        mBounds.set(0, 0, w, h);
    }

    public void onTouchEventHelper(View v, MotionEvent event) {
        if (v.isClickable() && v.isEnabled() && event.getAction() == MotionEvent.ACTION_DOWN) {
            // This handler is best-effort only and used for visual stuff, so we only need to keep a weak reference.
            final WeakReference<View> vRef = new WeakReference<>(v);
            // Stop the previous one and start a new one so that if they keep pressing, the effect stays latched on.
            mHandler.removeCallbacksAndMessages(null);
            // The held fill appears only after 100 ms; a tap released sooner cancels this runnable
            // in the up branch and shows just the release animation.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View v = vRef.get();
                    if (v != null) {
                        mHeldDown = true;
                        try {
                            v.invalidate();
                        } catch (Exception e) {
                            // The view may no longer be on screen, so just ignore it.
                        }
                    }
                }
            }, 100);
        }
        boolean movedOutOfBounds = false;
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Raw screen coordinates minus the view's on-screen position give a view-local point
            // that can be compared with mBounds; the same point later centres the release
            // animation.
            int[] vLoc = new int[2];
            v.getLocationOnScreen(vLoc);
            mTouchDownPt.set(event.getRawX() - vLoc[0], event.getRawY() - vLoc[1]);
            if (!mBounds.contains(mTouchDownPt.x, mTouchDownPt.y)) {
                movedOutOfBounds = true;
            }
        }
        // Leaving the bounds, lifting or cancelling drops the held fill and any pending 100 ms
        // runnable; an up outside the bounds therefore shows nothing at all.
        if (movedOutOfBounds || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mHandler.removeCallbacksAndMessages(null);
            mHeldDown = false;
            v.invalidate();
        }

        // Start processing the pressUp event only if it occurs inside bounds.
        if (v.isClickable() && event.getAction() == MotionEvent.ACTION_UP) {
            int[] vLoc = new int[2];
            v.getLocationOnScreen(vLoc);
            mTouchDownPt.set(event.getRawX() - vLoc[0], event.getRawY() - vLoc[1]);
            if (mBounds.contains(mTouchDownPt.x, mTouchDownPt.y)) {
                mTouchDownTimeMs = System.currentTimeMillis();
                // Simple mode uses 40% of the shorter side; otherwise 75% of the shorter side,
                // capped at 64 dp. For a 200×100 px view that gives 40 px in simple mode, or
                // min(64 dp, 75 px) otherwise.
                mAnimRad = mSimpleMode ? Math.min(mBounds.width(), mBounds.height()) * 0.4f :
                        Math.min(mMaxRad, 0.75f * Math.min(mBounds.width(), mBounds.height()));
                v.invalidate();
            }
        }
    }

    public void setBackgroundHelper(final View v) {
        // Replaces a state-list background with its current state drawable.
        v.post(new Runnable() {
            @Override
            public void run() {
                // Posted, so it runs after the current call returns; the state list is dropped,
                // leaving only the drawable that was current at that moment.
                Drawable bg = v.getBackground();
                if (bg instanceof StateListDrawable) {
                    bg = bg.getCurrent();
                    if (bg instanceof ColorDrawable) {
                        v.setBackgroundColor(((ColorDrawable) bg).getColor());
                    } else {
                        // Setting a drawable background can replace the view's padding with the
                        // drawable's own padding, so the old padding is saved and restored.
                        int padLeft = v.getPaddingLeft();
                        int padTop = v.getPaddingTop();
                        int padRight = v.getPaddingRight();
                        int padBottom = v.getPaddingBottom();
                        ViewUtil.setBackground(v, bg);
                        v.setPadding(padLeft, padTop, padRight, padBottom);
                    }
                }
            }
        });
    }

    public void setEnabledHelper(View v) {
        if (mBgResId != 0) {
            v.setBackgroundResource(mBgResId);
        }
    }

    public View.OnClickListener setOnClickListenerHelper(View v, View.OnClickListener l) {
        if (mNoDelay) {
            return l;
        }
        // With immediate response the listener is returned unchanged; otherwise null stays null
        // and any other listener is wrapped with a delay of mAnimDur + 20 = 420 ms.
        return l == null ? null : new DelayedOnClickListener(mAnimDur + 20, l);
    }
}
