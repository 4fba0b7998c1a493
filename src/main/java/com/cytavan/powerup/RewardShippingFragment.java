/*
 * Collects a reward recipient's name, email and, when mRequiresAddress is true, a shipping
 * address, re-validates the form on every keystroke and focus change, and passes the trimmed
 * values to a RewardSummaryFragment. newInstance packs the reward and contact values into
 * arguments, which onCreate copies into fields. onCreateView then pushes the contact values into
 * the EditTexts through setTextFields, which runs the first validation pass. Every pass goes
 * through validateAllFields, which rebuilds mValidationErrors and turns the Submit view on or off.
 * Submit can come from a click or from the IME done action on the postal field; it either updates
 * the newest RewardSummaryFragment or navigates to a new one.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import com.cytavan.utilities.utils.LogUtil.Log;

public class RewardShippingFragment extends BaseFragment {

    private static final String REWARDITEM_KEY = "RewardShippingFragment.REWARDITEM_KEY";

    /**
     * Tag for logging
     */
    public static final String TAG = "RewardShippingFragment";

    /**
     * Root of the inflated layout. It is returned from onCreateView, padded by the action bar
     * configuration, given a bottom margin from window insets, and half its height sets the scroll
     * step when Submit turns on.
     */
    @FromXML(root = true, value = R.layout.fragment_reward_shipping)
    private ViewGroup mRootView;
    /**
     * Scrolled to the topmost invalid field when a pass blanks fields, and given bottom padding
     * from window insets.
     */
    @FromXML(R.id.rewardship_scrollview)
    private ScrollView mScrollView;
    /**
     * Only touched to drop its layout transition below API 16.
     */
    @FromXML(R.id.rewardship_linearlayout)
    private LinearLayout mLinearLayout;
    @FromXML(R.id.rewardship_firstname_edittext)
    private EditText mFirstNameEditText;
    @FromXML(R.id.rewardship_lastname_edittext)
    private EditText mLastNameEditText;
    @FromXML(R.id.rewardship_email_edittext)
    private EditText mEmailEditText;
    @FromXML(R.id.rewardship_addresslineone_edittext)
    private EditText mAddressLineOneEditText;
    @FromXML(R.id.rewardship_addresslinetwo_edittext)
    private EditText mAddressLineTwoEditText;
    @FromXML(R.id.rewardship_city_edittext)
    private EditText mCityEditText;
    @FromXML(R.id.rewardship_state_edittext)
    private EditText mStateEditText;
    @FromXML(R.id.rewardship_zippostalcode_edittext)
    private EditText mZipPostalCodeEditText;
    /**
     * Acts as the Submit button. Its enabled state is the form's validity flag: the done-key
     * listener reads it, and validateAllFields compares its old value to decide whether to scroll.
     */
    @FromXML(R.id.rewardship_submit_textview)
    private TextView mSubmitTextView;

    /**
     * The eight contact fields hold argument values after onCreate and trimmed, non-null values
     * after setTextFields. Submit reads the EditTexts, not these fields, so typing never changes
     * them.
     */
    @SaveInstanceState
    private String mFirstName = "";
    @SaveInstanceState
    private String mLastName = "";
    @SaveInstanceState
    private String mEmail = "";
    @SaveInstanceState
    private String mAddrLine1 = "";
    @SaveInstanceState
    private String mAddrLine2 = "";
    @SaveInstanceState
    private String mCity = "";
    @SaveInstanceState
    private String mState = "";
    @SaveInstanceState
    private String mPostal = "";

    // for summary page
    @SaveInstanceState
    private String mRewardProductKey = "";
    /**
     * Like the key above, these reward values are only forwarded to
     * RewardSummaryFragment.newInstance on Submit; nothing shown here displays them.
     */
    @SaveInstanceState
    private String mRewardProductSku = "";
    @SaveInstanceState
    private String mRewardTitle = "";
    @SaveInstanceState
    private String mRewardSubTitle = "";
    @SaveInstanceState
    private String mRewardImageUrl = "";
    @SaveInstanceState
    private String mRewardPointsFormatted = "";
    /**
     * onCreate resets this to UNKNOWN when the argument is missing, so it is non-null after
     * onCreate.
     */
    @SaveInstanceState
    private Reward.Category mRewardCategory = Reward.Category.UNKNOWN;
    /**
     * When false, the five address fields are hidden and skipped by validation. Their text,
     * usually empty, is still read and forwarded on Submit.
     */
    @SaveInstanceState
    private boolean mRequiresAddress = true;

    /**
     * Each validator appends at most one localized message, so the list's growth during a pass
     * tells which field failed. Callers clear it after every pass, so it is empty between passes.
     */
    @SaveInstanceState
    private ArrayList<String> mValidationErrors = new ArrayList<String>();

    /**
     * Constructs a new instance of this {@link Fragment}
     * 
     * @param rewardItemKey
     *            the {@link Reward} key
     * @param rewardTitle
     *            the {@link Reward} title
     * @return the new {@link Fragment}
     */
    public static RewardShippingFragment newInstance(String rewardItemKey,
            String rewardItemSku, String rewardTitle, String rewardSubTitle,
            String rewardImageUrl, String rewardPointsFormatted, Reward.Category rewardCategory,
            boolean requiresAddress, String firstName, String lastName, String email,
            String addrLine1, String addrLine2, String city, String state, String postal) {
        RewardShippingFragment f = new RewardShippingFragment();
        // Each argument key is the name of the field onCreate reads it into. Renaming a key on
        // only one side silently leaves that field at its default.
        Bundle args = new Bundle();
        args.putString("mRewardProductKey", rewardItemKey);
        args.putString("mRewardProductSku", rewardItemSku);
        args.putString("mRewardTitle", rewardTitle);
        args.putString("mRewardSubTitle", rewardSubTitle);
        args.putString("mRewardImageUrl", rewardImageUrl);
        args.putString("mRewardPointsFormatted", rewardPointsFormatted);
        // The enum is stored as a Serializable, and onCreate casts it back to Reward.Category.
        args.putSerializable("mRewardCategory", rewardCategory);
        args.putBoolean("mRequiresAddress", requiresAddress);
        args.putString("mFirstName", firstName);
        args.putString("mLastName", lastName);
        args.putString("mEmail", email);
        args.putString("mAddrLine1", addrLine1);
        args.putString("mAddrLine2", addrLine2);
        args.putString("mCity", city);
        args.putString("mState", state);
        args.putString("mPostal", postal);
        f.setArguments(args);
        return f;
    }

    /**
     * Default constructor
     */
    public RewardShippingFragment() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cytavan.powerup.BaseFragment#getDataFromResources(android.content.res.Resources)
     */
    @Override
    public void getDataFromResources(Resources res) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.cytavan.powerup.BaseFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // With no arguments, the field initializers stand: empty strings, UNKNOWN category and an
        // address required.
        if(args != null) {
            // Bundle.getString with a default returns the empty string for a missing key or an
            // explicit null value. For example, passing null for addrLine2 leaves mAddrLine2 as
            // "".
            mRewardProductKey = args.getString("mRewardProductKey", "");
            mRewardProductSku = args.getString("mRewardProductSku", "");
            mRewardTitle = args.getString("mRewardTitle", "");
            mRewardSubTitle = args.getString("mRewardSubTitle", "");
            mRewardImageUrl = args.getString("mRewardImageUrl", "");
            mRewardPointsFormatted = args.getString("mRewardPointsFormatted", "");
            // A missing key yields null here, which the next check replaces with UNKNOWN.
            mRewardCategory = (Reward.Category) args.getSerializable("mRewardCategory");
            if(mRewardCategory == null) {
                mRewardCategory = Reward.Category.UNKNOWN;
            }
            mRequiresAddress = args.getBoolean("mRequiresAddress", true);
            mFirstName = getArguments().getString("mFirstName", "");
            mLastName = getArguments().getString("mLastName", "");
            mEmail = getArguments().getString("mEmail", "");
            mAddrLine1 = getArguments().getString("mAddrLine1", "");
            mAddrLine2 = getArguments().getString("mAddrLine2", "");
            mCity = getArguments().getString("mCity", "");
            mState = getArguments().getString("mState", "");
            mPostal = getArguments().getString("mPostal", "");
        }

    }

    @Override
    public void createViewState1(Bundle savedInstanceState) {
        Log.i(TAG, "createViewState");

        // Sets the action bar for this screen: no tabs, an up arrow labelled with the rewards
        // string, a solid background, and padding applied to mRootView.
        ActionBarManager.instance()
                .beginConfiguration()
                .withoutTabs()
                .withUpNavigation(R.string.rewards)
                .withSolidBackground()
                .withPaddedView(mRootView)
                .commit();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.cytavan.powerup.BaseFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        // This must run first. The EditTexts and mLinearLayout are dereferenced right after it,
        // and mRootView is returned at the end, so they must be set by then.
        super.onCreateView(inflater, container, savedInstanceState);

        // Disable layout transitions on older API levels
        if(Build.VERSION.SDK_INT < 16) {
            mLinearLayout.setLayoutTransition(null);
        }

        // Mark required fields with an asterisk in the hint
        mFirstNameEditText.setHint(mFirstNameEditText.getHint() + "*");
        mLastNameEditText.setHint(mLastNameEditText.getHint() + "*");
        mEmailEditText.setHint(mEmailEditText.getHint() + "*");
        mAddressLineOneEditText.setHint(mAddressLineOneEditText.getHint() + "*");
        mZipPostalCodeEditText.setHint(mZipPostalCodeEditText.getHint() + "*");
        mCityEditText.setHint(mCityEditText.getHint() + "*");
        // Address line two gets no asterisk. It is the one field validateAllFields never checks.
        mStateEditText.setHint(mStateEditText.getHint() + "*");

        // Runs before any listener is attached, so these setText calls fire no watcher. The
        // method's own pass uses clearOnError true, which blanks prefilled invalid fields; for
        // example, a prefilled email "bob" has no '@', so it is emptied and focused.
        setTextFields(mFirstName, mLastName, mEmail, mAddrLine1, mAddrLine2, mCity, mState, mPostal);

        // Hide the five address fields when no shipping address is required
        if(!mRequiresAddress) {
            // GONE rather than INVISIBLE, so the hidden fields take no space in the layout.
            mAddressLineOneEditText.setVisibility(View.GONE);
            mAddressLineTwoEditText.setVisibility(View.GONE);
            mCityEditText.setVisibility(View.GONE);
            mStateEditText.setVisibility(View.GONE);
            mZipPostalCodeEditText.setVisibility(View.GONE);
        }

        // Validate the fields when focus changes (doesn't consider which direction focus was moving)
        mFirstNameEditText.setOnFocusChangeListener(mValidateOnFocusChangeListener);
        mLastNameEditText.setOnFocusChangeListener(mValidateOnFocusChangeListener);
        mEmailEditText.setOnFocusChangeListener(mValidateOnFocusChangeListener);
        mAddressLineOneEditText.setOnFocusChangeListener(mValidateOnFocusChangeListener);
        mAddressLineTwoEditText.setOnFocusChangeListener(mValidateOnFocusChangeListener);
        mCityEditText.setOnFocusChangeListener(mValidateOnFocusChangeListener);
        mStateEditText.setOnFocusChangeListener(mValidateOnFocusChangeListener);
        mZipPostalCodeEditText.setOnFocusChangeListener(mValidateOnFocusChangeListener);

        // Validate the fields when the fields' text is modified
        mFirstNameEditText.addTextChangedListener(mValidateTextWatcher);
        mLastNameEditText.addTextChangedListener(mValidateTextWatcher);
        mEmailEditText.addTextChangedListener(mValidateTextWatcher);
        mAddressLineOneEditText.addTextChangedListener(mValidateTextWatcher);
        mAddressLineTwoEditText.addTextChangedListener(mValidateTextWatcher);
        mCityEditText.addTextChangedListener(mValidateTextWatcher);
        mStateEditText.addTextChangedListener(mValidateTextWatcher);
        mZipPostalCodeEditText.addTextChangedListener(mValidateTextWatcher);

        // Process the IME "done" action as if the button had been clicked
        mZipPostalCodeEditText.setOnEditorActionListener(mFinalFieldEditorActionListener);

        // Submit the form when the button is clicked
        mSubmitTextView.setOnClickListener(mSubmitOnClickListener);

        // Registered once per created view and removed in onDestroyView, so the listener only runs
        // while the view fields exist.
        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");

        // Unregisters before the view is torn down, pairing with the registration in onCreateView.
        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
        // Cancels any ImageLoader requests tagged with this fragment's TAG.
        ImageLoader.cancelAll(TAG);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        // Paired with onPause, which switches back to the adjust-pan mode and asks App to hide the
        // keyboard.
        App.setSoftInputModeAdjustResize();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        App.setSoftInputModeAdjustPan();
        App.hideSoftKeyboardAfterShortDelay(true);
    }

    /**
     * Public entry point for replacing the form's contents. It dereferences the EditTexts without
     * a viewCreated check, so callers must wait until onCreateView has set them. It runs one
     * clearing pass, then empties the error list.
     */
    public void setTextFields(String firstName, String lastName, String email, String addrLine1,
            String addrLine2, String city, String state, String postal) {
        mFirstName = firstName;
        mLastName = lastName;
        mEmail = email;
        mAddrLine1 = addrLine1;
        mAddrLine2 = addrLine2;
        mCity = city;
        mState = state;
        mPostal = postal;

        // Null inputs become "", so the trim calls below cannot throw.
        if(mFirstName == null) {
            mFirstName = "";
        }
        if(mLastName == null) {
            mLastName = "";
        }
        if(mEmail == null) {
            mEmail = "";
        }
        if(mAddrLine1 == null) {
            mAddrLine1 = "";
        }
        if(mAddrLine2 == null) {
            mAddrLine2 = "";
        }
        if(mCity == null) {
            mCity = "";
        }
        if(mState == null) {
            mState = "";
        }
        if(mPostal == null) {
            mPostal = "";
        }

        // Stored values are trimmed; for example, "  Ann " becomes "Ann" in both the field and the
        // EditText.
        mFirstName = mFirstName.trim();
        mLastName = mLastName.trim();
        mEmail = mEmail.trim();
        mAddrLine1 = mAddrLine1.trim();
        mAddrLine2 = mAddrLine2.trim();
        mCity = mCity.trim();
        mState = mState.trim();
        mPostal = mPostal.trim();

        // Once onCreateView has attached the text watcher, each setText here triggers a
        // non-clearing validation pass. Only the pass at the end blanks invalid fields.
        mFirstNameEditText.setText(mFirstName);
        mLastNameEditText.setText(mLastName);
        mEmailEditText.setText(mEmail);
        mAddressLineOneEditText.setText(mAddrLine1);
        mAddressLineTwoEditText.setText(mAddrLine2);
        mCityEditText.setText(mCity);
        mStateEditText.setText(mState);
        mZipPostalCodeEditText.setText(mPostal);

        validateAllFields(true);
        mValidationErrors.clear();
    }

    /**
     * Checks the fields in a fixed order and records failures in mValidationErrors. When
     * clearOnError is true, it empties each invalid field and focuses the topmost one. It disables
     * Submit on any failure and enables it only when the list ends empty. Returns early before the
     * view exists.
     */
    private void validateAllFields(boolean clearOnError) {

        // This is called from onFocusChange, but view may not be created yet
        if(!viewCreated()) {
            return;
        }

        // Starts each pass from an empty list, because the end-of-pass check compares its size to
        // zero.
        mValidationErrors.clear();
        int prevErrCount = 0;

        // Fields are checked from bottom to top so that the topmost invalid field ends up with focus
        View focusAndScrollTo = null;

        // Address fields are only validated when a shipping address is required
        if(mRequiresAddress) {
            // Snapshot before each check. If the size grows, that field's validator failed.
            prevErrCount = mValidationErrors.size();
            validatePostalCode();
            if(mValidationErrors.size() > prevErrCount) {
                if(clearOnError) {
                    Log.e(TAG, "CLEARING ZIP/POSTAL CODE");
                    mZipPostalCodeEditText.setText("");
                    focusAndScrollTo = mZipPostalCodeEditText;
                }
                // One failing field is enough to disable Submit. Only the empty-list branch below
                // turns it back on.
                mSubmitTextView.setEnabled(false);
            }

            prevErrCount = mValidationErrors.size();
            validateState();
            if(mValidationErrors.size() > prevErrCount) {
                if(clearOnError) {
                    Log.e(TAG, "CLEARING STATE/PROVINCE");
                    mStateEditText.setText("");
                    focusAndScrollTo = mStateEditText;
                }
                mSubmitTextView.setEnabled(false);
            }

            prevErrCount = mValidationErrors.size();
            validateCity();
            if(mValidationErrors.size() > prevErrCount) {
                if(clearOnError) {
                    Log.e(TAG, "CLEARING CITY");
                    mCityEditText.setText("");
                    focusAndScrollTo = mCityEditText;
                }
                mSubmitTextView.setEnabled(false);
            }

            prevErrCount = mValidationErrors.size();
            validateAddressOne();
            if(mValidationErrors.size() > prevErrCount) {
                if(clearOnError) {
                    Log.e(TAG, "CLEARING ADDRESS ONE");
                    mAddressLineOneEditText.setText("");
                    focusAndScrollTo = mAddressLineOneEditText;
                }
                mSubmitTextView.setEnabled(false);
            }
        }

        prevErrCount = mValidationErrors.size();
        validateEmail();
        if(mValidationErrors.size() > prevErrCount) {
            if(clearOnError) {
                Log.e(TAG, "CLEARING EMAIL NAME");
                mEmailEditText.setText("");
                focusAndScrollTo = mEmailEditText;
            }
            mSubmitTextView.setEnabled(false);
        }

        prevErrCount = mValidationErrors.size();
        validateLastName();
        if(mValidationErrors.size() > prevErrCount) {
            if(clearOnError) {
                Log.e(TAG, "CLEARING LAST NAME");
                mLastNameEditText.setText("");
                focusAndScrollTo = mLastNameEditText;
            }
            mSubmitTextView.setEnabled(false);
        }

        prevErrCount = mValidationErrors.size();
        validateFirstName();
        if(mValidationErrors.size() > prevErrCount) {
            if(clearOnError) {
                Log.e(TAG, "CLEARING FIRST NAME");
                mFirstNameEditText.setText("");
                focusAndScrollTo = mFirstNameEditText;
            }
            mSubmitTextView.setEnabled(false);
        }

        // focusAndScrollTo is set only when clearOnError is true. The last invalid field checked
        // wins, which is the topmost; for example, an invalid email and last name leave focus on
        // the last name.
        if(focusAndScrollTo != null) {
            focusAndScrollTo.requestFocus();
            // Sets the vertical scroll offset to the field's bottom coordinate within its parent.
            mScrollView.scrollTo(0, focusAndScrollTo.getBottom());
        }

        // Reached with an empty list only when every checked field passed.
        if(!(mValidationErrors.size() > 0)) {
            boolean wasEnabled = mSubmitTextView.isEnabled();
            mSubmitTextView.setEnabled(true);
            // This scroll runs only when a pass re-enables Submit, so later keystrokes or focus
            // changes on a valid form do not scroll again.
            if(!wasEnabled) {
                // Scrolls down by half the root's height; for example, a 1600 px root scrolls 800
                // px.
                mScrollView.smoothScrollBy(0, mRootView.getHeight() / 2);
            }
        }
    }

    /**
     * Like the other getters, returns the trimmed text, or "" before the view exists. Validation
     * and Submit both read through these, so whitespace-only input counts as empty.
     */
    private String getFirstName() {
        return (!viewCreated() ? "" : mFirstNameEditText.getText().toString().trim());
    }

    /**
     * Fails when the trimmed first name is empty; for example, "   " trims to "" and adds the
     * first-name message.
     */
    private void validateFirstName() {
        if(viewCreated()) {
            String value = getFirstName();
            if(value == null || value.length() == 0) {
                mValidationErrors.add(getString(R.string.please_provide_a_valid_first_name));
            }
        }
    }

    private String getLastName() {
        return (!viewCreated() ? "" : mLastNameEditText.getText().toString().trim());
    }

    private void validateLastName() {
        if(viewCreated()) {
            String value = getLastName();
            if(value == null || value.length() == 0) {
                mValidationErrors.add(getString(R.string.please_provide_a_valid_last_name));
            }
        }
    }

    private String getEmail() {
        return (!viewCreated() ? "" : mEmailEditText.getText().toString().trim());
    }

    private void validateEmail() {
        if(viewCreated()) {
            String value = getEmail();
            if(value == null || !value.contains("@") || value.indexOf("@") == 0
                    || value.indexOf("@") == (value.length() - 1)) {
                mValidationErrors.add(getString(R.string.please_provide_a_valid_email));
            }
        }
    }

    private String getAddressOne() {
        return (!viewCreated() ? "" : mAddressLineOneEditText.getText().toString().trim());
    }

    private void validateAddressOne() {
        if(viewCreated()) {
            String value = getAddressOne();
            if(value == null || value.length() == 0) {
                mValidationErrors.add(getString(R.string.please_provide_a_valid_address_line_one));
            }
        }
    }

    /**
     * Has no validator. Its value is only read on Submit.
     */
    private String getAddressTwo() {
        return (!viewCreated() ? "" : mAddressLineTwoEditText.getText().toString().trim());
    }

    private String getCity() {
        return (!viewCreated() ? "" : mCityEditText.getText().toString().trim());
    }

    private void validateCity() {
        if(viewCreated()) {
            String value = getCity();
            if(value == null || value.length() == 0) {
                mValidationErrors.add(getString(R.string.please_provide_a_valid_city));
            }
        }
    }

    private String getState() {
        return (!viewCreated() ? "" : mStateEditText.getText().toString().trim());
    }

    /**
     * Accepts exactly two ASCII letters, since matches tests the whole string. For example, "CA"
     * and "on" pass, while "Cal", "C1" and "" fail.
     */
    private void validateState() {
        if(viewCreated()) {
            String value = getState();
            if((value == null || value.length() != 2) || !value.matches("[a-zA-Z]+")) {
                mValidationErrors.add(getString(R.string.please_provide_a_valid_state));
            }
        }
    }

    private String getPostalCode() {
        return (!viewCreated() ? "" : mZipPostalCodeEditText.getText().toString().trim());
    }

    /**
     * Only requires non-empty trimmed text, so any characters pass; "ABC" is accepted.
     */
    private void validatePostalCode() {
        if(viewCreated()) {
            String value = getPostalCode();
            if(value == null || value.length() == 0) {
                mValidationErrors.add(getString(R.string.please_provide_a_valid_postal_code));
            }
        }
    }

    /**
     * Adjusts the root view's bottom margin and the scroll view's bottom padding when the window insets are available
     */
    private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {

        @Override
        public void onWindowInsetsAvailable(Rect insets) {
            if(viewCreated()) {
                // The threshold is the inset compared with 100 plus App's translucent navigation
                // height. For example, with a height of 96 the threshold is 196. A 700 px inset
                // gives the root a 700 px bottom margin and the scroll view zero bottom padding. A
                // 96 px inset falls to the else branch: zero margin and 96 px padding.
                if(App.isTranslucentDecor() && (insets.bottom > (100 + App.getNavigationHeightIfTranslucent()))) {
                    if(insets.bottom > (100 + App.getNavigationHeightIfTranslucent())) {
                        ((ViewGroup.MarginLayoutParams) mRootView.getLayoutParams()).bottomMargin = insets.bottom;
                        mScrollView.setPadding(mScrollView.getPaddingLeft(),
                                mScrollView.getPaddingTop(), mScrollView.getPaddingRight(), 0);
                    }
                } else {
                    ((ViewGroup.MarginLayoutParams) mRootView.getLayoutParams()).bottomMargin = 0;
                    mScrollView.setPadding(mScrollView.getPaddingLeft(), mScrollView.getPaddingTop(),
                            mScrollView.getPaddingRight(), insets.bottom);
                }
            }
        }
    };

    /**
     * {@link TextView.OnEditorActionListener} implementation used for allowing the final field to simulate
     * the Submit button primary action (without pressing the button)
     */
    private final TextView.OnEditorActionListener mFinalFieldEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Stays false for any action other than done, so other keyboard actions keep their
            // default handling.
            boolean result = false;

            if(viewCreated()) {
                switch(actionId) {
                    case EditorInfo.IME_ACTION_DONE: {
                        // Submitting from the keyboard goes through the same click listener,
                        // including its guardedAction check, only while Submit is enabled.
                        if(mSubmitTextView.isEnabled()) {
                            // The EditText is passed as the clicked view; onClick never reads its
                            // argument.
                            mSubmitOnClickListener.onClick(v);
                        }
                        // The done action is consumed even while Submit is disabled, so the
                        // keyboard gets no default handling for it.
                        result = true;
                        break;
                    }
                    default:
                        break;
                }
            }

            return result;
        }
    };

    /**
     * {@link View.OnFocusChangeListener} implementation used when an {@link EditText} gains or loses focus
     */
    private final View.OnFocusChangeListener mValidateOnFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Fires on both gaining and losing focus. Because clearOnError is false, no field is
            // blanked or focused: only Submit's enabled state changes, plus the half-height scroll
            // when it turns on.
            if(viewCreated()) {
                validateAllFields(false);
                // Keeps the list empty between passes, as every caller does.
                mValidationErrors.clear();
            }
        }
    };

    /**
     * Perform field validation as they are modified
     */
    private final TextWatcher mValidateTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs a full validation pass after every edit, including the setText calls made by
            // setTextFields and by clearing passes.
            if(viewCreated()) {
                validateAllFields(false);
                mValidationErrors.clear();
            }
        }

    };

    /**
     * {@link View.OnClickListener} called when the user clicks the Submit button
     */
    private final View.OnClickListener mSubmitOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The submit only proceeds when App.guardedAction returns true for this key string.
            if(App.guardedAction("RewardShippingFragment.mSubmitHopsOnClickListener")) {
                if(viewCreated()) {
                    // Values are read fresh and trimmed from the EditTexts at click time, not from
                    // the saved contact fields.
                    String firstName = getFirstName();
                    String lastName = getLastName();
                    String email = getEmail();
                    String addrLine1 = getAddressOne();
                    String addrLine2 = getAddressTwo();
                    String city = getCity();
                    String state = getState();
                    String postal = getPostalCode();

                    RewardSummaryFragment rwdSummaryFragment =
                            (RewardSummaryFragment) App.navigateBackToNewestFragment(RewardSummaryFragment.class);
                    // With no RewardSummaryFragment returned, a new one is built from the reward
                    // fields and the typed values. It is navigated to with a tag from
                    // System.nanoTime(), which differs on each call. Otherwise the existing
                    // summary only receives the new shipping values.
                    if(rwdSummaryFragment == null) {
                        App.navigateToFragment(
                                RewardSummaryFragment.newInstance(mRewardProductKey, mRewardProductSku,
                                        mRewardTitle, mRewardSubTitle, mRewardImageUrl,
                                        mRewardPointsFormatted, mRewardCategory, firstName, lastName, email,
                                        addrLine1, addrLine2, city, state, postal),
                                        true, String.valueOf(System.nanoTime()));
                    } else {
                        rwdSummaryFragment.updateShippingInfo(
                                firstName, lastName, email, addrLine1, addrLine2, city, state, postal);
                    }
                }
            }
        }
    };
}
