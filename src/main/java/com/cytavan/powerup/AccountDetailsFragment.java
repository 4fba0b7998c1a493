/*
 * Shows the current user's account details, reading every value from App.getUser_2() when the view
 * is created and hiding or dashing out blank fields. A static weak reference, set in
 * onActivityCreated and cleared in onDestroyView, lets other code call refresh() or
 * refreshPoints() to update whichever instance is showing without keeping it alive. onCreateView
 * fills the views, wires the copy-ID and edit-profile listeners, staggers the entry animations and
 * registers for window insets, which onDestroyView unregisters. The listeners and helpers check
 * viewCreated() first, so calls that arrive after the view is gone do nothing.
 */
package com.cytavan.powerup;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytavan.powerup.utils.AnimUtil;
import com.cytavan.powerup.utils.ToastUtil;

import java.lang.ref.WeakReference;
import com.cytavan.utilities.utils.LogUtil.Log;

public class AccountDetailsFragment extends BaseFragment {

    /** Fragment tag value. */
    public static final String TAG = "AccountDetailsFragment";

	/**
	 * Forwards to refreshViewState() on the registered instance; does nothing when no fragment is
	 * registered or it has already been collected.
	 */
	public static synchronized void refresh() {
		if( sInstance != null ) {
			AccountDetailsFragment fragment = sInstance.get();
			if(fragment != null) {
				fragment.refreshViewState();
			}
		}
	}

	/**
	 * Re-reads only the two point totals and leaves the rest of the view as it is.
	 */
	public static synchronized void refreshPoints() {
		if( sInstance != null ) {
			AccountDetailsFragment fragment = sInstance.get();
			if(fragment != null) {
				fragment.updatePoints();
			}
		}
	}

    /**
     * Returns null when no instance is registered, because sInstance starts as a reference to null
     * and is reset to one in onDestroyView.
     */
    public static synchronized AccountDetailsFragment instance() {
        return sInstance.get();
    }

    private static synchronized void setInstance(AccountDetailsFragment fragment) {
        sInstance = new WeakReference<AccountDetailsFragment>(fragment);
    }
    /**
     * Weak, so this static holder does not keep a destroyed fragment in memory; it is read and
     * written only through the synchronized accessors above.
     */
    private static WeakReference<AccountDetailsFragment> sInstance = new WeakReference<AccountDetailsFragment>(null);

    @Override
    public int getEnterAnimResId() {
        return R.anim.fade_in;
    }

    @Override
    public int getPopExitAnimResId() {
        return R.anim.fade_out;
    }

    @Override
    public void getDataFromResources(Resources res) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(TAG, "onCreateOptionsMenu");
        // Removes any items, so this screen shows no menu actions.
        ActionBarManager.instance().clearMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which is where the menu gets emptied.
        setHasOptionsMenu(true);
    }

    @Override
    public void createViewState1(Bundle savedInstanceState) {
        Log.i(TAG, "createViewState");

        // Action bar for this screen: no tabs, an up arrow titled with the account string, a
        // translucent background, and mRootView padded to fit under it.
        ActionBarManager.instance().beginConfiguration()
                .withoutTabs()
                .withUpNavigation(R.string.account)
                .withTranslucentBackground()
                .withPaddedView(mRootView)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // The @FromXML view fields used below must be set by the time this returns, or every
        // setText and setVisibility call fails.
        super.onCreateView(inflater, container, savedInstanceState);

        User user = App.getUser_2();

        // Values are trimmed so that whitespace-only fields count as blank in the length checks
        // below.
        String name = user.getFullName().trim();
        String addressLine1 = user.getAddress().getSingleLine().trim();
        String addressLine2 = user.getAddress().getCityStatePostal().trim();
        String phone = user.getBestPhoneNumberFormatted().trim();
        String email = user.getEmailAddress().trim();
        String expirationDate = user.getTierExpirationDateFormatted().trim();
        String id = user.getCardNumber().trim();

        if (addressLine1.length() == 0) { //if the first line of the address is blank, then shift up the second line
            addressLine1 = addressLine2;
            addressLine2 = "";
        }
        // Name, address and phone rows are hidden entirely when blank, whereas email, ID and
        // expiration date below show "--" instead.
        if (name.length() == 0) {
            mNameTextView.setVisibility(View.GONE);
        } else {
            mNameTextView.setVisibility(View.VISIBLE);
            mNameTextView.setText(name);
        }
        if (addressLine1.length() == 0) {
            mAddressLine1TextView.setVisibility(View.GONE);
        } else {
            mAddressLine1TextView.setVisibility(View.VISIBLE);
            mAddressLine1TextView.setText(addressLine1);
        }
        if (addressLine2.length() == 0) {
            mAddressLine2TextView.setVisibility(View.GONE);
        } else {
            mAddressLine2TextView.setVisibility(View.VISIBLE);
            mAddressLine2TextView.setText(addressLine2);
        }
        if (phone.length() == 0) {
            mPhoneTextView.setVisibility(View.GONE);
        } else {
            mPhoneTextView.setVisibility(View.VISIBLE);
            mPhoneTextView.setText(phone);
        }

        // Fills both point totals through the same path that refreshPoints() uses.
        updatePoints();

        mEmailTextView.setText( (email.length() == 0) ? "--" : email );
        mIdTextView.setText( (id.length() == 0) ? "--" : id );
        // Any user type other than PRO shows the basic tier label.
        mTierTextView.setText( (user.getType() == User.Type.PRO ) ? R.string.pro_notupper : R.string.basic_notupper );
        mExpirationDateTextView.setText( (expirationDate.length() == 0) ? "--" : expirationDate );

        mEditLinkView.setOnClickListener(mEditLinkOnClickListener);
        // A tap and a long press on the ID row both copy the card number.
        mIdLayout.setOnClickListener(mCopyIdOnClickListener);
        mIdLayout.setOnLongClickListener(mCopyIdOnLongClick);

        playPolishAnimations();

        // Paired with the removal in onDestroyView, so the listener is not called for a view that
        // no longer exists.
        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener); //set up bottom navigation bar padding

        return mRootView;
    }

    /**
     * Root of the inflated layout; onCreateView returns it and the insets listener pads it.
     */
    @FromXML(root = true, value = R.layout.fragment_accountdetails)
    private ViewGroup mRootView;

    @FromXML(R.id.accountdetails_nametextview)
    private TextView mNameTextView;
    @FromXML(R.id.accountdetails_addressline1textview)
    private TextView mAddressLine1TextView;
    @FromXML(R.id.accountdetails_addressline2textview)
    private TextView mAddressLine2TextView;
    @FromXML(R.id.accountdetails_phonetextview)
    private TextView mPhoneTextView;
    @FromXML(R.id.accountdetails_pointstextview)
    private TextView mAvailablePointsTextView;
    @FromXML(R.id.accountdetails_lifetimepointstextview)
    private TextView mLifetimePointsTextView;

    @FromXML(R.id.accountdetails_logincontacttextview)
    private TextView mEmailTextView;

    @FromXML(R.id.accountdetails_idlayout)
    private ViewGroup mIdLayout;
    @FromXML(R.id.accountdetails_idtextview)
    private TextView mIdTextView;

    @FromXML(R.id.accountdetails_tiertextview)
    private TextView mTierTextView;
    @FromXML(R.id.accountdetails_expirationdatetextview)
    private TextView mExpirationDateTextView;

    @FromXML(R.id.accountdetails_editlinktextview)
    private View mEditLinkView;

    private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {

        @Override
        public void onWindowInsetsAvailable(Rect insets) {

            if (viewCreated()) {
                // Keeps the left, top and right padding and sets the bottom padding to the bottom
                // inset; an inset of 48px gives 48px of bottom padding.
                mRootView.setPadding(mRootView.getPaddingLeft(), mRootView.getPaddingTop(), mRootView.getPaddingRight(), insets.bottom);
            }

        }
    };

    private final View.OnClickListener mCopyIdOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Acts only when App.guardedAction allows it and the view still exists.
            if (App.guardedAction("AccountDetailsFragment.mCopyIdOnClickListener") && viewCreated()) {
                copyCardNumberToClipboard();
            }
        }
    };

    private final View.OnLongClickListener mCopyIdOnLongClick = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {
            // Returns true only when the copy ran; otherwise the long press is left to default
            // handling.
            if( App.guardedAction("AccountDetailsFragment.mCopyIdOnLongClick") && viewCreated()) {
                copyCardNumberToClipboard();
                return true;
            }
            return false;
        }
    };

    private final View.OnClickListener mEditLinkOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if( App.guardedAction("AccountDetailsFragment.mEditLinkOnClickListener") && viewCreated() ) {
                // Opens the edit-profile address from resources in a browser through App.
                App.launchBrowserToURL(getString(R.string.edit_profile_uri));
            }
        }
    };

    private void copyCardNumberToClipboard() {
        if (viewCreated()) {
            // Read from the user rather than from mIdTextView, which may hold the "--"
            // placeholder.
            String cardNumber = App.getUser_2().getCardNumber();

            if (cardNumber != null) {
                cardNumber = cardNumber.trim();

                // A null or blank card number copies nothing and shows no toast.
                if (cardNumber.length() != 0) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                    // The clip label is the rewards ID string resource, and the content is the
                    // trimmed card number.
                    ClipData clip = ClipData.newPlainText(getString(R.string.powerup_rewards_id), cardNumber);
                    clipboard.setPrimaryClip( clip );

                    ToastUtil.showToast(R.string.rewards_id_copied);
                }
            }
        }
    }

    /**
     * Re-reads both formatted totals from the current user; called on view creation and by
     * refreshPoints().
     */
    private void updatePoints() {
        if (viewCreated()) {
            User user = App.getUser_2();

            mAvailablePointsTextView.setText(user.getAvailablePointsFormatted());
            mLifetimePointsTextView.setText(user.getLifetimePointsFormatted());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Registers this fragment for refresh() and refreshPoints() only once its activity exists.
        setInstance(this);
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        // Clears the static reference before the view goes away, so later refresh calls find null
        // and skip.
        setInstance(null);
        super.onDestroyView();
    }

    /**
     * Each of the six views starts at the same x offset of minus 48dp converted to pixels. The
     * delay grows by 100 per view: none for available points, then 100 through 500 for lifetime
     * points, email, ID, tier and expiration date in turn.
     */
    private void playPolishAnimations() {
        if (viewCreated()) {
            float xOffset = -App.dpToPx(48);
            long additionalDelay = 100L;
            long delay = 0;

            AnimUtil.translateAndFadeIn(
                    mAvailablePointsTextView, xOffset, 0,
                    null, null, -3, true);

            delay += additionalDelay;

            AnimUtil.translateAndFadeIn(
                    mLifetimePointsTextView, xOffset, 0,
                    null, delay, -3, true);

            delay += additionalDelay;

            AnimUtil.translateAndFadeIn(
                    mEmailTextView, xOffset, 0,
                    null, delay, -3, true);

            delay += additionalDelay;

            AnimUtil.translateAndFadeIn(
                    mIdTextView, xOffset, 0,
                    null, delay, -3, true);

            delay += additionalDelay;

            AnimUtil.translateAndFadeIn(
                    mTierTextView, xOffset, 0,
                    null, delay, -3, true);

            delay += additionalDelay;

            AnimUtil.translateAndFadeIn(
                    mExpirationDateTextView, xOffset, 0,
                    null, delay, -3, true);
        }
    }
}
