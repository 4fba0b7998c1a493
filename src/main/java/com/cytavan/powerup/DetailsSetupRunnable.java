/*
 * Resets the product details page to its default collapsed height, then asks for a callback after
 * the next layout so DetailsLayoutReadyListener can check whether the text overflows. It must wait
 * for the details text view to exist, so it reposts itself to the main looper until the adapter
 * has inflated it. It stops early if the fragment or its view is gone.
 */
package com.cytavan.powerup;

import android.os.Handler;
import android.os.Looper;

class DetailsSetupRunnable implements Runnable {
    final ProductFragment.ProductInfoPagerAdapter pagerAdapter;

    DetailsSetupRunnable(ProductFragment.ProductInfoPagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    @Override
    public void run() {
        if (pagerAdapter.mProductFragment == null || !pagerAdapter.mProductFragment.viewCreated())
            return;
        // Each retry is a new message on the main thread, so the loop runs until the view exists
        // or the fragment's view is destroyed.
        if (pagerAdapter.mDetailsTextView == null) { // let view inflate
            new Handler(Looper.getMainLooper()).post(this);
            return;
        }
        // Bottom padding is set to the top value, which clears the extra space added when a
        // previous pass found an overflow.
        pagerAdapter.mDetailsTextView.setPadding(pagerAdapter.mDetailsTextView.getPaddingLeft(), pagerAdapter.mDetailsTextView.getPaddingTop(), pagerAdapter.mDetailsTextView.getPaddingRight(), pagerAdapter.mDetailsTextView.getPaddingTop()); // restore padding
        // mDetailsViewPagerH is the collapsed height, and it is applied before the layout callback
        // so that measurement compares the text against that height.
        pagerAdapter.mProductFragment.mProductInfoViewPager.getLayoutParams().height = pagerAdapter.mProductFragment.mDetailsViewPagerH;
        App.runOnGlobalLayout(pagerAdapter.mProductFragment.mProductInfoViewPager, pagerAdapter.detailsLayoutReadyListener, true);
    }
}
