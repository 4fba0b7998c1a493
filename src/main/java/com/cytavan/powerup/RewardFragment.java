/*
 * Shows one reward's detail screen: title, cost, the user's available points, optional details, an
 * image, a grid of in-stock variants to pick from, and an order button. newInstance serializes the
 * reward into the arguments, and onCreate reads it back. onCreate also computes the in-stock list
 * that view building, variant selection and button state all share. onCreateView fills the text,
 * builds the variant rows and then selects a variant; every selection recomputes the button.
 * Pressing the enabled button passes the reward, the chosen sku and the user's trimmed contact and
 * address fields to either a shipping screen or an order summary screen.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytavan.powerup.utils.ToastUtil;
import com.cytavan.powerup.utils.ViewUtil;

import java.util.ArrayList;
import java.util.UUID;
import com.cytavan.utilities.utils.LogUtil.Log;

public class RewardFragment extends BaseFragment {
	private static final String TAG = "RewardFragment";

	@FromXML(root=true, value=R.layout.fragment_reward) private View mRootView;	
	@FromXML(R.id.reward_titletextview) private TextView mTitleTextView;
	@FromXML(R.id.reward_pointcosttextview) private TextView mPointCostTextView;
	@FromXML(R.id.reward_subtitletextview) private TextView mSubTitleTextView;
	@FromXML(R.id.reward_pointsavailabletextview) private TextView mPointsAvailableTextView;
	@FromXML(R.id.reward_variantslayout) private LinearLayout mVariantsLayout;
	@FromXML(R.id.reward_detailstitletextview) private TextView mDetailsTitleTextView;
	@FromXML(R.id.reward_detailstextview) private TextView mDetailsTextView;
	@FromXML(R.id.reward_mainimageview) private ImageView mMainImageView;
	@FromXML(R.id.reward_mainimagezoom) private ImageView mMainImageZoomView;
	@FromXML(R.id.reward_placeordertextview) private TextView mPlaceOrderTextView;
		
	private static final String REWARD_KEY = "RewardFragment.REWARD_KEY";

	//Filled from Initial important parameters	
	private Reward mReward;
	
	/**
	 * In-stock subset of the reward's variants, computed once in onCreate; it decides the sold-out
	 * state, how many variant rows are built and whether a lone variant is selected automatically.
	 */
	private ArrayList<Reward.Variant> mInStockVariants;
	
	/**
	 * Variant the order button acts on; while it is null the button stays disabled even when the
	 * user has enough points.
	 */
	@SaveInstanceState private Reward.Variant mSelectedVariant;
		
	/**
	 * Throws at once on a null reward, because onCreate and the view code dereference mReward with
	 * no further check.
	 */
	public static RewardFragment newInstance(Reward reward) {
		if(reward == null) {
			throw new RuntimeException("RewardFragment.newInstance failed: required param(s) invalid.");
		}
		
		RewardFragment frag = new RewardFragment();
		
		Bundle args = new Bundle();
		
		args.putSerializable(REWARD_KEY, reward);
		
		frag.setArguments(args);
		
		return frag;
	}
	
	@Override
	public void getDataFromResources(Resources res) {	}

	@Override
	protected String getNavTrackingTag() {
		// Prefixes the reward id and "::" so tracking tags differ per reward; before onCreate sets
		// mReward, only the base tag is returned.
		String tag = (mReward != null ? mReward.getRewardId() + "::" : "");
		return tag + super.getNavTrackingTag();
	}
		
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.i(TAG, "onCreateOptionsMenu");
		// Clears the action bar menu so this screen shows no menu items of its own.
		ActionBarManager.instance().clearMenu(menu);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		
		mReward = (Reward)args.getSerializable(REWARD_KEY);
		
		// Must run after mReward is read, since it walks the reward's variants; it runs before any
		// view exists so onCreateView can rely on the list.
		mInStockVariants = getInStockVariants();
			
		setHasOptionsMenu(true);
	}
	
	@Override
	public void createViewState1(Bundle savedInstanceState) {
		ActionBarManager.instance().beginConfiguration().
			withoutTabs().
			withUpNavigation(R.string.rewards).
			withSolidBackground().withPaddedView(mRootView).
			commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");

		super.onCreateView(inflater, container, savedInstanceState);
		
		String name = mReward.getName(); 
		String subTitle = mReward.getMarketingText();
		String pointCostFormatted = mReward.getPointsFormatted();
		String pointsAvailableFormatted = App.getUser_2().getAvailablePointsFormatted();
		String details = mReward.getDescription();
		
		mTitleTextView.setText(name);
		mPointCostTextView.setText(pointCostFormatted);
		mPointsAvailableTextView.setText(pointsAvailableFormatted);
		// Sets the subtitle before populateVariants runs, because a lone in-stock variant with its
		// own description is prepended to the text already in this view.
		setSubTitleTextToView(subTitle);
		
		// A null or empty description hides both the details heading and the body instead of
		// leaving an empty section.
		if(details == null || details.length() == 0) {
			mDetailsTitleTextView.setVisibility(View.GONE);
			mDetailsTextView.setVisibility(View.GONE);
		}
		else {
			mDetailsTitleTextView.setVisibility(View.VISIBLE);
			mDetailsTextView.setVisibility(View.VISIBLE);
			mDetailsTextView.setText(details);
		}
		
		// Sets the button for the current state (sold out, short of points, or waiting for a
		// variant) before the rows exist; selectVariant below recomputes it.
		updatePlaceOrderButtonState();

		//Build the variant rows, then select a variant automatically, if possible.
		populateVariants();
		
		// A variant already held, for example when the view is rebuilt, is selected again by sku
		// so its row view is marked and the button state recomputed. With none held and exactly
		// one in stock, that one is chosen so the user need not tap it.
		if(mSelectedVariant != null) { //Restore the previously selected variant
			selectVariant(mSelectedVariant.sku);
		}
		else if(mSelectedVariant == null && mInStockVariants.size() == 1) { //Default to the only item in-stock.
			selectVariant(mInStockVariants.get(0).sku);			
		}
		
		//Set click listeners
		mMainImageView.setOnClickListener(mImageZoomOnClickListener);
		mMainImageZoomView.setOnClickListener(mImageZoomOnClickListener);
		
		// Registered here and removed in onDestroyView, so the listener only pads a view that
		// exists.
		MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
		
		return mRootView;		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState); 
		
		// Prefers the large image and falls back to the small one; when neither is non-empty, both
		// the image and the zoom icon are hidden. Each load gets a fresh random UUID as its key.
		String largeImageURL = mReward.getImageURL();
		String smallImageURL = mReward.getSmallImageURL();
		
		if(largeImageURL != null && largeImageURL.length() != 0 && !largeImageURL.equals("")) {
			ImageLoader loader = new ImageLoader(UUID.randomUUID().toString(), mMainImageView);
			loader.start(largeImageURL);	
		}
		else if(smallImageURL != null && smallImageURL.length() != 0 && !smallImageURL.equals("")) {
			ImageLoader loader = new ImageLoader(UUID.randomUUID().toString(), mMainImageView);
			loader.start(smallImageURL);			
		}
		else { //this is a null condition, collapse images
			mMainImageView.setVisibility(View.GONE);
			mMainImageZoomView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView");
		
		MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

		super.onDestroyView();
	}
	
	/**
	 * Keeps the root's left, top and right padding and replaces only the bottom padding with the
	 * bottom inset, e.g. a 48-pixel bottom inset becomes 48 pixels of bottom padding; it does
	 * nothing when no view exists.
	 */
	private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
		@Override
		public void onWindowInsetsAvailable(Rect insets) {
			if(viewCreated()) {
				mRootView.setPadding(mRootView.getPaddingLeft(), mRootView.getPaddingTop(), mRootView.getPaddingRight(), insets.bottom);
			}
		}		
	};
	
	/**
	 * Returns "" before the view exists, otherwise the trimmed subtitle as currently shown, which
	 * may already include a prepended variant description.
	 */
	private String getSubTitleTextFromView() {
		return (!viewCreated() ? "" : mSubTitleTextView.getText().toString().trim());
	}
	
	/**
	 * Null is treated as empty, and text that is empty after trimming hides the view so it takes
	 * no space; before the view exists, nothing happens.
	 */
	private void setSubTitleTextToView(String subTitle) {
		if(viewCreated()) {
			if(subTitle == null) {
				subTitle = "";
			}
			subTitle = subTitle.trim();
			mSubTitleTextView.setText(subTitle);
			if(subTitle.length() != 0) {
				mSubTitleTextView.setVisibility(View.VISIBLE);
			}
			else {
				mSubTitleTextView.setVisibility(View.GONE);
			}			
		}
	}
	
	/**
	 * Three states: with no in-stock variant the button is disabled and shows sold out; with a
	 * point shortfall it is disabled and shows how many more points are needed, e.g. a cost of
	 * 5000 with 3200 available gives 1800; otherwise it shows the get-it-now text and is enabled
	 * only once a variant is selected.
	 */
	private void updatePlaceOrderButtonState() {
		boolean canOrder;
		
		long pointsNeeded = (mReward.getPointCost() - App.getUser_2().getAvailablePoints());
		
		if(mInStockVariants.size() == 0) {
			mPlaceOrderTextView.setEnabled(false);
			mPlaceOrderTextView.setText(R.string.sold_out);
		}
		else {
			if(pointsNeeded > 0) {
				canOrder = false;
				mPlaceOrderTextView.setEnabled(canOrder);
				mPlaceOrderTextView.setText(getString(R.string.you_need) + " " + 
						Reward.POINTS_FORMAT.format(pointsNeeded) + " " + 
						getString(R.string.points).toUpperCase(App.LOCALE));
			}
			else {
				//Even though we have points, we're still required to have a selected variant.
				canOrder = (mSelectedVariant != null);
				mPlaceOrderTextView.setEnabled(canOrder);
				mPlaceOrderTextView.setText(R.string.get_it_now);
				mPlaceOrderTextView.setOnClickListener(mPlaceOrderOnClickListener);
			}
		}
	}
	
	/**
	 * Clears the selection, then walks all of the reward's variants and unmarks every row view
	 * except those of in-stock matches. An empty or null sku makes targetSku "" for every variant,
	 * so the first in-stock variant matches and the loop stops there. A non-empty sku is compared
	 * against each variant's sku without stopping. The button is recomputed before the new
	 * selection is returned, which is null if nothing matched.
	 */
	private Reward.Variant selectVariant(String sku) {
		mSelectedVariant = null;
		
		if(sku == null) {
			sku = "";
		}
		
		for(Reward.Variant variant : mReward.getVariants()) {
			String targetSku = (sku.length() == 0 ? sku : variant.sku);
			
			// Null for variants that have no row view, such as out-of-stock ones, or before the
			// view exists; the null checks below let selection still proceed then.
			View radio = findRadioButtonForVariant(variant);
			
			if(!variant.isInStock || !targetSku.equals(sku)) {
				if(radio != null) {
					radio.setSelected(false);
				}
			}
			else {
				if(radio != null) {
					radio.setSelected(true);
				}
				
				mSelectedVariant = variant;
				
				if(sku.length() == 0) { //An empty sku selects the first in-stock variant.
					break;
				}
			}
		}
		
		updatePlaceOrderButtonState();
		
		return mSelectedVariant;
	}

	/**
	 * Matches a view to a variant by the sku that populateVariants stores as the view's tag.
	 */
	private View findRadioButtonForVariant(Reward.Variant variant) {
		return (!viewCreated() ? null : _findRadioButtonForVariant(mVariantsLayout, variant));		
	}
	
	/**
	 * Searches nested groups depth-first and compares only leaf views; it returns the first view
	 * whose String tag equals the variant's sku, or null if there is none.
	 */
	private View _findRadioButtonForVariant(ViewGroup vg, Reward.Variant variant) {
		for(int i = 0; i < vg.getChildCount(); i++) {
			View child = vg.getChildAt(i);
			
			if(child instanceof ViewGroup) {
				child = _findRadioButtonForVariant((ViewGroup)child, variant);
				
				if(child != null) {
					return child;
				}
			}
			else {
				Object tag = child.getTag();
				
				if(tag != null && tag instanceof String) {
					String sku = (String)tag;
				
					if(sku.equals(variant.sku)) {
						return child;
					}
				}				
			}
		}
		
		return null;
	}

	
	/**
	 * Keeps the reward's order, so populateVariants lays the variants out in that order and index
	 * 0 is the first in-stock one.
	 */
	private ArrayList<Reward.Variant> getInStockVariants() {
		ArrayList<Reward.Variant> inStockVariants = new ArrayList<Reward.Variant>();
		
		for (Reward.Variant variant : mReward.getVariants()) {
			if(variant.isInStock) {
				inStockVariants.add(variant);
			}
		}
		
		return inStockVariants;
	}

	/**
	 * With zero in-stock variants the grid is hidden. With one it is also hidden, and that
	 * variant's description is added above the subtitle unless it is empty or equals the reward
	 * name ignoring case. Two or more variants are laid out two per row.
	 */
	private void populateVariants() {
		if(viewCreated()) {
			if(mInStockVariants.size() < 1) {
				mVariantsLayout.setVisibility(View.GONE);
				return;
			}
			else if(mInStockVariants.size() == 1 && (mInStockVariants.get(0).description.equalsIgnoreCase(mReward.getName()) || 
					mInStockVariants.get(0).description.length() == 0)) {
				mVariantsLayout.setVisibility(View.GONE);
				return;
			}
			else if(mInStockVariants.size() == 1) {
				// The description and a blank line go before the existing subtitle;
				// setSubTitleTextToView trims the result, so an empty subtitle leaves no trailing
				// blank line.
				setSubTitleTextToView((mInStockVariants.get(0).description) + "\n\n" + getSubTitleTextFromView());
				mVariantsLayout.setVisibility(View.GONE);				
				return;
			}
			else {
				final int numCols = 2;
				// Rounds up: 3 variants give (3+1)/2 = 2 rows and 4 give 5/2 = 2 rows; the right
				// cell of a row that runs past the end of the list is hidden below.
				int numRows = (mInStockVariants.size() + 1) / numCols; //account for off-by-one
				
				for(int i = 0; i < numRows; i++) {
					// Inflated without attaching, so the row can be filled in before addView
					// appends it.
					View variantRow = getActivity().getLayoutInflater().inflate(R.layout.view_reward_variants_row, mVariantsLayout, false);
					
					TextView tvLeft = (TextView)variantRow.findViewById(R.id.reward_variant1textview);
					TextView tvMid =  (TextView)variantRow.findViewById(R.id.reward_variant2textview);
					
					tvLeft.setOnClickListener(mVariantOnClickListener);
					tvMid.setOnClickListener(mVariantOnClickListener);
					
					int leftTextIndex = i * numCols + 0;
					int midTextIndex = i * numCols + 1;
					
					if(leftTextIndex < mInStockVariants.size()) {
						Reward.Variant leftVariant = mInStockVariants.get(leftTextIndex);
						tvLeft.setVisibility(View.VISIBLE);
						tvLeft.setText(leftVariant.description);
						// The sku tag is what the variant click listener reads and what
						// _findRadioButtonForVariant matches.
						tvLeft.setTag(leftVariant.sku);
					}
					else {
						tvLeft.setVisibility(View.GONE);
					}
					
					if(midTextIndex < mInStockVariants.size()) {
						Reward.Variant midVariant = mInStockVariants.get(midTextIndex);
						tvMid.setVisibility(View.VISIBLE);
						tvMid.setText(midVariant.description);
						tvMid.setTag(midVariant.sku);			
					}
					else {
						tvMid.setVisibility(View.GONE);
					}
					
					mVariantsLayout.addView(variantRow);
				}
			}
		}

	}
	
	//Listeners
	private final View.OnClickListener mImageZoomOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	
			Log.i(TAG, "mImageZoomOnClickListener.onClick");
			// Opens a lightbox at index 0 with the large image URL, or with the small one when the
			// large URL is null or empty; the nanoTime string gives each navigation a distinct
			// tag.
			if(App.guardedAction("RewardFragment.mImageZoomOnClickListener") == true) {
				ArrayList<String> urlList = new ArrayList<String>();
				String largeImageURL = mReward.getImageURL();
				String smallImageURL = mReward.getSmallImageURL();
				if(largeImageURL != null && largeImageURL.length() != 0 && !largeImageURL.equals("")) {
					urlList.add(largeImageURL);
				}
				else {
					urlList.add(smallImageURL);
				}
				LightboxFragment lbf = LightboxFragment.newInstance(urlList, 0);
				lbf.setTargetFragment(RewardFragment.this, 0);
				App.navigateToFragment(lbf, true, String.valueOf(System.nanoTime()));			
			}
		}		
	};	
		
	private final View.OnClickListener mVariantOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The guard key includes the tapped view's unique id, so each cell is guarded
			// separately; taps on views without a String tag are ignored.
			if(App.guardedAction("RewardFragment.mVariantOnClickListener:" + ViewUtil.uniqueViewId(v)) && viewCreated()) {
				Object tag = v.getTag();
				
				if(tag != null && tag instanceof String) {
					String sku = (String)tag;
					
					selectVariant(sku);				
				}				
			}
		}		
	};
	
	private final View.OnClickListener mPlaceOrderOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shows the cannot-order toast when no variant is selected or when the reward id or
			// sku is null or empty, since the order screens need both.
			if(App.guardedAction("RewardFragment.mPlaceOrderOnClickListener:") == true && viewCreated()) {
				if(mSelectedVariant == null) {
					ToastUtil.showToast(R.string.cannot_order_reward);
				}
				else {
					String rewardId = mReward.getRewardId();
					String sku = mSelectedVariant.sku;
					if(rewardId == null || rewardId.length() == 0
							|| sku == null || sku.length() == 0) {
						ToastUtil.showToast(R.string.cannot_order_reward);
					}
					else {
						User user = App.getUser_2();
	
						String firstName = user.getFirstName().trim();
						String lastName = user.getLastName().trim();
						String email = user.getEmailAddress().trim();
						
						Address address = user.getAddress();
						
						String addrLine1 = address.getLine1().trim();
						String addrLine2 = address.getLine2().trim();
						String city = address.getCity().trim();
						String state = address.getStateOrProvince().trim();
						String postal = address.getPostalCode().trim();
						boolean isAddressRequired = mReward.isAddressRequired();

						String subTitle = getSubTitleTextFromView();
						
						//Without express ordering, collect shipping details first.
						if(App.getUser_2().canExpressOrderReward(isAddressRequired) == false) {
							App.navigateToFragment(
									RewardShippingFragment.newInstance(
											rewardId, sku, mReward.getName(), subTitle, mReward.getImageURL(), mReward.getPointsFormatted(), 
											mReward.getCategory(), isAddressRequired, 
											firstName, lastName, email,
											addrLine1, addrLine2, 
											city, state, postal), 
											true, String.valueOf(System.nanoTime()));											
						}
						else {
							if(isAddressRequired) {		
								//Item requires an address; pass the stored one
								App.navigateToFragment(
										RewardSummaryFragment.newInstance(
												rewardId, sku, mReward.getName(), subTitle, mReward.getSmallImageURL(), mReward.getPointsFormatted(), 
												mReward.getCategory(), 
												firstName, lastName, email,
												addrLine1, addrLine2, 
												city, state, postal), true, String.valueOf(System.nanoTime()));
							}
							else {
								//Item doesn't require an address
								App.navigateToFragment(
										RewardSummaryFragment.newInstanceWithoutAddress(
												rewardId, sku, mReward.getName(), subTitle, mReward.getSmallImageURL(), mReward.getPointsFormatted(), 
												mReward.getCategory(), 
												firstName, lastName, email), true, String.valueOf(System.nanoTime()));													
							}
						}
					}
				}
			}
		}
	};
}
