/*
 * Shows one product's detail screen: title, top art that can be dragged to expand, buy buttons
 * with a floating price overlay, home-store stock, a paged details/videos/images section, a star
 * rating and game-library list buttons. The Product comes in through the arguments bundle and is
 * read in onCreate. onCreateView builds and binds the views from it, onActivityCreated starts the
 * box-art load and a delayed home-store stock request, and onDestroyView removes the listeners
 * onCreateView registered. Results return through the RequestManager and ImageLoader callbacks,
 * which match a stored message id or tag before touching views. ProductScrollView and the pager
 * adapter read the fragment's fields directly, so they rely on onCreateView having assigned them.
 */
package com.cytavan.powerup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Property;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytavan.powerup.analytics.AnalyticsEventProduct;
import com.cytavan.powerup.analytics.AnalyticsEventProductScreenshots;
import com.cytavan.powerup.analytics.AnalyticsEventProductVideo;
import com.cytavan.powerup.utils.AlertDialogUtil;
import com.cytavan.powerup.utils.AnimUtil;
import com.cytavan.powerup.utils.ToastUtil;
import com.cytavan.powerup.utils.ViewUtil;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import com.cytavan.utilities.utils.LogUtil.Log;

/**
 * The fragment is its own listener for library changes, availability checks and image loads.
 * RequestManager listeners are registered globally, so each handler first compares the callback's
 * message id with the one this fragment stored and ignores any other response.
 */
@TargetApi(14)
public class ProductFragment extends BaseFragment
        implements ImageLoader.ImageLoadCallback, RequestManager.CheckProductAvailabilityListener, RequestManager.ModifyGameLibraryListener {

    private static final String TAG = "ProductFragment";

    /**
     * Bundle key under which newInstance stores the serialized Product and onCreate reads it back.
     */
    private static final String PRODUCT_KEY = "ProductFragment.PRODUCT_KEY";
    /**
     * Tag given to the box-art ImageLoader; onImageLoadComplete ignores callbacks carrying any
     * other tag.
     */
    private static final String BOXART_LOAD_TAG = "ProductFragment.BOXART_LOAD";

    /**
     * Collapsed and fully expanded heights of the top art block, in pixels. ArtAnimProxy and the
     * drag gesture work between these two, and the blurred layer's alpha runs from 1 at the first
     * to 0 at the second.
     */
    private static final int ART_NORMAL_HEIGHT = App.dpToPx(170);
    private static final int ART_MAX_HEIGHT = App.dpToPx(340);
    private static final int ART_SNAP_ANIM_DUR_MS = 125;

    /**
     * Package-private so the static nested ProductInfoPagerAdapter can read its width when it
     * measures pages.
     */
    ProductScrollView mProductScrollView;
    private View mRootView;
    private View mBuyOverlayView;
    /**
     * Translation the buy overlay moves to when the action bar hides. It is set from the window
     * insets minus the action bar height and stays 0 until insets arrive.
     */
    private int mBuyOverlayVisibleTranslation;
    private ViewGroup mProductTopArtLayout;
    private ImageView mTopBoxArtImageView, mTopArtBlurredImageView, mTopArtClearImageView;
    private View mTopArtExpandProgressView;
    /**
     * Pager position of the selected info tab. It is saved in onSaveInstanceState and restored in
     * createViewState1. The position of a tab depends on which tabs are visible; see detailsIndex,
     * videosIndex and imagesIndex.
     */
    private int mProductInfoSelectedIndex = 0;
    private View mProductDetailsIndicatorView, mProductVideosIndicatorView, mProductImagesIndicatorView;
    private TextView mTitleTextView, mOverlayTitleTextView;
    private TextView mPlatformsTextView, mReleaseDateTextView;
    private TextView mPublisherTextView, mDeveloperTextView, mPublisherLabelTextView, mDeveloperLabelTextView;
    private ImageView[] mProductRatingStars;
    private TextView mProductRatingLabel;
    ViewPager mProductInfoViewPager;
    private View mIndicatorUnderbar;
    private TextView mHomeStoreCheckingAvailTextView;
    private View mHomeStoreCheckingAvailSpinner;
    private View mAddToMyLibraryView;
    private ViewGroup mGameLibraryHaveLayout, mGameLibraryWantLayout, mGameLibraryHadLayout;
    private TextView mViewMyLibraryTextView;
    private TextView mGameLibraryCornerTextView;
    private ViewGroup mGameLibraryParentView;
    private TextView mESRBRatingTextView;
    private TextView mBuyOverlayPricesTextView, mBuyOverlayPrices2TextView;
    private TextView mCheckNearbyAvailabilityButton;
    private View mCheckNearbyAvailabilityContainer;
    private View mBuyPreownedButton, mBuyNewButton, mBuyDownloadButton, mBuyPreorderButton, mBuyPreorderDownloadButton;
    private TextView mBuyPreorderButtonTitleTextView;
    private View mHomeStoreAvailabilityContainer, mHomeStoreAvailabilityTitle;
    private View mRatingContainer;
    private TextView mHomeStoreAvailabilityCheckNew, mHomeStoreAvailabilityCheckPreowned;
    private View mHomeStoreAvailabilityCheckContainer;
    private GestureDetector mGestureDetector;
    /**
     * Gates the top-art drag gesture and the image matrix for the expanded art. When it is false,
     * onCreateView hides the clear and blurred layers and ProductScrollView hands touches straight
     * to the base scroll view.
     */
    private boolean mWhiteGloved;
    String[] mProductImageURLs;
    Video[] mProductVideos;
    private ProductFragment.ProductInfoPagerAdapter mProductInfoPagerAdapter;
    /**
     * Set when the user confirms the repeat-preorder dialog, so the replayed click in
     * mBuyOnClickListener skips the dialog. That click clears it again.
     */
    private boolean mCompleteBuyPreorder;
    /**
     * True from the moment the box-art bitmap is set. While it is true, onScroll ignores drags on
     * the art. The end of the rating animation sets it back to false.
     */
    private boolean mArtGestureAnimating;
    /**
     * Set when the rating animation ends. It is cleared by the next touch down inside the art or
     * by any touch up, so onScroll waits for a new touch sequence before it expands the art.
     */
    private boolean mArtGestureWaitForNew;
    /**
     * Action bar height read in createViewState1. It is added to button Y positions to get the
     * overlay threshold, and it is the overlay's translation while the bar is shown.
     */
    private int mActionBarHeight;

    private Product mProduct;
    private String mProductDescription;
    private Store mHopsHomeStore;
    private String mHomeStorePreownedHopsSku, mHomeStoreNewHopsSku;
    /**
     * Pager height for the details tab. getDataFromResources sets it to 325dp, and
     * detailsLayoutReadyListener raises it to the description's measured height when the text is
     * taller.
     */
    int mDetailsViewPagerH;

    /**
     * Animation targets that hold the expand height and the rating value and push every change
     * into the views. ObjectAnimator and the gesture call their setters.
     */
    private final ArtAnimProxy mArtAnimProxy = new ArtAnimProxy();
    private final RatingAnimationProxy mRatingAnimationProxy = new RatingAnimationProxy();

    private Interpolator mCubicDecelInterp;

    @SaveInstanceState
    private GameLibraryItem.List mLibList;
    /**
     * The list asked for by the library change in flight. It is copied to mLibList only on
     * success. It is null both when nothing is pending and when the request takes the product out
     * of its list.
     */
    private GameLibraryItem.List mPendingLibList;

    /**
     * Message ids of this fragment's outstanding requests. An empty string means none is pending,
     * so a callback carrying a real id fails the equals check.
     */
    private String mCheckHomeAvailMsgId = "";
    private String mModifyGameLibraryMsgId = "";

    /**
     * Pushes a library change into every ProductFragment for this product, whether it is shown or
     * on the back stack, so returning to an older screen shows the new list. Product ids are
     * compared ignoring case. A fragment whose view is gone still gets mLibList updated;
     * updateGameLibButtonStates then returns early.
     */
    public static void updateProductFragmentsForGameLibraryModification(String productId, GameLibraryItem.List newLib) {
        MainActivity mainActivity = MainActivity.instance();
        if (mainActivity == null) {
            Log.e(TAG, ".updateProductFragmentsForGameLibraryModification failed: no valid instance of MainActivity is available");
            return;
        }

        FragmentManager fm = mainActivity.getSupportFragmentManager();
        if (fm == null) {
            return;
        }

        // getFragments() holds only the shown fragments; those on the back stack are found by the
        // tag their entry is named after.
        List<Fragment> allFragments = new ArrayList<Fragment>(fm.getFragments());
        // Each back-stack entry's name is used as a fragment tag. When no fragment matches,
        // findFragmentByTag returns null, and the null check in the loop below skips it.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            allFragments.add(fm.findFragmentByTag(fm.getBackStackEntryAt(i).getName()));
        }
        if (allFragments == null || allFragments.size() == 0) {
            return;
        }

        for (Fragment fragment : allFragments) {
            if (fragment != null && fragment instanceof ProductFragment) {
                ProductFragment productFragment = (ProductFragment)fragment;
                // Depends on mProduct, which onCreate sets before any view exists.
                if (productFragment.mProduct.getProductId().equalsIgnoreCase(productId)) {
                    productFragment.mLibList = newLib;
                    productFragment.updateGameLibButtonStates();
                }
            }
        }
    }

    /**
     * Scroll offset past which the buy overlay fades in. It is the Y of the first visible button
     * in the order preorder-download, preorder, download, new, preowned (the reverse of
     * getTopmostVisibleBuyButton), plus mActionBarHeight. When no button is visible it returns
     * Float.MAX_VALUE, which no scroll offset exceeds, so the overlay stays hidden.
     */
    final float getBuyOverlayAppearY() {
        return mBuyPreorderDownloadButton.getVisibility() == View.VISIBLE ? mBuyPreorderDownloadButton.getY() + mActionBarHeight
                : mBuyPreorderButton.getVisibility() == View.VISIBLE ? mBuyPreorderButton.getY() + mActionBarHeight
                : mBuyDownloadButton.getVisibility() == View.VISIBLE ? mBuyDownloadButton.getY() + mActionBarHeight
                : mBuyNewButton.getVisibility() == View.VISIBLE ? mBuyNewButton.getY() + mActionBarHeight
                : mBuyPreownedButton.getVisibility() == View.VISIBLE ? mBuyPreownedButton.getY() + mActionBarHeight
                : Float.MAX_VALUE;
    }

    /**
     * Loads the cubic decelerate interpolator used by the rating animation and sets the 325dp
     * default height for the details pager. detailsLayoutReadyListener may raise that height to
     * fit the text.
     */
    @Override
    public void getDataFromResources(Resources res) {
        mCubicDecelInterp = AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.decelerate_cubic);
        mDetailsViewPagerH = App.dpToPx(325);
    }

    /**
     * Prefixes the base tag with the product id and "::" so each product screen is tracked
     * separately. Without a product, only the base tag is returned.
     */
    protected String getNavTrackingTag() {
        return (mProduct != null ? mProduct.getProductId() + "::" : "") + super.getNavTrackingTag();
    }

    /**
     * Accepts only the response to this fragment's own request. The id is cleared first, so a
     * repeated callback is ignored. The pending list is committed even when the view is gone, so
     * the state is right if the view is rebuilt; the toast and the button refresh need the view.
     */
    @Override
    public void onModifyGameLibrarySuccess(String msgId) {
        if (!msgId.equals(mModifyGameLibraryMsgId)) {
            return;
        }
        mModifyGameLibraryMsgId = "";
        mLibList = mPendingLibList;
        mPendingLibList = null;
        setBlockingProgressVisible(false);
        if (!viewCreated()) {
            return;
        }
        ToastUtil.showToast(R.string.library_updated);
        updateGameLibButtonStates();
    }

    @Override
    public void onModifyGameLibraryError(String msgId, RequestManager.RequestError error) {
        if (!msgId.equals(mModifyGameLibraryMsgId)) {
            return;
        }
        mModifyGameLibraryMsgId = "";
        mPendingLibList = null;
        setBlockingProgressVisible(false);
        if (!viewCreated()) {
            return;
        }
        ToastUtil.showToast(R.string.failed_to_update_library);
    }

    @Override
    public boolean onActionBarEvent(int eventId) {
        switch (eventId) {
            case R.id.action_cart:
                App.navigateToFragment(new CartFragment(), true, String.valueOf(System.nanoTime()));
                break;
            default:
                return super.onActionBarEvent(eventId);
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Replaces the menu with the cart and search items. setHasOptionsMenu in onCreate enables
        // this call.
        ActionBarManager.instance().clearMenu(menu).addActionItemCart(menu, inflater).addActionItemSearch(menu, inflater);
    }

    /**
     * The Product goes into the arguments bundle, so the framework can recreate the fragment with
     * it. The Product must therefore be Serializable.
     */
    public static ProductFragment newInstance(Product prod) {
        ProductFragment pf = new ProductFragment();
        Bundle args = new Bundle();
        args.putSerializable(PRODUCT_KEY, prod);
        pf.setArguments(args);
        return pf;
    }

    @Override
    public int getEnterAnimResId() {
        return R.anim.fade_in;
    }

    @Override
    public int getPopExitAnimResId() {
        return R.anim.fade_out;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProduct = (Product) getArguments().getSerializable(PRODUCT_KEY);
        mProductDescription = mProduct.getDescription();
        mProductVideos = mProduct.getVideos();
        mProductImageURLs = mProduct.getImageURLs();

        if (mLibList == null) {
            mLibList = mProduct.getGameLibraryList();
        }

        // Runs on every onCreate, so a recreated fragment sends the product-view event again.
        sendAnalyticsEvent();

        Log.e("ProductFragment", "!!! "+mProduct.getProductId()+"!!!");

        setHasOptionsMenu(true);
    }

    /**
     * Scans the current user's cart for the SKU, ignoring case. It returns false when the cart is
     * empty or no item matches.
     */
    private boolean isDownloadSKUInCart(String downloadSKU) {
        for (CartItem cartItem : App.getUser_2().getCart()) {
            if (cartItem.getSku().equalsIgnoreCase(downloadSKU)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void createViewState1(Bundle savedInstanceState) {
        ActionBarManager actionBarManager = ActionBarManager.instance();
        actionBarManager.beginConfiguration().withoutTabs().withUpNavigation(0).withSolidBackground().withPaddedView(mProductScrollView).commit();
        // Keeps the scroll view's record in step with the bar that was just shown, so the next
        // long downward scroll hides it.
        mProductScrollView.mActionBarHidden = false;
        mActionBarHeight = actionBarManager.getActionBarHeight(true);

        if (savedInstanceState != null) {
            mProductInfoSelectedIndex = savedInstanceState.getInt("mProductInfoSelectedIndex");
        }

        App.runOnGlobalLayout(mRootView, new App.LayoutReadyListener() {
            @Override
            public void onLayoutReady(View v) {
                updateProductInfoPagerIndicators();
            }
        }, true);
    }

    /**
     * Target of the ObjectAnimator in onImageLoadComplete. The animator finds setRating by the
     * property name "rating", so renaming it breaks the animation.
     */
    private class RatingAnimationProxy {

        private float mRating;
        private final DecimalFormat mDecFormat = new DecimalFormat("#0.0");

        public void setRating(float r) {
            mRating = r;
            if (!viewCreated()) {
                return;
            }

            // Rounds the value and halves it to get a five-star figure in steps of 0.5. For 7.3,
            // rounding gives 7, half of that is 3.5, the label reads "3.5", three stars turn red
            // and the star at index 3 becomes half red. For 10 the loop fills all five stars and
            // no half star is drawn.
            float fiveStarFloat = ((float)Math.round(mRating))/2f;
            mProductRatingLabel.setText(mDecFormat.format(fiveStarFloat));

            int fullRedStars = (int)fiveStarFloat;
            boolean extraHalfStar = fiveStarFloat - fullRedStars != 0f;
            int i;
            for (i=0; i<fullRedStars; i++) {
                mProductRatingStars[i].setImageResource(R.drawable.icon_star_red);
            }

            if (extraHalfStar) {
                mProductRatingStars[i].setImageResource(R.drawable.icon_star_redgrey);
            }
        }

        public float getRating() {
            return mRating;
        }

    }

    /**
     * Holds the top art height in pixels and applies it to the layout, so the height, the blur
     * fade, the box-art offset and the visibility of the clear layer always change together. The
     * drag gesture calls setExpand directly.
     */
    private class ArtAnimProxy {

        private int mExpand;

        public int getExpand() {
            return mExpand;
        }

        public void setExpand(int e) {
            mExpand = e;
            if (!viewCreated()) {
                return;
            }

            mProductTopArtLayout.getLayoutParams().height = mExpand;

            mProductTopArtLayout.requestLayout();

            // The blur fades as the art grows: alpha is 1 at ART_NORMAL_HEIGHT and 0 at
            // ART_MAX_HEIGHT. With 170dp and 340dp, an expand of 255dp gives 1 - 85/170 = 0.5.
            float blurredViewAlpha = 1f - (mExpand-ART_NORMAL_HEIGHT)/((float)(ART_MAX_HEIGHT-ART_NORMAL_HEIGHT));
            mTopArtBlurredImageView.setAlpha(blurredViewAlpha);
            // The box art moves up by a quarter of the scroll offset and slides left 1.3 px for
            // each pixel of expansion. At 85dp of expansion it sits about 110dp left of its
            // resting place.
            mTopBoxArtImageView.setTranslationY(mProductScrollView.getScrollY() * -.25f);
            mTopBoxArtImageView.setTranslationX(-(mExpand-ART_NORMAL_HEIGHT) * 1.3f);

            // The sharp layer is only needed while the blur is partly see-through. It is hidden
            // once the art is back at normal height, where the alpha is exactly 1.
            if (blurredViewAlpha == 1f) {
                if (mTopArtClearImageView.getVisibility() == View.VISIBLE) {
                    mTopArtClearImageView.setVisibility(View.GONE);
                }
            } else {
                if (mTopArtClearImageView.getVisibility() == View.GONE) {
                    mTopArtClearImageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Routes a tap on the home-store title by the stock the last availability check found. With
     * both SKUs it opens the checkout prompt with the store and the product. With one SKU it goes
     * straight to HopsFragment with a cart item for that SKU. With neither it does nothing.
     */
    private final View.OnClickListener mHomeStoreHopsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!App.guardedAction("ProductFragment.mHomeStoreHopsOnClickListener") || !viewCreated()) {
                return;
            }

            // Both SKUs are set in onCheckProductAvailabilitySuccess. Before a result arrives they
            // are null, so a tap does nothing.
            boolean preownedAvail = (mHomeStorePreownedHopsSku != null && mHomeStorePreownedHopsSku.length() != 0);
            boolean newAvail = (mHomeStoreNewHopsSku != null && mHomeStoreNewHopsSku.length() != 0);

            if (preownedAvail && newAvail) {
                CheckoutPromptFragment cpf = CheckoutPromptFragment.newInstance(null, mHopsHomeStore, mProduct);
                cpf.setTargetFragment(ProductFragment.this, 0);
                App.navigateToFragment(cpf, true, String.valueOf(System.nanoTime()));
            } else if (preownedAvail) {
                App.navigateToFragment(HopsFragment.newInstance(new CartItem(mProduct, mHomeStorePreownedHopsSku), mHopsHomeStore), true, String.valueOf(System.nanoTime()));
            } else if (newAvail) {
                App.navigateToFragment(HopsFragment.newInstance(new CartItem(mProduct, mHomeStoreNewHopsSku), mHopsHomeStore), true, String.valueOf(System.nanoTime()));
            }
        }

    };

    /**
     * Opens SetHomeStoreFragment for this product under the pick-up-at-store title, pushed onto
     * the back stack with a unique tag.
     */
    private final View.OnClickListener mCheckAvailabilityOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!App.guardedAction("ProductFragment.mCheckAvailabilityOnClickListener") || !viewCreated()) {
                return;
            }

            App.navigateToFragment(SetHomeStoreFragment.newInstance(null, true, false, R.string.pick_up_at_store, 1, mProduct, null), true, String.valueOf(System.nanoTime()));
        }
    };

    /**
     * Adds the bottom window inset as padding on the main layout so the content clears it. It also
     * derives the overlay's translation for the hidden-bar state from the top inset.
     */
    private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {

        public void onWindowInsetsAvailable(Rect insets) {
            if (!viewCreated()) {
                return;
            }

            final View mainLayout = mRootView.findViewById(R.id.product_mainlayout);
            mainLayout.setPadding(mainLayout.getPaddingLeft(), mainLayout.getPaddingTop(), mainLayout.getPaddingRight(), insets.bottom);

            // Example: a 96 px top inset and a 56 px bar give 40 px, the offset the overlay moves
            // to once ProductScrollView hides the bar.
            mBuyOverlayVisibleTranslation = insets.top - ActionBarManager.instance().getActionBarHeight(false);
        }
    };

    private final View.OnClickListener mBuyOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // The guard key includes the tapped view's id, so each buy button has its own key.
            if (!App.guardedAction("ProductFragment.mBuyOnClickListener:" + ViewUtil.uniqueViewId(v)) || !viewCreated()) {
                return;
            }

            // Before a second preorder of the same product, the user is asked to confirm. The
            // positive button sets mCompleteBuyPreorder and replays this click with the same view,
            // which then passes this check. It does nothing if the view has been destroyed in the
            // meantime.
            if (!mCompleteBuyPreorder &&
                    (v == mBuyPreorderButton || v == mBuyPreorderDownloadButton) &&
                    App.preorderExists(mProduct.getProductId())) {
                AlertDialogUtil.showAlertDialog(null, R.string.are_you_sure_you_want_to_preorder_another_copy,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!viewCreated()) {
                                    return;
                                }
                                mCompleteBuyPreorder = true;
                                mBuyOnClickListener.onClick(v);
                            }
                        }, null);
                return;
            }

            // Cleared here so that a later preorder tap asks for confirmation again.
            mCompleteBuyPreorder = false;

            String sku = null;

            // Maps the tapped button to its SKU. A view that is none of the five leaves sku null,
            // and the method ends at the "not available" toast below.
            if (v == mBuyPreownedButton) {
                sku = mProduct.getPreownedSku();
            } else if (v == mBuyNewButton) {
                sku = mProduct.getNewSku();
            } else if (v == mBuyDownloadButton) {
                sku = mProduct.getDownloadSku();
            } else if (v == mBuyPreorderButton) {
                sku = mProduct.getPrereleaseNewSku();
            } else if (v == mBuyPreorderDownloadButton) {
                sku = mProduct.getPrereleaseDownloadSku();
            }

            if (sku == null || sku.length() == 0) {
                ToastUtil.showToast(R.string.product_not_available);
                return;
            }

            // Opens the checkout prompt with a cart item for the chosen SKU. This fragment is set
            // as its target fragment so the prompt can reach it.
            CheckoutPromptFragment cpf = CheckoutPromptFragment.newInstance(new CartItem(mProduct, sku), null, null);
            cpf.setTargetFragment(ProductFragment.this, 0);
            App.navigateToFragment(cpf, true, String.valueOf(System.nanoTime()));
        }
    };

    /**
     * Hides the corner badge and the library section unless the product has a library update id
     * and the user is BASIC or PRO. Otherwise it highlights the button that matches mLibList and
     * styles the badge: grey with the list's name when the product is in HAVE, WANT or HAD, red
     * with the add prompt for any other value, including null.
     */
    private void updateGameLibButtonStates() {
        if (!viewCreated()) {
            return;
        }

        String updateId = mProduct.getGameLibraryUpdateId();
        User.Type userType = App.getUser_2().getType();

        if (updateId == null || updateId.length() == 0 || (userType != User.Type.BASIC && userType != User.Type.PRO)) {
            mGameLibraryCornerTextView.setVisibility(View.GONE);
            mGameLibraryParentView.setVisibility(View.GONE);
            return;
        }

        // Exactly one of the three buttons is selected when mLibList is HAVE, WANT or HAD; when it
        // is null, none is.
        setGameLibButtonSelected(mGameLibraryHaveLayout, mLibList == GameLibraryItem.List.HAVE);
        setGameLibButtonSelected(mGameLibraryWantLayout, mLibList == GameLibraryItem.List.WANT);
        setGameLibButtonSelected(mGameLibraryHadLayout, mLibList == GameLibraryItem.List.HAD);

        if (mLibList == GameLibraryItem.List.HAVE ||
                mLibList == GameLibraryItem.List.WANT ||
                mLibList == GameLibraryItem.List.HAD) {
            mGameLibraryCornerTextView.setBackgroundResource(R.drawable.corner_topright_grey);
            mGameLibraryCornerTextView.setText(mLibList.getDisplayStringResId());
            mGameLibraryCornerTextView.setClickable(true);
            mGameLibraryCornerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_med));
            mGameLibraryCornerTextView.setPadding(mGameLibraryCornerTextView.getPaddingLeft(), App.dpToPx(12),
                    mGameLibraryCornerTextView.getPaddingRight(), mGameLibraryCornerTextView.getPaddingBottom());
        } else {
            mGameLibraryCornerTextView.setBackgroundResource(R.drawable.corner_topright_red);
            mGameLibraryCornerTextView.setText(R.string.add_to_library_corner);
            mGameLibraryCornerTextView.setClickable(true);
            mGameLibraryCornerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_verysmall));
            mGameLibraryCornerTextView.setPadding(mGameLibraryCornerTextView.getPaddingLeft(), App.dpToPx(6),
                    mGameLibraryCornerTextView.getPaddingRight(), mGameLibraryCornerTextView.getPaddingBottom());
        }

    }

    /**
     * Expects the first child of each button layout to be its TextView. A selected button gets a
     * white label and a check icon. An unselected one gets the red colour resource and no icon, so
     * switching from one list to another resets the old button.
     */
    private void setGameLibButtonSelected(ViewGroup button, boolean selected) {
        if (!viewCreated()) {
            return;
        }

        if (selected) {
            button.setBackgroundResource(R.drawable.red_normal_darkened_selected);
            TextView tv = (TextView)button.getChildAt(0);
            tv.setTextColor(0xFFFFFFFF);
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_circlecheck_light, 0, 0, 0);
        } else {
            button.setBackgroundResource(R.drawable.verylightgrey_normal_darkened_selected);
            TextView tv = (TextView)button.getChildAt(0);
            tv.setTextColor(getResources().getColor(R.color.GamestopRed));
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Checks the buttons in the order preowned, new, download, preorder, preorder-download and
     * returns the first visible one, or null when all are hidden. onCreateView adds top margin to
     * this button when the store-availability rows are hidden.
     */
    private View getTopmostVisibleBuyButton() {
        return (mBuyPreownedButton.getVisibility() == View.VISIBLE ? mBuyPreownedButton :
                mBuyNewButton.getVisibility() == View.VISIBLE ? mBuyNewButton :
                        mBuyDownloadButton.getVisibility() == View.VISIBLE ? mBuyDownloadButton :
                                mBuyPreorderButton.getVisibility() == View.VISIBLE ? mBuyPreorderButton :
                                        mBuyPreorderDownloadButton.getVisibility() == View.VISIBLE ? mBuyPreorderDownloadButton :
                                                null);
    }

    /**
     * Length of the overlay's fade in and fade out in ProductScrollView.onScrollChanged.
     */
    private static final int BUYOVERLAY_ALPHA_ANIM_DUR_MS = 250;

    /**
     * Attached once to the overlay's ViewPropertyAnimator, so it sees every animate() on that
     * view. Start makes the overlay visible. End hides it only after a fade to alpha 0 and then
     * resets alpha to 1; onScrollChanged sets alpha 0 itself before the next fade in.
     */
    private final AnimatorListenerAdapter mBuyOverlayAnimatorListenerAdapter = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
            if (viewCreated() && mBuyOverlayView != null) {
                mBuyOverlayView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (viewCreated() && mBuyOverlayView != null && mBuyOverlayView.getAlpha() == 0f) {
                mBuyOverlayView.setVisibility(View.GONE);
                mBuyOverlayView.setAlpha(1f);
            }
        }
    };

    /**
     * Clears mArtGestureAnimating when any animation this listener is attached to finishes.
     */
    private final AnimatorListenerAdapter mArtGestureAnimatorListenerAdapter = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            mArtGestureAnimating = false;
        }
    };

    /**
     * Scroll view that hides the action bar after a long enough downward scroll and shows it after
     * an upward one. It fades the buy overlay in once the buy buttons scroll past and hands
     * touches that start on the top art to the fragment's gesture detector. It reads the
     * fragment's fields through mProductFragment, which onCreateView sets right after inflation
     * and before any touch or scroll reaches this view.
     */
    public static class ProductScrollView extends ScrollViewCustomOverscrollColor {

        /**
         * Distance scrolled in the current direction. A change of direction zeroes the other
         * counter, so only an unbroken run in one direction reaches the threshold.
         */
        private int mScrolledDownAmount;
        private int mScrolledUpAmount;
        /**
         * Tracks whether this view last hid or showed the bar. createViewState1 sets it to false
         * after showing the bar.
         */
        private boolean mActionBarHidden;
        private final int mShowActionBarThresholdPx = App.dpToPx(96);
        private ProductFragment mProductFragment;
        /**
         * System action bar container found in init. It is null when the id lookup fails, which
         * sends the overlay animation down the fallback path with its own interpolator and the
         * shorter duration.
         */
        private View mABContainer;
        private TimeInterpolator mBuyHideInterpolator;
        private TimeInterpolator mBuyShowInterpolator;
        private boolean mInteractingWithTopArt;
        /**
         * Starts true to match the overlay being hidden at first. It flips each time the scroll
         * crosses getBuyOverlayAppearY.
         */
        private boolean mBuyOverlayHidden = true;

        /**
         * Overlay translation time when it animates on its own values (fallback) versus when it
         * tracks the action bar container.
         */
        private static final int FOLLOW_AB_ANIM_FALLBACK_DUR_MS = 250;
        private static final int FOLLOW_AB_ANIM_DUR_MS = 350;

        /**
         * Animated property whose setter ignores the animated value while the action bar container
         * is still reachable. Instead it places the view just below the bar's current edge, the
         * bar's translation plus its height, so the overlay follows the bar's own hide or show
         * frame by frame. If the container is null or has been collected, the animated value is
         * applied directly.
         */
        private static class ABContainerFollowProperty extends Property<View, Float> {

            /**
             * A weak reference, so this property object does not keep the container view
             * reachable.
             */
            private final WeakReference<View> abContainerRef;

            public ABContainerFollowProperty(View abContainer) {
                super(Float.class, "ABContainerFollowProperty");
                abContainerRef = new WeakReference<View>(abContainer);
            }

            @Override
            public void set(View v, Float val) {
                if (v == null || val == null) {
                    return;
                }
                View abContainer = abContainerRef.get();
                if (abContainer != null) {
                    v.setTranslationY(abContainer.getTranslationY()+abContainer.getHeight());
                } else { // fallback
                    v.setTranslationY(val);
                }
            }

            /**
             * Returns 0 whatever the view's actual translation.
             */
            @Override
            public Float get(View v) {
                return 0f;
            }
        }

        public ProductScrollView(Context context) {
            super(context);
            init();
        }

        public ProductScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public ProductScrollView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        /**
         * Called from each constructor. With no current activity nothing is looked up, and the
         * container and both interpolators stay null.
         */
        private void init() {
            Activity activity = App.currentActivity();
            if (activity == null) {
                return;
            }

            // Look up the system action bar container and cubic interpolators by resource name.
            int resId = Resources.getSystem().getIdentifier("top_action_bar", "id", "android");
            if (resId != 0) {
                mABContainer = activity.findViewById(resId);
            }

            // When the lookup returns 0, the interpolator stays null; the catch only replaces it
            // when loading a found resource throws.
            resId = Resources.getSystem().getIdentifier("accelerate_cubic", "interpolator", "android");
            if (resId != 0) {
                try {
                    mBuyHideInterpolator = AnimationUtils.loadInterpolator(activity, resId);
                } catch (Exception e) {
                    mBuyHideInterpolator = new AccelerateInterpolator();
                }
            }
            resId = Resources.getSystem().getIdentifier("decelerate_cubic", "interpolator", "android");
            if (resId != 0) {
                try {
                    mBuyShowInterpolator = AnimationUtils.loadInterpolator(activity, resId);
                } catch (Exception e) {
                    mBuyShowInterpolator = new DecelerateInterpolator();
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Without a created view, or with mWhiteGloved false, this behaves as a plain scroll
            // view.
            if (!mProductFragment.viewCreated()) {
                return super.onTouchEvent(ev);
            }

            if (!mProductFragment.mWhiteGloved) {
                return super.onTouchEvent(ev);
            }

            // Converts the touch to content coordinates by adding the scroll offset, then compares
            // it with the art block's vertical span, shifted by this view's top padding.
            float downY = ev.getY() + getScrollY();
            float topArtY = mProductFragment.mProductTopArtLayout.getY()+getPaddingTop();

            // A down inside the art starts an art interaction and shows the sharp layer. Any up
            // ends the interaction. Both clear mArtGestureWaitForNew, so a drag begun after the
            // rating animation is accepted.
            if (ev.getAction() == MotionEvent.ACTION_DOWN &&
                    (downY > topArtY && downY < topArtY + mProductFragment.mProductTopArtLayout.getHeight())) {
                mProductFragment.mArtGestureWaitForNew = false;
                mInteractingWithTopArt = true;
                mProductFragment.mTopArtClearImageView.setVisibility(View.VISIBLE);
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                mProductFragment.mArtGestureWaitForNew = false;
                mInteractingWithTopArt = false;
            }

            // While the interaction lasts, every event goes to the gesture detector and is
            // consumed here, so the page does not scroll and the drag only grows the art.
            if (mInteractingWithTopArt) {
                mProductFragment.mGestureDetector.onTouchEvent(ev);
                return true;
            }

            return super.onTouchEvent(ev);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            // The base scroll handling runs first. The rest needs the fragment's views, so it
            // stops when the view is gone.
            super.onScrollChanged(l, t, oldl, oldt);

            if (!mProductFragment.viewCreated()) {
                return;
            }

            // Parallax: the box art moves up at half the rate of the content.
            mProductFragment.mTopBoxArtImageView.setTranslationY(t * -0.5f);

            // Example at density 1: scrolls of 60 px and then 50 px down make 110, which is over
            // the 96 px threshold, so the bar hides. A 10 px scroll up between them would have
            // zeroed the down count and started over.
            if (t > oldt) {
                mScrolledDownAmount += t - oldt;
                mScrolledUpAmount = 0;
            } else if (t < oldt) {
                mScrolledDownAmount = 0;
                mScrolledUpAmount += oldt - t;
            }

            // The overlay fades in when the scroll passes the buy-button threshold and fades out
            // when it comes back. mBuyOverlayHidden stops each fade from restarting on every
            // scroll event. At exactly the threshold neither branch runs.
            if (t > mProductFragment.getBuyOverlayAppearY() && mBuyOverlayHidden) {
                mBuyOverlayHidden = false;
                mProductFragment.mBuyOverlayView.setAlpha(0f);
                mProductFragment.mBuyOverlayView.setVisibility(View.VISIBLE);
                mProductFragment.mBuyOverlayView.animate().alpha(1f).setDuration(BUYOVERLAY_ALPHA_ANIM_DUR_MS);
            } else if (t < mProductFragment.getBuyOverlayAppearY() && !mBuyOverlayHidden) {
                mBuyOverlayHidden = true;
                mProductFragment.mBuyOverlayView.animate().alpha(0f).setDuration(BUYOVERLAY_ALPHA_ANIM_DUR_MS);
            }

            // Hiding the bar moves a visible overlay up to mBuyOverlayVisibleTranslation. It
            // tracks the bar when the container is known and otherwise animates with the
            // accelerate interpolator. A hidden overlay jumps straight there so it is in place
            // when it next fades in. The down counter is zeroed so hiding fires once per run.
            if (!mActionBarHidden && mScrolledDownAmount > mShowActionBarThresholdPx) {
                ActionBarManager.instance().hideActionBar();
                mActionBarHidden = true;
                mScrolledDownAmount = 0;

                if (mProductFragment.mBuyOverlayView.getVisibility() == View.VISIBLE) {
                    TimeInterpolator interp = (mABContainer == null ? mBuyHideInterpolator : null);
                    long duration = (mABContainer == null ? FOLLOW_AB_ANIM_FALLBACK_DUR_MS : FOLLOW_AB_ANIM_DUR_MS);
                    AnimUtil.playFloatAnim(mProductFragment.mBuyOverlayView, new ABContainerFollowProperty(mABContainer),
                            mProductFragment.mBuyOverlayView.getTranslationY(),
                            (float) mProductFragment.mBuyOverlayVisibleTranslation,
                            duration, -1L, interp, true);
                } else {
                    mProductFragment.mBuyOverlayView.setTranslationY(mProductFragment.mBuyOverlayVisibleTranslation);
                }
            } else if (mActionBarHidden && mScrolledUpAmount > mShowActionBarThresholdPx - 5) {
                ActionBarManager.instance().showActionBar();
                mActionBarHidden = false;
                mScrolledUpAmount = 0;

                if (mProductFragment.mBuyOverlayView.getVisibility() == View.VISIBLE) {
                    TimeInterpolator interp = (mABContainer == null ? mBuyShowInterpolator : null);
                    long duration = (mABContainer == null ? FOLLOW_AB_ANIM_FALLBACK_DUR_MS : FOLLOW_AB_ANIM_DUR_MS);
                    AnimUtil.playFloatAnim(mProductFragment.mBuyOverlayView, new ABContainerFollowProperty(mABContainer),
                            (float) mProductFragment.mBuyOverlayVisibleTranslation,
                            (float) mProductFragment.mActionBarHeight,
                            duration, -1L, interp, true);
                } else {
                    mProductFragment.mBuyOverlayView.setTranslationY(mProductFragment.mActionBarHeight);
                }
            }
        }
    }

    /**
     * Grows the top art only while the finger is below the point where it went down; nothing in
     * this listener shrinks the art.
     */
    private final GestureDetector.SimpleOnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Ignores movement while the box art is animating in, and after the rating animation
            // until a new touch sequence starts.
            if (mArtGestureAnimating || mArtGestureWaitForNew) {
                return false;
            }

            // Both points are turned into content coordinates so a page scrolled during the drag
            // does not skew the distance.
            float downY = e1.getY() + mProductScrollView.getScrollY();
            float curY = e2.getY() + mProductScrollView.getScrollY();

            int oldHeight = mProductTopArtLayout.getLayoutParams().height;
            int newHeight = oldHeight;
            // The growth slows as the drag lengthens. At density 1, tot = 340 * 2.5 - 170 = 680. A
            // 100 px drag gives per 0.147 and a height of 170 + 85 = 255. A 300 px drag gives per
            // 0.441 and about 337. Past 340 px per exceeds 0.5, newHeight keeps the old height and
            // the art stays where it last was. The result is capped at ART_MAX_HEIGHT.
            if (curY > downY && oldHeight != ART_MAX_HEIGHT) {
                float cur = curY - downY;
                float tot = ART_MAX_HEIGHT*2.5f - ART_NORMAL_HEIGHT;
                float per = cur / tot;
                if (per <= 0.5) {
                    newHeight = (int)(ART_NORMAL_HEIGHT + (1-per)*cur);
                }
                if (newHeight > ART_MAX_HEIGHT) {
                    newHeight = ART_MAX_HEIGHT;
                }
            }

            if (newHeight != oldHeight) {
                mArtAnimProxy.setExpand(newHeight);
            }

            // Returns false only when the art is at normal height and the finger has moved up from
            // its starting point; any other case returns true.
            return mProductTopArtLayout.getLayoutParams().height != ART_NORMAL_HEIGHT || !(curY < downY);
        }
    };

    /**
     * Reports the product view with the user's card number, email address and the product id.
     */
    private void sendAnalyticsEvent() {
        new AnalyticsEventProduct(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(), mProduct.getProductId())
                .send();
    }

    /**
     * A tap on the floating overlay scrolls the page smoothly back to the top.
     */
    private final View.OnClickListener mBuyOverlayOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!App.guardedAction("ProductFragment.mBuyOverlayOnClickListener") || !viewCreated()) {
                return;
            }

            mProductScrollView.smoothScrollTo(0, 0);
        }
    };

    /**
     * Each index helper gives a tab's pager position, or -1 when its indicator is hidden. A
     * position counts the visible tabs before it in the order details, videos, images. Details is
     * therefore 0 whenever it is visible.
     */
    private int detailsIndex() {
        return mProductDetailsIndicatorView.getVisibility() != View.VISIBLE ? -1
                : 0;
    }

    /**
     * Example: with details hidden and videos shown, videos is at position 0.
     */
    private int videosIndex() {
        return mProductVideosIndicatorView.getVisibility() != View.VISIBLE ? -1
                : mProductDetailsIndicatorView.getVisibility() == View.VISIBLE ? 1
                : 0;
    }

    /**
     * The final case is reached when exactly one of details and videos is visible. With details
     * hidden and videos and images shown, images is at position 1.
     */
    private int imagesIndex() {
        return mProductImagesIndicatorView.getVisibility() != View.VISIBLE ? -1
                : mProductDetailsIndicatorView.getVisibility() == View.VISIBLE && mProductVideosIndicatorView.getVisibility() == View.VISIBLE ? 2
                : mProductDetailsIndicatorView.getVisibility() != View.VISIBLE && mProductVideosIndicatorView.getVisibility() != View.VISIBLE ? 0
                : 1;
    }

    /**
     * Tapping the tab that is already selected returns early. Otherwise the selected index changes
     * and updateProductInfoPagerIndicators moves the pager and the underbar. onCreateView attaches
     * this listener only to visible tabs, so the index chosen here is not -1.
     */
    private final View.OnClickListener mProductInfoIndicatorOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!App.guardedAction("ProductFragment.mProductInfoIndicatorOnClickListener") || !viewCreated()) {
                return;
            }

            int detailsIndex = detailsIndex();
            int videosIndex = videosIndex();
            int imagesIndex = imagesIndex();

            if (v == mProductDetailsIndicatorView) {
                if (mProductInfoSelectedIndex == detailsIndex) {
                    return;
                }
                mProductInfoSelectedIndex = detailsIndex;
            } else if (v == mProductVideosIndicatorView) {
                if (mProductInfoSelectedIndex == videosIndex) {
                    return;
                }
                mProductInfoSelectedIndex = videosIndex;
            } else if (v == mProductImagesIndicatorView) {
                if (mProductInfoSelectedIndex == imagesIndex) {
                    return;
                }
                mProductInfoSelectedIndex = imagesIndex;
            }

            updateProductInfoPagerIndicators();
        }
    };

    /**
     * Sends the screenshots analytics event, then opens the lightbox over all of the product's
     * image URLs, starting at the tapped grid position.
     */
    private final AdapterView.OnItemClickListener mOnImageClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!App.guardedAction("ProductFragment.mOnImageClickListener") || !viewCreated()) {
                return;
            }

            new AnalyticsEventProductScreenshots(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(), mProduct.getProductId()).send();

            LightboxFragment lbf = LightboxFragment.newInstance(mProductImageURLs, position);
            lbf.setTargetFragment(ProductFragment.this, 0);
            App.navigateToFragment(lbf, true, String.valueOf(System.nanoTime()));
        }
    };

    /**
     * The URL is read from the tag that instantiateVideos sets on each video frame. startActivity
     * can throw, for example when no activity handles the intent, and that case is shown as a
     * toast instead of crashing.
     */
    private final View.OnClickListener mOnVideoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            if (!App.guardedAction("ProductFragment.mOnVideoClickListener") || !viewCreated()) {
                return;
            }

            String videoUrl = (String)v.getTag();

            new AnalyticsEventProductVideo(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(), videoUrl, mProduct.getProductId()).send();

            Intent videoIntent = new Intent(getActivity(), VideoPlayerActivity.class);
            videoIntent.putExtra("VideoPlayerActivity.VIDEO_URL_KEY", videoUrl);
            try {
                startActivity(videoIntent);
            } catch (Exception e) {
                ToastUtil.showToast(R.string.failed_to_play_video);
            }
        }

    };

    /**
     * Each button toggles the product's membership in its list. The last argument asks to add when
     * the product is not already in that list and to remove when it is. Example: with WANT,
     * tapping HAVE sends (HAVE, true) and HAVE becomes pending. Tapping HAVE again later sends
     * (HAVE, false) with null pending, so success leaves mLibList null and the badge shows the add
     * prompt.
     */
    private final View.OnClickListener mGameLibButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!App.guardedAction("ProductFragment.mGameLibButtonOnClickListener:"+ViewUtil.uniqueViewId(v)) || !viewCreated()) {
                return;
            }

            if (v == mGameLibraryHaveLayout) {
                // A null id from modifyGameLibrary is handled in the else branch: no progress is
                // shown and both fields are reset.
                mModifyGameLibraryMsgId = RequestManager.instance().modifyGameLibrary(mProduct.getGameLibraryUpdateId(), mProduct.getProductId(),
                        GameLibraryItem.List.HAVE, mLibList != GameLibraryItem.List.HAVE);
                if (mModifyGameLibraryMsgId != null) {
                    mPendingLibList = mLibList != GameLibraryItem.List.HAVE ? GameLibraryItem.List.HAVE : null;
                    // Blocks the screen until onModifyGameLibrarySuccess or
                    // onModifyGameLibraryError clears the progress.
                    ProductFragment.this.setBlockingProgressVisible(true);
                } else {
                    // Remove leftovers in a defensive manner..
                    mPendingLibList = null;
                    mModifyGameLibraryMsgId = "";
                }
            } else if (v == mGameLibraryWantLayout) {
                mModifyGameLibraryMsgId = RequestManager.instance().modifyGameLibrary(mProduct.getGameLibraryUpdateId(), mProduct.getProductId(),
                        GameLibraryItem.List.WANT, mLibList != GameLibraryItem.List.WANT);
                if (mModifyGameLibraryMsgId != null) {
                    mPendingLibList = mLibList != GameLibraryItem.List.WANT ? GameLibraryItem.List.WANT : null;
                    ProductFragment.this.setBlockingProgressVisible(true);
                } else {
                    // Remove leftovers in a defensive manner..
                    mPendingLibList = null;
                    mModifyGameLibraryMsgId = "";
                }
            } else if (v == mGameLibraryHadLayout) {
                mModifyGameLibraryMsgId = RequestManager.instance().modifyGameLibrary(mProduct.getGameLibraryUpdateId(), mProduct.getProductId(),
                        GameLibraryItem.List.HAD, mLibList != GameLibraryItem.List.HAD);
                if (mModifyGameLibraryMsgId != null) {
                    mPendingLibList = mLibList != GameLibraryItem.List.HAD ? GameLibraryItem.List.HAD : null;
                    ProductFragment.this.setBlockingProgressVisible(true);
                } else {
                    // Remove leftovers in a defensive manner..
                    mPendingLibList = null;
                    mModifyGameLibraryMsgId = "";
                }
            } else {
                Log.e(TAG, "mGameLibButtonOnClickListener problem: unknown view clicked!");
            }
        }
    };

    /**
     * Returns to an existing GameLibraryFragment if navigateBackToOldestFragment finds one on the
     * back stack, and pushes a new one when it returns null.
     */
    private final View.OnClickListener mViewGameLibOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!App.guardedAction("ProductFragment.mViewGameLibOnClickListener") || !viewCreated()) {
                return;
            }

            if (App.navigateBackToOldestFragment(GameLibraryFragment.class) == null) {
                App.navigateToFragment(new GameLibraryFragment(), true, String.valueOf(System.nanoTime()));
            }
        }
    };

    /**
     * Scrolls smoothly so the top of the library section reaches the top of the scroll view.
     */
    private final View.OnClickListener mGameLibraryCornerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!App.guardedAction("ProductFragment.mGameLibraryCornerOnClickListener") || !viewCreated()) {
                return;
            }

            mProductScrollView.smoothScrollTo(0, mGameLibraryParentView.getTop());
        }
    };

    /**
     * Handles only the home-store check this fragment started. The id is cleared before the view
     * check, so a late or repeated callback is ignored even after the view has gone.
     */
    @Override
    public void onCheckProductAvailabilitySuccess(String msgId, ArrayList<Store> stores, int totalResults) {
        if (msgId.equals(mCheckHomeAvailMsgId)) {

            mCheckHomeAvailMsgId = "";

            if (!viewCreated()) {
                return;
            }

            // Only the home store is queried, so only the first result is used.
            boolean homeStoreStockBasicNew, homeStoreStockPreowned;
            // An empty list means the product counts as unavailable at the home store.
            // mHopsHomeStore and both SKUs then keep their previous values.
            if (stores.size() == 0) {
                homeStoreStockBasicNew = homeStoreStockPreowned = false;
            } else {
                Store store = stores.get(0);
                mHopsHomeStore = store;
                homeStoreStockBasicNew = store.hasNewInStockWithHopsEnabled();
                homeStoreStockPreowned = store.hasPreownedInStockWithHopsEnabled();
                mHomeStorePreownedHopsSku = store.getPreownedSkuIfInStockWithHopsEnabled();
                mHomeStoreNewHopsSku = store.getNewSkuIfInStockWithHopsEnabled();
            }

            // With no stock at all, the checking text stays visible and becomes the "not
            // available" message with the home-store icon. With any stock, the text is replaced by
            // the title and a check or cross for each condition.
            if (!homeStoreStockBasicNew && !homeStoreStockPreowned) {
                mHomeStoreCheckingAvailTextView.setText(getString(R.string.not_available_at_home_store));
                mHomeStoreCheckingAvailTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_homestore_tiny, 0, 0, 0);
                mHomeStoreCheckingAvailTextView.setCompoundDrawablePadding(App.dpToPx(4));
                mHomeStoreCheckingAvailTextView.setPadding(App.dpToPx(4),
                        mHomeStoreCheckingAvailTextView.getPaddingTop(), mHomeStoreCheckingAvailTextView.getPaddingRight(), mHomeStoreCheckingAvailTextView.getPaddingBottom());

            } else {
                if (homeStoreStockPreowned) {
                    mHomeStoreAvailabilityCheckPreowned.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_check_green, 0, 0, 0);
                } else {
                    mHomeStoreAvailabilityCheckPreowned.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_x_red, 0, 0, 0);
                }
                if (homeStoreStockBasicNew) {
                    mHomeStoreAvailabilityCheckNew.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_check_green, 0, 0, 0);
                } else {
                    mHomeStoreAvailabilityCheckNew.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_x_red, 0, 0, 0);
                }

                mHomeStoreCheckingAvailTextView.setVisibility(View.GONE);
                mHomeStoreAvailabilityTitle.setVisibility(View.VISIBLE);
                mHomeStoreAvailabilityCheckContainer.setVisibility(View.VISIBLE);
            }

            // The spinner is hidden and its endless rotation is cancelled in both outcomes.
            mHomeStoreCheckingAvailSpinner.setVisibility(View.GONE);
            AnimUtil.cancelAnimForView(mHomeStoreCheckingAvailSpinner);
        }
    }

    /**
     * Like the success handler, this ignores other requests and clears the id first. The checking
     * text then says availability is unknown, using the same icon and padding as the "not
     * available" case.
     */
    @Override
    public void onCheckProductAvailabilityError(String msgId, RequestManager.RequestError error) {

        if (msgId.equals(mCheckHomeAvailMsgId)) {
            mCheckHomeAvailMsgId = "";
            if (!viewCreated()) {
                return;
            }
            mHomeStoreCheckingAvailTextView.setText(getString(R.string.home_store_availability_unknown));
            mHomeStoreCheckingAvailTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_homestore_tiny, 0, 0, 0);
            mHomeStoreCheckingAvailTextView.setCompoundDrawablePadding(App.dpToPx(4));
            mHomeStoreCheckingAvailTextView.setPadding(App.dpToPx(4),
                    mHomeStoreCheckingAvailTextView.getPaddingTop(), mHomeStoreCheckingAvailTextView.getPaddingRight(), mHomeStoreCheckingAvailTextView.getPaddingBottom());
            mHomeStoreCheckingAvailSpinner.setVisibility(View.GONE);
            AnimUtil.cancelAnimForView(mHomeStoreCheckingAvailSpinner);
        }
    }

    /**
     * Only the box-art load is handled here, and only while the view exists. The rating row is
     * revealed before the success check, so a failed art load still shows the stars, without the
     * fill animation.
     */
    @Override
    public void onImageLoadComplete(String tag, boolean success, Bitmap bitmap) {
        if (!viewCreated() || !tag.equals(BOXART_LOAD_TAG)) {
            return;
        }

        // An average rating equal to Double.MIN_VALUE is treated as no rating, and the rating row
        // stays hidden.
        if (mProduct.getAverageRating() != Double.MIN_VALUE) {
            mRatingContainer.setVisibility(View.VISIBLE);
        }

        if (!success || bitmap == null) {
            return;
        }


        mTopBoxArtImageView.setImageBitmap(bitmap);
        // Blocks the drag gesture from here until the rating animation ends.
        mArtGestureAnimating = true;
        mTopBoxArtImageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!viewCreated()) {
                    return;
                }
                // Posted 10 ms later so the bitmap is set before the art slides back from its
                // current X offset to 0 and fades in over 500 ms.
                AnimUtil.translateAndFadeIn(mTopBoxArtImageView, mTopBoxArtImageView.getTranslationX(), 0, 500L, null, -3, true);
            }
        }, 10);

        if (mProduct.getAverageRating() != Double.MIN_VALUE) {
            mProductRatingLabel.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!viewCreated()) {
                        return;
                    }
                    // Animates through RatingAnimationProxy.setRating from 0 to the average over
                    // 500 ms, so the label counts up and the stars fill in turn. Its end listener
                    // releases the art gesture.
                    ObjectAnimator oa = ObjectAnimator.ofFloat(mRatingAnimationProxy, "rating", 0f, (float)mProduct.getAverageRating());
                    oa.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mArtGestureWaitForNew = true;
                            mArtGestureAnimating = false;
                        }
                    });
                    oa.setDuration(500);
                    oa.setInterpolator(mCubicDecelInterp);
                    oa.start();
                }
            }, 100);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and binds each view to the product. The order matters: tab
        // visibility is decided before the pager adapter counts pages, and mProductScrollView gets
        // its fragment reference before listeners are registered.
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.fragment_product, container, false);

        mBuyOverlayView = mRootView.findViewById(R.id.product_buyoverlay);
        // Installs the show/hide listener on the overlay's ViewPropertyAnimator. It stays attached
        // for every later animate() on that view until onDestroyView removes it.
        mBuyOverlayView.animate().setListener(mBuyOverlayAnimatorListenerAdapter);
        mBuyOverlayView.setOnClickListener(mBuyOverlayOnClickListener);

        mTitleTextView = (TextView)mRootView.findViewById(R.id.product_title_textview);
        mTitleTextView.setText(mProduct.getTitle());

        mOverlayTitleTextView = (TextView)mRootView.findViewById(R.id.product_buyoverlay_title_textview);
        mOverlayTitleTextView.setText(mProduct.getTitle());

        mPlatformsTextView = (TextView)mRootView.findViewById(R.id.product_platform_textview);
        String platformString = mProduct.getPlatformString();
        // An empty platform string hides the row rather than leaving a blank line.
        if (platformString.length() != 0) {
            mPlatformsTextView.setText(platformString);
        } else {
            mPlatformsTextView.setVisibility(View.GONE);
        }

        mReleaseDateTextView = (TextView)mRootView.findViewById(R.id.product_releasedate_textview);
        // A release date is shown only for prerelease products with a known date, and it is
        // prefixed with the release-date label.
        if (!mProduct.isPrerelease() || mProduct.getReleaseDate().equals(Product.DATE_UNKNOWN)) {
            mReleaseDateTextView.setVisibility(View.GONE);
        } else {
            mReleaseDateTextView.setVisibility(View.VISIBLE);
            mReleaseDateTextView.setText(getString(R.string.release_date) + " " + mProduct.getReleaseDateFormatted());
        }

        mHomeStoreAvailabilityContainer = mRootView.findViewById(R.id.product_homestoreavailability_container);
        mHomeStoreAvailabilityTitle = mRootView.findViewById(R.id.product_availableathomestoretextview);
        mHomeStoreAvailabilityCheckContainer = mRootView.findViewById(R.id.product_availableathomestore_checkcontainer);
        mHomeStoreAvailabilityCheckNew = (TextView) mRootView.findViewById(R.id.product_availablenewtextview);
        mHomeStoreAvailabilityCheckPreowned = (TextView) mRootView.findViewById(R.id.product_availablepreownedtextview);
        mHomeStoreCheckingAvailTextView = (TextView) mRootView.findViewById(R.id.product_checkinghomestoreavailability_textview);
        mHomeStoreCheckingAvailSpinner = mRootView.findViewById(R.id.product_checkinghomestoreavailability_spinner);

        mCheckNearbyAvailabilityButton = (TextView) mRootView.findViewById(R.id.product_checkotheravailabilitytextview);
        mCheckNearbyAvailabilityContainer = mRootView.findViewById(R.id.product_checkotheravailabilitycontainer);

        mBuyPreownedButton = mRootView.findViewById(R.id.product_preowned);
        mBuyNewButton = mRootView.findViewById(R.id.product_new);
        mBuyDownloadButton = mRootView.findViewById(R.id.product_download);
        mBuyPreorderButton = mRootView.findViewById(R.id.product_preorder);
        mBuyPreorderDownloadButton = mRootView.findViewById(R.id.product_preorderdownload);
        mBuyPreorderButtonTitleTextView = (TextView)mRootView.findViewById(R.id.product_preowned_title_textview);

        mBuyPreownedButton.setOnClickListener(mBuyOnClickListener);
        mBuyNewButton.setOnClickListener(mBuyOnClickListener);
        mBuyDownloadButton.setOnClickListener(mBuyOnClickListener);
        mBuyPreorderButton.setOnClickListener(mBuyOnClickListener);
        mBuyPreorderDownloadButton.setOnClickListener(mBuyOnClickListener);

        mCheckNearbyAvailabilityButton.setOnClickListener(mCheckAvailabilityOnClickListener);
        mHomeStoreAvailabilityTitle.setOnClickListener(mHomeStoreHopsOnClickListener);

        mBuyOverlayPricesTextView = (TextView) mRootView.findViewById(R.id.product_buyoverlay_prices_textview);
        mBuyOverlayPrices2TextView = (TextView) mRootView.findViewById(R.id.product_buyoverlay_prices2_textview);

        boolean isPrerelease = mProduct.isPrerelease();
        boolean hasPrereleaseNew = mProduct.hasPrereleaseNew();
        boolean hasPrereleaseDL = mProduct.hasPrereleaseDownload();
        boolean hasPreowned = mProduct.hasPreownedAnyAvailability();
        boolean hasNew = mProduct.hasNewAnyAvailability();
        boolean hasDownload = mProduct.hasDownloadAnyAvailability();
        boolean hasDownloadAvailable = mProduct.hasDownloadAvailable();

        float preownedPriceFloat = mProduct.getPreownedPrice();
        float preownedProPriceFloat = mProduct.getPreownedPurPrice();
        // Float.MIN_VALUE marks a missing Pro price. Example: regular 19.99 with Pro 17.99 keeps
        // both prices. Pro 21.99, or a missing Pro price, collapses to 19.99, and the preowned
        // button then shows a single price.
        if (preownedProPriceFloat > preownedPriceFloat || preownedProPriceFloat == Float.MIN_VALUE /* no pro price */) {
            // Fall back to the regular price when the Pro price is higher or missing.
            preownedProPriceFloat = preownedPriceFloat;
        }

        String prereleaseNewPrice = App.makeCurrencyFormattedString(mProduct.getPrereleaseNewPrice());
        String prereleaseDLPrice = App.makeCurrencyFormattedString(mProduct.getPrereleaseDownloadPrice());
        String preownedPrice = App.makeCurrencyFormattedString(preownedPriceFloat);
        String preownedProPrice = App.makeCurrencyFormattedString(preownedProPriceFloat);
        String newPrice = App.makeCurrencyFormattedString(mProduct.getNewPrice());
        String downloadPrice = App.makeCurrencyFormattedString(mProduct.getDownloadPrice());

        // The overlay has two price lines, filled in order. Prerelease products offer new and then
        // download. Others offer preowned, new and download, and the download price is written
        // only when fewer than two lines are used. Example: preowned, new and download all offered
        // leaves download out of the overlay.
        int buyOverlayPriceCount = 0;

        if (isPrerelease) {
            if (hasPrereleaseNew) {
                buyOverlayPriceCount++;
                mBuyOverlayPricesTextView.setText(getString(R.string.nnew) + " " + prereleaseNewPrice);
            }
            if (hasPrereleaseDL) {
                if (buyOverlayPriceCount == 0) {
                    buyOverlayPriceCount++;
                    mBuyOverlayPricesTextView.setText(getString(R.string.download) + " " + prereleaseDLPrice);
                } else {
                    buyOverlayPriceCount++;
                    mBuyOverlayPrices2TextView.setText(getString(R.string.download) + " " + prereleaseDLPrice);
                }
            }
        } else {
            if (hasPreowned) {
                buyOverlayPriceCount++;
                mBuyOverlayPricesTextView.setText(getString(R.string.preowned) + " " + preownedPrice);
            }
            if (hasNew) {
                if (buyOverlayPriceCount == 0) {
                    buyOverlayPriceCount++;
                    mBuyOverlayPricesTextView.setText(getString(R.string.nnew) + " " + newPrice);
                } else {
                    buyOverlayPriceCount++;
                    mBuyOverlayPrices2TextView.setText(getString(R.string.nnew) + " " + newPrice);
                }
            }
            if (hasDownload) {
                if (buyOverlayPriceCount == 0) {
                    buyOverlayPriceCount++;
                    mBuyOverlayPricesTextView.setText(getString(R.string.download) + " " + downloadPrice);
                } else if (buyOverlayPriceCount == 1) {
                    buyOverlayPriceCount++;
                    mBuyOverlayPrices2TextView.setText(getString(R.string.download) + " " + downloadPrice);
                }
            }
        }

        // No price gives the "not for sale" text. One price hides the second line. Two prices show
        // both lines.
        if (buyOverlayPriceCount == 0) {
            mBuyOverlayPricesTextView.setText(getString(R.string.not_for_sale));
            mBuyOverlayPrices2TextView.setVisibility(View.GONE);
        } else if (buyOverlayPriceCount == 1) {
            mBuyOverlayPrices2TextView.setVisibility(View.GONE);
        } else {
            mBuyOverlayPrices2TextView.setVisibility(View.VISIBLE);
        }

        // Prerelease products show only the preorder buttons, each with its price. Other products
        // show only the regular preowned, new and download buttons.
        if (isPrerelease) {
            mBuyPreownedButton.setVisibility(View.GONE);
            mBuyNewButton.setVisibility(View.GONE);
            mBuyDownloadButton.setVisibility(View.GONE);

            if (hasPrereleaseNew) {
                mBuyPreorderButton.setVisibility(View.VISIBLE);
                ((TextView)mRootView.findViewById(R.id.product_preorder_price_textview)).setText(prereleaseNewPrice);
            } else {
                mBuyPreorderButton.setVisibility(View.GONE);
            }

            if (hasPrereleaseDL) {
                mBuyPreorderDownloadButton.setVisibility(View.VISIBLE);
                ((TextView)mRootView.findViewById(R.id.product_preorderdownload_price_textview)).setText(prereleaseDLPrice);

                setDownloadButtonState(mProduct.getPrereleaseDownloadSku(), mBuyPreorderDownloadButton);
            } else {
                mBuyPreorderDownloadButton.setVisibility(View.GONE);
            }

        } else {

            mBuyPreorderButton.setVisibility(View.GONE);
            mBuyPreorderDownloadButton.setVisibility(View.GONE);

            if (hasPreowned) {
                // A refurbished preowned offer relabels the view bound to the preowned title id.
                if (mProduct.hasPreownedAvailableAndIsRefurbished()) {
                    mBuyPreorderButtonTitleTextView.setText(getString(R.string.refurbished));
                }

                mBuyPreownedButton.setVisibility(View.VISIBLE);

                // The formatted strings are compared, so prices that match after currency
                // formatting are shown once as a single price. Otherwise the regular price is
                // labelled and the Pro price is shown next to it.
                if (preownedPrice.equals(preownedProPrice)) {
                    ((TextView)mRootView.findViewById(R.id.product_preowned_regprice_textview)).setVisibility(View.GONE);
                    ((TextView)mRootView.findViewById(R.id.product_preowned_price_textview)).setVisibility(View.GONE);
                    ((TextView)mRootView.findViewById(R.id.product_preowned_propricelabel_textview)).setVisibility(View.GONE);
                    ((TextView)mRootView.findViewById(R.id.product_preowned_singleprice_textview)).setVisibility(View.VISIBLE);
                    ((TextView)mRootView.findViewById(R.id.product_preowned_singleprice_textview)).setText(preownedPrice);
                } else {
                    ((TextView)mRootView.findViewById(R.id.product_preowned_regprice_textview)).setVisibility(View.VISIBLE);
                    ((TextView)mRootView.findViewById(R.id.product_preowned_price_textview)).setVisibility(View.VISIBLE);
                    ((TextView)mRootView.findViewById(R.id.product_preowned_propricelabel_textview)).setVisibility(View.VISIBLE);
                    ((TextView)mRootView.findViewById(R.id.product_preowned_singleprice_textview)).setVisibility(View.GONE);
                    ((TextView)mRootView.findViewById(R.id.product_preowned_regprice_textview)).setText(getString(R.string.regular_price) + " " + preownedPrice);
                    ((TextView)mRootView.findViewById(R.id.product_preowned_price_textview)).setText(preownedProPrice);
                }
            }

            else mBuyPreownedButton.setVisibility(View.GONE);

            if (hasNew) {
                mBuyNewButton.setVisibility(View.VISIBLE);
                ((TextView)mRootView.findViewById(R.id.product_new_price_textview)).setText(newPrice);
            } else {
                mBuyNewButton.setVisibility(View.GONE);
            }

            if (hasDownload) {
                mBuyDownloadButton.setVisibility(View.VISIBLE);
                // The download button is shown when any download offer exists but can be tapped
                // only when a download is actually available.
                mBuyDownloadButton.setEnabled(hasDownloadAvailable);
                ((TextView)mRootView.findViewById(R.id.product_download_price_textview)).setText(downloadPrice);

                setDownloadButtonState(mProduct.getDownloadSku(), mBuyDownloadButton);

            } else {
                mBuyDownloadButton.setVisibility(View.GONE);
            }
        }

        // The home-store block appears only for physical, released products when the user has a
        // home store. The spinner runs until a callback replaces it. onActivityCreated checks this
        // block's visibility before it sends the request.
        if (!isPrerelease
                && !mProduct.isDownloadOnly()
                && App.getUser_2().getProfile().getHomeStore() != null) {
            mCheckNearbyAvailabilityButton.setText(R.string.check_other_store_availability);

            mHomeStoreAvailabilityContainer.setVisibility(View.VISIBLE);
            mHomeStoreCheckingAvailTextView.setVisibility(View.VISIBLE);
            mHomeStoreCheckingAvailSpinner.setVisibility(View.VISIBLE);

            // Starts the spinner's endless rotation. Both availability callbacks cancel it.
            AnimUtil.scaleAndFadeInAndRotateForever(mHomeStoreCheckingAvailSpinner, 875, 0.75f, 400L, 100L, View.LAYER_TYPE_HARDWARE, true);

            mHomeStoreAvailabilityTitle.setVisibility(View.GONE);
            mHomeStoreAvailabilityCheckContainer.setVisibility(View.GONE);
        } else {
            ((ViewGroup.MarginLayoutParams)mCheckNearbyAvailabilityContainer.getLayoutParams()).topMargin =
                    getResources().getDimensionPixelSize(R.dimen.padding_med);
            mCheckNearbyAvailabilityButton.setText(R.string.check_store_availability);

            mHomeStoreAvailabilityContainer.setVisibility(View.GONE);
        }

        // Store availability is offered only for released products that are neither download-only
        // nor online-only. When no buy button is visible, the row's bottom margin is removed. In
        // the other case both availability rows are hidden and the first visible buy button gets
        // extra top margin.
        if (!isPrerelease
                && !mProduct.isDownloadOnly()
                && !mProduct.isOnlineOnly()) {
            if (mBuyPreownedButton.getVisibility() == View.GONE &&
                    mBuyNewButton.getVisibility() == View.GONE &&
                    mBuyDownloadButton.getVisibility() == View.GONE &&
                    mBuyPreorderButton.getVisibility() == View.GONE &&
                    mBuyPreorderDownloadButton.getVisibility() == View.GONE) {
                ((ViewGroup.MarginLayoutParams) mCheckNearbyAvailabilityContainer.getLayoutParams()).bottomMargin = 0;
            }
            mCheckNearbyAvailabilityContainer.setVisibility(View.VISIBLE);
        } else {
            mHomeStoreAvailabilityContainer.setVisibility(View.GONE);
            mCheckNearbyAvailabilityContainer.setVisibility(View.GONE);

            View topmostBuyBtn = getTopmostVisibleBuyButton();
            if (topmostBuyBtn != null) {
                ((ViewGroup.MarginLayoutParams)topmostBuyBtn.getLayoutParams()).topMargin += getResources().getDimensionPixelSize(R.dimen.padding_medsmall);
            }
        }

        mProductTopArtLayout = (ViewGroup)mRootView.findViewById(R.id.product_topart);

        mTopArtClearImageView = (ImageView)mRootView.findViewById(R.id.product_topart_mainclear_imageview);
        mTopArtBlurredImageView = (ImageView)mRootView.findViewById(R.id.product_topart_mainblur_imageview);

        mTopBoxArtImageView = (ImageView)mRootView.findViewById(R.id.product_topart_boxart_imageview);

        mTopArtExpandProgressView = mRootView.findViewById(R.id.product_topart_expandprogress);

        mProductDetailsIndicatorView = mRootView.findViewById(R.id.product_infocategories_details_textview);
        mProductVideosIndicatorView = mRootView.findViewById(R.id.product_infocategories_videos_textview);
        mProductImagesIndicatorView = mRootView.findViewById(R.id.product_infocategories_images_textview);

        // A tab is shown and given the click listener only when it has content: a non-empty
        // description, at least one video, or at least one image URL.
        if (mProductDescription == null || mProductDescription.length() == 0) {
            mProductDetailsIndicatorView.setVisibility(View.GONE);
        } else {
            mProductDetailsIndicatorView.setOnClickListener(mProductInfoIndicatorOnClickListener);
        }

        if (mProductVideos.length == 0) {
            mProductVideosIndicatorView.setVisibility(View.GONE);
        } else {
            mProductVideosIndicatorView.setOnClickListener(mProductInfoIndicatorOnClickListener);
        }

        if (mProductImageURLs.length == 0) {
            mProductImagesIndicatorView.setVisibility(View.GONE);
        } else {
            mProductImagesIndicatorView.setOnClickListener(mProductInfoIndicatorOnClickListener);
        }

        mIndicatorUnderbar = mRootView.findViewById(R.id.product_infocategories_indicator);

        mProductInfoViewPager = (ViewPager)mRootView.findViewById(R.id.product_infoviewpager);

        // When the details tab is visible, the pager starts at the details height.
        if (mProductDetailsIndicatorView.getVisibility() != View.GONE) {
            mProductInfoViewPager.getLayoutParams().height = mDetailsViewPagerH;
        }

        int infoSectionCount = 0;
        if (mProductDetailsIndicatorView.getVisibility() != View.GONE) infoSectionCount++;
        if (mProductVideosIndicatorView.getVisibility() != View.GONE) infoSectionCount++;
        if (mProductImagesIndicatorView.getVisibility() != View.GONE) infoSectionCount++;

        // A single tab needs no underbar to mark the selection.
        if (infoSectionCount == 1) {
            mIndicatorUnderbar.setVisibility(View.GONE);
        }

        if (infoSectionCount != 0) {
            // The adapter counts its pages when it is constructed, so it is built only after the
            // tab visibility above is final. Without any tab, the tab row and the pager are
            // hidden.
            mProductInfoViewPager.setAdapter(mProductInfoPagerAdapter = new ProductFragment.ProductInfoPagerAdapter(this));
            // Swiping the pager updates the selected index so the indicators follow. The
            // inequality check stops the update from running again after the pager was moved by
            // updateProductInfoPagerIndicators.
            mProductInfoViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (mProductInfoSelectedIndex != position) {
                        mProductInfoSelectedIndex = position;
                        updateProductInfoPagerIndicators();
                    }
                }
            });
        } else {
            mRootView.findViewById(R.id.product_infocategories).setVisibility(View.GONE);
            mProductInfoViewPager.setVisibility(View.GONE);
        }

        mRatingContainer = mRootView.findViewById(R.id.product_rating_container);
        // The rating row stays hidden until the box-art load callback reveals it.
        mRatingContainer.setVisibility(View.GONE);
        // Star images are held in display order, since setRating fills them from index 0.
        mProductRatingStars = new ImageView[5];
        mProductRatingStars[0] = (ImageView)mRootView.findViewById(R.id.product_ratingstarimageview1);
        mProductRatingStars[1] = (ImageView)mRootView.findViewById(R.id.product_ratingstarimageview2);
        mProductRatingStars[2] = (ImageView)mRootView.findViewById(R.id.product_ratingstarimageview3);
        mProductRatingStars[3] = (ImageView)mRootView.findViewById(R.id.product_ratingstarimageview4);
        mProductRatingStars[4] = (ImageView)mRootView.findViewById(R.id.product_ratingstarimageview5);
        mProductRatingLabel = (TextView)mRootView.findViewById(R.id.product_ratingtextview);

        mAddToMyLibraryView = mRootView.findViewById(R.id.product_addtomygamelibrary_layout);
        mGameLibraryHaveLayout = (ViewGroup)mRootView.findViewById(R.id.product_ihave_layout);
        mGameLibraryWantLayout = (ViewGroup)mRootView.findViewById(R.id.product_iwant_layout);
        mGameLibraryHadLayout = (ViewGroup)mRootView.findViewById(R.id.product_ihad_layout);
        mViewMyLibraryTextView = (TextView)mRootView.findViewById(R.id.product_viewmylibrary_textview);

        mGameLibraryCornerTextView = (TextView)mRootView.findViewById(R.id.product_librarycorner_textview);
        mGameLibraryParentView = (ViewGroup)mRootView.findViewById(R.id.product_gamelibrary_parentlayout);

        mGameLibraryHaveLayout.setOnClickListener(mGameLibButtonOnClickListener);
        mGameLibraryWantLayout.setOnClickListener(mGameLibButtonOnClickListener);
        mGameLibraryHadLayout.setOnClickListener(mGameLibButtonOnClickListener);
        mViewMyLibraryTextView.setOnClickListener(mViewGameLibOnClickListener);
        mGameLibraryCornerTextView.setOnClickListener(mGameLibraryCornerOnClickListener);

        // Needs the library views bound just above; it may hide the whole library section, which
        // the spacing checks below read.
        updateGameLibButtonStates();

        mESRBRatingTextView = (TextView)mRootView.findViewById(R.id.product_esrb_textview);
        // The ESRB row shows the rating icon and its descriptor text, and it is hidden when the
        // rating is NONE.
        if (mProduct.getESRBRating() != Product.ESRBRating.NONE) {
            mESRBRatingTextView.setCompoundDrawablesWithIntrinsicBounds(mProduct.getESRBRating().getImageResId(), 0, 0, 0);
            mESRBRatingTextView.setText(mProduct.getESRBDescriptorsString());
        } else {
            mESRBRatingTextView.setVisibility(View.GONE);
        }

        mPublisherLabelTextView = (TextView)mRootView.findViewById(R.id.product_publisherdev_publisherlabel_textview);
        mDeveloperLabelTextView = (TextView)mRootView.findViewById(R.id.product_publisherdeveloper_devlabel_textview);
        mPublisherTextView = (TextView)mRootView.findViewById(R.id.product_publisherdev_publisher_textview);
        mDeveloperTextView = (TextView)mRootView.findViewById(R.id.product_publisherdev_dev_textview);
        mPublisherTextView.setText(mProduct.getPublisher());
        mDeveloperTextView.setText(mProduct.getDeveloper());

        // Adjust spacing if certain parts aren't shown:
        if (mProductInfoViewPager.getVisibility() == View.GONE &&
                mGameLibraryParentView.getVisibility() == View.VISIBLE) {
            ((ViewGroup.MarginLayoutParams)mAddToMyLibraryView.getLayoutParams()).topMargin =
                    getResources().getDimensionPixelSize(R.dimen.padding_med);
        }
        // When the sections above are hidden, the next visible section gets a medium top margin so
        // it does not touch the content above it.
        if (mESRBRatingTextView.getVisibility() == View.VISIBLE &&
            mProductInfoViewPager.getVisibility() == View.GONE &&
                mGameLibraryParentView.getVisibility() == View.GONE) {
            ((ViewGroup.MarginLayoutParams)mESRBRatingTextView.getLayoutParams()).topMargin =
                    getResources().getDimensionPixelSize(R.dimen.padding_med);
        }
        if (mESRBRatingTextView.getVisibility() == View.GONE &&
                mProductInfoViewPager.getVisibility() == View.GONE &&
                mGameLibraryParentView.getVisibility() == View.GONE) {
            ((ViewGroup.MarginLayoutParams) mRootView.findViewById(R.id.product_publisherdev).getLayoutParams()).topMargin =
                    getResources().getDimensionPixelSize(R.dimen.padding_med);
        }

        // The image matrix needs the layer's measured width, so it is built after global layout.
        if (mWhiteGloved) {

            App.runOnGlobalLayout(mTopArtBlurredImageView, new App.LayoutReadyListener() {
                @Override
                public void onLayoutReady(View v) {
                    if (!viewCreated()) {
                        return;
                    }

                    // Scale both top art images to the expanded height, centered horizontally.
                    float mult = (float) mTopArtBlurredImageView.getDrawable().getIntrinsicWidth() / (float) mTopArtBlurredImageView.getDrawable().getIntrinsicHeight();
                    int pxHeight = ART_MAX_HEIGHT + App.dpToPx(50);

                    Matrix m = new Matrix();
                    RectF drawableRect = new RectF(0, 0, mTopArtBlurredImageView.getDrawable().getIntrinsicWidth(),
                            mTopArtBlurredImageView.getDrawable().getIntrinsicHeight());
                    RectF viewRect = new RectF(mTopArtBlurredImageView.getWidth() / 2f - pxHeight * mult / 2f,
                            0, mTopArtBlurredImageView.getWidth() / 2f + pxHeight * mult / 2f, (float) pxHeight);

                    m.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);

                    mTopArtClearImageView.setImageMatrix(m);
                    mTopArtBlurredImageView.setImageMatrix(m);
                }
            }, true);
        } else {
            mTopArtClearImageView.setVisibility(View.GONE);
            mTopArtBlurredImageView.setVisibility(View.GONE);
        }

        // ProductScrollView reads the fragment's fields through this reference in its touch and
        // scroll handlers.
        mProductScrollView = (ProductScrollView)mRootView.findViewById(R.id.product_mainscroll);
        mProductScrollView.mProductFragment = this;

        // Receives the touches ProductScrollView forwards while an art interaction is active.
        mGestureDetector = new GestureDetector(getActivity(), mOnGestureListener);

        // Each registration here is undone in onDestroyView. The RequestManager callbacks still
        // match their message ids, since the listeners are shared.
        RequestManager.instance().addModifyGameLibraryListener(this);
        RequestManager.instance().addCheckProductAvailabilityListener(this);

        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        return mRootView;
    }

    private void setDownloadButtonState(String productSKU, View downloadButton) {
    }

    /**
     * Marks the selected tab, moves the pager to it, asks the adapter to resize the pager for that
     * page and slides the underbar under the tab. It returns early when the pager is hidden
     * because no tab has content.
     */
    private void updateProductInfoPagerIndicators() {
        if (!viewCreated() || mProductInfoViewPager.getVisibility() == View.GONE) {
            return;
        }

        int detailsIndex = detailsIndex();
        int videosIndex = videosIndex();
        int imagesIndex = imagesIndex();

        if (mProductInfoSelectedIndex == detailsIndex) {
            mProductDetailsIndicatorView.setSelected(true);
            mProductVideosIndicatorView.setSelected(false);
            mProductImagesIndicatorView.setSelected(false);

            if (mProductInfoViewPager.getCurrentItem() != detailsIndex) {
                mProductInfoViewPager.setCurrentItem(detailsIndex);
            }

            // The details branch also starts an underbar animation; the translationX call at the
            // end of this method targets the same property afterwards and sets the final position.
            mIndicatorUnderbar.animate().translationX(getResources().getDimensionPixelSize(R.dimen.padding_small)).
                    setDuration(150).setInterpolator(new DecelerateInterpolator());

            mProductInfoPagerAdapter.updateHeightForDetails();
        } else if (mProductInfoSelectedIndex == videosIndex) {
            mProductDetailsIndicatorView.setSelected(false);
            mProductVideosIndicatorView.setSelected(true);
            mProductImagesIndicatorView.setSelected(false);

            if (mProductInfoViewPager.getCurrentItem() != videosIndex) {
                mProductInfoViewPager.setCurrentItem(videosIndex);
            }

            mProductInfoPagerAdapter.updateHeightForVideos();
        } else if (mProductInfoSelectedIndex == imagesIndex) {
            mProductDetailsIndicatorView.setSelected(false);
            mProductVideosIndicatorView.setSelected(false);
            mProductImagesIndicatorView.setSelected(true);

            if (mProductInfoViewPager.getCurrentItem() != imagesIndex) {
                mProductInfoViewPager.setCurrentItem(imagesIndex);
            }

            mProductInfoPagerAdapter.updateHeightForImages();
        }

        // Centres the underbar under the selected tab. Example: a width of 1080 with three tabs,
        // index 1 and a 120 px bar gives 360 - 60 + 180 = 480, so the bar spans 480 to 600 around
        // the tab's centre at 540.
        float count = mProductInfoViewPager.getAdapter().getCount();

        float percent = mProductInfoSelectedIndex/count;
        float transX = mRootView.getWidth()*percent - mIndicatorUnderbar.getWidth()/2f + mRootView.getWidth()/(count*2f);

        // The first time the bar is shown it jumps straight to the tab instead of sliding in from
        // 0.
        if (mIndicatorUnderbar.getAlpha() == 0f) {
            mIndicatorUnderbar.setAlpha(1f);
            mIndicatorUnderbar.setTranslationX(transX);
        }

        setDownloadButtonState(mProduct.getPrereleaseDownloadSku(), mBuyPreorderDownloadButton);
        setDownloadButtonState(mProduct.getDownloadSku(), mBuyDownloadButton);

        mIndicatorUnderbar.animate().translationX(transX).setDuration(150).setInterpolator(new DecelerateInterpolator());
    }

    /**
     * Builds up to three pages (details text, a video list and an image grid) in the order given
     * by the fragment's index helpers. It keeps a reference to each live page so the update
     * methods can resize the pager to the current page's height. Page views are added and removed
     * by this adapter, and a page object is its own view.
     */
    public static class ProductInfoPagerAdapter extends PagerAdapter {

        /**
         * Fixed when the adapter is constructed; the pager never sees it change.
         */
        private int mCount;

        ProductFragment mProductFragment;
        TextView mDetailsTextView;
        ViewGroup mVideosView;
        GridView mImagesGridView;

        /**
         * Attached to no view in the code shown here; its click handler does nothing.
         */
        final View.OnClickListener mMoreOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        };

        /**
         * When the fragment's view is not yet created, the count stays 0 and the pager shows no
         * pages.
         */
        public ProductInfoPagerAdapter(ProductFragment pf) {
            mProductFragment = pf;

            mCount = 0;

            if (!mProductFragment.viewCreated()) {
                return;
            }

            if (mProductFragment.detailsIndex() != -1) {
                mCount++;
            }

            if (mProductFragment.videosIndex() != -1) {
                mCount++;
            }

            if (mProductFragment.imagesIndex() != -1) {
                mCount++;
            }
        }

        /**
         * Runs once the details text has laid out. It always shows the text's parent. It then
         * grows the pager to the text's height when the details page is current and the pager is
         * shorter, and stores that height so returning to details keeps it.
         */
        final App.LayoutReadyListener detailsLayoutReadyListener = new App.LayoutReadyListener() {
            @Override
            public void onLayoutReady(View v) {
                if (!mProductFragment.viewCreated()) {
                    return;
                }

                ((View)mDetailsTextView.getParent()).setVisibility(View.VISIBLE);

                int index = mProductFragment.detailsIndex();
                if (index != mProductFragment.mProductInfoViewPager.getCurrentItem()) {
                    return;
                }

                if (mProductFragment.mProductInfoViewPager.getLayoutParams().height < mDetailsTextView.getHeight()) {
                    mProductFragment.mDetailsViewPagerH = mDetailsTextView.getHeight();
                    mProductFragment.mProductInfoViewPager.setMinimumHeight(mProductFragment.mDetailsViewPagerH);
                    mProductFragment.mProductInfoViewPager.getLayoutParams().height = mProductFragment.mDetailsViewPagerH;

                    App.doneLayout(mProductFragment.mProductInfoViewPager);
                }
            }
        };

        /**
         * Posted to the main looper so it runs after the current pass, by which point
         * setCurrentItem may have built the page. Until the details page exists it does nothing.
         * It applies the stored details height and then waits for layout to check whether the text
         * needs more.
         */
        public void updateHeightForDetails() {
            if (!mProductFragment.viewCreated()) {
                return;
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mDetailsTextView == null) {
                        return;
                    }

                    mProductFragment.mProductInfoViewPager.getLayoutParams().height = mProductFragment.mDetailsViewPagerH;
                    App.doneLayout(mProductFragment.mProductInfoViewPager);

                    App.runOnGlobalLayout(mDetailsTextView, detailsLayoutReadyListener, false);
                }
            });
        }

        /**
         * Measures the video list at the scroll view's exact width with no height limit, then uses
         * the measured height for both the list and the pager.
         */
        public void updateHeightForVideos() {
            if (!mProductFragment.viewCreated()) {
                return;
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mVideosView == null) {
                        return;
                    }

                    int wms = View.MeasureSpec.makeMeasureSpec(mProductFragment.mProductScrollView.getWidth(), View.MeasureSpec.EXACTLY);
                    int hms = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    mVideosView.measure(wms, hms);
                    mVideosView.getLayoutParams().height = mVideosView.getMeasuredHeight();
                    mProductFragment.mProductInfoViewPager.getLayoutParams().height = mVideosView.getMeasuredHeight();
                    App.doneLayout(mProductFragment.mProductInfoViewPager);
                }
            });
        }

        public void updateHeightForImages() {
            if (!mProductFragment.viewCreated()) {
                return;
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mImagesGridView == null) {
                        return;
                    }

                    // The image grid is measured at four fifths of the scroll view's width, so the
                    // pager height is based on that width. Example: a width of 1000 px gives an
                    // 800 px exact width.
                    int wms = View.MeasureSpec.makeMeasureSpec(mProductFragment.mProductScrollView.getWidth()*4/5, View.MeasureSpec.EXACTLY);
                    int hms = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    mImagesGridView.measure(wms, hms);
                    mImagesGridView.getLayoutParams().height = mImagesGridView.getMeasuredHeight();
                    mProductFragment.mProductInfoViewPager.getLayoutParams().height = mImagesGridView.getMeasuredHeight();
                    App.doneLayout(mProductFragment.mProductInfoViewPager);
                }
            });
        }

        /**
         * Fills the details layout with the description, adds it to the pager and keeps its
         * TextView for the height updates.
         */
        private Object instantiateDetails(ViewGroup container, Activity activity) {
            final ViewGroup vg = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.view_product_details, container, false);

            TextView tv = (TextView) vg.findViewById(R.id.view_product_details_textview);
            tv.setText(mProductFragment.mProductDescription);

            container.addView(vg);
            mDetailsTextView = tv;
            return vg;
        }

        /**
         * Builds one tappable frame per video: a thumbnail cropped to fill, with a centred play
         * icon on top. The frame's tag holds the video URL that the click listener reads.
         */
        private Object instantiateVideos(ViewGroup container, Activity activity) {
            final LinearLayout ll = new LinearLayout(activity);
            ViewPager.LayoutParams lps = new ViewPager.LayoutParams();
            lps.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lps.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            ll.setLayoutParams(lps);
            ll.setOrientation(LinearLayout.VERTICAL);

            int pad = App.dpToPx(8);
            ll.setPadding(pad, pad, pad, pad);

            for (Video video : mProductFragment.mProductVideos) {
                FrameLayout fl = new FrameLayout(activity);
                fl.setClickable(true);
                fl.setOnClickListener(mProductFragment.mOnVideoClickListener);
                fl.setTag(video.getURL());

                ImageView iv = new ImageView(activity);
                iv.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                final int tbPad = App.dpToPx(8);
                iv.setPadding(0, tbPad, 0, tbPad);

                ImageView playIv = new ImageView(activity);
                playIv.setImageResource(R.drawable.icon_videoplayer);
                playIv.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                playIv.setScaleType(ImageView.ScaleType.CENTER);

                fl.addView(iv);
                fl.addView(playIv);

                ll.addView(fl);

                App.runOnGlobalLayout(fl, new App.LayoutReadyListener() {
                    @Override
                    public void onLayoutReady(View v) {

                        if (v == null || !mProductFragment.viewCreated()) {
                            return;
                        }

                        final ViewGroup.LayoutParams lps = v.getLayoutParams();

                        lps.width = v.getMeasuredWidth();

                        // Sets the frame's height in proportion to its width: the width relative
                        // to Constants.VIDEO_MAX_DIMEN_PX, times the integer 1080 / 4, which is
                        // 270. A frame exactly VIDEO_MAX_DIMEN_PX wide gets 270 px; half that
                        // width gives 135.
                        float mult = (float) v.getMeasuredWidth() / (float) Constants.VIDEO_MAX_DIMEN_PX;
                        lps.height = Math.round(mult * (1080 / 4));

                        v.setLayoutParams(lps);
                        v.invalidate();
                    }
                }, false);

                // The loader tag includes the image view's id, so each thumbnail load is tracked
                // separately.
                new ImageLoader("ProductFragment:" + ViewUtil.uniqueViewId(iv), iv).start(video.getImageURL());
            }

            container.addView(ll);
            mVideosView = ll;
            return ll;
        }

        /**
         * Wraps the product's image URLs in an ImageAdapter; empty entries are dropped there.
         * Tapping a cell opens the lightbox.
         */
        private Object instantiateImages(ViewGroup container, Activity activity) {
            GridView gv = (GridView)activity.getLayoutInflater().inflate(R.layout.view_product_images, container, false);
            gv.setOnItemClickListener(mProductFragment.mOnImageClickListener);
            gv.setAdapter(new ImageAdapter(activity, Arrays.asList(mProductFragment.mProductImageURLs)));

            container.addView(gv);
            mImagesGridView = gv;
            return gv;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Without a created view, a blank placeholder is returned so the pager still gets a
            // page object, or null when the activity is also gone.
            if (!mProductFragment.viewCreated()) {
                Activity act = mProductFragment.getActivity();
                return (act != null ? new View(mProductFragment.getActivity()) : null);
            }

            Object o;
            Activity activity = mProductFragment.getActivity();

            int detailsIndex = mProductFragment.detailsIndex();
            int videosIndex = mProductFragment.videosIndex();
            int imagesIndex = mProductFragment.imagesIndex();

            if (position == detailsIndex) {
                o = instantiateDetails(container, activity);
            } else if (position == videosIndex) {
                o = instantiateVideos(container, activity);
            } else if (position == imagesIndex) {
                o = instantiateImages(container, activity);
            } else {
                // A position that matches no visible tab is logged, and the details page is built
                // in its place.
                Log.e(TAG, "instantiateItem failed: got invalid position!");
                o = instantiateDetails(container, activity);
            }

            return o;
        }

        /**
         * Removes the page view and drops the adapter's reference to it, so the posted height
         * updates see null and skip it. References are kept when the fragment's view is already
         * gone.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (container == null || object == null) {
                return;
            }

            container.removeView((View)object);

            if (mProductFragment.viewCreated()) {
                if (position == mProductFragment.detailsIndex()) {
                    mDetailsTextView = null;
                } else if (position == mProductFragment.videosIndex()) {
                    mVideosView = null;
                } else if (position == mProductFragment.imagesIndex()) {
                    mImagesGridView = null;
                }
            }
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are returned as their own views, so identity is the whole test.
            return object == view;
        }

    }

    /**
     * Grid adapter that shows one square, cropped thumbnail per image URL and loads each image on
     * demand. Recycled cells keep their load from being applied to the wrong position by checking
     * the URL stored in the image view's tag.
     */
    public static class ImageAdapter extends BaseAdapter {

        private Context mContext;
        private final ArrayList<String> mData = new ArrayList<String>();

        static long mLastImgLoadTimeMs = 0;

        public ImageAdapter(Context c, Collection<String> imageURLs){
            mContext = c;

            mData.addAll(imageURLs);

            // Iterate from the end to prevent issues while removing:
            for (int i=mData.size()-1; i>=0; i--) {
                String imageURL = mData.get(i);
                // Null and empty URLs are removed, so grid positions count only the remaining
                // entries.
                if (imageURL == null || imageURL.length() == 0) {
                    mData.remove(i);
                }
            }
        }

        public int getCount() {
            return mData.size();
        }

        public Object getItem(int position) {
            return mData.get(position);
        }

        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        /**
         * A new cell gets an outline foreground and one image view. Its shape is set after layout.
         * A recycled cell reuses its image view at child 0.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout row;
            ImageView imageView;
            if (convertView == null) {
                row = new FrameLayout(mContext);
                row.setForeground(mContext.getResources().getDrawable(R.drawable.imagethumbnailoutlinebox));
                imageView = new ImageView(mContext);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

                // Negative vertical padding crops the top and bottom of the image.
                final int negPad = -App.dpToPx(17);

                row.addView(imageView);
                imageView.setPadding(0, negPad, 0, negPad);

                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // After the first layout, the image view's height is set to its measured width so
                // the cell is square. The small padding is then added to the top, bottom and
                // right.
                App.runOnGlobalLayout(row, new App.LayoutReadyListener() {
                    @Override
                    public void onLayoutReady(View v) {

                        if (v == null || !(v instanceof ViewGroup) || ((ViewGroup) v).getChildCount() == 0) {
                            return;
                        }

                        final View mainImageView = ((ViewGroup) v).getChildAt(0);
                        final ViewGroup.LayoutParams lps = mainImageView.getLayoutParams();

                        final int padding_verysmall = mContext.getResources().getDimensionPixelSize(R.dimen.padding_verysmall);
                        lps.width = mainImageView.getMeasuredWidth();
                        lps.height = lps.width;

                        mainImageView.setLayoutParams(lps);

                        final int vert = padding_verysmall;
                        final int horz = padding_verysmall;

                        mainImageView.setPadding(0, mainImageView.getPaddingTop() + vert, mainImageView.getPaddingRight() + horz,
                                mainImageView.getPaddingBottom() + vert);

                        v.requestLayout();
                    }
                }, false);

            } else {
                row = (FrameLayout) convertView;
                imageView = (ImageView) row.getChildAt(0);
            }

            final String imageURL = mData.get(position);

            // A new load starts only when the cell's current URL differs, so scrolling back over a
            // cell that already holds this image does not reload it.
            final Object mainImageViewTag = imageView.getTag();
            if (mainImageViewTag == null || !((String)mainImageViewTag).equals(imageURL)) {
                imageView.setTag(imageURL);
                final int pos = position;
                // A weak reference, so a pending load does not keep the image view reachable.
                final WeakReference<ImageView> ivRef = new WeakReference<ImageView>(imageView);

                // Each load gets a random UUID in its tag, so two loads of the same URL do not
                // share a key.
                new ImageLoader("ProductFragment." + UUID.randomUUID().toString(), new ImageLoader.ImageLoadCallback() {
                    @Override
                    public void onImageLoadComplete(String callbackKey, boolean success, Bitmap bitmap) {
                        if (!success || bitmap == null) {
                            return;
                        }

                        ImageView iv = ivRef.get();
                        if (iv == null) {
                            return;
                        }

                        // The cell may have been recycled for another URL while loading. The
                        // bitmap is applied only if the tag still names this URL.
                        if (!imageURL.equals(iv.getTag())) {
                            return;
                        }

                        iv.setImageBitmap(bitmap);
                        AnimUtil.scaleAndFadeIn(iv, 1f, 350L, 0L, null, true);
                    }
                }).start(imageURL);
            }

            return row;
        }

    }

    /**
     * Starts the box-art load, or, when the product has no box-art URL, hides the art block and
     * gives the title top padding instead. The home-store stock request is delayed 750 ms and sent
     * only if the block that onCreateView set up is still visible.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!mProduct.getBoxArtURL().equals("")) {
            new ImageLoader(BOXART_LOAD_TAG, this).start(mProduct.getBoxArtURL());
        } else {
            mProductTopArtLayout.setVisibility(View.GONE);
            mTitleTextView.setPadding(mTitleTextView.getPaddingLeft(), getResources().getDimensionPixelSize(R.dimen.padding_med),
                    mTitleTextView.getPaddingRight(), mTitleTextView.getPaddingBottom());
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!viewCreated()) {
                    return;
                }

                if (mHomeStoreAvailabilityContainer.getVisibility() != View.VISIBLE) {
                    return;
                }

                Store homeStore = App.getUser_2().getProfile().getHomeStore();

                // Latitude or longitude equal to Double.MAX_VALUE is treated as no location. The
                // block is then removed and the nearby row takes its place with the general
                // availability text.
                if (homeStore == null || homeStore.getLatitude() == Double.MAX_VALUE || homeStore.getLongitude() == Double.MAX_VALUE) {
                    ((ViewGroup.MarginLayoutParams)mCheckNearbyAvailabilityContainer.getLayoutParams()).topMargin =
                            getResources().getDimensionPixelSize(R.dimen.padding_med);
                    mCheckNearbyAvailabilityButton.setText(R.string.check_store_availability);

                    mHomeStoreAvailabilityContainer.setVisibility(View.GONE);
                    return;
                }

                // Stores the request's id so only its response is used. A null id becomes an empty
                // string, which keeps the equals check in the callbacks working.
                mCheckHomeAvailMsgId = RequestManager.instance().checkProductAvailabilityByLatitudeLongitude(mProduct.getProductId(),
                        homeStore.getLatitude(), homeStore.getLongitude(), 0, 1);
                if (mCheckHomeAvailMsgId == null) {
                    mCheckHomeAvailMsgId = "";
                }
            }
        }, 750);

    }

    @Override
    public void onDestroyView() {
        // Cancels image loads under this fragment's tag and removes the three listeners added in
        // onCreateView, so no callback reaches views that are about to be destroyed.
        ImageLoader.cancelAll(TAG);
        RequestManager.instance().removeModifyGameLibraryListener(this);
        RequestManager.instance().removeCheckProductAvailabilityListener(this);
        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        // Removes the overlay's animator listener before cancelling, so the cancel does not run
        // its end logic.
        mBuyOverlayView.animate().setListener(null).cancel();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved for createViewState1, which restores the selected tab after recreation.
        outState.putInt("mProductInfoSelectedIndex", mProductInfoSelectedIndex);
    }

}
