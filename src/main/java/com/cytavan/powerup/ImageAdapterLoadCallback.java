/*
 * Reveals a product image once the image loader delivers its bitmap, animating it in from a
 * direction that depends on its cell in a 3×3 grid. Loads that arrive close together are staggered
 * through a timestamp shared by all callbacks of the image adapter. The image view is held weakly,
 * so late results for views that are gone or detached are dropped.
 */
package com.cytavan.powerup;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.cytavan.powerup.utils.AnimUtil;

import java.lang.ref.WeakReference;

class ImageAdapterLoadCallback implements ImageLoader.ImageLoadCallback {
    private final int pos;
    /**
     * Weak, so a pending load does not keep the image view alive.
     */
    private final WeakReference ivRef;
    final ProductFragment.ImageAdapter imageAdapter;

    ImageAdapterLoadCallback(ProductFragment.ImageAdapter imageAdapter, WeakReference ivRef, int pos) {
        this.imageAdapter = imageAdapter;
        this.ivRef = ivRef;
        this.pos = pos;
    }

    @Override
    public void onImageLoadComplete(String url, boolean isPlaceholder, Bitmap bmp) {
        if (bmp == null)
            return;
        final ImageView iv = (ImageView) ivRef.get();
        // The view may have been collected or detached from its grid before the load finished;
        // either way there is nothing to show.
        if (iv == null || iv.getParent() == null)
            return;
        // Diagonal cells move by translatePx × sin 45° on each axis, which makes the diagonal
        // distance equal to the straight one, translatePx.
        float translatePx = App.dpToPx(96), translateOppPx = translatePx * (float) Math.sin(Math.toRadians(45));

        float dx = 0f, dy = 0f;
        // Positions 0–8 are read row by row in a 3×3 layout, and each offset points away from the
        // centre. Position 4 and any other value keep dx = dy = 0 and only scale.
        if (pos == 0) {
            dx = -translateOppPx;
            dy = -translateOppPx;
        } else if (pos == 1)
            dy = -translatePx;
        else if (pos == 2) {
            dx = translateOppPx;
            dy = -translateOppPx;
        } else if (pos == 3)
            dx = -translatePx;
        else if (pos == 5)
            dx = translatePx;
        else if (pos == 6) {
            dx = -translateOppPx;
            dy = translateOppPx;
        } else if (pos == 7)
            dy = translatePx;
        else if (pos == 8) {
            dx = translateOppPx;
            dy = translateOppPx;
        }

        long timeNow = System.currentTimeMillis();
        // This holds images at least 50 ms apart. If the last was scheduled at 1000 and this
        // arrives at 1020, the delay is 30 and the new mark is 1050. A load at 1030 then waits 70
        // until 1100, while one arriving at 1200 gets no delay.
        Long delays = 50 - (timeNow - ProductFragment.ImageAdapter.mLastImgLoadTimeMs);
        // When the time is already past, null is passed instead of a zero or negative delay.
        if (delays <= 0)
            delays = null;

        ProductFragment.ImageAdapter.mLastImgLoadTimeMs = timeNow + (delays != null ? delays : 0);

        // At power level 0 or below, only a fade is used, with no scale or movement.
        if (AnimUtil.powerLvl() <= 0)
            AnimUtil.fadeIn(iv, 300L, delays, -2, true);
        else {
            if (dx == 0 && dy == 0)
                AnimUtil.scaleAndFadeIn(iv, 1.5f, 300L, delays, -2, true);
            else
                AnimUtil.translateAndScaleAndFadeIn(iv, dx, dy, 1.5f, 300L, delays, -2, true);
        }
        iv.setImageBitmap(bmp);
    }
}
