/*
 * Draws a colored bar along the top or bottom edge of a horizontal row of tab views. The bar sits
 * under the selected tab, or between it and the next tab while a page scroll is in progress.
 * onViewPagerPageChanged stores the position and offset, and dispatchDraw reads them to place and
 * color the bar. The color comes from a custom colorizer if one is set, or else from a default
 * colorizer seeded with the theme's accent color. setSelectedIndicatorColors replaces the default
 * colors and drops the custom colorizer.
 */
package com.cytavan.powerup.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.cytavan.powerup.R;

class SlidingTabStrip extends LinearLayout {

    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 2;

    private final int mSelectedIndicatorThickness;
    private final Paint mSelectedIndicatorPaint;
    private final SimpleTabColorizer mDefaultTabColorizer;

    private int mSelectedPosition;
    private float mSelectionOffset;
    private SlidingTabLayout.TabColorizer mCustomTabColorizer;
    private int indicatorPadding = 0;
    private boolean drawIndicator = true;
    private boolean drawOnBottom;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups set the will-not-draw flag by default; clearing it lets this view take part
        // in drawing even with no background.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        // With resolveRefs true, a color reference is followed, so outValue.data holds the accent
        // color itself.
        context.getTheme().resolveAttribute(R.attr.colorAccent, outValue, true);
        final int themeForegroundColor = outValue.data;

        mDefaultTabColorizer = new SimpleTabColorizer();
        mDefaultTabColorizer.setIndicatorColors(themeForegroundColor);

        // Converts dips to pixels and truncates; at density 3 the bar is 6 px thick.
        mSelectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        mSelectedIndicatorPaint = new Paint();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first so the bar is painted on top of them.
        super.dispatchDraw(canvas);

        if (!drawIndicator)
            return;

        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tc = mCustomTabColorizer != null
                ? mCustomTabColorizer
                : mDefaultTabColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            // mSelectedPosition is the left page of the current scroll, as last passed to
            // onViewPagerPageChanged.
            View selectedTitle = getChildAt(mSelectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tc.getIndicatorColor(mSelectedPosition);

            // Interpolation happens only while scrolling toward a next tab that exists; on the
            // last tab the bar stays put.
            if (mSelectionOffset > 0f && mSelectedPosition < (getChildCount() - 1)) {
                int nextColor = tc.getIndicatorColor(mSelectedPosition + 1);
                if (color != nextColor) {
                    // blendColors is given the next color first, so an offset of 0 keeps the
                    // current color and an offset near 1 reaches the next one.
                    color = blendColors(nextColor, color, mSelectionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(mSelectedPosition + 1);
                // Linear interpolation of each edge. With offset 0.25, a current tab at 0–100 and
                // a next tab at 100–220, left = 25 + 0 = 25 and right = 55 + 75 = 130.
                left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);
            }

            mSelectedIndicatorPaint.setColor(color);

            if (drawOnBottom) {
                // The bar fills the last mSelectedIndicatorThickness pixels of the canvas height,
                // inset by indicatorPadding at both ends.
                canvas.drawRect(left + indicatorPadding, canvas.getHeight() - mSelectedIndicatorThickness, right - indicatorPadding,
                        canvas.getHeight(), mSelectedIndicatorPaint);
            } else {
                canvas.drawRect(left + indicatorPadding, 0, right - indicatorPadding, mSelectedIndicatorThickness, mSelectedIndicatorPaint);
            }
        }
    }

    /**
     * Set the alpha value of the {@code color} to be the given {@code alpha} value.
     */
    private static int setColorAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
     *              0.0 will return {@code color2}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // Blends each channel on its own. For red 200 and 100 at ratio 0.25: 50 + 75 = 125. Alpha
        // is not blended; Color.rgb returns an opaque color.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        mSelectedPosition = position;
        mSelectionOffset = positionOffset;
        // Requests a redraw so dispatchDraw moves the bar.
        invalidate();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        mCustomTabColorizer = customTabColorizer;
        invalidate();
    }

    void setDrawIndicator(boolean drawIndicator) {
        this.drawIndicator = drawIndicator;
        // Only enabling requests a redraw. After disabling, the bar stays on screen until
        // something else redraws the view.
        if (drawIndicator)
            invalidate();
    }

    void setDrawIndicatorOnBottom(boolean drawOnBottom) {
        // Does not request a redraw; the new edge is used on the next draw.
        this.drawOnBottom = drawOnBottom;
    }

    void setIndicatorPadding(int padding) {
        // Does not request a redraw; the inset is used on the next draw.
        this.indicatorPadding = padding;
    }

    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        mCustomTabColorizer = null;
        mDefaultTabColorizer.setIndicatorColors(colors);
        invalidate();
    }

    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {

        private int[] mIndicatorColors;

        @Override
        public final int getIndicatorColor(int position) {
            // Cycles through the colors by position; with 3 colors, position 4 uses index 1.
            return mIndicatorColors[position % mIndicatorColors.length];
        }

        void setIndicatorColors(int... colors) {
            // Stores the array reference as passed, not a copy.
            mIndicatorColors = colors;
        }
    }
}
