package com.cytavan.powerup.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.cytavan.powerup.HorizontalScrollViewCustomOverscrollColor;
import com.cytavan.powerup.R;
import com.cytavan.powerup.TextViewCustomFont;
import com.cytavan.utilities.utils.ViewUtil;

/**
 * A horizontally scrolling row of tabs, one per page of mViewPager, held in mTabStrip. Clicking a
 * tab selects its page, and page scrolling moves the row and the indicator.
 */
public class SlidingTabLayout extends HorizontalScrollViewCustomOverscrollColor {

    private static final int TAB_VIEW_PADDING_DIPS = 16;
    /**
     * This field is static and not final, so setTabTextSize changes it for every instance. Only
     * default tab views created afterwards pick up the change.
     */
    private static int TAB_VIEW_TEXT_SIZE_SP = 16;
    private static final int TITLE_OFFSET_DIPS = 24;
    private int mTabBackgroundId = -1;

    private int mTitleOffset;
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private boolean shouldExpand = false;
    private boolean indicatorOnBottom = false;
    private int indicatorPadding = 0;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private ViewPager.OnPageChangeListener mInternalPageListener;

    private SlidingTabStrip mTabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs){
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingTabLayout);

        shouldExpand = a.getBoolean(2, shouldExpand);
        indicatorOnBottom = a.getBoolean(0, indicatorOnBottom);

        indicatorPadding = a.getDimensionPixelSize(1, indicatorPadding);
        // -1 means no tab background was given, and createDefaultTabView then leaves the
        // background alone.
        mTabBackgroundId = a.getResourceId(3, -1);
        a.recycle();
        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);
        // 24dp in pixels, for example 72px at density 3.
        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        mTabStrip = new SlidingTabStrip(context);
        mTabStrip.setDrawIndicatorOnBottom(indicatorOnBottom);
        // The padding defaults to 0, so this is skipped only when the attribute gives a negative
        // size.
        if(indicatorPadding > -1){
            mTabStrip.setIndicatorPadding(indicatorPadding);
        }

        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Create a default view to be used for tabs. This is called if a custom tab
     * view is not set via {@link #setCustomTabView(int, int)}.
     */
    protected TextView createDefaultTabView(Context context) {

        TextView textView = new TextViewCustomFont(context);
        // Center the text vertically and horizontally
        textView.setGravity(Gravity.CENTER);
        // Set the text size in SP
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);

        // Use `red_normal_darkgrey_selected` for the text color
        textView.setTextColor(ContextCompat.getColorStateList(context, R.color.red_normal_darkgrey_selected));
        if(mTabBackgroundId != -1){
            textView.setBackgroundResource(mTabBackgroundId);
        }
        textView.setAllCaps(true);
        return textView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Now update the scroll position to match the ViewPager's current item
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Set the color used for the tab indicator.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Set the custom {@link TabColorizer} to be used.
     *
     * If you only require simple custmisation then you can use
     * {@link #setSelectedIndicatorColors(int...)} to achieve similar effects
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setDrawIndicator(boolean draw) {
        mTabStrip.setDrawIndicator(draw);
    }

    /**
     * Sets the associated view pager. Note that the assumption here is that the pager content
     * (number of tabs and tab titles) does not change after this call has been made.
     */
    public void setViewPager(ViewPager viewPager) {
        // Clears tabs from any earlier pager. With a null pager the strip stays empty.
        mTabStrip.removeAllViews();

        if (mViewPager != null && mInternalPageListener != null) {
            mViewPager.removeOnPageChangeListener(mInternalPageListener);
        }
        mViewPager = viewPager;
        if (viewPager != null) {
            mInternalPageListener = new InternalViewPagerListener();
            viewPager.addOnPageChangeListener(mInternalPageListener);
            populateTabStrip();
        }
    }

    /**
     * Set the {@link ViewPager.OnPageChangeListener} to be used.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Sets the associated layout resourceId and its text view resourceId. The layout should contain at least a
     * {@link android.widget.TextView} with accessible ID. if not set, a default TabView will be used.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }
    public void setTabTextSize(int size) {
        // Only sizes below 16 are taken. Larger values leave the current size unchanged.
        if (size < 16) {
            TAB_VIEW_TEXT_SIZE_SP = size;
        }
    }

    /**
     * Builds one tab per adapter page. A custom layout is used when set, and its title view comes
     * from mTabViewTextViewId. Failing that, the tab itself is used if it is a TextView, and
     * otherwise no title is set.
     */
    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        final TabClickListener tabClickListener = new TabClickListener();


        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;

            if (mTabViewLayoutId != 0) {
                // If there is a custom tab view layout id set, try and inflate it
                tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);

                tabTitleView = (TextView) tabView.findViewById(mTabViewTextViewId);
            }

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }

            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }

            if (tabTitleView != null) {
                tabTitleView.setText(adapter.getPageTitle(i));
            }
            tabView.setOnClickListener(tabClickListener);

            // Make sure we highlight the currently selected tab
            if(i == mViewPager.getCurrentItem()){
                tabView.setSelected(true);
            }

            // With shouldExpand each tab gets width 0 and weight 1, so the tabs share the strip
            // width equally.
            LinearLayout.LayoutParams params = shouldExpand
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tabView.setLayoutParams(params);

            final int tabPadding = ViewUtil.dpToPx(TAB_VIEW_PADDING_DIPS);
            // Replaces any horizontal padding from a custom layout or background with 0, keeping
            // only the 16dp vertical padding.
            tabView.setPadding(0,tabPadding,0,tabPadding);
            mTabStrip.addView(tabView);
        }
    }

    /**
     * positionOffset is in pixels. Out-of-range indices are ignored, including any call made
     * before the strip is populated.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            // Keep the title offset except when at the very first tab
            if (tabIndex > 0 || positionOffset > 0) {
                // Leaves mTitleOffset pixels before the tab visible. For example, a tab at left
                // 300px with a 72px offset scrolls to 228.
                targetScrollX -= mTitleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 0, so a selection before any scroll-state change jumps straight to its tab.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            mTabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = mTabStrip.getChildAt(position);
            // Converts the page fraction into pixels of the current tab, so the row follows the
            // drag smoothly. For example, halfway (0.5) across a 200px tab scrolls 100px further.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // 0 is the idle scroll state
            if (mScrollState == 0) {
                // During a drag or settle, onPageScrolled already moves the row, so only an idle
                // selection jumps directly.
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }

            // Selected state is refreshed on every selection, whether idle or not.
            updateSelection(position);
        }

        private void updateSelection(int position) {
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                View current = mTabStrip.getChildAt(i);
                current.setSelected(i == position);
            }
        }
    }

    private class TabClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                // Tabs are matched by identity to find the page index. A view that is not in the
                // strip is ignored.
                if (v == mTabStrip.getChildAt(i)) {
                    mViewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }
}
