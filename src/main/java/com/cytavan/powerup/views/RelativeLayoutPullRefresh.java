/*
 * A RelativeLayout that runs a PullRefreshImpl on itself, passing its draw, size and touch
 * callbacks to the helper. It can also pause the helper and resume it later.
 */
package com.cytavan.powerup.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class RelativeLayoutPullRefresh extends RelativeLayout {

    private PullRefreshImpl mPausedPullRefresh;
    private PullRefreshImpl mPullRefresh;

    public RelativeLayoutPullRefresh(Context context) {
        super(context);
        init(context, null);
    }
    public RelativeLayoutPullRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    public RelativeLayoutPullRefresh(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor no helper is created, so every forwarding method below does
        // nothing.
        if (this.isInEditMode()) {
            return;
        }

        mPullRefresh = new PullRefreshImpl(this);
        // ViewGroups skip onDraw by default, and without this call the pull band would never be
        // painted.
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mPullRefresh != null) {
            mPullRefresh.onDrawHelper(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children receive events until a pull begins, after which this layout takes over the rest
        // of the gesture.
        return mPullRefresh != null && mPullRefresh.onTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mPullRefresh != null) {
            mPullRefresh.onSizeChangedHelper(w, h, oldw, oldh);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev){
        return mPullRefresh != null && mPullRefresh.onTouchEvent(ev);
    }

    public void registerSpinner(View spinner) {
        if (mPullRefresh != null) {
            mPullRefresh.registerSpinner(spinner);
        }
    }

    public void setPullRefreshListener(PullRefreshImpl.Listener listener) {
        if (mPullRefresh != null) {
            mPullRefresh.setListener(listener);
        }
    }

    /**
     * Parks the helper in mPausedPullRefresh and brings it back on the next call. While paused,
     * calls to registerSpinner and setPullRefreshListener are lost, and size changes are not
     * passed on, so mBounds keeps the old size.
     */
    public void togglePausePullRefresh() {
        if (mPullRefresh != null) {
            mPausedPullRefresh = mPullRefresh;
            mPullRefresh = null;
        } else {
            mPullRefresh = mPausedPullRefresh;
            mPausedPullRefresh = null;
        }
    }
}
