/*
 * Shows a sliding panel that asks how a product should be obtained, in one of two modes chosen by
 * which constructor values are non-null: a cart item alone, or a store plus a product. newInstance
 * stores the three values in the arguments Bundle, onCreate reads them back, and onCreateView
 * wires the listeners, sets visibility for the active mode and slides the panel up. Each click
 * handler first passes App.guardedAction, then updates selection, posts navigation or checkout to
 * the main looper 500 ms later, and starts dismissal through onBackPressed. Dismissal slides the
 * panel down once, guarded by mDismissRequested, and ends in the base class's onBackPressed when
 * the animation finishes.
 */
package com.cytavan.powerup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytavan.powerup.utils.AnimUtil;
import com.cytavan.powerup.utils.ToastUtil;
import com.cytavan.powerup.utils.ViewUtil;

public class CheckoutPromptFragment extends ModalFragment
{
    public final static String TAG = "CheckoutPromptFragment";
    /**
     * Keys are prefixed with TAG so they stay distinct from any other entries in the same Bundle.
     */
    private final static String CARTITEM_KEY = TAG + ".CARTITEM_KEY";
    private final static String HOPS_STORE_KEY = TAG + ".HOPS_STORE_KEY";
    private final static String HOPS_PRODUCT_KEY = TAG + ".HOPS_PRODUCT_KEY";

    /**
     * A mode applies only when mCartItem is set with both hops values null, or the reverse; any
     * other mix matches neither isCartItemCheckout nor isHopsCheckout and keeps the layout's
     * default visibility.
     */
    private CartItem mCartItem;
    private Store mHopsStore;
    private Product mHopsProduct;

    @FromXML(root = true, value = R.layout.fragment_checkoutprompt)
    private ViewGroup mRootView;

    @FromXML(R.id.checkoutprompt_main_linearlayout)
    private LinearLayout mMainLinearLayout;

    @FromXML(R.id.checkoutprompt_pickupatstore_textview)
    private TextView mPickupAtStoreTextView;

    @FromXML(R.id.checkoutprompt_payonline_textview)
    private TextView mPayOnlineTextView;

    @FromXML(R.id.checkoutprompt_div_view)
    private View mDivView;

    @FromXML(R.id.checkoutprompt_checkoutnow_textview)
    private TextView mCheckoutNowTextView;

    @FromXML(R.id.checkoutprompt_addtocart_textview)
    private TextView mAddToCartTextView;

    /**
     * Base bottom padding captured in onCreateView; the insets listener adds insets.bottom to this
     * base rather than to the current padding, so repeated callbacks don't stack, e.g. base 16px
     * plus insets 48px gives 64px every time.
     */
    private int mMainLinearLayoutPaddingBottom;

    /**
     * Set by the first handled onBackPressed and never cleared here, so later back presses,
     * outside touches and clicks don't restart the slide-out animation.
     */
    private boolean mDismissRequested;

    /**
     * Registered in onCreateView and removed in onDestroyView; callbacks are skipped while
     * viewCreated() is false.
     */
    private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener()
    {
        @SuppressWarnings("deprecation")
        @Override
        public void onWindowInsetsAvailable(Rect insets)
        {

            if (viewCreated())
            {
                mMainLinearLayout.setPadding(mMainLinearLayout.getPaddingLeft(), mMainLinearLayout.getPaddingTop(),
                        mMainLinearLayout.getPaddingRight(), mMainLinearLayoutPaddingBottom + insets.bottom);
            }
        }
    };

    /**
     * Any of the three values may be null; the null pattern selects the mode later. They are
     * stored as Serializable so onCreate can read them back from the arguments.
     */
    public static CheckoutPromptFragment newInstance(CartItem cartItem, Store hopsStore, Product hopsProduct)
    {
        CheckoutPromptFragment cpf = new CheckoutPromptFragment();
        Bundle args = new Bundle();
        args.putSerializable(CARTITEM_KEY, cartItem);
        args.putSerializable(HOPS_STORE_KEY, hopsStore);
        args.putSerializable(HOPS_PRODUCT_KEY, hopsProduct);
        cpf.setArguments(args);
        return cpf;
    }

    /**
     * Nothing is read from resources, so the override is empty.
     */
    @Override
    public void getDataFromResources(Resources res)
    {
    }
    
    /**
     * Returns true whenever the view exists, so a back press is consumed even while the slide-out
     * is already running; actual removal happens in mDismissAnimatorListenerAdapter. Without a
     * view it returns false and the press is left to the caller.
     */
    @Override
    public boolean onBackPressed()
    {
        boolean backPressHandled = viewCreated();
        if (backPressHandled)
        {
            if (!mDismissRequested)
            {
                // Moves the panel down by its own height with the platform short duration and an
                // accelerating curve, e.g. a 400px panel ends at translationY 400.
                mMainLinearLayout.animate()
                        .translationY(mMainLinearLayout.getHeight())
                        .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                        .setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.accelerate_cubic))
                        .setListener(mDismissAnimatorListenerAdapter);
            }
            mDismissRequested = true;
        }

        return backPressHandled;
    }

    /**
     * Home goes through the animated dismissal; sign-in and sign-out are left unhandled. Any other
     * id calls the base onBackPressed directly, skipping the animation, and still returns false.
     */
    @Override
    public boolean onActionBarEvent(int eventId)
    {
        switch (eventId)
        {
        case android.R.id.home:
            if (onBackPressed())
            {
                return true;
            }
            else
            {
                return false;
            }
        case R.id.action_signin:
        case R.id.action_signout:
            return false;
        default:
            super.onBackPressed();
            return false;
        }
    }

    /**
     * In cart mode hides the checkout buttons and after 500 ms opens SetHomeStoreFragment for the
     * cart item's product; in store-plus-product mode opens HopsFragment with a CartItem built
     * from the store's new SKU. The navigation is delayed while onBackPressed starts the slide-out
     * immediately.
     */
    private final View.OnClickListener mPickupAtStoreOnClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // The guard key combines TAG, the listener name and the view's unique id; when
            // App.guardedAction returns false the click is dropped.
            if (!App.guardedAction(TAG + ".mPickupAtStoreOnClickListener:" + ViewUtil.uniqueViewId(v)))
            {
                return;
            }

            if (viewCreated())
            {
                mPickupAtStoreTextView.setSelected(true);
                mPayOnlineTextView.setSelected(false);

                if (isCartItemCheckout())
                {
                    mCheckoutNowTextView.setVisibility(View.GONE);
                    mAddToCartTextView.setVisibility(View.GONE);

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            // A fresh System.nanoTime string is passed as the tag, so each
                            // navigation gets a distinct one.
                            App.navigateToFragment(SetHomeStoreFragment.newInstance(null, true, false,
                                    R.string.pick_up_at_store, 1,
                                    mCartItem.getProduct(), null), true, String.valueOf(System.nanoTime()));
                        }

                    }, 500);

                }
                else if (isHopsCheckout())
                {

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            App.navigateToFragment(
                                    HopsFragment.newInstance(new CartItem(mHopsProduct,
                                            mHopsStore.getNewSkuIfInStockWithHopsEnabled()), mHopsStore), true,
                                    String.valueOf(System.nanoTime()));
                        }

                    }, 500);

                }

                onBackPressed();
            }
        }

    };

    /**
     * In cart mode this only reveals Checkout now and Add to cart and leaves the prompt open for
     * the next choice; in store-plus-product mode it opens HopsFragment with the store's preowned
     * SKU and dismisses.
     */
    private final View.OnClickListener mPayOnlineOnClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            if (!App.guardedAction(TAG + ".mPayOnlineOnClickListener:" + ViewUtil.uniqueViewId(v)))
            {
                return;
            }

            if (viewCreated())
            {
                mPickupAtStoreTextView.setSelected(false);
                mPayOnlineTextView.setSelected(true);

                if (isCartItemCheckout())
                {
                    mCheckoutNowTextView.setVisibility(View.VISIBLE);
                    mAddToCartTextView.setVisibility(View.VISIBLE);

                }
                else if (isHopsCheckout())
                {

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            App.navigateToFragment(
                                    HopsFragment.newInstance(new CartItem(mHopsProduct,
                                            mHopsStore.getPreownedSkuIfInStockWithHopsEnabled()), mHopsStore), true,
                                    String.valueOf(System.nanoTime()));
                        }

                    }, 500);

                    onBackPressed();

                }

            }

        }

    };

    /**
     * A false result from addItemToCart means the cart limit was hit, and only a toast is shown;
     * otherwise the whole cart, including this item, is checked out after 500 ms. The prompt
     * dismisses in both cases.
     */
    private final View.OnClickListener mCheckoutNowOnClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            if (!App.guardedAction(TAG + ".mCheckoutNowOnClickListener:" + ViewUtil.uniqueViewId(v)))
            {
                return;
            }

            if (viewCreated())
            {
                boolean maxNotReached = App.getUser_2().addItemToCart(mCartItem);

                if (!maxNotReached)
                {
                    ToastUtil.showToast(R.string.max_quantity_in_cart);
                }
                else
                {
                    // The array is filled before clearCart runs, and the delayed Runnable uses
                    // only this array, not the live cart.
                    final CartItem[] cart = App.getUser_2().getCart().toArray(new CartItem[0]);
                    App.getUser_2().clearCart();

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            App.checkout(true, cart);
                        }

                    }, 500);

                }
                onBackPressed();
            }
        }

    };

    /**
     * Adds the item, showing a toast at the limit or else asking ActionBarManager to animate the
     * next cart display. Clipping is then turned off on the root and the panel so the button can
     * be drawn outside their bounds while it moves.
     */
    private final View.OnClickListener mAddToCartOnClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            if (!App.guardedAction(TAG + ".mAddToCartOnClickListener:" + ViewUtil.uniqueViewId(v)))
            {
                return;
            }

            if (viewCreated())
            {
                boolean maxNotReached = App.getUser_2().addItemToCart(mCartItem);

                if (!maxNotReached)
                {
                    ToastUtil.showToast(R.string.max_quantity_in_cart);
                }
                else
                {
                    ActionBarManager.instance().animateNextCartDisplay();
                }

                mRootView.setClipChildren(false);
                mRootView.setClipToPadding(false);

                mMainLinearLayout.setClipChildren(false);
                mMainLinearLayout.setClipToPadding(false);

                mMainLinearLayout.requestLayout();

                // Above the AnimUtil.powerLvl() threshold the button moves, fades and shrinks over
                // 500 ms before dismissal; e.g. with a 1080x1920 root it travels 270px right and
                // 1536px up, alpha 1 to 0, scale 1 to 0.25. Otherwise the prompt dismisses at
                // once.
                if (AnimUtil.powerLvl() >= 9001)
                {
                    AnimUtil.playAggregatedAnim(
                            mAddToCartTextView,
                            new AnimUtil.PropertyAggregator()
                                    .add(View.TRANSLATION_X, 0f, (float) mRootView.getWidth() / 4f)
                                    .add(View.TRANSLATION_Y, 0f, (float) -mRootView.getHeight() * .8f)
                                    .add(AnimUtil.ALPHA_PROPERTY, 1f, 0f)
                                    .add(AnimUtil.SCALE_PROPERTY, 1f, .25f), 500L, null, -2, true).addListener(
                            new AnimatorListenerAdapter()
                            {
                                @Override
                                public void onAnimationEnd(Animator animation)
                                {
                                    // The view is checked again at animation end, since the
                                    // fragment can lose its view during the 500 ms.
                                    if (viewCreated())
                                    {
                                        onBackPressed();
                                    }
                                }
                            });
                }
                else
                {
                    onBackPressed();
                }
            }
        }

    };

    @Override
    public int getEnterAnimResId()
    {
        return R.anim.fade_in;
    }

    @Override
    public int getPopExitAnimResId()
    {
        return R.anim.fade_out;
    }

    @Override
    public void createViewState1(Bundle savedInstanceState)
    {
        // Registers the root with ActionBarManager as the padded view and sets up navigation
        // through its builder, applied on commit.
        ActionBarManager.instance().beginConfiguration().withPaddedView(mRootView).withUpNavigation(0, 1).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Requires the arguments set by newInstance; each value comes back null when it was stored
        // as null.
        mCartItem = (CartItem) getArguments().getSerializable(CARTITEM_KEY);
        mHopsStore = (Store) getArguments().getSerializable(HOPS_STORE_KEY);
        mHopsProduct = (Product) getArguments().getSerializable(HOPS_PRODUCT_KEY);

    }

    /**
     * Runs when the slide-down ends and calls the base class's onBackPressed, which bypasses this
     * class's override and its mDismissRequested check.
     */
    private final AnimatorListenerAdapter mDismissAnimatorListenerAdapter = new AnimatorListenerAdapter()
    {
        @Override
        public void onAnimationEnd(Animator animation)
        {
            CheckoutPromptFragment.super.onBackPressed();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // setPriorityTier runs before super.onCreateView, and the @FromXML fields are used only
        // after that call returns.
        setPriorityTier(10);

        super.onCreateView(inflater, container, savedInstanceState);

        // A touch on the root outside the panel dismisses; the panel's own listener consumes its
        // touches so they don't reach the root's handler.
        mRootView.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                onBackPressed();
                return true;
            }

        });

        mMainLinearLayout.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }

        });

        mPickupAtStoreTextView.setOnClickListener(mPickupAtStoreOnClickListener);
        mPayOnlineTextView.setOnClickListener(mPayOnlineOnClickListener);
        mCheckoutNowTextView.setOnClickListener(mCheckoutNowOnClickListener);
        mAddToCartTextView.setOnClickListener(mAddToCartOnClickListener);

        // Prerelease, digital and download variants skip the pickup-or-online choice and show the
        // two checkout buttons directly, with top padding zeroed while the choice row is hidden.
        if (isCartItemCheckout())
        {
            if (mCartItem.getVariant().getAvailability() == ProductVariant.Availability.PRERELEASE
                    || mCartItem.getVariant().getCondition() == ProductVariant.Condition.DIGITAL
                    || mCartItem.getVariant().getCondition() == ProductVariant.Condition.DOWNLOAD)
            {
                mPickupAtStoreTextView.setVisibility(View.GONE);
                mPayOnlineTextView.setVisibility(View.GONE);
                mDivView.setVisibility(View.GONE);

                mCheckoutNowTextView.setVisibility(View.VISIBLE);
                mAddToCartTextView.setVisibility(View.VISIBLE);

                mMainLinearLayout.setPadding(mMainLinearLayout.getPaddingLeft(), 0, mMainLinearLayout.getPaddingRight(),
                        mMainLinearLayout.getPaddingBottom());

                // Within that group only PRERELEASE and AVAILABLE keep the buttons active; e.g. a
                // DIGITAL variant with any other availability gets both buttons disabled and not
                // clickable.
                if (mCartItem.getVariant().getAvailability() != ProductVariant.Availability.PRERELEASE
                        && mCartItem.getVariant().getAvailability() != ProductVariant.Availability.AVAILABLE)
                {
                    mCheckoutNowTextView.setEnabled(false);
                    mAddToCartTextView.setEnabled(false);

                    mCheckoutNowTextView.setClickable(false);
                    mAddToCartTextView.setClickable(false);
                }

            }
            else
            {
                // Pickup is disabled for online-only products, and pay online is disabled for any
                // availability other than AVAILABLE; the checkout buttons stay hidden until pay
                // online is chosen.
                mPickupAtStoreTextView.setEnabled(!mCartItem.getProduct().isOnlineOnly());
                mPickupAtStoreTextView.setVisibility(View.VISIBLE);
                mPayOnlineTextView.setVisibility(View.VISIBLE);
                mDivView.setVisibility(View.VISIBLE);

                mCheckoutNowTextView.setVisibility(View.GONE);
                mAddToCartTextView.setVisibility(View.GONE);

                if (mCartItem.getVariant().getAvailability() != ProductVariant.Availability.AVAILABLE)
                {
                    mPayOnlineTextView.setEnabled(false);
                    mPayOnlineTextView.setClickable(false);
                }
            }
        }
        else if (isHopsCheckout())
        {
            // The two choice buttons are relabelled for holding a new or a preowned item, matching
            // the SKUs the pickup and pay-online handlers pass to HopsFragment.
            mPickupAtStoreTextView.setText(R.string.hold_new_notupper);
            mPayOnlineTextView.setText(R.string.hold_preowned_notupper);

            mPickupAtStoreTextView.setVisibility(View.VISIBLE);
            mPayOnlineTextView.setVisibility(View.VISIBLE);
            mDivView.setVisibility(View.VISIBLE);

            mCheckoutNowTextView.setVisibility(View.GONE);
            mAddToCartTextView.setVisibility(View.GONE);
        }

        // Captured after the branch above may have zeroed the top padding and before any insets
        // are added.
        mMainLinearLayoutPaddingBottom = mMainLinearLayout.getPaddingBottom();

        // Starts the panel 300dp below its resting place and animates translationY to 0 over 150
        // ms.
        AnimUtil.playFloatAnim(mMainLinearLayout, View.TRANSLATION_Y, (float) App.dpToPx(300), 0f, null, 150L, -2, true);

        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        return mRootView;
    }

    private boolean isCartItemCheckout()
    {
        // True only when the cart item alone is set.
        return (mCartItem != null && mHopsStore == null && mHopsProduct == null);
    }

    private boolean isHopsCheckout()
    {
        // True only when the store and product are both set and the cart item is null.
        return (mCartItem == null && mHopsStore != null && mHopsProduct != null);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroyView()
    {
        Log.i(TAG, "onDestroyView");
        // Pairs with the registration in onCreateView, so the listener is removed before the view
        // is torn down.
        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
        super.onDestroyView();
    }
}
