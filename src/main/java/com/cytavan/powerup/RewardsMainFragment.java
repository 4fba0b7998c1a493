/*
 * Shows the rewards landing screen, inflating one of two layouts according to whether the
 * signed-in user's type reports isPur(), then wiring click listeners that send an analytics event
 * and either navigate to another fragment or open a browser URL. A weak static reference to the
 * live fragment is set in onActivityCreated and cleared in onDestroyView, which lets the static
 * refresh() and refreshPoints() reach the fragment from outside. On the PUR layout, a lapsed-PRO
 * modal is inflated from a ViewStub or removed, based on two shared-preference values that the
 * modal's own buttons write. An orientation listener, created with the view and disabled when the
 * view is destroyed, starts the loyalty card activity once the device has stayed near sideways for
 * a short delay.
 */
package com.cytavan.powerup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytavan.powerup.analytics.AnalyticsEventActivatePowerup;
import com.cytavan.powerup.analytics.AnalyticsEventRewardButton;
import com.cytavan.powerup.analytics.AnalyticsEventRewardLanding;
import com.cytavan.powerup.tutorial.TutorialRotateDialogFragment;
import com.cytavan.powerup.utils.AnimUtil;
import com.cytavan.powerup.utils.SharedPrefUtil;
import com.cytavan.powerup.utils.ToastUtil;
import com.cytavan.powerup.utils.ViewUtil;

import java.lang.ref.WeakReference;
import com.cytavan.utilities.utils.SpanCustomFont;
import com.cytavan.utilities.utils.LogUtil.Log;

public class RewardsMainFragment extends BaseFragment
{
    public static final String TAG = "RewardsMainFragment";
    /**
     * Held weakly so the static accessors don't keep a destroyed fragment alive. The initial empty
     * reference makes instance() return null until onActivityCreated runs.
     */
    private static WeakReference<RewardsMainFragment> sInstance = new WeakReference<>(null);

    
    /**
     * Milliseconds to wait after the first near-sideways reading before checking the angle again
     * and opening the card.
     */
    private static final int ROTATE_CARD_TIME_THRESHOLD = 600;
    /**
     * Half-width in degrees of the window around 90 and 270 that counts as sideways. The test is
     * strict less-than, so with 15 the readings 76 through 104 pass for 90, while 75 and 105 do
     * not.
     */
    private static final int ROTATE_CARD_DEGREES_THRESHOLD = 15;
    
    /**
     * Only one layout is inflated for each view. setupViewsNonPur touches only the first group of
     * views below, setupViewsPur only the second, and onCreateView picks one group by user type.
     */
    @FromXML(root=true, value=R.layout.view_rewards_nonpurmain) private ViewGroup mRootView;
    
    @FromXML(R.id.rewards_nonpurmain_learntextview)             private View mLearnView;
    @FromXML(R.id.rewards_nonpurmain_scorepointstextview)       private TextView mScorePointsTextView;
    @FromXML(R.id.rewards_nonpurmain_useyourpointstextview)     private TextView mUseYourPointsTextView;
    @FromXML(R.id.rewards_nonpurmain_activatetextview)          private View mActivateView;
    @FromXML(R.id.rewards_nonpurmain_signintextview)            private View mSignInView;
    
    @FromXML(R.id.rewards_purmain_redeemlayout)                 private View mRedeemView;
    @FromXML(R.id.rewards_purmain_memberactivitylayout)         private View mMemberActivityView;
    @FromXML(R.id.rewards_purmain_leftbannerimageview)          private ImageView mLeftBannerImageView;
    @FromXML(R.id.rewards_purmain_leftbannertextview)           private TextView mLeftBannerTextView;
    @FromXML(R.id.rewards_purmain_leftbannerlayout)             private ViewGroup mLeftBannerLayout;
    @FromXML(R.id.rewards_purmain_rightbannerimageview)         private ImageView mRightBannerImageView;
    @FromXML(R.id.rewards_purmain_rightbannertextview)          private TextView mRightBannerTextView;
    @FromXML(R.id.rewards_purmain_rightbannerlayout)            private ViewGroup mRightBannerLayout;
    @FromXML(R.id.rewards_purmain_puriconimageview)             private ImageView mPurIconImageView;
    @FromXML(R.id.rewards_purmain_usertypetextview)             private TextView mUserTypeTextView;
    @FromXML(R.id.rewards_purmain_pointstextview)               private TextView mAvailablePointsTextView;
    @FromXML(R.id.rewards_purmain_lifetimepointslabeltextview)  private TextView mLifetimePointsLabelTextView;
    @FromXML(R.id.rewards_purmain_lifetimepointstextview)       private TextView mLifetimePointsTextView;
    @FromXML(R.id.rewards_purmain_proupgradelayout)             private View mProUpgradeView;
    
    private RewardsOrientationEventListener mOrientationListener;
    /**
     * The listener compares this with Configuration.ORIENTATION_LANDSCAPE to decide whether raw
     * sensor angles are shifted by 270 before the sideways test.
     */
    private int mDefaultOrientation = App.getDeviceNaturalOrientation();
    /**
     * Set in onPause and cleared in onResume. Both the orientation callback and its delayed check
     * return early while it is true, so no card opens from a paused screen.
     */
    private boolean mPaused;
    
    /**
     * Registered in onCreateView and removed in onDestroyView. Only the bottom inset is copied
     * into the root view's bottom padding; the other three paddings keep their current values.
     */
    private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
        @Override
        public void onWindowInsetsAvailable(final Rect insets) {
            if (viewCreated()) {
                mRootView.setPadding(mRootView.getPaddingLeft(), mRootView.getPaddingTop(), mRootView.getPaddingRight(), insets.bottom);
            }
        }
    };
    
    /**
     * Writes a reminder deadline into preferences, then fades the modal out. The null-view calls
     * from the don't-show-again listener also end up here.
     */
    private View.OnClickListener mProLapsedRemindMeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (App.guardedAction(TAG + ".mProLapsedRemindMeOnClickListener") && viewCreated()) {
                final ViewGroup proLapsedModal = (ViewGroup)mRootView.findViewById(R.id.rewards_purmain_lapsedpromodallayout);
                // If the modal isn't in the tree, because it was never inflated or was already
                // removed, nothing is written and nothing is animated.
                if (proLapsedModal != null) {
                    // Remind again in five days
                    SharedPrefUtil.getSharedPrefs(App.context(), TAG).edit().putLong("PUR_RENEWMODAL_REMINDTIME", System.currentTimeMillis()+432000000L).apply();
                    // The value stored above is an absolute epoch-millisecond deadline, and
                    // updateProLapsedModal compares it with the current time. Alpha is reset to 1
                    // so the fade starts from fully visible.
                    proLapsedModal.setAlpha(1.0f);
                    // updateProLapsedModal runs from the end callback, so the modal is removed
                    // only after it has faded. With a reminder now in the future, that call takes
                    // its removal branch and restores the two row-one columns. viewCreated is
                    // checked again because the view may be gone by the time the animation ends.
                    proLapsedModal.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (viewCreated()) {
                                updateProLapsedModal();
                            }
                        }
                    });
                }
            }
        }
    };
    
    /**
     * Opens the renewal page, then chains into don't-show-again, which itself chains into
     * remind-me. A renew tap therefore also stores the permanent opt-out and fades the modal. Each
     * link in the chain runs its own guardedAction key and viewCreated check, so a later step runs
     * only if its own guard also passes.
     */
    private View.OnClickListener mProLapsedRenewNowOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (App.guardedAction(TAG + ".mProLapsedRenewNowOnClickListener") && viewCreated()) {
                App.launchBrowserToURL(getString(R.string.pro_renew_uri));
                mProLapsedDontShowAgainOnClickListener.onClick(null);
            }
        }
    };
    
    /**
     * Stores the permanent opt-out flag, then reuses remind-me to set the reminder deadline and
     * fade the modal out.
     */
    private View.OnClickListener mProLapsedDontShowAgainOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (App.guardedAction(TAG + ".mProLapsedDontShowAgainOnClickListener") && viewCreated()) {
                SharedPrefUtil.getSharedPrefs(App.context(), TAG).edit().putBoolean("PUR_RENEWMODAL_DONTSHOW", true).apply();
                mProLapsedRemindMeOnClickListener.onClick(null);
            }
        }
    };
    
    /**
     * setupViewsPur attaches this to both banner image views. The branch compares the clicked view
     * by identity: the left image or left layout opens the coupon search, and any other view opens
     * the renew search. The analytics label is the banner's current text.
     */
    private View.OnClickListener mBannerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The guard key includes the clicked view's id from ViewUtil, so the left and right
            // banners are guarded separately.
            if (App.guardedAction(TAG + ".mBannerOnClickListener:" + ViewUtil.uniqueViewId(v)) && viewCreated()) {
                if (v == mLeftBannerLayout || v == mLeftBannerImageView) {
                    // Send analytics event
                    new AnalyticsEventRewardButton(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(), "Banner: " + mLeftBannerTextView.getText().toString()).send();
                    // A System.nanoTime string is passed as the third argument on every navigation
                    // in this class, giving each call a distinct value.
                    App.navigateToFragment(RewardSearchResultsFragment.newInstance("Coupon"), true, String.valueOf(System.nanoTime()));
                }
                else {
                    // Send analytics event
                    new AnalyticsEventRewardButton(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(), "Banner: " + mRightBannerTextView.getText().toString()).send();
                    App.navigateToFragment(RewardSearchResultsFragment.newInstance("Renew"), true, String.valueOf(System.nanoTime()));
                }
            }
        }
    };
    
    private final View.OnClickListener mLearnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (App.guardedAction(TAG + ".mLearnOnClickListener") && viewCreated()) {
                // Send analytics event
                new AnalyticsEventRewardButton(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(), "Learn More").send();
                App.navigateToFragment(new RewardsAboutFragment(), true, String.valueOf(System.nanoTime()));
            }
        }
    };
    
    private final View.OnClickListener mActivateOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (App.guardedAction(TAG + ".mActivateOnClickListener") && viewCreated()) {
                // The browser is launched before the activation analytics event is sent.
                App.launchBrowserToURL(getString(R.string.activate_card_uri));
                new AnalyticsEventActivatePowerup(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(), "rewards").send();
            }
        }
    };

    private final View.OnClickListener mSignInOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // setupViewsNonPur attaches this only when the user is a guest.
            if (App.guardedAction(TAG + ".mSignInOnClickListener") && viewCreated())
                App.navigateToFragment(new SigninFragment(), true, String.valueOf(System.nanoTime()));
        }
    };
    
    private final View.OnClickListener mRedeemOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (App.guardedAction(TAG + ".mRedeemOnClickListener") && viewCreated()) {
                // Send analytics event
                new AnalyticsEventRewardButton(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(), "Redeem Rewards").send();
                App.navigateToFragment(new RewardsCatalogFragment(), true, String.valueOf(System.nanoTime()));
            }
        }
    };
    
    private final View.OnClickListener mMemberActivityOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (App.guardedAction(TAG + ".mMemberActivityOnClickListener") && viewCreated()) {
                // Send analytics event
                new AnalyticsEventRewardButton(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(), "Member Activity").send();
                App.navigateToFragment(new MemberActivityFragment(), true, String.valueOf(System.nanoTime()));
            }
        }
    };
    
    private final View.OnClickListener mProUpgradeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (App.guardedAction(TAG + ".mProUpgradeOnClickListener") && viewCreated()) {
                // Send analytics event
                new AnalyticsEventRewardButton(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(), "Upgrade to PRO").send();
                App.navigateToFragment(new ProUpgradeInfoFragment(), true, String.valueOf(System.nanoTime()));
            }
        }
    };

    /**
     * setupViewsPur attaches this to the row-one layout. It shares goToAccountDetails with the
     * action bar profile item.
     */
    private final View.OnClickListener mGoToAccountDetailsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (App.guardedAction(TAG + ".mGoToAccountDetailsOnClickListener") && viewCreated()) {
                new AnalyticsEventRewardButton(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(), "View Account").send();
                goToAccountDetails();
            }
        }
    };
    
    
    /**
     * Static entry point for other code. It does nothing when no fragment is live, which is the
     * case between onDestroyView and the next onActivityCreated, or after the fragment has been
     * collected.
     */
    public static synchronized void refresh() {
        if (sInstance == null)
            return;
        
        final RewardsMainFragment inst = sInstance.get();
        if (inst != null)
            inst.refreshViewState();
    }
    
    /**
     * Same lookup as refresh(). updatePoints also returns without changes unless both points text
     * view fields are set.
     */
    public static synchronized void refreshPoints() {
        if (sInstance == null)
            return;
        
        final RewardsMainFragment inst = sInstance.get();
        if (inst != null)
            inst.updatePoints();
    }
    
    /**
     * Returns null before onActivityCreated, after onDestroyView, or once the fragment has been
     * garbage-collected.
     */
    public static synchronized RewardsMainFragment instance() {
        return sInstance.get();
    }
    
    /**
     * Replaces the whole reference rather than clearing it. It is called with this in
     * onActivityCreated and with null in onDestroyView.
     */
    private static synchronized void setInstance(final RewardsMainFragment inst) {
        sInstance = new WeakReference<>(inst);
    }

    @Override
    public void getDataFromResources(final Resources res) {
        
    }

    @Override
    public int getEnterAnimResId() { return R.anim.fade_in; }

    @Override
    public int getPopExitAnimResId() { return R.anim.fade_out; }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onActionBarEvent(final int eventId) {
        // The profile action opens account details and counts as handled. Any other id falls
        // through to the base class, and its result is returned.
        boolean handled = true;
        
        switch (eventId) {
            /* Expected menu items -- if not handled here, base class will handle general actions */
            case R.id.action_profile:
                goToAccountDetails();
                break;

            default:
                handled = super.onActionBarEvent(eventId);
                break;
        }
        
        return handled;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        Log.i(TAG, "onCreateOptionsMenu");
        
        // Only isPur users get the profile action item. Everyone else gets an emptied menu.
        final User.Type userType = App.getUser_2().getType();
        if (userType.isPur()) {
            ActionBarManager.instance().clearMenu(menu)
                                .addActionItemProfile(menu, inflater);
        }
        else {
            ActionBarManager.instance().clearMenu(menu);
        }
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        
        super.onCreate(savedInstanceState);
        // Set up the menu items for the action bar
        setHasOptionsMenu(true);
    }
    
    @Override
    public void createViewState1(final Bundle savedInstanceState) {
        Log.i(TAG, "createViewState");
        
        // Configure action bar
        ActionBarManager.instance().beginConfiguration().withoutTabs().withUpNavigation(R.string.rewards).withTranslucentBackground().withPaddedView(mRootView).commit();
        
        // Called after the action bar is configured. It rebuilds or removes the lapsed-PRO modal
        // from the stored preference values.
        updateProLapsedModal();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        // Create Analytics event
        new AnalyticsEventRewardLanding(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress()).send();

        // The type is read once and decides both the layout and the setup path. In the non-PUR
        // branch, GUEST turns on the sign-in link; in the PUR branch, PRO selects the PRO styling.
        final User.Type userType = App.getUser_2().getType();
        if (userType.isPur())
            mRootView = (ViewGroup)inflater.inflate(R.layout.view_rewards_purmain, container, false);
        else
            mRootView = (ViewGroup)inflater.inflate(R.layout.view_rewards_nonpurmain, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        
        if (userType.isPur())
            setupViewsPur(userType == User.Type.PRO);
        else
            setupViewsNonPur(userType == User.Type.GUEST);
        
        // A new listener is created for each view. onDestroyView disables it and drops it, so
        // sensor readings stop when the view goes away.
        mOrientationListener = new RewardsOrientationEventListener();
        mOrientationListener.enable();
        
        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
        
        return mRootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated");
        
        super.onActivityCreated(savedInstanceState);
        // The static instance becomes visible only from here on, so refresh() and refreshPoints()
        // are no-ops during onCreateView.
        setInstance(this);
        
        // Queue up the tutorial dialog about rotating the device to show the card
        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                final String cardNumber = App.getUser_2().getCardNumber();
                if (viewCreated() && cardNumber != null && cardNumber.length() != 0) {
                    TutorialRotateDialogFragment.showNewInstanceIfNeverViewed(getActivity());
                }
            }
        }, 500);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        
        // Undoes what onCreateView registered, then clears the static instance before the base
        // call runs.
        if (mOrientationListener != null) {
            mOrientationListener.disable();
            mOrientationListener = null;
        }
        
        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
        
        setInstance(null);
        super.onDestroyView();
    }
    
    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        
        super.onPause();
        mPaused = true;
    }
    
    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        
        super.onResume();
        mPaused = false;
    }
    
    /**
     * Shared by the action bar profile item and the row-one click listener.
     */
    private void goToAccountDetails() {
        if (viewCreated())
            App.navigateToFragment(new AccountDetailsFragment(), true, String.valueOf(System.nanoTime()));
    }
    
    /**
     * Wires the learn and activate links and shows sign-in only for guests. When the bold typeface
     * loads, it also bolds one word in each of two text views using a span.
     */
    private void setupViewsNonPur(final boolean guest) {
        if (viewCreated()) {
            mLearnView.setOnClickListener(mLearnOnClickListener);
            mActivateView.setOnClickListener(mActivateOnClickListener);
            if (guest) {
                mSignInView.setVisibility(View.VISIBLE);
                mSignInView.setOnClickListener(mSignInOnClickListener);
            } else
                mSignInView.setVisibility(View.GONE);
            
            final Typeface boldTypeface = TextViewCustomFont.getTypeface(getActivity(), "SolidoCondensed-Bold");
            // If the typeface lookup returns null, both texts are left unstyled.
            if (boldTypeface != null) {
                final String points = "POINTS";
                final String rewards = "REWARDS";
                final String str1 = mScorePointsTextView.getText().toString();
                final String str2 = mUseYourPointsTextView.getText().toString();
                // indexOf is case-sensitive and finds only the first occurrence; a result of -1
                // leaves that text view untouched. Example: in "SCORE POINTS", POINTS starts at
                // index 6, so the span covers 6 to 12.
                final int str1Index = str1.indexOf(points);
                final int str2Index = str2.indexOf(rewards);
                
                if (str1Index != -1) {
                    final SpannableStringBuilder sb = new SpannableStringBuilder(str1);
                    // EXCLUSIVE_EXCLUSIVE means text later inserted at either edge of the word
                    // does not take the bold span.
                    sb.setSpan(new SpanCustomFont(boldTypeface), str1Index, str1Index + points.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mScorePointsTextView.setText(sb);
                }
    
                if (str2Index != -1) {
                    final SpannableStringBuilder sb = new SpannableStringBuilder(str2);
                    sb.setSpan(new SpanCustomFont(boldTypeface), str2Index, str2Index + rewards.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mUseYourPointsTextView.setText(sb);
                }
            }
        }
    }
    
    private void setupViewsPur(final boolean pro) {
        if (viewCreated()) {
            mRedeemView.setOnClickListener(mRedeemOnClickListener);
            mMemberActivityView.setOnClickListener(mMemberActivityOnClickListener);
            mLeftBannerImageView.setOnClickListener(mBannerOnClickListener);
            mRightBannerImageView.setOnClickListener(mBannerOnClickListener);
            // Clicking anywhere on the row-one layout opens account details.
            mRootView.findViewById(R.id.rewards_purmain_rowonelayout).setOnClickListener(mGoToAccountDetailsOnClickListener);
            
            // TODO: Get PRO CTA text
            mLeftBannerTextView.setText(R.string.rewards_main_leftbanner_cta_temp);
            mRightBannerTextView.setText(R.string.rewards_main_rightbanner_cta_temp);
            // The banners are placed later, after layout, because setupPurBanner needs the image
            // views' sizes.
            setupPurBanners();
            
            // PRO hides the upgrade view and sets the lifetime label's top margin to 0. Basic
            // shows the upgrade view and uses a -40 dp margin, pulling the label up. The margin is
            // changed in place on the existing LayoutParams, which does not trigger a layout pass
            // by itself, so requestLayout follows.
            if (pro) {
                mPurIconImageView.setImageResource(R.drawable.icon_pur_pro);
                mUserTypeTextView.setText(R.string.pro);
                mUserTypeTextView.setTextColor(getResources().getColor(R.color.GamestopRed));
                mProUpgradeView.setVisibility(View.GONE);
                ((ViewGroup.MarginLayoutParams)mLifetimePointsLabelTextView.getLayoutParams()).topMargin = 0;
                mLifetimePointsLabelTextView.requestLayout();
            } else {
                mPurIconImageView.setImageResource(R.drawable.icon_pur_basic);
                mUserTypeTextView.setText(R.string.basic);
                mUserTypeTextView.setTextColor(Color.WHITE);
                mProUpgradeView.setVisibility(View.VISIBLE);
                mProUpgradeView.setOnClickListener(mProUpgradeOnClickListener);
                ((ViewGroup.MarginLayoutParams)mLifetimePointsLabelTextView.getLayoutParams()).topMargin = App.dpToPx(-40);
                mLifetimePointsLabelTextView.requestLayout();
            }
            
            // Fills in the points text before the scale animations start on those views.
            updatePoints();
            
            // A little effect
            if (AnimUtil.powerLvl() >= 9001) {
                AnimUtil.scaleAndFadeIn(mPurIconImageView, 0.85f, 500L, 150L, -2, true);
                AnimUtil.scaleAndFadeIn(mAvailablePointsTextView, 2.0f, 1000L, 250L, -2, true);
                AnimUtil.scaleAndFadeIn(mLifetimePointsTextView, 1.5f, 1500L, 250L, -3, true);
            }
            else {
                AnimUtil.scaleIn(mAvailablePointsTextView, 2.0f, 1000L, 250L, -2, true);
                AnimUtil.scaleIn(mLifetimePointsTextView, 1.5f, 1500L, 250L, -3, true);
            }
        }
    }
    
    /**
     * Each banner is set up from a callback passed to App.runOnGlobalLayout rather than directly,
     * because setupPurBanner reads getWidth and getHeight, which are 0 before a view is laid out.
     */
    private void setupPurBanners() {
        if (viewCreated()) {
            // Set up the individual banners
            App.runOnGlobalLayout(mLeftBannerImageView, new App.LayoutReadyListener() {
            
                @Override
                public void onLayoutReady(final View v) {
                    setupPurBanner(mLeftBannerImageView, R.drawable.temp_banner_coupons);
                }
            }, false);
            App.runOnGlobalLayout(mRightBannerImageView, new App.LayoutReadyListener() {

                @Override
                public void onLayoutReady(final View v) {
                    setupPurBanner(mRightBannerImageView, R.drawable.temp_banner_prorenew);
                }
            }, false);
        }
    }
    
    /**
     * Scales the drawable to cover the view: it is centred horizontally and pinned to the top, and
     * the view crops any overflow. If the drawable is null or loading it throws, the method
     * returns and the view keeps its current image. After an OutOfMemoryError it also logs and
     * requests a garbage collection.
     */
    private void setupPurBanner(final ImageView iv, final int imageResId) {
        if (viewCreated()) {
            Drawable bmp;
            
            try {
                // Get the new drawable
                bmp = getResources().getDrawable(imageResId);
                if (bmp == null) {
                    // TODO: What to do? Maybe use a default image or something?
                    return;
                }
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "--- OUT OF MEMORY, CHECK FOR LEAKS ---");
                System.gc();
                return;
            } catch (Exception e) {
                // TODO: What to do? Maybe use a default image or something?
                return;
            }
            
            final float intrinsicW = bmp.getIntrinsicWidth();
            final float intrinsicH = bmp.getIntrinsicHeight();
            final float intrinsicRatio = intrinsicW / intrinsicH;
            final float containerW = iv.getWidth();
            final float containerH = iv.getHeight();
            final float containerRatio = containerW / containerH;
            // If the image is relatively wider than the view, it is scaled by height; otherwise it
            // is scaled by width. Example: a 600x200 image (ratio 3) in a 300x150 view (ratio 2)
            // gives mult 0.75 and a size of 450x150. A 300x300 image in the same view gives mult
            // 1, so 150 px is cropped from the bottom.
            final float mult = (intrinsicRatio > containerRatio) ? containerH / intrinsicH : containerW / intrinsicW;
            final float actualW = intrinsicW * mult;
            final float actualH = intrinsicH * mult;
            // Continuing the first example: left is 150 - 225 = -75 and right is 375, so 75 px
            // overflows on each side. Because top is 0, vertical overflow is always cut at the
            // bottom.
            final RectF viewRect = new RectF((containerW / 2.0f) - (actualW / 2.0f), 0.0f, (containerW / 2.0f) + (actualW / 2.0f), actualH);
            
            // ImageView applies setImageMatrix only when the scale type is MATRIX. Because
            // viewRect has the same aspect ratio as the source rectangle, ScaleToFit.CENTER maps
            // the image onto it exactly.
            iv.setScaleType(ImageView.ScaleType.MATRIX);
            final Matrix matrix = new Matrix();
            matrix.setRectToRect(new RectF(0.0f, 0.0f, intrinsicW, intrinsicH), viewRect, Matrix.ScaleToFit.CENTER);
            
            iv.setImageMatrix(matrix);
            iv.setImageDrawable(bmp);
            iv.requestLayout();
        }
    }
    
    /**
     * The modal should show when the user is a lapsed PRO, the reminder deadline has passed (an
     * unset deadline reads as 0), and the opt-out flag is off. It is inflated if missing;
     * otherwise it is removed if present. The listener wiring is repeated on every call that shows
     * the modal.
     */
    private void updateProLapsedModal() {
        if (viewCreated()) {
            ViewGroup proLapsedModal = (ViewGroup)mRootView.findViewById(R.id.rewards_purmain_lapsedpromodallayout);
            final boolean dontShow = SharedPrefUtil.getSharedPrefs(App.context(), TAG).getBoolean("PUR_RENEWMODAL_DONTSHOW", false);
            // Example: after remind-me stores now plus five days, this stays true until that
            // moment passes, and the modal stays hidden for that whole time.
            final boolean waitingOnReminder = SharedPrefUtil.getSharedPrefs(App.context(), TAG).getLong("PUR_RENEWMODAL_REMINDTIME", 0) > System.currentTimeMillis();
            
            // If the user is lapsed and hasn't opted against the ProLapsedModal, inflate it if it hasn't been already
            if (App.getUser_2().isLapsedPro() && !waitingOnReminder && !dontShow) {
                // ViewStub.inflate replaces the stub in the hierarchy, so after one inflation the
                // stub lookup returns null. Once removed, the modal cannot be inflated again in
                // the same view, and this method returns without showing it.
                if (proLapsedModal == null) {
                    final ViewStub stub = (ViewStub)mRootView.findViewById(R.id.rewards_purmain_lapsedpromodalstub);
                    if (stub != null) {
                        proLapsedModal = (ViewGroup)stub.inflate();
                        if (proLapsedModal != null) {
                            // The modal takes the place of the two row-one columns, so they are
                            // hidden while it shows.
                            mRootView.findViewById(R.id.rewards_purmain_rowonecolonelayout).setVisibility(View.GONE);
                            mRootView.findViewById(R.id.rewards_purmain_rowonecoltwolayout).setVisibility(View.GONE);
                            mRootView.requestLayout();
                        } else
                            return;
                    } else
                        return;
                }
                
                // Set up listeners on the lapsed view
                proLapsedModal.findViewById(R.id.lapsedpromodal_remindme_textview).setOnClickListener(mProLapsedRemindMeOnClickListener);
                proLapsedModal.findViewById(R.id.lapsedpromodal_renewnow_textview).setOnClickListener(mProLapsedRenewNowOnClickListener);
                proLapsedModal.findViewById(R.id.lapsedpromodal_dontshowagain_textview).setOnClickListener(mProLapsedDontShowAgainOnClickListener);
            }
            // If we aren't supposed to display the lapsed pro modal, remove it if it is being displayed
            else if (proLapsedModal != null) {
                // Removing the modal from its parent is what makes the next findViewById return
                // null, so later calls fall into neither branch.
                final ViewGroup modalParent = (ViewGroup)proLapsedModal.getParent();
                modalParent.removeView(proLapsedModal);
                
                // Just to be safe...
                proLapsedModal.findViewById(R.id.lapsedpromodal_remindme_textview).setOnClickListener(null);
                proLapsedModal.findViewById(R.id.lapsedpromodal_renewnow_textview).setOnClickListener(null);
                proLapsedModal.findViewById(R.id.lapsedpromodal_dontshowagain_textview).setOnClickListener(null);
                
                // Fade back in the two columns
                final View rowOneColOne = mRootView.findViewById(R.id.rewards_purmain_rowonecolonelayout);
                final View rowOneColTwo = mRootView.findViewById(R.id.rewards_purmain_rowonecoltwolayout);
                // Each column is made visible at zero alpha and then animated to full opacity
                // using the default animation duration.
                rowOneColOne.setAlpha(0.0f);
                rowOneColOne.setVisibility(View.VISIBLE);
                rowOneColOne.animate().alpha(1.0f);
                rowOneColTwo.setAlpha(0.0f);
                rowOneColTwo.setVisibility(View.VISIBLE);
                rowOneColTwo.animate().alpha(1.0f);
                
                modalParent.requestLayout();
            }
        }
    }

    /**
     * Returns without changes when the view is gone or either points text view field is null. The
     * formatted strings come from the current user each time the method runs.
     */
    private void updatePoints() {
        if (viewCreated() && mAvailablePointsTextView != null && mLifetimePointsTextView != null) {
            final User user = App.getUser_2();
            mAvailablePointsTextView.setText(user.getAvailablePointsFormatted());
            mLifetimePointsTextView.setText(user.getLifetimePointsFormatted());
        }
    }
    
    /**
     * Does nothing when the card number is null or empty. Otherwise it passes the card number and
     * the adjusted orientation angle as extras. Any exception from startActivity is caught and
     * shown as a toast instead.
     */
    private void displayLoyaltyCard(final int orientation) {
        if (viewCreated()) {
            final String cardNumber = App.getUser_2().getCardNumber();
            if (cardNumber != null && cardNumber.length() != 0) {
                final Intent cardIntent = new Intent(getActivity(), LoyaltyCardActivity.class);
                cardIntent.putExtra("LoyaltyCardActivity.CARD_NUMBER_KEY", cardNumber);
                cardIntent.putExtra("LoyaltyCardActivity.ORIENTATION_KEY", orientation);

                try { startActivity(cardIntent); } catch (Exception e) {
                    ToastUtil.showToast(R.string.failed_to_display_loyalty_card);
                }
            }
        }
    }
    
    /**
     * OrientationEventListener to detect turning the device sideways to show the loyalty card
     */
    private class RewardsOrientationEventListener extends OrientationEventListener
    {
        /**
         * The latest reading after any landscape adjustment. The delayed check reads this field,
         * so it tests the newest angle, not the one that started the wait.
         */
        private int mOrientation;
        /**
         * Allows at most one delayed check to be pending at a time; further sideways readings
         * during the wait only update mOrientation.
         */
        private boolean mWaitingForEvent = false;
        
        /**
         * Built from onCreateView, while the fragment has an activity to use as the context.
         */
        public RewardsOrientationEventListener() {
            super(getActivity());
        }

        @Override
        public void onOrientationChanged(final int orientation) {
            // Stored before the early return, so the field stays current even while paused or
            // after the view is gone.
            mOrientation = orientation;
            if (!viewCreated() || mPaused)
                return;
            
            // Adjust based upon default device orientation (whether device is "naturally" portrait or landscape)
            if (mDefaultOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // This shifts readings so that 90/270 mean "sideways" on devices whose natural
                // orientation is landscape. A raw 180 becomes 90, and a raw 0 becomes 270, wrapping
                // around 360. An unknown reading (-1) is left as is and never matches.
                if (orientation != ORIENTATION_UNKNOWN)
                    mOrientation = (orientation + 270) % 360;
            }
            
            // If we believe we currently have the right orientation, wait a small period of time and re-try.
            // If we fall within the passing bounds still, launch the loyalty card
            if (!mWaitingForEvent && (Math.abs(mOrientation - 90) < ROTATE_CARD_DEGREES_THRESHOLD || Math.abs(mOrientation - 270) < ROTATE_CARD_DEGREES_THRESHOLD)) {
                // Example with a portrait-natural device: a reading of 80 gives |80 - 90| = 10 <
                // 15, so a check is scheduled 600 ms later. If the latest reading then is 100, the
                // card opens with 100. If it is 120, nothing happens, and the next qualifying
                // reading starts a new wait.
                mWaitingForEvent = true;
                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the early returns, so a new wait can begin even when this
                        // check is skipped.
                        mWaitingForEvent = false;
                        if (!viewCreated() || mPaused)
                            return;
                        
                        // The same test as above, applied to the most recent mOrientation after
                        // the delay, so a brief pass through sideways does not open the card.
                        if (Math.abs(mOrientation - 90) < ROTATE_CARD_DEGREES_THRESHOLD || Math.abs(mOrientation - 270) < ROTATE_CARD_DEGREES_THRESHOLD) {
                            // Display the loyalty card
                            Log.e(TAG, "TRIGGERED!!!");
                            // Passes the adjusted angle, not the raw sensor value.
                            displayLoyaltyCard(mOrientation);
                        }
                    }
                }, ROTATE_CARD_TIME_THRESHOLD);
            }
        }
    }
}
