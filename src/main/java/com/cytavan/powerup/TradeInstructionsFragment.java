/*
 * Shows a static instructions screen in a scroll view, with up navigation titled
 * trade_instructions and fade transitions. A window-insets listener, added in onCreateView and
 * removed in onDestroyView, keeps the scroll content clear of the bottom inset.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import com.cytavan.utilities.utils.LogUtil.Log;

public class TradeInstructionsFragment extends BaseFragment {	
	public static final String TAG = "TradeInstructionsFragment";
	// ROOT VIEW (BINDING)
	@FromXML(root=true, value=R.layout.fragment_tradeinstructions)
	private ViewGroup mRootView;
	/**
	 * Receives the bottom-inset padding, while the root's bottom padding is zeroed.
	 */
	@FromXML(root=false, value=R.id.tradeinstruct_scrollview)
	private ScrollView mScrollView;

	@Override
	public void getDataFromResources(Resources res) {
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
		// Configures the action bar: no tabs, up navigation, a solid background and padding for
		// the root view.
		Log.i(TAG, "createViewState");
		
		// Set up ABM.
		ActionBarManager.instance()
			.beginConfiguration()
			.withoutTabs()
			.withUpNavigation(R.string.trade_instructions)
			.withSolidBackground()
			.withPaddedView(mRootView)
			.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		
		// Super.
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Add listeners.
        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
		
		// Done.
		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Super.
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView");
		
		// Remove listeners.
		MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
				
		// Super.
		super.onDestroyView();
	}
	
	private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
		@Override
		public void onWindowInsetsAvailable(Rect insets) {
			if (viewCreated()) {
				// The root's bottom padding is zeroed and the scroll view gets the inset plus 16
				// dp; e.g. a 48 px inset at density 2 gives 80 px.
				mRootView.setPadding(mRootView.getPaddingLeft(), mRootView.getPaddingTop(), mRootView.getPaddingRight(), 0);

				// Adjust bottom padding for scroll view.
	            mScrollView.setPadding(mScrollView.getPaddingLeft(), mScrollView.getPaddingTop(), mScrollView.getPaddingRight(), insets.bottom + App.dpToPx(16));
			}
		}
	};
}
