/*
 * A modal overlay that shows device conditions as swipeable pages, each with the condition's name
 * and description, plus a row of up to six dot indicators. newInstance stores the list and the
 * starting index in the arguments, and onCreate reads them back. onCreateView then wires the touch
 * dismissal, the pager, the indicators and a window-insets listener, and onDestroyView removes
 * that listener. Tapping outside the content, or most action bar events, closes the overlay
 * through onBackPressed.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import com.cytavan.utilities.utils.LogUtil.Log;

public class DeviceConditionOverlayFragment extends ModalFragment {

	public static final String TAG = "DeviceConditionOverlayFragment";

	/**
	 * The argument keys are prefixed with TAG so they stay distinct from other keys in the bundle.
	 */
	private static final String CONDITIONS_KEY = TAG + ".CONDITIONS_KEY";
	private static final String SELECTEDINDEX_KEY = TAG + ".SELECTEDINDEX_KEY";

	private ArrayList<TradeProductDevice.Condition> mConditions;
	/**
	 * Set from the arguments in onCreate and updated on every page change.
	 */
	private int mSelectedIndex;

	/**
	 * mRootView is the view returned from onCreateView and receives both the outside-tap dismissal
	 * and the bottom inset padding.
	 */
	@FromXML(value=R.layout.fragment_deviceconditionoverlay, root=true) private ViewGroup mRootView;
	@FromXML(R.id.fragment_deviceconditionoverlay_contentlinearlayout) private LinearLayout mMainLinearLayout;
	@FromXML(R.id.fragment_deviceconditionoverlay_viewpager) private ViewPager mViewPager;
	@FromXML(R.id.fragment_deviceconditionoverlay_splashindicator1_view) private View mIndicatorView1;
	@FromXML(R.id.fragment_deviceconditionoverlay_splashindicator2_view) private View mIndicatorView2;
	@FromXML(R.id.fragment_deviceconditionoverlay_splashindicator3_view) private View mIndicatorView3;
	@FromXML(R.id.fragment_deviceconditionoverlay_splashindicator4_view) private View mIndicatorView4;
	@FromXML(R.id.fragment_deviceconditionoverlay_splashindicator5_view) private View mIndicatorView5;
	@FromXML(R.id.fragment_deviceconditionoverlay_splashindicator6_view) private View mIndicatorView6;
	/**
	 * Index i is paired with pager page i; the array is built in onCreateView and cleared in
	 * onDestroyView.
	 */
	private View mIndicatorViews[];

	/**
	 * The list goes into the arguments as a Serializable, so its elements must be serializable for
	 * the arguments to be saved.
	 */
	public static DeviceConditionOverlayFragment newInstance(ArrayList<TradeProductDevice.Condition> conditions, int selectedIndex) {
		DeviceConditionOverlayFragment cpf = new DeviceConditionOverlayFragment();
		Bundle args = new Bundle();

		args.putSerializable(CONDITIONS_KEY, conditions);
		args.putInt(SELECTEDINDEX_KEY, selectedIndex);
		cpf.setArguments(args);

		return cpf;
	}

	public DeviceConditionOverlayFragment() {}
	
	@Override
	public void getDataFromResources(Resources res) {}
	
	@Override
	public boolean onActionBarEvent(int eventId) {
		switch (eventId) {
			case R.id.action_signin:
			case R.id.action_signout:
				return false;
			default:
				super.onBackPressed();
				return false;
		}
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
	public void createViewState1(Bundle savedInstanceState) {
		ActionBarManager.instance().beginConfiguration().withPaddedView(mRootView).commit();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mConditions = (ArrayList<TradeProductDevice.Condition>) getArguments().getSerializable(CONDITIONS_KEY);
		mSelectedIndex = getArguments().getInt(SELECTEDINDEX_KEY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setPriorityTier(10L);
		super.onCreateView(inflater, container, savedInstanceState);

		// There are exactly six indicator slots, so conditions beyond the sixth still get pages
		// but no indicator.
		mIndicatorViews = new View[6];
		mIndicatorViews[0] = mIndicatorView1;
		mIndicatorViews[1] = mIndicatorView2;
		mIndicatorViews[2] = mIndicatorView3;
		mIndicatorViews[3] = mIndicatorView4;
		mIndicatorViews[4] = mIndicatorView5;
		mIndicatorViews[5] = mIndicatorView6;

		// A touch on the root outside the content closes the overlay and consumes the event.
		mRootView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				onBackPressed();

				return true;
			}
		});

		// Consuming touches here keeps taps on the content from reaching the root listener and
		// dismissing the overlay.
		mMainLinearLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return true;
			}
		});

		mViewPager.setAdapter(new DeviceConditionPagerAdapter());
		// This must come after setAdapter, because the pager has no pages to select before that.
		mViewPager.setCurrentItem(mSelectedIndex);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int pos, float posOffset, int posOffsetPx) {}

			@Override
			public void onPageSelected(int pos) {
				mSelectedIndex = pos;
				// Guards against page callbacks arriving after the view has been torn down.
				if (viewCreated()) {updateIndicatorState();}
			}
		});

		updateIndicatorState();
		
		// Paired with the removal in onDestroyView, so the listener never outlives the view.
		MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
		return mRootView;
	}
	
	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView");

		MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

		mIndicatorViews = null;

		super.onDestroyView();
	}

	/**
	 * Reads the pager's current item rather than mSelectedIndex. With 3 conditions on page 1,
	 * indicators 0 to 2 are shown and 3 to 5 are gone, and indicator 1 is red while the others are
	 * light.
	 */
	private void updateIndicatorState() {
		if (viewCreated()) {

			int selectedIndex = mViewPager.getCurrentItem();

			for (int i=0; i<mIndicatorViews.length; i++) {

				if (i < mConditions.size()) {

					// make visible
					mIndicatorViews[i].setVisibility(View.VISIBLE);
				} else {

					// hide
					mIndicatorViews[i].setVisibility(View.GONE);
				}

				if (i == selectedIndex) {

					// make selected
					mIndicatorViews[i].setBackgroundResource(R.drawable.indicator_red);
				} else {

					// make unselected
					mIndicatorViews[i].setBackgroundResource(R.drawable.indicator_light);
				}

			}

		}
	}
	
	private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
		
		@Override
		public void onWindowInsetsAvailable(Rect insets) {
			if (viewCreated()) {
				// Only the bottom padding is replaced, with the inset's bottom value; the other
				// sides keep their current padding.
				mRootView.setPadding(mRootView.getPaddingLeft(), mRootView.getPaddingTop(), mRootView.getPaddingRight(), insets.bottom);
			}
		}
	};

	private class DeviceConditionPagerAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ViewGroup root = null;

			if (viewCreated()) {

				TradeProductDevice.Condition c = mConditions.get(position);

				LayoutInflater lI = getActivity().getLayoutInflater();
				root = (ViewGroup) lI.inflate(R.layout.view_deviceconditionoverlay_content, container, false);

				TextView titleTextView = (TextView) root.findViewById(R.id.view_deviceconditionoverlay_content_titletextview);
				TextView descTextView = (TextView) root.findViewById(R.id.view_deviceconditionoverlay_content_descriptiontextview);

				titleTextView.setText(c.name);
				descTextView.setText(c.description);

				container.addView(root);
			}

			return root;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view that instantiateItem added and returned.
			container.removeView((View) object);

		}

		@Override
		public int getCount() {
			// One page per condition; the list is read from the arguments in onCreate before the
			// pager is wired.
			return mConditions.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return object == view;
		}
	}
}
