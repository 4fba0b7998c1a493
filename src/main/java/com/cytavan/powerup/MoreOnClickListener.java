/*
 * Toggles the product details text between its collapsed height and its full height when the
 * "more"/"less" control is clicked. It does not keep a flag. It measures the text and compares
 * that with the current container height to pick the direction. Expanding grows the info pager to
 * the text height. Collapsing restores mDetailsViewPagerH and, after layout,
 * MoreLayoutReadyListener scrolls back up.
 */
package com.cytavan.powerup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class MoreOnClickListener implements View.OnClickListener {
    final ProductFragment.ProductInfoPagerAdapter pagerAdapter;

    MoreOnClickListener(ProductFragment.ProductInfoPagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    @Override
    public void onClick(View v) {
        // The click is ignored when App.guardedAction returns false or when the fragment's view no
        // longer exists.
        if (!App.guardedAction("ProductFragment.mMoreOnClickListener") || !pagerAdapter.mProductFragment.viewCreated())
            return;
        final ViewGroup vp = (ViewGroup) v.getParent();
        TextView detailsTextView = (TextView) vp.findViewById(R.id.view_product_details_textview);
        View detailsFadeOverlay = vp.findViewById(R.id.view_product_details_fade);

        TextView moreTextView = (TextView) v;

        // AT_MOST width with UNSPECIFIED height gives the text's full wrapped height within the
        // container's width.
        int w = View.MeasureSpec.makeMeasureSpec(vp.getWidth(), View.MeasureSpec.AT_MOST);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        detailsTextView.measure(w, h);

        // Text taller than the container means it is collapsed, so it expands. Otherwise the
        // container already matches the text height, so it collapses.
        if (detailsTextView.getMeasuredHeight() > vp.getHeight()) {
            detailsFadeOverlay.setVisibility(View.GONE);
            moreTextView.setText(pagerAdapter.mProductFragment.getString(R.string.less));
            moreTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
            // Without a fixed height the text would still be clipped, so the pager takes the
            // text's measured height.
            pagerAdapter.mProductFragment.mProductInfoViewPager.getLayoutParams().height = detailsTextView.getMeasuredHeight();
            pagerAdapter.mProductFragment.mProductInfoViewPager.requestLayout();
        } else {
            detailsFadeOverlay.setVisibility(View.VISIBLE);
            moreTextView.setText(pagerAdapter.mProductFragment.getString(R.string.more));
            moreTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
            pagerAdapter.mProductFragment.mProductInfoViewPager.getLayoutParams().height = pagerAdapter.mProductFragment.mDetailsViewPagerH;
            // The scroll is deferred until the collapsed layout is done, so positions read in
            // MoreLayoutReadyListener reflect the smaller pager.
            App.runOnGlobalLayout(pagerAdapter.mProductFragment.mProductInfoViewPager, new MoreLayoutReadyListener(this), true);
        }
    }
}
