/*
 * Shows the rewards catalog as four pages in a ViewPager, one child fragment per entry of
 * TAB_FRAGMENT_CLASSES, above a row of four tab labels and a sliding indicator. A tab click moves
 * the pager. A page change, like the first global layout, runs updateSelectedTab, which highlights
 * the matching label and slides the indicator under it. It then tells each selectable child
 * fragment whether it is the selected one, retrying on the main looper until such children exist.
 * A non-empty query submitted from the action bar search field opens a search results fragment.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.cytavan.powerup.utils.ToastUtil;
import com.cytavan.powerup.utils.ViewUtil;

import java.util.List;
import com.cytavan.utilities.utils.LogUtil.Log;

/**
 * {@link BaseFragment} that shows the rewards catalog with one tab per reward category.
 */
public class RewardsCatalogFragment extends BaseFragment {
	private static final String TAG = "RewardsCatalogFragment";
	/**
	 * The array order fixes the page positions 0 to 3. It must match the index switch in
	 * updateSelectedTab and the label-to-page mapping in mTabOnClickListener, and getCount returns
	 * its length.
	 */
	private static final Class<?>[] TAB_FRAGMENT_CLASSES = new Class<?>[] {
		RewardsCatalogCouponFragment.class,
		RewardsCatalogMerchFragment.class,
		RewardsCatalogDigitalFragment.class,
		RewardsCatalogSweepsFragment.class
	};
	
	@FromXML(value=R.layout.fragment_rewardscatalog, root=true)
	private ViewGroup mRootView;
	@FromXML(R.id.rewardscatalog_tabindicatorview)
	private View mTabIndicatorView;
	@FromXML(R.id.rewardscatalog_viewpager)
	private ViewPager mViewPager;
	@FromXML(R.id.rewardscatalog_couponstextview)
	private TextView mCouponsTextView;
	@FromXML(R.id.rewardscatalog_merchtextview)
	private TextView mMerchTextView;
	@FromXML(R.id.rewardscatalog_digitaltextview)
	private TextView mDigitalTextView;
	@FromXML(R.id.rewardscatalog_sweepstextview)
	private TextView mSweepsTextView;
	@FromXML(R.id.rewardscatalog_availablepointsinnerlayout)
	private ViewGroup mAvailablePointsInnerLayout;
	
	/**
	 * Both tab colours are filled in by getDataFromResources: the selected colour from the White
	 * resource, the unselected one from a literal.
	 */
	int mTabSelectedColor;
	int mTabUnselectedColor;
	
	/**
	 * True while a retry of the selection runnable is posted, so that
	 * waitForChildFragmentsThenNotifySelection does not start a second retry chain.
	 */
	private boolean mWaitingForChildFragments = false;

	@Override
	public void getDataFromResources(Resources res) {
		mTabSelectedColor = res.getColor(R.color.White);
		mTabUnselectedColor = Color.parseColor("#edeceb");
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		ActionBarManager abManager = ActionBarManager.instance();
		// Editor actions from the search field go to mSearchActionListener.
		abManager.clearMenu(menu).addActionItemSearchExpanded(menu, inflater, getString(R.string.search_rewards), false, true)
			.setSearchOnEditorActionListener(mSearchActionListener);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void createViewState1(Bundle savedInstanceState) {
		Log.i(TAG, "createViewState");
		//configure action bar
		ActionBarManager.instance()
			.beginConfiguration()
			.withoutTabs()
			.withUpNavigation(R.string.powerup_rewards)
			.withTranslucentBackground()
			.withPaddedView(mAvailablePointsInnerLayout)
			.commit();
		
		// This adds padding_medsmall to the current top padding rather than setting it. It runs
		// after the action bar configuration that names this layout as its padded view.
		mAvailablePointsInnerLayout.setPadding(
				mAvailablePointsInnerLayout.getPaddingLeft(),
				mAvailablePointsInnerLayout.getPaddingTop() + getResources().getDimensionPixelSize(R.dimen.padding_medsmall),
				mAvailablePointsInnerLayout.getPaddingRight(),
				mAvailablePointsInnerLayout.getPaddingBottom()
				);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		
		final TextView pointsTextView = (TextView) mRootView.findViewById(R.id.rewardscatalog_pointstextview);
		
		mViewPager.setOnPageChangeListener(mSimpleOnPageChangeListener);
		mViewPager.setAdapter(new RewardsCatalogFragmentPagerAdapter(getChildFragmentManager()));
	
		mCouponsTextView.setOnClickListener(mTabOnClickListener);
		mMerchTextView.setOnClickListener(mTabOnClickListener);
		mDigitalTextView.setOnClickListener(mTabOnClickListener);
		mSweepsTextView.setOnClickListener(mTabOnClickListener);
		
		// The available points text is set once here, when the view is created.
		pointsTextView.setText(App.getUser_2().getAvailablePointsFormatted());
		
		// One quarter of the content width, one part per tab; the 4 is fixed here rather than
		// taken from TAB_FRAGMENT_CLASSES.
		mTabIndicatorView.getLayoutParams().width = App.getActivityContentWidth() / 4;
		// The indicator offset needs the measured widths of the root and the indicator, so the
		// first placement waits for layout. The indicator is hidden until updateSelectedTab has
		// positioned it.
		App.runOnGlobalLayout(mRootView, new App.LayoutReadyListener() {
			@Override
			public void onLayoutReady(View v) {
				if (viewCreated()) {
					mTabIndicatorView.setAlpha(0f);
					updateSelectedTab();
				}
			}
		}, false);
		
		return mRootView;
	}
	
	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView");
		super.onDestroyView();
	}
	
	public static class RewardsCatalogFragmentPagerAdapter extends FragmentPagerAdapter {		
		public RewardsCatalogFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return TAB_FRAGMENT_CLASSES.length;
		}

		@Override
		public Fragment getItem(int position) {
			try {
				// Each page is created fresh from its class. Any failure is logged and rethrown,
				// so the pager is never handed null.
				return BaseFragment.newSelectableInstance(TAB_FRAGMENT_CLASSES[position]);
			} catch (Exception e) {
				Log.e(TAG, "MyFragmentPaderAdapter.getItem failed: " + e.toString());
				throw new RuntimeException(e);
			}
		}
	}
	
	private final ViewPager.SimpleOnPageChangeListener mSimpleOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			updateSelectedTab();
		}
	};
	
	private void updateSelectedTab() {
		if (viewCreated()) {
			final int index = mViewPager.getCurrentItem();
			// An index outside 0 to 3 leaves the labels as they were.
			switch (index) {
			case 0:
				mCouponsTextView.setSelected(true);
				mCouponsTextView.setBackgroundColor(mTabSelectedColor);
				mMerchTextView.setSelected(false);
				mMerchTextView.setBackgroundColor(mTabUnselectedColor);
				mDigitalTextView.setSelected(false);
				mDigitalTextView.setBackgroundColor(mTabUnselectedColor);
				mSweepsTextView.setSelected(false);
				mSweepsTextView.setBackgroundColor(mTabUnselectedColor);
				break;
			case 1:
				mCouponsTextView.setSelected(false);
				mCouponsTextView.setBackgroundColor(mTabUnselectedColor);
				mMerchTextView.setSelected(true);
				mMerchTextView.setBackgroundColor(mTabSelectedColor);
				mDigitalTextView.setSelected(false);
				mDigitalTextView.setBackgroundColor(mTabUnselectedColor);
				mSweepsTextView.setSelected(false);
				mSweepsTextView.setBackgroundColor(mTabUnselectedColor);
				break;
			case 2:
				mCouponsTextView.setSelected(false);
				mCouponsTextView.setBackgroundColor(mTabUnselectedColor);
				mMerchTextView.setSelected(false);
				mMerchTextView.setBackgroundColor(mTabUnselectedColor);
				mDigitalTextView.setSelected(true);
				mDigitalTextView.setBackgroundColor(mTabSelectedColor);
				mSweepsTextView.setSelected(false);
				mSweepsTextView.setBackgroundColor(mTabUnselectedColor);
				break;
			case 3:
				mCouponsTextView.setSelected(false);
				mCouponsTextView.setBackgroundColor(mTabUnselectedColor);
				mMerchTextView.setSelected(false);
				mMerchTextView.setBackgroundColor(mTabUnselectedColor);
				mDigitalTextView.setSelected(false);
				mDigitalTextView.setBackgroundColor(mTabUnselectedColor);
				mSweepsTextView.setSelected(true);
				mSweepsTextView.setBackgroundColor(mTabSelectedColor);
				break;
			}
			final float count = (float) mViewPager.getAdapter().getCount();
			final float percent = (float) index / count;
			// The tab centre is width × (index + 0.5) / count, minus half the indicator width to
			// give its left edge. For example, with width 1080, count 4, indicator 270 and index
			// 2: 540 − 135 + 135 = 540, which centres the indicator at 675 inside the tab spanning
			// 540 to 810.
			final float transX = ((float) mRootView.getWidth()) * percent - ((float) mTabIndicatorView.getWidth()) / 2f + ((float) mRootView.getWidth()) / (count * 2f);
			mTabIndicatorView.setAlpha(1f);
			mTabIndicatorView.setTranslationX(transX);
			waitForChildFragmentsThenNotifySelection();
		}
	}
	
	private final View.OnClickListener mTabOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "mTabOnClickListener");
			// Any view other than the first three labels selects page 3.
			if (App.guardedAction("RewardsCatalogFragment.mTabOnClickListener:" + ViewUtil.uniqueViewId(v)) && viewCreated()) {
				if (v == mCouponsTextView) {
					mViewPager.setCurrentItem(0);
				} else if (v == mMerchTextView) {
					mViewPager.setCurrentItem(1);
				} else if (v == mDigitalTextView) {
					mViewPager.setCurrentItem(2);
				} else {
					mViewPager.setCurrentItem(3);
				}
			}
		}
	};
	
	/**
	 * Runs the notification at once unless a posted retry is already pending.
	 */
	private void waitForChildFragmentsThenNotifySelection() {
		if (!mWaitingForChildFragments) {
			mWaitForChildFragmentsThenNotifySelectionRunnable.run();
		}
	}
	
	private final Runnable mWaitForChildFragmentsThenNotifySelectionRunnable = new Runnable() {
		@Override
		public void run() {
			// When the view is gone the flag is cleared and no retry is posted, which ends the
			// chain.
			if (!viewCreated()) {
				mWaitingForChildFragments = false;
			} else {
				mWaitingForChildFragments = true;
				// The selected class is read from the pager each time the runnable runs, so a
				// retry uses the latest page.
				final Class<?> selectedFragmentClass = TAB_FRAGMENT_CLASSES[mViewPager.getCurrentItem()];
				final FragmentManager fm = getChildFragmentManager();
				if (fm == null) {
					//child fragments not available yet, retry on the main looper
					new Handler(Looper.getMainLooper()).post(this);
				} else {
					final List<Fragment> fragmentList = fm.getFragments();
					if (fragmentList == null) {
						//child fragments not available yet, retry on the main looper
						new Handler(Looper.getMainLooper()).post(this);
					} else {
						boolean someFragmentNotified = false;
						for (final Fragment fragment : fragmentList) {
							// Only selectable BaseFragment children count. Each one is told true
							// if it is an instance of the selected class and false otherwise.
							if (fragment != null && fragment instanceof BaseFragment && ((BaseFragment) fragment).isSelectable()) {
								someFragmentNotified = true;
								if (selectedFragmentClass.isInstance(fragment)) {
									((BaseFragment) fragment).notifySelectedChanged(true);
								} else {
									((BaseFragment) fragment).notifySelectedChanged(false);
								}
							}
						}
						// With no selectable child yet, the runnable posts itself again. It keeps
						// retrying on each main looper pass until one appears or the view is
						// destroyed.
						if (!someFragmentNotified) {
							new Handler(Looper.getMainLooper()).post(this);
						} else {
							//we notified at least one BaseFragment
							mWaitingForChildFragments = false;
						}
					}
				}
			}
		}
	};
	
	private final TextView.OnEditorActionListener mSearchActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean consumed = false;
			// Only the IME search action is handled; any other action returns false and is not
			// consumed.
			if (viewCreated() && actionId == EditorInfo.IME_ACTION_SEARCH) {
				Log.i(TAG, "mSearchActionListener.onEditorAction");
				
				// When the guard rejects the search, the action is still reported as consumed.
				if (!App.guardedAction("RewardsCatalogFragment.mSearchActionListener")) {
					return true;
				}
				
				ActionBarManager abManager = ActionBarManager.instance();
				final String queryStr = abManager.getSearchText();
				// A null or empty query shows a short toast near the top, offset 64 dp, and opens
				// nothing.
				if (queryStr == null || queryStr.length() == 0) {
					ToastUtil.showToast(R.string.invalid_query, Toast.LENGTH_SHORT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, App.dpToPx(64));
					consumed = true;
				} else {
					// System.nanoTime gives each navigation a distinct string.
					App.navigateToFragment(RewardSearchResultsFragment.newInstance(queryStr), true, String.valueOf(System.nanoTime()));
					consumed = true;
				}
			}
			return consumed;
		}
	};
}
