/*
 * Sizes one cell of a three-column image grid after layout, using the parent's width.
 */
package com.cytavan.powerup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

class ImageAdapterLayoutReadyListener implements App.LayoutReadyListener {
    final ProductFragment.ImageAdapter imageAdapter;

    ImageAdapterLayoutReadyListener(ProductFragment.ImageAdapter imageAdapter) {
        this.imageAdapter = imageAdapter;
    }

    @Override
    public void onLayoutReady(View view) {
        // Each cell gets a third of the parent width minus a third of App.dpToPx(40). For example,
        // a 1080 px parent with dpToPx(40) = 120 gives 360 − 40 = 320 px wide and 240 px tall at
        // the 3:4 ratio.
        int w = (int) (((ViewGroup) view.getParent()).getWidth() / 3.f - App.dpToPx(40) / 3.f);
        int h = (int) (w * 0.75f);
        view.setLayoutParams(new AbsListView.LayoutParams(w, h));
    }
}
