/*
 * After layout, gives a video view the full width of its parent and a 16:9 height.
 */
package com.cytavan.powerup;

import android.view.View;
import android.widget.LinearLayout;

class VideoAspectLayoutReadyListener implements App.LayoutReadyListener {
    final ProductFragment.ProductInfoPagerAdapter pagerAdapter;

    VideoAspectLayoutReadyListener(ProductFragment.ProductInfoPagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    @Override
    public void onLayoutReady(View view) {
        // Height is the parent width × 9/16, truncated. A 1080 px parent gives (int) 607.5 = 607.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (((View) view.getParent()).getWidth() * (9 / 16.f))));
        view.requestLayout();
    }
}
