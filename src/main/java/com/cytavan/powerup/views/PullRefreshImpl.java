/*
 * Pull-to-refresh for a host view: touch events drag the host down through its translationY,
 * onDrawHelper paints a dark band and a white rounded shape in the strip this uncovers, and
 * release animates the host back to zero with an overshoot. onSizeChangedHelper must run before
 * drawing so mBounds holds the host size. onTouchEvent moves through press, pull and release, and
 * the listener is called from the animation's end only if the release went far enough. The host,
 * spinner and listener are held weakly, and each use skips work once a reference has been cleared.
 */
package com.cytavan.powerup.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;

import android.support.v7.widget.RecyclerView;

import com.cytavan.utilities.utils.AnimUtil;
import com.cytavan.utilities.utils.ViewUtil;

import java.lang.ref.WeakReference;

public class PullRefreshImpl {
    public interface Listener  {
        void onRefreshTriggered();
    }

    private final Rect mBounds = new Rect();
    private final Rect mClip = new Rect();
    private boolean mIsAnimating;
    private boolean mIsPulling;
    private final Rect mRefreshRect = new Rect();
    private final RectF mStretchRect = new RectF();

    private final Paint mPaint;
    /**
     * Largest drag in pixels, and the divisor that turns translation into the 0..1 progress used
     * for drawing.
     */
    private final int mMaxPull;
    private final TimeInterpolator mInterp;
    private final int mStretchPadding;
    private final int mStretchFinWidth;
    /**
     * Downward finger travel past the press point needed before a move counts as a pull.
     */
    private final int mPullThreshold;
    private final Paint mStretchPaint;

    private float mPullStartY;

    /**
     * Set on release and read and cleared only in onAnimationEnd, so the listener fires after the
     * host has settled.
     */
    private boolean mShouldFireAfterAnim;
    private boolean mTouchDown;
    private WeakReference<View> mHostRef = new WeakReference<View>(null);
    private WeakReference<View> mSpinnerRef = new WeakReference<View>(null);

    private WeakReference<Listener> mListenerRef = new WeakReference<Listener>(null);


    public PullRefreshImpl(View host) {
        this.mHostRef = new WeakReference<View>(host);

        this.mInterp = AnimUtil.getDecelCubicInterp();
        this.mMaxPull = ViewUtil.dpToPx(80);
        this.mStretchPadding = ViewUtil.dpToPx(8);
        this.mStretchFinWidth = ViewUtil.dpToPx(10);
        this.mPullThreshold = ViewUtil.dpToPx(6);

        this.mPaint = new Paint();
        this.mPaint.setColor(0xFF000000);
        this.mPaint.setAlpha(0);

        this.mStretchPaint = new Paint();
        this.mStretchPaint.setColor(0xFFFFFFFF);
    }

    private boolean hasScrolledChild() {
        return hasScrolledChild(mHostRef.get());
    }

    private void invalidateParent() {
        View host = mHostRef.get();
        if (host == null) {
            return;
        }

        final ViewParent parent = host.getParent();
        if (parent instanceof View) {
            ((View) parent).invalidate();
        }
        host.invalidate();
    }

    private final AnimatorListenerAdapter mAnimListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator anim) {
            // Hides the dark band again and calls the listener at most once, and only when the
            // release crossed the trigger fraction.
            mIsAnimating = false;
            mPaint.setAlpha(0);
            invalidateParent();
            if (mShouldFireAfterAnim) {
                mShouldFireAfterAnim = false;

                Listener listener = mListenerRef.get();
                if (listener != null) {
                    listener.onRefreshTriggered();
                }
            }
        }
    };

    public void onDrawHelper(final Canvas canvas) {
        final View host = mHostRef.get();
        if (host == null) {
            return;
        }

        final int tt = Math.round(host.getTranslationY());

        canvas.getClipBounds(mClip);
        // Raises the clip top by tt from just below the top padding, in the host's local
        // coordinates, so the uncovered strip can be painted; e.g. paddingTop 0 and tt 50 give a
        // clip that starts at -50.
        mClip.set(mBounds.left, mBounds.top + host.getPaddingTop() - tt, mBounds.right, mBounds.bottom);
        canvas.clipRect(mClip);

        mRefreshRect.set(mBounds.left, mClip.top, mBounds.right, mClip.top + tt + 1);
        canvas.drawRect(mRefreshRect, mPaint);

        final float p = tt / (float) mMaxPull;
        final float cx = mBounds.width() / 2f;
        // Gives a centred shape mStretchFinWidth * (3 - 2p) wide: 30dp at rest, narrowing to 10dp
        // at full pull.
        final float dx = (1f * (cx - mStretchFinWidth / 2f) * 1f) - (mStretchFinWidth * (1f - p));
        // Opacity goes from 0 at rest to 150 of 255 at full pull.
        mStretchPaint.setAlpha((int) (p * 150));
        mStretchRect.set(mBounds.left + dx, mClip.top + mStretchPadding, mBounds.right - dx, mClip.top + tt - mStretchPadding);
        // The vertical corner radius falls from half the height at rest to a tenth of it at full
        // pull.
        canvas.drawRoundRect(mStretchRect, mStretchRect.width() * 0.5f, mStretchRect.height() * (0.1f + ((1f - p) * 0.4f)), mStretchPaint);

        // While the return animation runs, each frame asks for the next so the drawing follows the
        // shrinking translation.
        if (mIsAnimating) {
            invalidateParent();
        }
    }

    public void onSizeChangedHelper(int w, int h, int oldw, int oldh) {
        mBounds.set(0, 0, w, h);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        final View host = mHostRef.get();
        if (host == null) {
            return false;
        }

        // Every event, ACTION_DOWN included, is ignored until the return animation ends.
        if (mIsAnimating) {
            return false;
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mPullStartY = ev.getRawY();
            mTouchDown = true;
        }

        if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
            mTouchDown = false;
        }

        // A pull starts only while no descendant is scrolled, and it lasts until ACTION_UP or
        // ACTION_CANCEL even if a list scrolls later.
        if (mTouchDown && ev.getAction() == MotionEvent.ACTION_MOVE && ev.getRawY() > mPullStartY + mPullThreshold) {
            if (!hasScrolledChild()) {
                mIsPulling = true;
            }
        }

        if (mIsPulling && ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Travel is damped to 28% and clamped to 0..mMaxPull; e.g. 200dp of finger travel
            // gives 56dp, a fraction of 0.7 before the decelerating interpolator.
            float scaledDiff = (float) Math.max(0f, Math.min(mMaxPull, (ev.getRawY() - mPullStartY) * 0.28f));
            float p = mInterp.getInterpolation(scaledDiff / (float) mMaxPull);
            float ty = mMaxPull * p;

            View spinner = mSpinnerRef.get();
            if (spinner != null) {
                AnimUtil.ROTATION_PROPERTY.set(spinner, -p * 270f);
            }

            host.setTranslationY(ty);
            mPaint.setAlpha(Math.round(p * 35f));
            invalidateParent();
        }

        if (mIsPulling && (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP)) {
            mIsPulling = false;

            View spinner = mSpinnerRef.get();
            if (spinner != null) {
                // even out the rotation.
                float r = spinner.getRotation();
                // Brings a negative angle into 0..360 so the spin to 360 goes forwards; e.g. -189
                // becomes 171.
                while (r < 0) {
                    r += 360f;
                }
                spinner.setRotation(r);
                AnimUtil.rotateTo(spinner, spinner.getRotation(), 360f, null, null, true);
            }
            // The trigger uses the linear fraction: 0.35 of 80dp is 28dp after damping, about
            // 100dp of raw finger travel.
            float p = Math.max(0f, Math.min(mMaxPull, (ev.getRawY() - mPullStartY) * 0.28f)) / mMaxPull;
            mShouldFireAfterAnim = p >= 0.35f;

            mIsAnimating = true;
            Animator anim = AnimUtil.translateY(host, host.getTranslationY(), 0, null, null, AnimUtil.getOvershootInterp(), true);
            anim.addListener(mAnimListener);

            invalidateParent();
        }

        // True only during a pull, which lets the host's intercept take the gesture from its
        // children.
        return mIsPulling;
    }

    public void registerSpinner(View spinner) {
        mSpinnerRef = new WeakReference<View>(spinner);
    }

    public void setListener(Listener listener) {
        mListenerRef = new WeakReference<Listener>(listener);
    }

    /**
     * True if the host or any descendant is scrolled away from its top. A ListView counts as
     * scrolled when its first visible item is not the first item or sits above the top padding, a
     * RecyclerView by its scroll offset, and other views by scrollY.
     */
    private static boolean hasScrolledChild(View host) {
        if (host == null) {
            return false;
        }

        if (host instanceof ListView) {
            ListView lv = (ListView) host;
            if (lv.getChildCount() > 0 && (lv.getFirstVisiblePosition() > 0 || lv.getChildAt(0).getTop() < lv.getPaddingTop())) {
                return true;
            }
        } else if (host instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) host;
            if (rv.getChildCount() > 0 && rv.computeVerticalScrollOffset() != 0) {
                return true;
            }
        } else if (host.getScrollY() != 0) {
            return true;
        }

        // Checks descendants depth-first, so any scrolled view in the subtree blocks a pull.
        if (host instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) host;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (hasScrolledChild(vg.getChildAt(i))) {
                    return true;
                }
            }
        }

        return false;
    }

}
