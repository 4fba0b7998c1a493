/*
 * Draws touch feedback for a View that forwards its touch, draw, size and click-listener calls to
 * these helpers. A press shows a faint fill after 100 ms. A release inside the view starts a 400
 * ms animation of two circles, which onDrawHelper advances by invalidating the view on each frame.
 * Click listeners can be wrapped so they run only after the animation has played, and repeat
 * clicks inside that window are dropped. All of this state lives in one instance and is changed
 * through the view and a main-looper Handler.
 */
package com.cytavan.powerup;

import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.cytavan.powerup.utils.AnimUtil;

import java.lang.ref.WeakReference;

public class BubbleEffectsImpl
{
    private static final int MIN_SDK_VERSION = 0;

    /**
     * Used only for the delayed held-down runnable, so clearing all of its callbacks cancels just
     * that.
     */
    private final Handler mHandler;

    private boolean mHeldDown = false;
    private final Paint mPaint;
    private final RectF mBounds;
    private final PointF mTouchDownPt;
    private final TimeInterpolator mAnimInterp;
    private final boolean mFillEnabled;
    private final boolean mFillRounded;
    private final float mFillRoundRad;
    private final boolean mSimpleMode;
    private final boolean mNoDelay;
    private final float mMaxRad;
    private final int mBgResId;

    /**
     * Zero means no release animation is running; onDrawHelper resets it once the animation ends.
     */
    private long mTouchDownTimeMs;
    private long mAnimDur;
    /**
     * Shared by every DelayedOnClickListener this instance creates, so they throttle together.
     */
    private long mLastClickTimeMs;
    private float mAnimRad;

    public static BubbleEffectsImpl newInstance(
        View v, int color, boolean fillEnabled,
        boolean fillRounded, boolean simpleMode,
        boolean noDelay, int bgResId)
    {
        // SDK_INT is never below 0, so this check always passes and an instance is always
        // returned.
        return ( Build.VERSION.SDK_INT >= MIN_SDK_VERSION ) ?
            new BubbleEffectsImpl(v, color, fillEnabled,
                fillRounded, simpleMode, noDelay, bgResId) : null;
    }

    private BubbleEffectsImpl(View v, int color, boolean fillEnabled, boolean fillRounded, boolean simpleMode, boolean noDelay, int bgResId)
    {
        mHandler = new Handler(Looper.getMainLooper());
        mFillEnabled = fillEnabled;
        mFillRounded = fillRounded;
        mSimpleMode = simpleMode;
        mNoDelay = noDelay;
        mPaint = new Paint();
        mPaint.setColor(color);
        mBounds = new RectF();
        mTouchDownPt = new PointF();
        mAnimInterp = AnimUtil.getOvershootInterp();
        mFillRoundRad = App.dpToPx(8);
        mMaxRad = App.dpToPx(64);
        mBgResId = bgResId;
        mTouchDownTimeMs = 0;
        // mAnimDur also sets the click delay (mAnimDur + 20) and the click throttle window, so
        // changing it shifts both.
        mAnimDur = 400; // milliseconds

        setBackgroundHelper(v);
    }

    /**
     * Reapplies the background resource given at construction; a zero id leaves the background as
     * it is.
     */
    public void setEnabledHelper(View v)
    {
        if (mBgResId != 0)
            v.setBackgroundResource(mBgResId);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setBackgroundHelper(final View v)
    {
        // Runs later on the UI thread and swaps a state-list background for whatever drawable is
        // current at that moment, so the background stops changing with press state.
        v.post(new Runnable() {
            @Override
            public void run() {
                // Replace a StateListDrawable background with its current state drawable.
                Drawable bg = v.getBackground();
                if (bg instanceof StateListDrawable) {
                    Drawable curDb = ((StateListDrawable) bg).getCurrent();

                    // If it's a ColorDrawable, just go ahead and set the background color.
                    if (curDb instanceof ColorDrawable) {
                        v.setBackgroundColor(
                                ((ColorDrawable) curDb).getColor());
                    } else if (curDb != null) {
                        // Get the insets
                        int padL = v.getPaddingLeft();
                        int padT = v.getPaddingTop();
                        int padR = v.getPaddingRight();
                        int padB = v.getPaddingBottom();

                        // Set the new background & replace the old insets
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            v.setBackground(curDb);
                        else
                            v.setBackgroundDrawable(curDb);

                        // Setting a background can replace the view's padding with the drawable's,
                        // so the saved padding is restored.
                        v.setPadding(padL, padT, padR, padB);
                    }
                }
            }}
        );
    }

    public View.OnClickListener setOnClickListenerHelper(final View v, View.OnClickListener l)
    {
        // With noDelay the listener is returned as given; otherwise a non-null listener is wrapped
        // to fire 420 ms after the click, using the default duration.
        return mNoDelay ? l : ((l == null) ? null : new DelayedOnClickListener(mAnimDur + 20, l));
    }

    public void onSizeChangedHelper(int w, int h, int oldw, int oldh)
    {
        // Bounds start at the origin, so touch points are converted to view-local coordinates
        // before testing; until this is first called the bounds are empty and every contains test
        // fails.
        mBounds.set(0, 0, w, h);
    }

    public void onTouchEventHelper(final View v, MotionEvent event)
    {
        if (v.isClickable() && v.isEnabled() && ( event.getAction() == MotionEvent.ACTION_DOWN )) {
            // NOTE A - Show the held-down highlight after a short delay.
            final WeakReference<View> vRef = new WeakReference<View>(v);
            // Removing pending runnables first leaves only the latest press's highlight scheduled.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final View v = vRef.get();
                    if (v != null) {
                        mHeldDown = true;
                        try {
                            v.invalidate();
                        } catch (Exception e) {
                        }
                    }
                }}, 100);
        }

        boolean shouldCancel = false;

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Cancel when the pointer moves outside the view's bounds.
            int[] loc = new int[2];
            v.getLocationOnScreen(loc);
            // Raw screen coordinates minus the view's screen position give a point local to the
            // view, which can be tested against mBounds.
            mTouchDownPt.set(event.getRawX() - loc[0], event.getRawY() - loc[1]);

            if (!mBounds.contains(mTouchDownPt.x, mTouchDownPt.y))
                shouldCancel = true;
        }

        // Abort visual update
        if (shouldCancel ||
            (event.getAction() == MotionEvent.ACTION_UP) ||
            (event.getAction() == MotionEvent.ACTION_CANCEL))
        {
            // NOTE - See note A for purpose.
            mHandler.removeCallbacksAndMessages(null);
            // Clearing the handler stops a highlight that has not appeared yet, and resetting
            // mHeldDown hides one that already has.
            mHeldDown = false;
            v.invalidate();
        }

        // Visual update
        if (v.isClickable() &&
            (event.getAction() == MotionEvent.ACTION_UP))
        {
            int[] loc = new int[2];
            v.getLocationOnScreen(loc);
            mTouchDownPt.set(event.getRawX() - loc[0], event.getRawY() - loc[1]);

            // Within bounds on release, make this count as a click.
            if (mBounds.contains(mTouchDownPt.x, mTouchDownPt.y))
            {
                // Setting the start time lets onDrawHelper run the release animation. For a 200 by
                // 100 px view the radius below comes to 40 px in simple mode, and otherwise to 75
                // px unless mMaxRad is smaller.
                mTouchDownTimeMs = System.currentTimeMillis();

                // Radius scales with the smaller side of the view.
                mAnimRad = mSimpleMode ? (0.4f * Math.min(mBounds.width(), mBounds.height())) :
                    Math.min(mMaxRad, 0.75f * Math.min(mBounds.width(), mBounds.height()));
                v.invalidate();
            }
        }
    }
    
    public void onDrawHelper(final View v, Canvas canvas)
    {
        // Held-down highlight fill.
        if (mHeldDown && mFillEnabled && !mSimpleMode) {
            // The paint's alpha is set afresh on every draw, so the held highlight always uses 50.
            mPaint.setAlpha(50);
            if (mFillRounded)
                canvas.drawRoundRect(mBounds, mFillRoundRad, mFillRoundRad, mPaint);
            else
                canvas.drawRect(mBounds, mPaint);
        }

        // Release animation.
        if (mTouchDownTimeMs != 0) {
            final long timeSinceTouch = (System.currentTimeMillis() - mTouchDownTimeMs);

            // Once mAnimDur has passed, this block is skipped and the start time is cleared below.
            if (timeSinceTouch < mAnimDur) {
                // Clip to our bounds.
                canvas.clipRect(mBounds);

                // Fraction of the animation that has elapsed.
                float pct = timeSinceTouch / (float)mAnimDur;

                // Fade the alpha out by default
                mPaint.setAlpha((int)((mSimpleMode ? 75.0f : 50.0f) * (1 - pct)));

                // Alpha fades linearly: at pct 0.5 it is 37 in simple mode or 25 otherwise, and it
                // reaches 0 at the end.
                if (mFillEnabled && !mSimpleMode) {
                    if (mFillRounded)
                        canvas.drawRoundRect(mBounds, mFillRoundRad, mFillRoundRad, mPaint);
                    else
                        canvas.drawRect(mBounds, mPaint);
                }

                // Outer circle follows the interpolator.
                canvas.drawCircle(
                    mSimpleMode ? mBounds.centerX() : mTouchDownPt.x,
                    mSimpleMode ? mBounds.centerY() : mTouchDownPt.y,
                    mAnimInterp.getInterpolation(pct) * mAnimRad, mPaint);

                // Inner circle grows linearly.
                canvas.drawCircle(
                    mSimpleMode ? mBounds.centerX() : mTouchDownPt.x,
                    mSimpleMode ? mBounds.centerY() : mTouchDownPt.y,
                    mAnimRad * pct * 0.666666f, mPaint);
                // At pct 0.5 the inner circle's radius is one third of mAnimRad, growing to two
                // thirds at the end.
                v.invalidate();
                // Keep redrawing until the animation ends.
                return ;
            }
        }

        // Next attempt to draw will not process animation. Prevents redundant draw().
        mTouchDownTimeMs = 0;
    }

    /**
     * An inner class, so it reads the outer mLastClickTimeMs and mAnimDur; with the default 420 ms
     * delay, clicks within 830 ms of the last accepted one are ignored.
     */
    private class DelayedOnClickListener implements View.OnClickListener
    {
        final long delay;
        final View.OnClickListener listener;

        public DelayedOnClickListener(long delay, View.OnClickListener listener) { this.delay = delay; this.listener = listener; }

        @Override
        public void onClick(View v)
        {
            if (v != null) {
                long curTimeMs = System.currentTimeMillis();

                if (curTimeMs - mLastClickTimeMs > (mAnimDur + (delay + 10))) {
                    mLastClickTimeMs = curTimeMs;

                    // A weak reference lets the view be collected during the delay, in which case
                    // the wrapped listener is skipped.
                    final WeakReference<View> vRef = new WeakReference<View>(v);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View v = vRef.get();
                            if (v != null)
                                listener.onClick(v);
                        }}, delay);
                }
            }
        }
    }
}
