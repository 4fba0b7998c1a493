/*
 * Sets the info view pager's height to fit the whole product image grid, so the grid shows all its
 * rows without scrolling inside the pager. It reposts itself on the main looper until the grid
 * view exists, and stops if the fragment's view is gone.
 */
package com.cytavan.powerup;

import android.os.Handler;
import android.os.Looper;

class ImagesHeightRunnable implements Runnable {
    final ProductFragment.ProductInfoPagerAdapter pagerAdapter;

    ImagesHeightRunnable(ProductFragment.ProductInfoPagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    @Override
    public void run() {
        if (pagerAdapter.mProductFragment == null || !pagerAdapter.mProductFragment.viewCreated())
            return;
        if (pagerAdapter.mImagesGridView == null) { // let view inflate
            new Handler(Looper.getMainLooper()).post(this);
            return;
        }
        // There are three columns, so a partial last row still counts: 7 URLs give ceil(2.33) = 3
        // rows.
        int numRows = (int) Math.ceil(pagerAdapter.mProductFragment.mProductImageURLs.length / 3.0);
        // Every row is taken to have the first cell's layout-param height. The total adds the
        // grid's vertical padding and one 10 dp gap between each pair of rows, so 3 rows give two
        // gaps.
        int pagerH =
                pagerAdapter.mImagesGridView.getChildAt(0).getLayoutParams().height * numRows +
                        pagerAdapter.mImagesGridView.getPaddingTop() + pagerAdapter.mImagesGridView.getPaddingBottom() +
                        (numRows - 1) * App.dpToPx(10/*vert spacing*/);
        pagerAdapter.mProductFragment.mProductInfoViewPager.getLayoutParams().height = pagerH;
        pagerAdapter.mProductFragment.mProductInfoViewPager.requestLayout();
    }
}
