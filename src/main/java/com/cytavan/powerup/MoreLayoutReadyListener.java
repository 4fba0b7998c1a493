/*
 * Runs after the details page has collapsed again and scrolls the product scroll view back up, so
 * the user is not left below the shortened text.
 */
package com.cytavan.powerup;

import android.view.View;

class MoreLayoutReadyListener implements App.LayoutReadyListener {
    final MoreOnClickListener moreListener;

    MoreLayoutReadyListener(MoreOnClickListener moreListener) {
        this.moreListener = moreListener;
    }

    @Override
    public void onLayoutReady(View view) {
        if (moreListener.pagerAdapter.mProductFragment == null || !moreListener.pagerAdapter.mProductFragment.viewCreated())
            return;
        // One pixel above the point returned by getBuyOverlayAppearY is the scroll target.
        int y = (int) moreListener.pagerAdapter.mProductFragment.getBuyOverlayAppearY() - 1;
        // Values above 99999 are not used. Instead, the target is two App.dpToPx(48) steps above
        // the info pager's top.
        if (y > 99999)
            y = (int) moreListener.pagerAdapter.mProductFragment.mProductInfoViewPager.getY() - App.dpToPx(48) * 2;
        moreListener.pagerAdapter.mProductFragment.mProductScrollView.smoothScrollTo(0, y);
    }
}
