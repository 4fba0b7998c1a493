/*
 * Shows the confirmation screen after a reward order. newInstance packs the reward, shipping and
 * order details into an argument Bundle, and onCreate copies them into fields, with a default for
 * any missing key. onCreateView then fills the layout through setShippingInfo, setRewardInfo and
 * setOrderStatusInfo and wires the click listeners. Tapping or long-pressing the order number
 * copies it to the clipboard. The continue-shopping button and the back key both call
 * exitToMostRecentRewardsFragment. A window-insets listener is added in onCreateView and removed
 * in onDestroyView.
 */
package com.cytavan.powerup;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytavan.powerup.utils.ToastUtil;

import java.util.UUID;
import com.cytavan.utilities.utils.LogUtil.Log;

public class RewardConfirmationFragment extends BaseFragment {
	private static final String TAG = "RewardConfirmationFragment";

	/**
	 * Each Bundle key equals the matching field name and must stay identical to the key read in
	 * onCreate, since a mismatched key silently gives that field its default. The category enum
	 * goes in through putSerializable because enums are Serializable.
	 */
	public static RewardConfirmationFragment newInstance(final String rewardProductKey,
	                                                     final String rewardProductSku,
	                                                     final String rewardTitle,
	                                                     final String rewardSubTitle,
	                                                     final String rewardImageUrl,
	                                                     final String rewardPointsFormatted,
	                                                     final Reward.Category rewardCategory,
	                                                     final String shipFirstName,
	                                                     final String shipLastName,
	                                                     final String shipEmail,
	                                                     final String shipAddressOne,
	                                                     final String shipAddressTwo,
	                                                     final String shipCity,
	                                                     final String shipState,
	                                                     final String shipPostalCode,
	                                                     final boolean hasAddress,
	                                                     final String orderNumber) {

		RewardConfirmationFragment rewardConfirmationFragment = new RewardConfirmationFragment();
		Bundle args = new Bundle();
		args.putString("mRewardProductKey",rewardProductKey);
		args.putString("mRewardProductSku",rewardProductSku);
		args.putString("mRewardTitle",rewardTitle);
		args.putString("mRewardSubTitle",rewardSubTitle);
		args.putString("mRewardImageUrl",rewardImageUrl);
		args.putString("mRewardPointsFormatted",rewardPointsFormatted);
		args.putSerializable("mRewardCategory",rewardCategory);
		args.putString("mShipFirstName",shipFirstName);
		args.putString("mShipLastName",shipLastName);
		args.putString("mShipEmail",shipEmail);
		args.putString("mShipAddressOne",shipAddressOne);
		args.putString("mShipAddressTwo",shipAddressTwo);
		args.putString("mShipCity",shipCity);
		args.putString("mShipState",shipState);
		args.putString("mShipPostalCode",shipPostalCode);
		args.putBoolean("mHasAddress",hasAddress);
		args.putString("mOrderNumber",orderNumber);
		rewardConfirmationFragment.setArguments(args);
		return rewardConfirmationFragment;
	}

	@SaveInstanceState
	private String mRewardProductKey = "";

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
	 * UNKNOWN is also what onCreate falls back to when the argument is absent or null.
	 */
	@SaveInstanceState
	private Reward.Category mRewardCategory = Reward.Category.UNKNOWN;

	@SaveInstanceState
	private String mShipFirstName = "";

	@SaveInstanceState
	private String mShipLastName = "";

	@SaveInstanceState
	private String mShipEmail = "";

	@SaveInstanceState
	private String mShipAddressOne = "";

	@SaveInstanceState
	private String mShipAddressTwo = "";

	@SaveInstanceState
	private String mShipCity = "";

	@SaveInstanceState
	private String mShipState = "";

	@SaveInstanceState
	private String mShipPostalCode = "";

	/**
	 * Defaults to true, the same default onCreate uses, so the address block is shown unless a
	 * caller explicitly passes false.
	 */
	@SaveInstanceState
	private boolean mHasAddress = true;

	@SaveInstanceState
	private String mOrderNumber = "";


	@FromXML(root = true, value = R.layout.fragment_reward_confirmation)
	private View mRootView;


	@FromXML(R.id.rewardconfirmation_linearlayout)
	private LinearLayout mLinearLayout;

	@FromXML(R.id.rewardconfirmation_shipinfo_layout)
	private LinearLayout mShipLinearLayout;

	/**
	 * Only the bottom padding is replaced by the bottom inset; the other three sides keep their
	 * current padding. Nothing happens unless the view exists.
	 */
	private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
		@Override
		public void onWindowInsetsAvailable(final Rect windowInsets) {
			if (viewCreated()) {
				mRootView.setPadding(mRootView.getPaddingLeft(),
				                     mRootView.getPaddingTop(),
				                     mRootView.getPaddingRight(),
				                     windowInsets.bottom);
			}
		}
	};

	private final View.OnClickListener mContinueShoppingOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			Log.i(TAG,"mContinueShoppingOnClickListener.onClick");
			// When App.guardedAction returns false the click is dropped without any navigation.
			if (!App.guardedAction("RewardConfirmationFragment.mContinueShoppingOnClickListener")) {
				return;
			}
			if (viewCreated()) {

				/**
				 * {@link RewardsCatalogFragment} or {@link RewardSearchResultsFragment} may have already been spawned
				 * prior to the spawning of this {@link RewardConfirmationFragment}; attempt to navigate back to
				 * the first such {@link BaseFragment} that may exist in the navigation stack, eschewing the
				 * creation of a new {@link RewardsCatalogFragment} if possible.
				 */
				exitToMostRecentRewardsFragment();
			}
		}
	};

	private final View.OnClickListener mCopyOrderNumberOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (!App.guardedAction("RewardConfirmationFragment.mCopyOrderNumberOnClickListener")) {
				return;
			}
			if (viewCreated()) {
				copyOrderNumberToClipboard();
			}
		}

	};

	/**
	 * Returns true, marking the long press as consumed, only after a copy attempt; otherwise false
	 * is returned so the event counts as unhandled.
	 */
	private final View.OnLongClickListener mCopyOrderNumberOnLongClick = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(final View v) {
			if (!App.guardedAction("RewardConfirmationFragment.mCopyOrderNumberOnLongClick")) {
				return false;
			}
			if (viewCreated()) {
				copyOrderNumberToClipboard();
				return true;
			}
			return false;
		}

	};

	/**
	 * The back press is consumed whenever the view exists; otherwise the decision is left to
	 * BaseFragment.
	 */
	@Override
	public boolean onBackPressed() {
		if (viewCreated()) {

			/**
			 * {@link RewardsCatalogFragment} or {@link RewardSearchResultsFragment} may have already been spawned
			 * prior to the spawning of this {@link RewardConfirmationFragment}; attempt to navigate back to
			 * the first such {@link BaseFragment} that may exist in the navigation stack, eschewing the
			 * creation of a new {@link RewardsCatalogFragment} if possible.
			 */
			exitToMostRecentRewardsFragment();
			return true;
		} else {
			return super.onBackPressed();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are null when the fragment is built without newInstance, in which case every
		// field keeps its initializer.
		Bundle bundle = getArguments();
		if (bundle != null) {
			mRewardProductKey = getArguments().getString("mRewardProductKey", "");
			mRewardProductSku = getArguments().getString("mRewardProductSku", "");
			mRewardTitle = bundle.getString("mRewardTitle", "");
			mRewardSubTitle = bundle.getString("mRewardSubTitle", "");
			mRewardImageUrl = bundle.getString("mRewardImageUrl", "");
			mRewardPointsFormatted = bundle.getString("mRewardPointsFormatted", "");
			// getSerializable returns null for a missing key, so the null check below restores
			// UNKNOWN.
			mRewardCategory = (Reward.Category) bundle.getSerializable("mRewardCategory");
			if (mRewardCategory == null) {
				mRewardCategory = Reward.Category.UNKNOWN;
			}
			mShipFirstName = getArguments().getString("mShipFirstName", "");
			mShipLastName = getArguments().getString("mShipLastName", "");
			mShipEmail = getArguments().getString("mShipEmail", "");
			mShipAddressOne = getArguments().getString("mShipAddressOne", "");
			mShipAddressTwo = getArguments().getString("mShipAddressTwo", "");
			mShipCity = getArguments().getString("mShipCity", "");
			mShipState = getArguments().getString("mShipState", "");
			mShipPostalCode = getArguments().getString("mShipPostalCode", "");
			mHasAddress = getArguments().getBoolean("mHasAddress", true);
			mOrderNumber = getArguments().getString("mOrderNumber", "");
		}
	}

	/**
	 * Nothing is read from resources on this screen.
	 */
	@Override
	public void getDataFromResources(final Resources res) {
	}

	@Override
	public void createViewState1(final Bundle savedInstanceState) {
		// The action bar is set with no tabs, up navigation titled with the rewards string, a
		// solid background, and padding applied to mRootView.
		ActionBarManager.instance()
		                .beginConfiguration()
		                .withoutTabs()
				.withUpNavigation(R.string.rewards)
		                .withSolidBackground()
		                .withPaddedView(mRootView)
				.commit();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
	                         final ViewGroup container,
	                         final Bundle savedInstanceState) {
		Log.i(TAG,"onCreateView");
		// mRootView is never assigned in this class yet is read right after this call, so this
		// super call must stay first.
		super.onCreateView(inflater, container, savedInstanceState);

		final TextView orderCompleteTextView = (TextView) mRootView.findViewById(R.id.rewardconfirmation_ordercomplete_textview);
		final TextView continueShoppingTextView = (TextView) mRootView.findViewById(R.id.rewardconfirmation_submit_textview);
		final TextView orderNumberTextView = (TextView) mRootView.findViewById(R.id.rewardconfirmation_confirmationnumber_textview);

		// Appends a space and the email to whatever text the layout gives this view; with an empty
		// email the result ends in a single trailing space.
		orderCompleteTextView.setText(orderCompleteTextView.getText() + " " + mShipEmail);
		setShippingInfo();
		setRewardInfo();
		setOrderStatusInfo();


		continueShoppingTextView.setOnClickListener(mContinueShoppingOnClickListener);
		orderNumberTextView.setOnClickListener(mCopyOrderNumberOnClickListener);
		orderNumberTextView.setOnLongClickListener(mCopyOrderNumberOnLongClick);
		// Paired with the removal in onDestroyView, so each created view adds one listener and
		// each destroyed view removes it.
		MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
		return mRootView;
	}

	/**
	 * Copy the order number to the clipboard and show the user a friendly toast message to let them know their
	 * order number has been copied.
	 */
	private void copyOrderNumberToClipboard() {
		if(viewCreated()){
			//if there is an order number
			if (mOrderNumber != null && (mOrderNumber = mOrderNumber.trim()).length() != 0) {
				final ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				// The clip label comes from the confirmation_number string and the clip text is
				// the trimmed order number.
				final ClipData clip = ClipData.newPlainText(getString(R.string.confirmation_number),mOrderNumber);
				clipboard.setPrimaryClip(clip);
				ToastUtil.showToast(R.string.confirmation_number_copied);
			}
		}
	}

	/**
	 * {@link RewardsCatalogFragment} or {@link RewardSearchResultsFragment} may have already been spawned
	 * prior to the spawning of this {@link RewardConfirmationFragment}; attempt to navigate back to
	 * the first such {@link BaseFragment} that may exist in the navigation stack, eschewing the
	 * creation of a new {@link RewardsCatalogFragment} if possible.
	 */
	private void exitToMostRecentRewardsFragment() {
		if(viewCreated()){

			//attempt to navigate back to RewardSearchResultsFragment or RewardsCatalogFragment
			BaseFragment frag = App.navigateBackToNewestFragment(RewardSearchResultsFragment.class);
			if(frag == null){
				frag = App.navigateBackToNewestFragment(RewardsCatalogFragment.class);
			}
			if(frag == null){
				//if no prior RewardSearchResultsFragment or RewardsCatalogFragment was present in nav stack,
				//clear the nav stack and add a new RewardsCatalogFragment
				App.resetFragmentNavigation();
				App.navigateToFragment(new RewardsCatalogFragment(), true, String.valueOf(System.nanoTime()));
			}
		}
	}

	public void setShippingInfo() {

		if (viewCreated()) {
			final TextView nameTextView = (TextView) mRootView.findViewById(R.id.rewardsummary_shippingaddress_name_textview);
			final TextView addressOneTextView = (TextView) mRootView.findViewById(R.id.rewardsummary_shippingaddress_lineone_textview);
			final TextView addressTwoTextView = (TextView) mRootView.findViewById(R.id.rewardsummary_shippingaddress_linetwo_textview);
			final TextView cityStateZipTextView = (TextView) mRootView.findViewById(R.id.rewardsummary_shippingaddress_citystatezip_textview);
			final TextView emailTextView = (TextView) mRootView.findViewById(R.id.rewardsummary_shippingaddress_email_textview);
			final TextView shippingAddressLabel = (TextView) mRootView.findViewById(R.id.rewardsummary_shippingaddresstitle_textview);
			final ImageView editImageView = (ImageView) mRootView.findViewById(R.id.rewardsummary_edit_imageview);

			// The edit icon is hidden in both the address and no-address cases.
			editImageView.setVisibility(View.GONE);

			// Without an address, the address lines and the label are hidden, but the name and
			// email below are still filled in.
			if (!mHasAddress) {
				addressOneTextView.setVisibility(View.GONE);
				addressTwoTextView.setVisibility(View.GONE);
				cityStateZipTextView.setVisibility(View.GONE);
				shippingAddressLabel.setVisibility(View.GONE);
			} else {
				addressOneTextView.setVisibility(View.VISIBLE);
				addressTwoTextView.setVisibility(View.VISIBLE);
				cityStateZipTextView.setVisibility(View.VISIBLE);
				shippingAddressLabel.setVisibility(View.VISIBLE);

				addressOneTextView.setText(mShipAddressOne);
				// The second address line is shown only when non-empty, overriding the VISIBLE set
				// just above.
				if (mShipAddressTwo.length() > 0) {
					addressTwoTextView.setText(mShipAddressTwo);
					addressTwoTextView.setVisibility(View.VISIBLE);
				} else {
					addressTwoTextView.setVisibility(View.GONE);
				}
				// Joins city, a comma and space, state, a space and postal code; with all three
				// empty the text is a comma followed by two spaces.
				cityStateZipTextView.setText(mShipCity + ", " + mShipState + " " + mShipPostalCode);
			}

			// Trimming drops the joining space when one name is empty, so a lone first name shows
			// without a trailing space and two empty names give an empty string.
			nameTextView.setText((mShipFirstName + " " + mShipLastName).trim());
			emailTextView.setText(mShipEmail);
		}
	}

	/**
	 * Unlike setShippingInfo this has no viewCreated check, so it relies on being called from
	 * onCreateView after mRootView is available.
	 */
	public void setRewardInfo() {

		final ImageView rewardImageView = (ImageView) mRootView.findViewById(R.id.rewardsummary_productimageview);
		final TextView titleTextView = (TextView) mRootView.findViewById(R.id.rewardsummary_titletextview);
		final TextView subTitleTextView = (TextView) mRootView.findViewById(R.id.rewardsummary_subtitletextview);
		final TextView pointsTextView = (TextView) mRootView.findViewById(R.id.rewardsummary_pointcosttextview);


		titleTextView.setText(mRewardTitle);
		subTitleTextView.setText(mRewardSubTitle);
		pointsTextView.setText(mRewardPointsFormatted);

		// An empty subtitle hides its view rather than leaving a blank line.
		if (mRewardSubTitle.length() != 0) {
			subTitleTextView.setVisibility(View.VISIBLE);
		} else {
			subTitleTextView.setVisibility(View.GONE);
		}

		// The view's tag holds the URL last sent for loading, and a new load starts only when the
		// tag is null or holds a different URL, so repeated calls with the same URL do not reload.
		// The cast assumes the tag only ever holds a String.
		final Object mainImageViewTag = rewardImageView.getTag();
		if ((mainImageViewTag == null) || (!((String) mainImageViewTag).equals(mRewardImageUrl))) {
			rewardImageView.setTag(mRewardImageUrl);
			// The loader name gets a random UUID suffix, so each load started here gets its own
			// distinct name.
			new ImageLoader("RewardConfirmationFragment." + UUID.randomUUID().toString(), rewardImageView).start(mRewardImageUrl);
		}
	}

	/**
	 * No viewCreated check here either; an empty order number simply shows empty text.
	 */
	public void setOrderStatusInfo(){
		final TextView orderNumberTextView = (TextView) mRootView.findViewById(R.id.rewardconfirmation_confirmationnumber_textview);
		orderNumberTextView.setText(mOrderNumber);
	}

	@Override
	public void onDestroyView() {
		Log.i(TAG,"onDestroyView");
		super.onDestroyView();
		// Removing the listener after the view is destroyed stops insets callbacks from reaching
		// this fragment until onCreateView adds it again.
		MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
	}
}
