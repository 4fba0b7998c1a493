/*
 * Shows a list of image URLs as full-screen swipeable pages, starting at a chosen index.
 * newInstance stores the URLs and index in arguments, and onCreate reads them back. onCreateView
 * builds a ViewPager whose adapter creates an ImageView per page and starts an ImageLoader on it.
 * The selected index follows page changes, and the bottom window inset is applied as root padding.
 * onDestroyView removes the inset listener and cancels every loader this fragment tagged.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cytavan.powerup.utils.ViewUtil;

import java.util.ArrayList;
import com.cytavan.utilities.utils.LogUtil.Log;

/**
 * A lightbox that shows a single image with the ability to swipe left or right to change to another image in a list
 *
 */

public class LightboxFragment extends ModalFragment {

	public static final String TAG = "LightboxFragment";

	private String[] mImageURLs;
	private int mSelectedIndex;
	private View mRootView;
	private ViewPager mViewPager;
    private static final String IMAGEURLS_KEY = TAG + ".IMAGEURLS_KEY";
    private static final String SELECTEDINDEX_KEY = TAG + ".SELECTEDINDEX_KEY";

	/**
	 * Adds the bottom inset as root padding so pages clear the navigation area; ignored if the
	 * view is gone.
	 */
	private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
		@Override
		public void onWindowInsetsAvailable(Rect insets) {
			if(viewCreated() == false) return;
			mRootView.setPadding(
					mRootView.getPaddingLeft(),
					mRootView.getPaddingTop(),
					mRootView.getPaddingRight(),
					insets.bottom);
		}
	};
	
	private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
		@Override public void onPageScrollStateChanged(int state) { }
		// Keeps the current page in mSelectedIndex.
		@Override public void onPageSelected(int pos) { mSelectedIndex = pos; }
	};
	
	/**
	 * Converts the list to an array; an empty list gives a pager with zero pages.
	 */
	public static LightboxFragment newInstance(ArrayList<String> imageURLs, int selectedIndex) {
		return newInstance(imageURLs.toArray(new String[]{}), selectedIndex);
	}
	public static LightboxFragment newInstance(String[] imageURLs, int selectedIndex) {
		LightboxFragment lbf = new LightboxFragment();
    	Bundle args = new Bundle();
        args.putStringArray(IMAGEURLS_KEY, imageURLs);
        args.putInt(SELECTEDINDEX_KEY, selectedIndex);
        lbf.setArguments(args);
		return lbf;		
	}

	@Override
	public void getDataFromResources(Resources res) { }
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Empties the action bar menu so the lightbox shows no menu items.
		ActionBarManager.instance().clearMenu(menu);
    }
	
	@Override
	public int getEnterAnimResId() {
		return R.anim.fade_in; // Fade in
	}
	
	@Override
	public int getPopExitAnimResId() {
		return R.anim.fade_out; // Fade out
	}
	
	@Override
	public void createViewState1(Bundle savedInstanceState) {
		ActionBarManager.instance().beginConfiguration()
			.withPaddedView(mRootView)
			.withUpNavigation(R.string.images, 1)
			.commit();
	}	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "onCreate: savedInstanceState " + ((savedInstanceState == null) ? "==" : "!=") + " null");
        super.onCreate(savedInstanceState);
        mImageURLs = getArguments().getStringArray(IMAGEURLS_KEY);
        mSelectedIndex = getArguments().getInt(SELECTEDINDEX_KEY);
		setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.e(TAG, "onCreateView");
    	super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.fragment_lightbox, container, false);
		
		// Consuming every touch keeps touches from reaching views underneath the modal.
		mRootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true; // intercept all touch events for lightbox modal
			}
		});
		mViewPager = (ViewPager) mRootView.findViewById(R.id.lightbox_viewpager);
		mViewPager.setAdapter(new LightboxPagerAdapter());
		// The initial page is set before the listener is attached; mSelectedIndex already holds
		// that index.
		mViewPager.setCurrentItem(mSelectedIndex);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		// A negative margin pulls neighbouring pages 64 dp into each other's 44 dp image padding.
		mViewPager.setPageMargin(-App.dpToPx(64));
		// Two pages on each side stay built, so their loads are not cancelled and restarted when
		// swiping back.
		mViewPager.setOffscreenPageLimit(2);
        
		MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
				
        return mRootView;
    }
    
    @Override
    public void onDestroyView() {
    	Log.i(TAG, "onDestroyView");
		MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
		// Page loaders are tagged "LightboxFragment:<id>", so this prefix cancels every one still
		// waiting or running.
		ImageLoader.cancelAll(TAG);
        super.onDestroyView();
    }
    
    // pager adapter for creating pages for items
    private class LightboxPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mImageURLs.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return object == view;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = null;
			// Returns null if the fragment view is gone, so no ImageView is made and no load is
			// started.
			if(viewCreated() == false) return iv;
			
			iv = new ImageView(getActivity());
			int pad = App.dpToPx(44);
			iv.setPadding(pad, pad, pad, pad);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		    ViewGroup.LayoutParams lps = new ViewPager.LayoutParams();
		    lps.width = ViewGroup.LayoutParams.MATCH_PARENT;
		    lps.height = ViewGroup.LayoutParams.MATCH_PARENT;
		    iv.setLayoutParams(lps);
		    // The tag is unique per page view and starts with TAG, so onDestroyView's
		    // cancelAll(TAG) finds it.
		    new ImageLoader(TAG + ":" + ViewUtil.uniqueViewId(iv), iv).start(mImageURLs[position]);
		    container.addView(iv);
		    
		    return iv;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view only; its loader keeps running until done or cancelled, with
			// only a weak reference to the view.
			container.removeView((View)object);
		}
    }
}
