/*
 * Sets the info view pager's height to fit every product video stacked in one column. It reposts
 * itself on the main looper until the videos view exists, and stops if the fragment's view is
 * gone.
 */
package com.cytavan.powerup;

import android.os.Handler;
import android.os.Looper;

class VideosHeightRunnable implements Runnable {
    final ProductFragment.ProductInfoPagerAdapter pagerAdapter;

    VideosHeightRunnable(ProductFragment.ProductInfoPagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    @Override
    public void run() {
        if (pagerAdapter.mProductFragment == null || !pagerAdapter.mProductFragment.viewCreated())
            return;
        if (pagerAdapter.mVideosView == null) { // let view inflate
            new Handler(Looper.getMainLooper()).post(this);
            return;
        }
        // One row per video. If three rows are each 608 px, the height is 1824 plus
        // App.dpToPx(16).
        int numRows = pagerAdapter.mProductFragment.mProductVideos.length;
        // Unlike the image grid, this uses the first child's laid-out height, so that child must
        // already have been measured.
        int viewPagerH = pagerAdapter.mVideosView.getChildAt(0).getHeight() * numRows + App.dpToPx(16);
        pagerAdapter.mProductFragment.mProductInfoViewPager.getLayoutParams().height = viewPagerH;
        pagerAdapter.mProductFragment.mProductInfoViewPager.requestLayout();
    }
}
