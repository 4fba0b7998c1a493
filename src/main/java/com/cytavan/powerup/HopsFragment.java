/*
 * A three-screen form that holds a cart item at a given store: the shopper enters name, email and
 * phone, checks a summary, then sends the hold request and sees a submitted screen. mState picks
 * the screen, and updateState shows or hides the views for it; the Submit listener also reads
 * mState to decide whether to snapshot the fields, call RequestManager.holdProduct, or leave.
 * Focus and text listeners on the four fields run validateAllFields, which enables Submit only
 * when every check passes. The id returned by holdProduct is kept in mPendingMsgId so that the
 * hold callbacks react only to their own reply.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cytavan.powerup.analytics.AnalyticsEventHopsBegin;
import com.cytavan.powerup.analytics.AnalyticsEventHopsComplete;
import com.cytavan.powerup.analytics.AnalyticsEventHopsPersonalInfo;
import com.cytavan.powerup.utils.ToastUtil;
import com.cytavan.powerup.utils.ViewUtil;

import java.util.ArrayList;
import java.util.UUID;
import com.cytavan.utilities.utils.LogUtil.Log;

public class HopsFragment extends BaseFragment implements RequestManager.HoldProductListener {
  
  /**
   * Also prefixes the argument keys, guarded-action names and image loader ids; onDestroyView
   * passes it to ImageLoader.cancelAll.
   */
  public static final String TAG = "HopsFragment";
  private static final String CARTITEM_KEY = TAG + ".CARTITEM_KEY";
  private static final String STORE_KEY = TAG + ".STORE_KEY";
  /**
   * The three screens in the order the user moves through them; mState always holds one of these,
   * and back navigation steps from CONFIRM to INPUT.
   */
  private static final int STATE_INPUT = 0;
  private static final int STATE_CONFIRM = 1;
  private static final int STATE_SUBMITTED = 2;
  
  private CartItem mCartItem;
  private Store mStore;
  /**
   * Id of the hold request in flight, or empty when none is pending; both hold callbacks compare
   * incoming ids against it and reset it on a match.
   */
  private String mPendingMsgId = "";
  
  @FromXML(root = true, value = R.layout.fragment_hops)
  private ViewGroup mRootView;
  
  @FromXML(R.id.hops_top_layout)
  private ViewGroup mTopLayout;
  
  @FromXML(R.id.hops_linearlayout)
  private LinearLayout mLinearLayout;
  @FromXML(R.id.hops_scrollview)
  private ScrollView mScrollView;
  @FromXML(R.id.hops_art_imageview)
  private ImageView mArtImageView;
  @FromXML(R.id.hops_title_textview)
  private TextView mTitleTextView;
  @FromXML(R.id.hops_condition_textview)
  private TextView mConditionTextView;
  @FromXML(R.id.hops_platform_textview)
  private TextView mPlatformTextView;
  @FromXML(R.id.hops_price_textview)
  private TextView mPriceTextView;
  
  @FromXML(R.id.hops_firstname_edittext)
  private EditText mFirstNameEditText;
  @FromXML(R.id.hops_lastname_edittext)
  private EditText mLastNameEditText;
  @FromXML(R.id.hops_email_edittext)
  private EditText mEmailEditText;
  @FromXML(R.id.hops_phonenumber_edittext)
  private EditText mPhoneNumberEditText;
  
  @FromXML(R.id.hops_belowtop_textview)
  private TextView mBelowTopTextView;
  @FromXML(R.id.hops_belowtopdiv_view)
  private View mBelowTopDivView;
  
  @FromXML(R.id.hops_storeinfo_layout)
  private ViewGroup mStoreInfoLayout;
  @FromXML(R.id.view_hops_storeinfo_title_textview)
  private TextView mStoreTitleTextView;
  @FromXML(R.id.view_hops_storeinfo_addressline1_textview)
  private TextView mStoreAddressTextView;
  @FromXML(R.id.view_hops_storeinfo_addressline2_textview)
  private TextView mStoreCityStatePostalTextView;
  @FromXML(R.id.view_hops_storeinfo_distance_textview)
  private TextView mStoreDistanceTextView;
  @FromXML(R.id.view_hops_storeinfo_phonenumber_textview)
  private TextView mStorePhoneNumberTextView;
  @FromXML(R.id.view_hops_storeinfo_directions_textview)
  private TextView mStoreDirectionsTextView;
  
  @FromXML(R.id.hops_userinfo_layout)
  private ViewGroup mUserInfoLayout;
  @FromXML(R.id.view_hops_userinfo_title_textview)
  private TextView mUserTitleTextView;
  @FromXML(R.id.view_hops_userinfo_email_textview)
  private TextView mUserEmailTextView;
  @FromXML(R.id.view_hops_userinfo_phonenumber_textview)
  private TextView mUserPhoneNumberTextView;
  
  @FromXML(R.id.hops_confirmcopy_textview)
  private TextView mConfirmCopyTextView;
  @FromXML(R.id.hops_submit_textview)
  private TextView mSubmitTextView;
  @FromXML(R.id.hops_cancel_textview)
  private TextView mCancelTextView;
  
  /**
   * Values copied from the fields when leaving the input screen; the hold request sends these
   * copies, not the live EditText text, and they are marked to be kept with the instance state.
   */
  @SaveInstanceState
  private String mConfirmedFirstName;
  @SaveInstanceState
  private String mConfirmedLastName;
  @SaveInstanceState
  private String mConfirmedEmail;
  @SaveInstanceState
  private String mConfirmedPhone;
  
  /**
   * Current screen, starting at input; createViewState1 forces the views to match it, which also
   * covers a restored value.
   */
  @SaveInstanceState
  private int mState = STATE_INPUT;
  
  /**
   * Collects messages from the validate* methods during one validateAllFields pass; the size
   * before and after each check tells which field failed, and every caller clears it afterwards.
   */
  @SaveInstanceState
  private ArrayList<String> mValidationErrors = new ArrayList<String>();
  
  private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
    @Override
    public void onWindowInsetsAvailable(final Rect insets) {
      if (viewCreated()) {
        // With translucent decor and a bottom inset more than 100 px above the navigation height,
        // the inset becomes the root's bottom margin and the scroll view loses its bottom padding;
        // otherwise the margin is zero and the inset is padding. Example: navigation height 96,
        // inset 800 exceeds 196, so margin 800 and padding 0; inset 96 gives margin 0 and padding
        // 96.
        if (App.isTranslucentDecor() && insets.bottom > App.getNavigationHeightIfTranslucent() + 100) {
          if (insets.bottom > App.getNavigationHeightIfTranslucent() + 100) {
            ((ViewGroup.MarginLayoutParams) mRootView.getLayoutParams()).bottomMargin = insets.bottom;
            mScrollView.setPadding(mScrollView.getPaddingLeft(), mScrollView.getPaddingTop(), mScrollView.getPaddingRight(), 0);
          }
        }
        else {
          ((ViewGroup.MarginLayoutParams) mRootView.getLayoutParams()).bottomMargin = 0;
          mScrollView.setPadding(mScrollView.getPaddingLeft(), mScrollView.getPaddingTop(), mScrollView.getPaddingRight(), insets.bottom);
        }
      }
    }
  };
  
  /**
   * Receives the location requested in onActivityCreated when no recent fix was available.
   */
  private App.LocationAvailableCallback mLocationAvailableCallback = new App.LocationAvailableCallback() {
    @Override
    public void onLocationAvailable(Location loc) {
      updateDistInMilesFromHopsStore(loc);
    }
  };
  
  /**
   * The Done key on the phone field acts like tapping Submit; returning true consumes the action,
   * and any other action falls through to default handling.
   */
  private final TextView.OnEditorActionListener mFinalFieldEditorActionListener = new TextView.OnEditorActionListener() {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      boolean handled = false;
      if (viewCreated() && actionId == EditorInfo.IME_ACTION_DONE) {
        mSubmitOnClickListener.onClick(v);
        handled = true;
      }
      return handled;
    };
  };
  
  private final View.OnFocusChangeListener mValidateOnFocusChangeListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      // Re-checks every field without clearing any of them, so Submit's enabled state follows the
      // input; the collected messages are dropped straight away.
      if (viewCreated()) {
        validateAllFields(false);
        mValidationErrors.clear();
      }
    }};
  
  private final TextWatcher mValidateTextWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      
    }
    
    @Override
    public void afterTextChanged(Editable s) {
      // Runs after every edit in any of the four fields, with the same non-clearing pass as the
      // focus listener.
      if (viewCreated()) {
        validateAllFields(false);
        mValidationErrors.clear();
      }
    }
  };
  
  /**
   * One button serves all three screens: it continues from input, sends the hold from confirm, and
   * leaves from submitted.
   */
  private final View.OnClickListener mSubmitOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (App.guardedAction("HopsFragment.mSubmitHopsOnClickListener") && viewCreated()) {
        if (mState == STATE_INPUT) {
          // validateAllFields disables Submit whenever a check fails, so this only proceeds with
          // input that passed.
          if (mSubmitTextView.isEnabled()) {
            // Snapshot taken here so the later hold request uses exactly what the summary showed,
            // even if the fields change afterwards.
            mConfirmedFirstName = getFirstName();
            mConfirmedLastName = getLastName();
            mConfirmedEmail = getEmail();
            mConfirmedPhone = getPhoneNumber();
            App.hideSoftKeyboardImmediately();
            // The switch to the confirm screen runs 350 ms later on the main thread, after the
            // keyboard has been told to hide.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
              @Override
              public void run() {
                updateState(STATE_CONFIRM, false);
              }
            }, 350);
            
            new AnalyticsEventHopsPersonalInfo(
              App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(),
              mConfirmedFirstName, mConfirmedLastName, mConfirmedPhone, mConfirmedEmail,
              mCartItem.getProductId(), mCartItem.getSku())
            .send();
          }
        }
        else if (mState == STATE_CONFIRM) {
          String hopsSku = mCartItem.getSku();
          String storeNum = mStore.getStoreNumber();
          // Store number, sku and all four snapshot values must be non-empty; otherwise only a
          // failure toast is shown and no request is sent.
          if (storeNum != null && storeNum.length() != 0 &&
              hopsSku != null && hopsSku.length() != 0 &&
              mConfirmedFirstName != null && mConfirmedFirstName.length() != 0 &&
              mConfirmedLastName != null && mConfirmedLastName.length() != 0 &&
              mConfirmedEmail != null && mConfirmedEmail.length() != 0 &&
              mConfirmedPhone != null && mConfirmedPhone.length() != 0) {
            // The returned id is matched later in onHoldProductSuccess or onHoldProductError; a
            // null id means no request was started, so a toast shows and no progress is shown.
            mPendingMsgId = RequestManager.instance().holdProduct(hopsSku,
                                                                  mConfirmedEmail, mConfirmedFirstName, mConfirmedLastName,
                                                                  mConfirmedPhone, storeNum);
            if (mPendingMsgId != null) {
              // The blocking progress stays up until a callback with the matching id hides it.
              setBlockingProgressVisible(true);
            }
            else {
              ToastUtil.showToast(R.string.failed_to_hold_product);
            }
          }
          else {
            ToastUtil.showToast(R.string.failed_to_hold_product);
          }
        }
        else if (mState == STATE_SUBMITTED) {
          // On the submitted screen this button is labelled continue shopping and leaves the flow.
          continueShopping();
        }
      }
    }};

  private final View.OnClickListener mCancelOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Cancel is only visible on the confirm screen and leaves the flow without sending anything.
      if (App.guardedAction("HopsFragment.mCancelOnClickListener") && viewCreated()) {
        continueShopping();
      }
    }
  };
  
  private final View.OnClickListener mCallStoreOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (App.guardedAction(TAG + ".mCallStoreOnClickListener:" + ViewUtil.uniqueViewId(v)) && viewCreated()) {
        // Passes the raw number, the formatted number and the store number to the app-level
        // launcher.
        App.launchActivityForPhoneNumber(mStore.getPhoneNumber(), mStore.getPhoneNumberFormatted(), mStore.getStoreNumber());
      }
    }
  };
  
  private final View.OnClickListener mGetDirectionsOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (App.guardedAction(TAG + ".mCallStoreOnClickListener:" + ViewUtil.uniqueViewId(v)) && viewCreated()) {
        // The directions address is joined with a space only when both parts are non-empty;
        // otherwise null is passed together with the store number.
        String singleLineAddress = mStore.getAddress().getSingleLine();
        String cityStatePostal = mStore.getAddress().getCityStatePostal();
        String address = null;
        if (singleLineAddress != null && cityStatePostal != null &&
                singleLineAddress.length() != 0 && cityStatePostal.length() != 0) {
          address = singleLineAddress + " " + cityStatePostal;
        }
        App.launchActivityForDirections(address, mStore.getStoreNumber());
      }
    }
  };
  
  /**
   * Packs the cart item and store as Serializable arguments; onCreate unpacks them, so they come
   * back when the fragment is recreated from its arguments.
   */
  public static HopsFragment newInstance(CartItem cartItem, Store store) {
    HopsFragment fragment = new HopsFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable(CARTITEM_KEY, cartItem);
    bundle.putSerializable(STORE_KEY, store);
    fragment.setArguments(bundle);
    return fragment;
  }
  
  @Override
  public void getDataFromResources(Resources res) {
    
  }

  @Override
  public void onHoldProductSuccess(String msgId) {
    // msgId must be non-null because equals is called on it; replies for other requests are
    // ignored. The pending id and progress are reset even without a view, but the analytics event
    // and the move to the submitted screen need one.
    if (msgId.equals(mPendingMsgId)) {
      mPendingMsgId = "";
      setBlockingProgressVisible(false);
      if (viewCreated()) {
        new AnalyticsEventHopsComplete(
          App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(),
          mStore.getStoreNumber(), mCartItem.getProductId(), mCartItem.getSku())
        .send();
        updateState(STATE_SUBMITTED, false);
      }
    }
  }
  
  @Override
  public void onHoldProductError(String msgId, RequestManager.RequestError error) {
    // Same matching as the success path; on a match the user stays on the confirm screen and sees
    // a failure toast.
    if (msgId.equals(mPendingMsgId)) {
      mPendingMsgId = "";
      setBlockingProgressVisible(false);
      if (viewCreated()) {
        ToastUtil.showToast(R.string.failed_to_hold_product);
      }
    }
  }
  
  @Override
  public boolean onBackPressed() {
    Log.i(TAG, "onBackPressed");
    boolean handled = false;
    // Back behaviour per screen: input defers to the base class, confirm returns to input, and
    // submitted leaves the flow; with no view, false is returned.
    if (viewCreated()) {
      if (mState == STATE_INPUT) {
        handled = super.onBackPressed();
      }
      else if (mState == STATE_CONFIRM) {
        // The fields still hold their text because updateState only changes visibility, so the
        // user can edit and continue again.
        updateState(STATE_INPUT, false);
        handled = true;
      }
      else if (mState == STATE_SUBMITTED) {
        continueShopping();
        handled = true;
      }
    }
    return handled;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Without arguments, both mCartItem and mStore stay null.
    if (getArguments() != null) {
      mCartItem = (CartItem) getArguments().getSerializable(CARTITEM_KEY);
      mStore = (Store) getArguments().getSerializable(STORE_KEY);
    }
  }
  
  @Override
  public void createViewState1(final Bundle savedInstanceState) {
    Log.i(TAG, "createViewState");
    ActionBarManager.instance()
      .beginConfiguration()
      .withoutTabs()
      .withSolidBackground()
      .withPaddedView(mRootView)
      .commit();
    // Prefill is posted so it runs after the current view setup. It only runs for non-guest users
    // on the input screen, so a restored confirm or submitted screen is left alone. The mobile
    // number falls back to the home number. validateAllFields(true) blanks any prefilled field
    // that fails: a home number of 555-1234 has 7 digits and is cleared, while a valid number is
    // rewritten in formatted form.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (viewCreated()) {
          User user = App.getUser_2();
          if (user.getType() != User.Type.GUEST && mState == STATE_INPUT) {
            String phoneNumber = user.getMobilePhoneNumber();
            if (phoneNumber == null || phoneNumber.length() == 0) {
              phoneNumber = user.getHomePhoneNumber();
            }
            mPhoneNumberEditText.setText(phoneNumber);
            mEmailEditText.setText(user.getEmailAddress());
            mLastNameEditText.setText(user.getLastName());
            mFirstNameEditText.setText(user.getFirstName());
            validateAllFields(true);
            mValidationErrors.clear();
          }
        }
      }
    });
    
    // forceUpdate makes updateState apply the views even though mState has not changed.
    updateState(mState, true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.i(TAG, "onCreateView");
    super.onCreateView(inflater, container, savedInstanceState);

    // Sent each time the view is created, with the user's card number and email plus store,
    // product and sku.
    new AnalyticsEventHopsBegin(
      App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(),
      mStore.getStoreNumber(), mCartItem.getProductId(), mCartItem.getSku())
    .send();
    
    // Layout transitions on the form container are turned off below Jelly Bean.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      mLinearLayout.setLayoutTransition(null);
    }
    
    mTitleTextView.setText(mCartItem.getTitle());
    mConditionTextView.setText(mCartItem.getCondition().getDisplayStringResId());
    mPlatformTextView.setText(mCartItem.getPlatformString());
    mPriceTextView.setText(App.makeCurrencyFormattedString(mCartItem.getPrice()));
    mStoreTitleTextView.setText(mStore.getMall());
    mStoreAddressTextView.setText(mStore.getAddress().getSingleLine());
    mStoreCityStatePostalTextView.setText(mStore.getAddress().getCityStatePostal());
    // Distance starts blank and is filled in once a location is known.
    mStoreDistanceTextView.setText("");
    mStorePhoneNumberTextView.setText(mStore.getPhoneNumberFormatted());
    
    // All four fields share one focus listener and one text watcher, so any change re-runs the
    // full validation.
    mFirstNameEditText.setOnFocusChangeListener(mValidateOnFocusChangeListener);
    mLastNameEditText.setOnFocusChangeListener(mValidateOnFocusChangeListener);
    mEmailEditText.setOnFocusChangeListener(mValidateOnFocusChangeListener);
    mPhoneNumberEditText.setOnFocusChangeListener(mValidateOnFocusChangeListener);
    
    mFirstNameEditText.addTextChangedListener(mValidateTextWatcher);
    mLastNameEditText.addTextChangedListener(mValidateTextWatcher);
    mEmailEditText.addTextChangedListener(mValidateTextWatcher);
    mPhoneNumberEditText.addTextChangedListener(mValidateTextWatcher);
    
    // Only the phone field, the last input, submits from the keyboard.
    mPhoneNumberEditText.setOnEditorActionListener(mFinalFieldEditorActionListener);
    mSubmitTextView.setOnClickListener(mSubmitOnClickListener);
    mCancelTextView.setOnClickListener(mCancelOnClickListener);
    mStorePhoneNumberTextView.setOnClickListener(mCallStoreOnClickListener);
    mStoreDirectionsTextView.setOnClickListener(mGetDirectionsOnClickListener);
    
    // Paired with removeHoldProductListener in onDestroyView.
    RequestManager.instance().addHoldProductListener(this);
    
    // Paired with removeWindowInsetsAvailableListener in onDestroyView.
    MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
    
    return mRootView;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    // A random UUID after the tag makes each loader id unique while keeping the TAG prefix.
    new ImageLoader(TAG + '.' + UUID.randomUUID().toString(), mArtImageView).start(mCartItem.getBoxArtURL());
    
    Location loc = App.getMostRecentBestLocation();
    // A stored fix is reused if it is at most 2 * 60 * 1000 = 120000 ms old; otherwise a new
    // location is requested through mLocationAvailableCallback.
    if (loc != null && System.currentTimeMillis() - loc.getTime() <= 2 * 60 * 1000) {
      updateDistInMilesFromHopsStore(loc);
    }
    else {
      App.getLocation(mLocationAvailableCallback, 5000);
    }
  }
  
  @Override
  public void onDestroyView() {
    Log.i(TAG, "onDestroyView");
    // Undoes the registrations made in onCreateView before the base class tears down the view.
    RequestManager.instance().removeHoldProductListener(this);
    MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
    ImageLoader.cancelAll(TAG);
    super.onDestroyView();
  }
  
  @Override
  public void onResume() {
    Log.i(TAG, "onResume");
    super.onResume();
    // Resize mode applies only while this screen is resumed; onPause switches to pan mode and
    // hides the keyboard.
    App.setSoftInputModeAdjustResize();
  }
  
  @Override
  public void onPause() {
    Log.i(TAG, "onPause");
    super.onPause();
    App.setSoftInputModeAdjustPan();
    App.hideSoftKeyboardAfterShortDelay(true);
  }
  
  private void updateDistInMilesFromHopsStore(Location loc) {
    if (viewCreated()) {
      // A null or empty result leaves the distance text as it is. Otherwise the text fades in, for
      // example 2.3 followed by a space and the mi string.
      String distance = mStore.getDistanceInMilesFromFormatted(loc);
      if (distance != null && distance.length() != 0) {
        mStoreDistanceTextView.setAlpha(0.0f);
        mStoreDistanceTextView.animate()
        .alpha(1.0f);
        mStoreDistanceTextView.setText(distance + ' ' + getString(R.string.mi));
      }
    }
  }
  
  private void updateState(int newState, boolean forceUpdate) {
    // Nothing happens for the same state unless forced. mState is stored even without a view, so a
    // later forced call can apply it.
    if (mState != newState || forceUpdate) {
      mState = newState;
      if (viewCreated()) {
        switch (mState) {
          case STATE_INPUT:
            ActionBarManager.instance().beginConfiguration()
            .withUpNavigation(R.string.your_details)
            .commit();
            mBelowTopTextView.setVisibility(View.VISIBLE);
            mBelowTopTextView.setText(R.string.please_hold_this_product_for);
            mBelowTopTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mBelowTopDivView.setVisibility(View.GONE);
            mFirstNameEditText.setVisibility(View.VISIBLE);
            mLastNameEditText.setVisibility(View.VISIBLE);
            mEmailEditText.setVisibility(View.VISIBLE);
            mPhoneNumberEditText.setVisibility(View.VISIBLE);
            mStoreInfoLayout.setVisibility(View.GONE);
            // Hidden panels are also shifted 9999 px along x; the confirm and submitted screens
            // set the translation back to 0 when showing them.
            mStoreInfoLayout.setTranslationX(9999.0f);
            mUserInfoLayout.setVisibility(View.GONE);
            mUserInfoLayout.setTranslationX(9999.0f);
            mConfirmCopyTextView.setVisibility(View.GONE);
            mSubmitTextView.setText(R.string.ccontinue);
            mCancelTextView.setVisibility(View.GONE);
            break;
          case STATE_CONFIRM:
            ActionBarManager.instance().beginConfiguration()
            .withUpNavigation(R.string.hold_summary)
            .commit();
            mBelowTopTextView.setVisibility(View.GONE);
            mBelowTopDivView.setVisibility(View.GONE);
            mFirstNameEditText.setVisibility(View.GONE);
            mLastNameEditText.setVisibility(View.GONE);
            mEmailEditText.setVisibility(View.GONE);
            mPhoneNumberEditText.setVisibility(View.GONE);
            mStoreInfoLayout.setVisibility(View.VISIBLE);
            mStoreInfoLayout.setTranslationX(0.0f);
            // The summary hides the call and directions links, and the submitted screen shows them
            // again.
            mStorePhoneNumberTextView.setVisibility(View.GONE);
            mStoreDirectionsTextView.setVisibility(View.GONE);
            mUserInfoLayout.setVisibility(View.VISIBLE);
            mUserInfoLayout.setTranslationX(0.0f);
            mConfirmCopyTextView.setVisibility(View.GONE);
            mSubmitTextView.setText(R.string.finish);
            mCancelTextView.setVisibility(View.VISIBLE);
            break;
          case STATE_SUBMITTED:
            ActionBarManager.instance().beginConfiguration()
            .withUpNavigation(R.string.request_submitted)
            .commit();
            
            mBelowTopTextView.setVisibility(View.VISIBLE);
            mBelowTopTextView.setText(R.string.your_hold_request_has_been_sent);
            mBelowTopTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_greencirclecheck, 0, 0, 0);
            // The confirmation line fades in over 500 ms.
            mBelowTopTextView.setAlpha(0.0f);
            mBelowTopTextView.animate().alpha(1.0f).setDuration(500);
            
            mBelowTopDivView.setVisibility(View.VISIBLE);
            mFirstNameEditText.setVisibility(View.GONE);
            mLastNameEditText.setVisibility(View.GONE);
            mEmailEditText.setVisibility(View.GONE);
            mPhoneNumberEditText.setVisibility(View.GONE);
            mStoreInfoLayout.setVisibility(View.VISIBLE);
            mStoreInfoLayout.setTranslationX(0.0f);
            mStorePhoneNumberTextView.setVisibility(View.VISIBLE);
            mStoreDirectionsTextView.setVisibility(View.VISIBLE);
            mUserInfoLayout.setVisibility(View.VISIBLE);
            mUserInfoLayout.setTranslationX(0.0f);
            mConfirmCopyTextView.setVisibility(View.VISIBLE);
            mSubmitTextView.setText(R.string.continue_shopping);
            mCancelTextView.setVisibility(View.GONE);
            break;
          default:
            Log.e(TAG, "updateState problem: state unknown!");
            break;
        }
      }
    }
  }
  
  private void continueShopping() {
    if (viewCreated()) {
      // Returns to the newest SearchFragment on the stack. If there is none, navigation is reset
      // and a new search is opened with an empty query and a nanoTime string as the third
      // argument.
      BaseFragment frag = App.navigateBackToNewestFragment(SearchFragment.class);
      if (frag == null) {
        App.resetFragmentNavigation();
        App.navigateToFragment(SearchFragment.newInstance("", null, 0), true, String.valueOf(System.nanoTime()));
      }
    }
  }
  
  private void validateAllFields(boolean clearOnError) {
    if (viewCreated()) {
      // Checks run in the order phone, email, last name, first name. Each failure disables Submit.
      // With clearOnError, the failing field is blanked and becomes the focus target, and later
      // failures overwrite that target, so a failing first name wins over the others.
      mValidationErrors.clear();
      
      View focusAndScrollTo = null;
      
      // Starts at zero after the clear; each check can add at most one message, so the size grows
      // by one exactly when that field fails.
      int prevErrCount = mValidationErrors.size();
      validatePhoneNumber();
      if (mValidationErrors.size() > prevErrCount) {
        if (clearOnError) {
          Log.e(TAG, "CLEARING PHONE NAME");
          mPhoneNumberEditText.setText("");
          focusAndScrollTo = mPhoneNumberEditText;
        }
        mSubmitTextView.setEnabled(false);
      }
      
      prevErrCount = mValidationErrors.size();
      validateEmail();
      if (mValidationErrors.size() > prevErrCount) {
        if (clearOnError) {
          Log.e(TAG, "CLEARING EMAIL NAME");
          mEmailEditText.setText("");
          focusAndScrollTo = mEmailEditText;
        }
        mSubmitTextView.setEnabled(false);
      }
      
      prevErrCount = mValidationErrors.size();
      validateLastName();
      if (mValidationErrors.size() > prevErrCount) {
        if (clearOnError) {
          Log.e(TAG, "CLEARING LAST NAME");
          mLastNameEditText.setText("");
          focusAndScrollTo = mLastNameEditText;
        }
        mSubmitTextView.setEnabled(false);
      }
      
      prevErrCount = mValidationErrors.size();
      validateFirstName();
      if (mValidationErrors.size() > prevErrCount) {
        if (clearOnError) {
          Log.e(TAG, "CLEARING FIRST NAME");
          mFirstNameEditText.setText("");
          focusAndScrollTo = mFirstNameEditText;
        }
        mSubmitTextView.setEnabled(false);
      }
      
      // Focus moves to the chosen field, and the scroll view jumps to that field's bottom edge.
      if (focusAndScrollTo != null) {
        focusAndScrollTo.requestFocus();
        mScrollView.scrollTo(0, focusAndScrollTo.getBottom());
      }
      
      // Only a fully valid pass fills the summary and enables Submit; the earlier failure branches
      // are the only places Submit is disabled.
      if (mValidationErrors.size() <= 0) {
        String userTitle = (getFirstName() + " " + getLastName()).toUpperCase(App.LOCALE);
        // Validation has already ensured exactly 10 digits, so the 3-3-rest pattern always
        // matches: 5551234567 becomes (555) 123-4567.
        String phoneNumberFormatted = getPhoneNumber().replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1) $2-$3");
        
        if (clearOnError) {
          // Only during prefill is the formatted number written back. Because setText fires the
          // text watcher, this starts a non-clearing pass that does not write again.
          mPhoneNumberEditText.setText(phoneNumberFormatted);
        }
        
        mUserTitleTextView.setText(userTitle);
        mUserEmailTextView.setText(mEmailEditText.getText());
        mUserPhoneNumberTextView.setText(phoneNumberFormatted);
        boolean wasEnabled = mSubmitTextView.isEnabled();
        mSubmitTextView.setEnabled(true);
        // The scroll view moves down by half the root height only when a pass re-enables Submit.
        if (!wasEnabled) {
          mScrollView.smoothScrollBy(0, mRootView.getHeight() / 2);
        }
      }
    }
  }
  
  /**
   * Trimmed text of the field, or empty when there is no view; the last-name and email getters
   * work the same way.
   */
  private String getFirstName() {
    return viewCreated() ?
      mFirstNameEditText.getText().toString().trim() : "";
  }
  private void validateFirstName() {
    if (viewCreated()) {
      String firstName = getFirstName();
      // A first name that trims to empty fails; any other text passes.
      if (firstName == null || firstName.length() == 0) {
        mValidationErrors.add(getString(R.string.please_provide_a_valid_first_name));
      }
    }
  }
  
  private String getLastName() {
    return viewCreated() ?
      mLastNameEditText.getText().toString().trim() : "";
  }
  private void validateLastName() {
    if (viewCreated()) {
      String lastName = getLastName();
      if (lastName == null || lastName.length() == 0) {
        mValidationErrors.add(getString(R.string.please_provide_a_valid_last_name));
      }
    }
  }
  
  private String getEmail() {
    return viewCreated() ?
      mEmailEditText.getText().toString().trim() : "";
  }
  private void validateEmail() {
    if (viewCreated()) {
      String email = getEmail();
      // Needs an @ that is neither first nor last, judged by its first occurrence: a@b passes, @b
      // and a@ fail, and a@b@ passes because the first @ is at index 1.
      if (email == null || !email.contains("@") || email.indexOf("@") == 0 || email.indexOf("@") == email.length() - 1) {
        mValidationErrors.add(getString(R.string.please_provide_a_valid_email));
      }
    }
  }
  
  private String getPhoneNumber() {
    if (viewCreated()) {
      String phoneNumber = mPhoneNumberEditText.getText().toString().trim();
      if (phoneNumber == null) {
        phoneNumber = "";
      }
      // Keeps digits only: (555) 123-4567 becomes 5551234567. The summary and the hold request
      // both use this digit string.
      phoneNumber = phoneNumber.replaceAll("[^\\d]", "");
      return phoneNumber;
    }
    else {
      return "";
    }
  }
  private void validatePhoneNumber() {
    if (viewCreated()) {
      String phoneNumber = getPhoneNumber();
      // Exactly ten digits are required: +1 555 123 4567 gives 11 digits and fails, and 555-1234
      // gives 7 and fails.
      if (phoneNumber.length() != 10) {
        mValidationErrors.add(getString(R.string.please_provide_a_valid_phone_number));
      }
    }
  }

}
