/*
 * Shows a rewards explainer in a ViewPager that has two modes: an about mode with three pages and
 * a dot indicator, and a sign-up mode with a single page. mMode picks which static resource table
 * the inner adapter reads and how many pages it reports. updateMode applies a mode by setting the
 * bottom button text, showing or hiding the indicator and installing a fresh adapter. In about
 * mode the bottom button switches to sign-up; in sign-up mode it opens SetHomeStoreFragment, and
 * back returns to about instead of leaving. While the view exists, a window-insets listener keeps
 * the root's bottom padding equal to the inset.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.cytavan.utilities.utils.LogUtil.Log;

public class RewardsAboutFragment extends BaseFragment {
	public static final String TAG = "RewardsAboutFragment";

	public RewardsAboutFragment() {
	}
	
	/**
	 * mMode holds one of these two values; any other value makes updateMode and the click listener
	 * only log an error.
	 */
	private static final int MODE_ABOUT = 0;
	private static final int MODE_HOW_TO_SIGNUP = 1;
	
	@SaveInstanceState private int mMode = MODE_ABOUT;	
	@FromXML(root=true, value=R.layout.fragment_rewardsabout) private ViewGroup mRootView;

	@FromXML(R.id.rewardsabout_viewpager) private ViewPager mViewPager;
	/**
	 * Set by the page change listener and reapplied by updateMode, so returning from sign-up mode
	 * lands on the same about page.
	 */
	@SaveInstanceState private int mSelectedIndex = 0;
	@FromXML(R.id.rewardsabout_splashindicator_linearlayout) private ViewGroup mIndicatorParent;
	@FromXML(R.id.rewardsabout_splashindicator1_view) private View mIndicator1View;
	@FromXML(R.id.rewardsabout_splashindicator2_view) private View mIndicator2View;
	@FromXML(R.id.rewardsabout_splashindicator3_view) private View mIndicator3View;
	/**
	 * Filled in onCreateView with the three indicator views, indexed like pager positions, so its
	 * length must stay equal to ENTRY_COUNT.
	 */
	private View[] mIndicatorViews;
	
	@FromXML(R.id.rewardsabout_howdoisignuptextview) private TextView mBottomButtonTextView;

	
	@Override
	public void getDataFromResources(Resources resources) {
	}
	
	/**
	 * Number of about pages; CONTENT_RES_IDS must hold ENTRY_COUNT * 9 = 27 ids, one 9-entry block
	 * per page.
	 */
	private static final int ENTRY_COUNT = 3;
	
	// Nine entries per page: title, then subtitle/copy pairs; 0 hides the view.
	private static final int[] CONTENT_RES_IDS = {
		R.string.score_points,
		R.string.ten_points, 
		R.string.score_points_copy_one,
		R.string.twenty_points,
		R.string.score_points_copy_two,
		R.string.twenty_points,
		R.string.score_points_copy_three,
		R.string.up_to_five_hundred_points,
		R.string.score_points_copy_four,
		R.string.pick_up_points,
		R.string.pick_up_points_subtitle,
		R.string.pick_up_points_copy,
		0,
		0,
		0,
		0,
		0,
		0,
		R.string.get_exclusives,
		R.string.get_exclusives_subtitle_one,
		0,
		R.string.get_exclusives_subtitle_two,
		0,
		R.string.get_exclusives_subtitle_three,
		0,
		0,
		0
	};
	
	/**
	 * One 9-entry block, matching getCount's single page in sign-up mode; no slot is zero, so
	 * every title, subtitle and copy view is shown.
	 */
	private static final int[] HOW_TO_SIGNUP_RES_IDS = {
		R.string.join_now,
		R.string.join_now_subtitle_one,
		R.string.join_now_copy_one,
		R.string.join_now_subtitle_two,
		R.string.join_now_copy_two,
		R.string.join_now_subtitle_three,
		R.string.join_now_copy_three,
		R.string.join_now_subtitle_four,
		R.string.join_now_copy_four
	};

	
	@Override
	public boolean onBackPressed() {
		Log.i(TAG, "onBackPressed");
		// Back is not consumed before the view exists.
		if (!viewCreated()) return false;
		
		boolean result = false;
		// In about mode the base class decides; in sign-up mode back only switches to about and
		// reports true, so the fragment stays on screen.
		if (mMode == MODE_ABOUT) {
			result = super.onBackPressed();
		}
		else if (mMode == MODE_HOW_TO_SIGNUP) {
			mMode = MODE_ABOUT;
			updateMode();
			result = true;
		}
		return result;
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
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.i(TAG, "onCreateOptionsMenu");

		// The menu is enabled in onCreate but cleared here, so this screen shows no option items.
		ActionBarManager.instance().clearMenu(menu);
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
		
		ActionBarManager.instance()
			.beginConfiguration()
				.withoutTabs()
				.withUpNavigation(R.string.rewards)
				.withTranslucentBackground()
				.withPaddedView(mRootView)
			.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		
		mIndicatorViews = new View[ENTRY_COUNT];
		mIndicatorViews[0] = mIndicator1View;
		mIndicatorViews[1] = mIndicator2View;
		mIndicatorViews[2] = mIndicator3View;
		
		mBottomButtonTextView.setOnClickListener(mBottomButtonOnClickListener);
		
		// A limit of ENTRY_COUNT-1 = 2 keeps all three about pages alive on either side of the
		// current one, so swiping never re-inflates them.
		mViewPager.setOffscreenPageLimit(ENTRY_COUNT-1);
		mViewPager.setAdapter(new RewardsAboutPagerAdapter());
		// updateIndicatorState reads the pager's current item rather than this position, and does
		// nothing in sign-up mode.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mSelectedIndex = position;

				if (viewCreated()) {
					updateIndicatorState();
				}
			}
		});
		
		// Applies the restored mode, which may be sign-up, and replaces the adapter set above.
		updateMode();
			
		// Paired with the removal in onDestroyView, so insets are only delivered while this view
		// exists.
		MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}
		
		
	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView");
		
		MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
		
		super.onDestroyView();
	}
	
	/**
	 * Each branch installs a new adapter because getCount and the page content depend on mMode,
	 * and a new adapter makes the pager read both again. About mode also reapplies mSelectedIndex
	 * and recolors the dots. Sign-up mode hides the dot row and shows its single page.
	 */
	private void updateMode() {
		if (mMode == MODE_ABOUT) {
			mBottomButtonTextView.setText(R.string.how_do_i_sign_up);
			mIndicatorParent.setVisibility(View.VISIBLE);
			mViewPager.setAdapter(new RewardsAboutPagerAdapter());
			mViewPager.setCurrentItem(mSelectedIndex);

			updateIndicatorState();
		}
		else if (mMode == MODE_HOW_TO_SIGNUP) {
			mBottomButtonTextView.setText(R.string.find_a_nearby_store);
			mIndicatorParent.setVisibility(View.GONE);
			mViewPager.setAdapter(new RewardsAboutPagerAdapter());
		}
		else
			Log.e(TAG, "updateMode failed: unknown mode!");
	}
	
	private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
		@Override
		public void onWindowInsetsAvailable(Rect insets) {
			if (!viewCreated()) return;
			
			// Only the bottom padding changes, to insets.bottom; the other three sides keep their
			// current values.
			mRootView.setPadding(mRootView.getPaddingLeft(), 
							mRootView.getPaddingTop(), 
							mRootView.getPaddingRight(),
							insets.bottom);

		}
	};
	
	private final View.OnClickListener mBottomButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// A false from App.guardedAction drops the click before any mode change or navigation.
			if (!App.guardedAction("RewardsAboutFragment.mBottomButtonOnClickListener")) return;
			if (!viewCreated()) return;
			
			if (mMode == MODE_ABOUT) {
				mMode = MODE_HOW_TO_SIGNUP;
				updateMode();
			}
			else if (mMode == MODE_HOW_TO_SIGNUP) {
				// System.nanoTime() gives a different tag string on each navigation.
				App.navigateToFragment(SetHomeStoreFragment.newInstance(null, false, true, R.string.store_locator, 0, null, null), true, String.valueOf(System.nanoTime()));
			}
			else
				Log.e(TAG, "mBottomButtonOnClickListener problem: unknown mode!");
		}
	};
	
	private void updateIndicatorState() {
		if (!viewCreated()) return;
		// The dot row is hidden in sign-up mode, so nothing is recolored. In about mode, current
		// item 1 gives light, red, light.
		if (mMode == MODE_HOW_TO_SIGNUP) return;
		
		int selectedIndex = mViewPager.getCurrentItem();
		for (int i=0; i < mIndicatorViews.length; i++) {
			if (i == selectedIndex)
				mIndicatorViews[i].setBackgroundResource(R.drawable.indicator_red);
			else
				mIndicatorViews[i].setBackgroundResource(R.drawable.indicator_light);
		}
	}


	private class RewardsAboutPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Three pages in about mode and one in sign-up mode, which keeps position * 9 inside
			// the 9-entry sign-up table.
			int result = ENTRY_COUNT;
			if (mMode == MODE_HOW_TO_SIGNUP) {
				result = 1;
			}
			return result;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the inflated root itself as the page key, so a page matches
			// only its own view.
			return object == view;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// If the view is not created, no page is inflated and null is returned.
			if (!viewCreated()) return null;
			
			LayoutInflater inflater = getActivity().getLayoutInflater();
			ViewGroup root = (ViewGroup)inflater.inflate(R.layout.view_rewards_aboutentry, container, false);

			TextView titleTextView = (TextView) root.findViewById(R.id.rewards_aboutentry_titletextview);
			TextView subTitle1TextView = (TextView) root.findViewById(R.id.rewards_aboutentry_subtitleonetextview);
			TextView subTitle2TextView = (TextView) root.findViewById(R.id.rewards_aboutentry_subtitletwotextview);
			TextView subTitle3TextView = (TextView) root.findViewById(R.id.rewards_aboutentry_subtitlethreetextview);
			TextView subTitle4TextView = (TextView) root.findViewById(R.id.rewards_aboutentry_subtitlefourtextview);
			TextView copy1TextView = (TextView) root.findViewById(R.id.rewards_aboutentry_copyonetextview);
			TextView copy2TextView = (TextView) root.findViewById(R.id.rewards_aboutentry_copytwotextview);
			TextView copy3TextView = (TextView) root.findViewById(R.id.rewards_aboutentry_copythreetextview);
			TextView copy4TextView = (TextView) root.findViewById(R.id.rewards_aboutentry_copyfourtextview);

			int[] contentArray;
			if (mMode == MODE_HOW_TO_SIGNUP) {
				contentArray = HOW_TO_SIGNUP_RES_IDS;
			}
			else {
				contentArray = CONTENT_RES_IDS;
			}
			
			// Each page reads the 9-entry block starting at position * 9: the title first,
			// subtitles at the odd offsets and copy at the even ones. For example, about page 2
			// starts at 18, so it shows the title and the subtitles at 19, 21 and 23, while the
			// zeros at 20, 22, 24, 25 and 26 hide all copy and the fourth subtitle.
			int titleResId = contentArray[position * 9];
			int subTitle1ResId = contentArray[(position * 9) + 1];
			int subTitle2ResId = contentArray[(position * 9) + 3];
			int subTitle3ResId = contentArray[(position * 9) + 5];
			int subTitle4ResId = contentArray[(position * 9) + 7];
			
			int copy1ResId = contentArray[(position * 9) + 2];
			int copy2ResId = contentArray[(position * 9) + 4];
			int copy3ResId = contentArray[(position * 9) + 6];
			int copy4ResId = contentArray[(position * 9) + 8];
			
			
			// A zero id hides its view; any other id shows the view and sets its text.
			if (titleResId == 0)
				titleTextView.setVisibility(View.GONE);
			else {
				titleTextView.setVisibility(View.VISIBLE);
				titleTextView.setText(titleResId);
			}
			
			if (subTitle1ResId == 0)
				subTitle1TextView.setVisibility(View.GONE);
			else {
				subTitle1TextView.setVisibility(View.VISIBLE);
				subTitle1TextView.setText(subTitle1ResId);
			}
			
			if (subTitle2ResId == 0)
				subTitle2TextView.setVisibility(View.GONE);
			else {
				subTitle2TextView.setVisibility(View.VISIBLE);
				subTitle2TextView.setText(subTitle2ResId);
			}
			
			if (subTitle3ResId == 0)
				subTitle3TextView.setVisibility(View.GONE);
			else {
				subTitle3TextView.setVisibility(View.VISIBLE);
				subTitle3TextView.setText(subTitle3ResId);
			}
			
			if (subTitle4ResId == 0)
				subTitle4TextView.setVisibility(View.GONE);
			else {
				subTitle4TextView.setVisibility(View.VISIBLE);
				subTitle4TextView.setText(subTitle4ResId);
			}
			
			// Copy text containing U+FFFD gets the larger left padding.
			if (copy1ResId == 0)
				copy1TextView.setVisibility(View.GONE);
			else {
				copy1TextView.setVisibility(View.VISIBLE);
				copy1TextView.setText(copy1ResId);
				// The text is read back after setText for the check; only the left padding
				// changes, to padding_large or padding_med, and the other sides are kept.
				if(copy1TextView.getText().toString().contains("\ufffd")) {
					copy1TextView.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_large), 
							copy1TextView.getPaddingTop(), 
							copy1TextView.getPaddingRight(), 
							copy1TextView.getPaddingBottom());
				}
				else {
					copy1TextView.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_med), 
							copy1TextView.getPaddingTop(), 
							copy1TextView.getPaddingRight(), 
							copy1TextView.getPaddingBottom());
				}
			}
			
			if (copy2ResId == 0)
				copy2TextView.setVisibility(View.GONE);
			else {
				copy2TextView.setVisibility(View.VISIBLE);
				copy2TextView.setText(copy2ResId);
				if(copy2TextView.getText().toString().contains("\ufffd")) {
					copy2TextView.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_large), 
							copy2TextView.getPaddingTop(), 
							copy2TextView.getPaddingRight(), 
							copy2TextView.getPaddingBottom());
				}
				else {
					copy2TextView.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_med), 
							copy2TextView.getPaddingTop(), 
							copy2TextView.getPaddingRight(), 
							copy2TextView.getPaddingBottom());
				}
			}
			
			if (copy3ResId == 0)
				copy3TextView.setVisibility(View.GONE);
			else {
				copy3TextView.setVisibility(View.VISIBLE);
				copy3TextView.setText(copy3ResId);
				if(copy3TextView.getText().toString().contains("\ufffd")) {
					copy3TextView.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_large), 
							copy3TextView.getPaddingTop(), 
							copy3TextView.getPaddingRight(), 
							copy3TextView.getPaddingBottom());
				}
				else {
					copy3TextView.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_med), 
							copy3TextView.getPaddingTop(), 
							copy3TextView.getPaddingRight(), 
							copy3TextView.getPaddingBottom());
				}
			}
			
			if (copy4ResId == 0)
				copy4TextView.setVisibility(View.GONE);
			else {
				copy4TextView.setVisibility(View.VISIBLE);
				copy4TextView.setText(copy4ResId);
				if(copy4TextView.getText().toString().contains("\ufffd")) {
					copy4TextView.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_large), 
							copy4TextView.getPaddingTop(), 
							copy4TextView.getPaddingRight(), 
							copy4TextView.getPaddingBottom());
				}
				else {
					copy4TextView.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_med), 
							copy4TextView.getPaddingTop(), 
							copy4TextView.getPaddingRight(), 
							copy4TextView.getPaddingBottom());
				}
			}
			
			// The page is attached here, and destroyItem later removes this same view.
			container.addView(root);
			return root;
		}


		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		
	}
	
}
