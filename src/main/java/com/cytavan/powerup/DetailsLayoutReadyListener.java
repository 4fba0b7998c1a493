/*
 * Decides, once the product details page has been laid out, whether its text fits in the space it
 * was given. The text view is measured at full natural height against its parent's current height.
 * If the text is taller, it stays clipped and the fade overlay and "more" control are shown, with
 * the click handled by the adapter's more listener. If it fits, the overlay and control are hidden
 * and the info view pager shrinks to the text's exact height. DetailsSetupRunnable schedules this
 * listener after resetting the pager to its default details height.
 */
package com.cytavan.powerup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class DetailsLayoutReadyListener implements App.LayoutReadyListener {
    final ProductFragment.ProductInfoPagerAdapter pagerAdapter;

    DetailsLayoutReadyListener(ProductFragment.ProductInfoPagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    @Override
    public void onLayoutReady(View view) {
        // The fragment or its view may be gone by the time layout finishes, so nothing is touched
        // then.
        if (pagerAdapter.mProductFragment == null || !pagerAdapter.mProductFragment.viewCreated())
            return;
        TextView detailsTextView = pagerAdapter.mDetailsTextView;
        ViewGroup vp = (ViewGroup) detailsTextView.getParent();
        View detailsFadeOverlay = vp.findViewById(R.id.view_product_details_fade);
        TextView moreTextView = (TextView) vp.findViewById(R.id.view_product_more_textview);

        // Width is fixed to the parent's width and height is UNSPECIFIED, so the measured height
        // is the full height the text needs when it wraps at that width.
        int w = View.MeasureSpec.makeMeasureSpec(vp.getWidth(), View.MeasureSpec.EXACTLY);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        detailsTextView.measure(w, h);

        // The parent's height is the pager height set before this layout pass, so a larger
        // measured height means the text is being cut off.
        if (detailsTextView.getMeasuredHeight() > vp.getHeight()) {
            // Bottom padding of App.dpToPx(48) keeps the last visible lines clear of the "more"
            // row and fade overlay drawn over the bottom.
            detailsTextView.setPadding(detailsTextView.getPaddingLeft(), detailsTextView.getPaddingTop(), detailsTextView.getPaddingRight(), App.dpToPx(48)); // leave space for overlay
            moreTextView.setText(pagerAdapter.mProductFragment.getString(R.string.more));
            moreTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
            moreTextView.setVisibility(View.VISIBLE);
            moreTextView.setOnClickListener(pagerAdapter.mMoreOnClickListener);
            detailsFadeOverlay.setVisibility(View.VISIBLE);
        } else {
            // Bottom padding is set equal to top padding, which drops the 48 dp reserve a previous
            // overflow pass may have added.
            detailsTextView.setPadding(detailsTextView.getPaddingLeft(), detailsTextView.getPaddingTop(), detailsTextView.getPaddingRight(), detailsTextView.getPaddingTop()); // restore padding
            // The pager is shrunk to the text's measured height, so short details leave no empty
            // gap below them.
            pagerAdapter.mProductFragment.mProductInfoViewPager.getLayoutParams().height = detailsTextView.getMeasuredHeight();
            pagerAdapter.mProductFragment.mProductInfoViewPager.requestLayout();
            moreTextView.setVisibility(View.GONE);
            detailsFadeOverlay.setVisibility(View.GONE);
        }
    }
}
