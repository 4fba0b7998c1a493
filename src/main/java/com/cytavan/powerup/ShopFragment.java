/*
 * Shows four shop category cards, each with a divider, inside a scroll view. Tapping a card opens
 * a search screen prefiltered to that category. When the fragment is selected, it sends a landing
 * analytics event, precaches the search filters and plays a staggered slide-in of the cards.
 * createViewState1 sizes a top gradient to span the action bar and tabs, and pads the scroll view
 * below them.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cytavan.powerup.analytics.AnalyticsEventShopLanding;
import com.cytavan.powerup.utils.AnimUtil;
import com.cytavan.powerup.utils.ViewUtil;
import com.cytavan.utilities.utils.LogUtil.Log;

/**
 * Fragment driving the Shop interface
 */
public class ShopFragment extends BaseFragment {

    public static final String TAG = "ShopFragment";

    @FromXML(root = true, value = R.layout.fragment_shop)
    private ViewGroup mRootView;

    @FromXML(R.id.shop_scrollview)
    private ScrollView mScrollView;

    @FromXML(R.id.shop_gameslayout)
    private LinearLayout mShopGamesLayout;

    @FromXML(R.id.shop_gamesdiv)
    private View mShopGamesDiv;

    @FromXML(R.id.shop_consoleslayout)
    private LinearLayout mShopConsolesLayout;

    @FromXML(R.id.shop_consolesdiv)
    private View mShopConsolesDiv;

    @FromXML(R.id.shop_electronicslayout)
    private LinearLayout mShopElectronicsLayout;

    @FromXML(R.id.shop_electronicsdiv)
    private View mShopElectronicsDiv;

    @FromXML(R.id.shop_accessorieslayout)
    private LinearLayout mShopAccessoriesLayout;

    @FromXML(R.id.shop_accessoriesdiv)
    private View mShopAccessoriesDiv;

    /**
     * No resource values are needed here.
     */
    @Override
    public void getDataFromResources(Resources res) {
        // Do nothing.
    }

    /**
     * Each call sends an analytics event built from the current user's card number and email,
     * precaches every search filter, and replays the card animation.
     */
    @Override
    public void onSelected() {
        // analytics
        new AnalyticsEventShopLanding(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress()).send();
        // load the filters
        SearchFragment.precacheAllFilters();
        // polish animation
        playPolishAnimations();
    }

    @Override
    public void createViewState1(Bundle savedInstanceState) {

        Log.i(TAG, "createViewState");

        // size the top gradient to cover the toolbar and tabs
        int tabHeight = getResources().getDimensionPixelSize(R.dimen.standard_vertical_increment);
        View grad = mRootView.findViewById(R.id.shop_topgrad);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) grad.getLayoutParams();
        // The gradient starts below the status bar when that bar is translucent. Its height is the
        // action bar height plus one tab row.
        mlp.topMargin = App.getStatusHeightIfTranslucent();
        mlp.height = ActionBarManager.instance().getActionBarHeight(false) + tabHeight;
        // The layout params were changed in place, so a new layout pass is requested to apply
        // them.
        grad.requestLayout();

        // the scrollview is padded below the action bar and the tabs
        if (!selected()) {
            ActionBarManager.instance().beginConfiguration()
                    .withPaddedView(mScrollView)
                    .commit();

            mScrollView.setPadding(mScrollView.getPaddingLeft(), mScrollView.getPaddingTop() + tabHeight, mScrollView.getPaddingRight(), mScrollView.getPaddingBottom());
        } else {
            ActionBarManager.instance().beginConfiguration()
                    .withTranslucentBackground()
                    .withPaddedView(mScrollView)
                    .commit();
            mScrollView.setPadding(mScrollView.getPaddingLeft(), mScrollView.getPaddingTop() + tabHeight, mScrollView.getPaddingRight(), mScrollView.getPaddingBottom());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // set the click listeners
        mShopGamesLayout.setOnClickListener(mShopOnClickListener);
        mShopConsolesLayout.setOnClickListener(mShopOnClickListener);
        mShopElectronicsLayout.setOnClickListener(mShopOnClickListener);
        mShopAccessoriesLayout.setOnClickListener(mShopOnClickListener);

        // animation
        if (selected()) {
            // Covers the case where the view is created while the fragment is already selected.
            playPolishAnimations();
        }
        // let the base fragment adjust the root view for window insets
        super.setAdjustForWindowInsets(true, null, mRootView);

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        // nothing to release
        super.onDestroyView();
    }

    /* helpers */

    private final View.OnClickListener mShopOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Adding the view's unique id to the key guards each card separately.
            if (!App.guardedAction("ShopFragment.mShopGamesOnClickListener:" + ViewUtil.uniqueViewId(v))) {
                return;
            }

            if (viewCreated()) {
                // The card's id picks a Key:Value filter, such as "Products:" plus the games
                // string, which becomes the only filter of a new SearchFragment. An id outside the
                // four cases passes an empty filter. The navigation tag appends System.nanoTime so
                // each launch gets a distinct tag.
                int selectedViewID = v.getId();
                String filterString = "";

                switch (selectedViewID) {
                    case R.id.shop_gameslayout:
                        // Filter string for games.
                        filterString = "Products:" + getString(R.string.games);
                        break;
                    case R.id.shop_consoleslayout:
                        // Filter string for consoles.
                        filterString = "Products:" + getString(R.string.consoles);
                        break;
                    case R.id.shop_electronicslayout:
                        // Filter string for electronics.
                        filterString = "Platform:" + getString(R.string.electronics);
                        break;
                    case R.id.shop_accessorieslayout:
                        // Filter string for accessories.
                        filterString = "Category:" + getString(R.string.accessories);
                        break;
                }

                // Launch the search with the chosen filter
                App.navigateToFragment(
                        SearchFragment.newInstanceFromShop("", new String[]{filterString}, 0),
                        true, "SHOP:" + String.valueOf(System.nanoTime()));
            }
        }
    };

    private void playPolishAnimations() {
        // Runs only while the view exists and AnimUtil.powerLvl() is at least 1.
        if (viewCreated() && AnimUtil.powerLvl() >= 1) {

            int off = App.dpToPx(48);
            // Each card shares its delay with its divider: no delay for games, then 100, 200 and
            // 300 ms. Every item slides 48dp over 200 ms.
            long dl = 100;

            // slide in the cards
            AnimUtil.translateAndFadeIn(mShopGamesLayout, 0, off, 200L, null, -3, true);
            AnimUtil.translateAndFadeIn(mShopGamesDiv, 0, off, 200L, null, -3, true);
            AnimUtil.translateAndFadeIn(mShopConsolesLayout, 0, off, 200L, dl, -3, true);
            AnimUtil.translateAndFadeIn(mShopConsolesDiv, 0, off, 200L, dl, -3, true);
            AnimUtil.translateAndFadeIn(mShopElectronicsLayout, 0, off, 200L, dl * 2, -3, true);
            AnimUtil.translateAndFadeIn(mShopElectronicsDiv, 0, off, 200L, dl * 2, -3, true);
            AnimUtil.translateAndFadeIn(mShopAccessoriesLayout, 0, off, 200L, dl * 3, -3, true);
            AnimUtil.translateAndFadeIn(mShopAccessoriesDiv, 0, off, 200L, dl * 3, -3, true);
        }
    }
}
