/*
 * Runs a three-tab game library screen: a ViewPager whose pages are built from
 * TAB_FRAGMENT_CLASSES, three text views acting as tabs, and a sliding indicator beneath them.
 * Page changes and layout readiness both lead to updateSelectedTab, which recolours the tabs,
 * moves the indicator and then tells each selectable child fragment whether it is the current
 * page, retrying on the main looper until children exist. Back presses go first to the child
 * matching the current page. After the activity is created it requests the suggestion list and
 * keeps the returned message id, so only the matching callback updates sAlertCount; the listener
 * is registered in onCreateView and removed in onDestroyView.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytavan.powerup.analytics.AnalyticsEventLibrary;
import com.cytavan.powerup.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import com.cytavan.utilities.utils.LogUtil.Log;

public class GameLibraryFragment extends BaseFragment implements RequestManager.GetGameLibraryListener{
    private static final String TAG = "GameLibraryFragment";

    /**
     * Array index is the pager position, and mTabOnClickListener and updateSelectedTab hard-code 0
     * = have, 1 = want, 2 = had, so reordering here needs matching changes there.
     */
    private static final Class<?> TAB_FRAGMENT_CLASSES[] = {
        GameLibraryHaveFragment.class,
        GameLibraryWantFragment.class,
        GameLibraryHadFragment.class
    };

    @FromXML(root = true, value = R.layout.fragment_gamelibrary)
    private ViewGroup mRootView;

    /**
     * Being static, it holds no reference to the outer fragment; each getItem call creates a fresh
     * child through newSelectableInstance, and any failure is logged and rethrown unchecked.
     */
    public static class GameLibraryFragmentPagerAdapter extends FragmentPagerAdapter {
        public GameLibraryFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            try {
                final BaseFragment fragment = newSelectableInstance(TAB_FRAGMENT_CLASSES[position]);
                return fragment;
            } catch(Exception e) {
                Log.e(TAG, "MyFragmentPaderAdapter.getItem failed: " + e.toString());
                throw new RuntimeException(e);
            }
        }
        @Override
        public int getCount() {
            return TAB_FRAGMENT_CLASSES.length;
        }
    }

    @FromXML(R.id.gamelibrary_viewpager)
    private ViewPager mViewPager;
    @FromXML(R.id.gamelibrary_havetextview)
    private TextView mHaveItTextView;
    @FromXML(R.id.gamelibrary_wanttextview)
    private TextView mWantItTextView;
    @FromXML(R.id.gamelibrary_hadtextview)
    private TextView mHadItTextView;
    @FromXML(R.id.gamelibrary_tabindicatorview)
    private View mTabIndicatorView;

    int mTabSelectedColor;
    int mTabUnselectedColor;

    /**
     * True while the selection runnable is rescheduling itself, so
     * waitForChildFragmentsThenNotifySelection does not start a second retry chain.
     */
    private boolean mWaitingForChildFragments = false;

    /**
     * Id of the outstanding library request; empty means none pending, and callbacks carrying any
     * other id are ignored.
     */
    private String mGetGameLibraryMsgId = "";
	/**
	 * Static, so shared by every instance; holds totalResults from the suggestion request, or 0
	 * after an error.
	 */
	public static int sAlertCount = 0;
	
    @Override
    public void getDataFromResources(final Resources resources) {
        mTabSelectedColor = resources.getColor(R.color.White);
        mTabUnselectedColor = Color.parseColor("#edeceb");
    }

    /**
     * Each pass finds the class of the current page, then notifies every selectable BaseFragment
     * child with true if it is an instance of that class and false otherwise. When the manager or
     * list is null, or no child is selectable yet, it reposts itself to the main looper with the
     * flag still set.
     */
    private final Runnable mWaitForChildFragmentsThenNotifySelectionRunnable = new Runnable() {
        @Override
        public void run() {
            // Ending here when the view is gone stops the retry chain and clears the flag so a
            // later view can start a new one.
            if(!viewCreated()){
                // safety first
                mWaitingForChildFragments = false;
                return;
            }
            mWaitingForChildFragments = true;
            final Class<?> selectedFragmentClass =
                TAB_FRAGMENT_CLASSES[mViewPager.getCurrentItem()];
            FragmentManager fm = getChildFragmentManager();
            if(fm == null) {
                new Handler(Looper.getMainLooper()).post(this);
                return;
            }
            final List<Fragment> fragmentList = fm.getFragments();
            if(fragmentList != null) {
                boolean someFragmentNotified = false;
                for(final Fragment fragment : fragmentList) {
                    if(fragment == null) {
                        continue;
                    }
                    if((fragment instanceof BaseFragment) && ((BaseFragment)fragment).isSelectable()) {
                        someFragmentNotified = true;
                        if(selectedFragmentClass.isInstance(fragment)) {
                            ((BaseFragment)fragment).notifySelectedChanged(true);
                        } else {
                            ((BaseFragment)fragment).notifySelectedChanged(false);
                        }
                    }
                }
                // One selectable child is enough to end the chain, so children that become
                // selectable afterwards are not notified by this run.
                if(!someFragmentNotified) {
                    // Keep trying until all the child fragments reach the point where they can be
                    // notified
                    new Handler(Looper.getMainLooper()).post(this);
                } else {
                    mWaitingForChildFragments = false;
                }
            } else {
                // child fragment manager isn't ready yet, keep trying
                new Handler(Looper.getMainLooper()).post(this);
            }
        }
    };

    private final ViewPager.SimpleOnPageChangeListener mSimpleOnPageChangeListener =
        new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(final int position) {
            updateSelectedTab();
        }
    };

    private final View.OnClickListener mTabOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "mTabOnClickListener");
            // The switch happens only when guardedAction, keyed by this view's unique id, returns
            // true.
            if(App.guardedAction("GameLibraryFragment.mTabOnClickListener:"
                + ViewUtil.uniqueViewId(v))) {
                if(!viewCreated()){
                    return;
                }
                if(v == mHaveItTextView){
                    mViewPager.setCurrentItem(0);
                } else if(v == mWantItTextView){
                    mViewPager.setCurrentItem(1);
                } else {
                    // Any view other than the first two tabs maps to position 2.
                    mViewPager.setCurrentItem(2);  // mHadItTextView:
                }
            }
        }
    };

    @Override
    public boolean onBackPressed() {
        Log.i(TAG, "onBackPressed");
        if(!viewCreated()){
            return false;
        }
        boolean backPressedConsumed = false;
        final FragmentManager fm = getChildFragmentManager();
        if(fm == null) {
            return false;
        }
        final List<Fragment> fragments = fm.getFragments();
        if(fragments == null) {
            return false;
        }
        // Only the first child that is an instance of the current page's class is asked; if it
        // does not consume the press, BaseFragment's own handling decides.
        final Class<?> curFragmentClass = TAB_FRAGMENT_CLASSES[mViewPager.getCurrentItem()];
        for(final Fragment fragment : fragments) {
            if(fragment == null) {
                continue;
            }
            if(curFragmentClass.isInstance(fragment)) {
                if(((BaseFragment)fragment).onBackPressed()) {
                    backPressedConsumed = true;
                }
                break;
            }
        }
        if(!backPressedConsumed) {
            backPressedConsumed = super.onBackPressed();
        }
        return backPressedConsumed;
    }

    @Override
    public boolean onActionBarEvent(final int eventId) {
        boolean consumed;
        switch(eventId) {
        // The up button skips the child fragments and goes straight to the base back handling.
        case android.R.id.home:
            consumed = super.onBackPressed();
            break;
        default:
            consumed = super.onActionBarEvent(eventId);
            break;
        }
        return consumed;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        ActionBarManager
            .instance()
            .clearMenu(menu);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void createViewState1(final Bundle savedInstanceState) {
        Log.i(TAG, "createViewState");
        ActionBarManager
            .instance()
            .beginConfiguration()
            .withoutTabs()
            .withUpNavigation(R.string.game_library)
            .withSolidBackground()
            .withPaddedView(mRootView)
            .commit();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {
    	// An analytics event with the user's card number and email is sent on every view creation.
    	new AnalyticsEventLibrary(App.getUser_2().getCardNumber(),
    			App.getUser_2().getEmailAddress()).send();
        Log.i(TAG, "onCreateView");
        setPriorityTier(8L);
        super.onCreateView(inflater, container, savedInstanceState);

        // Remove any child fragments left over from a previous view before setting up the pager
        final FragmentManager fm = getChildFragmentManager();
        if(fm != null) {
            final List<Fragment> fragments = fm.getFragments();
            if(fragments != null) {
                for(final Fragment frag : fragments) {
                    if(frag != null) {
                        try {
                            // Exceptions are swallowed so one failed removal does not stop the
                            // rest; executePendingTransactions then applies the removals before
                            // the new adapter is attached, so the pager does not pick up stale
                            // children.
                            fm.beginTransaction().remove(frag).commitAllowingStateLoss();
                        } catch(Exception e){}
                    }
                }
                try {
                    fm.executePendingTransactions();
                } catch(Exception e){}
            }
        }

        mViewPager.setOnPageChangeListener(mSimpleOnPageChangeListener);
        mViewPager.setAdapter(new GameLibraryFragmentPagerAdapter(fm));
        // All three lists stay attached, so the child manager's getFragments() finds each of them.
        mViewPager.setOffscreenPageLimit(TAB_FRAGMENT_CLASSES.length - 1);
        mHaveItTextView.setOnClickListener(mTabOnClickListener);
        mWantItTextView.setOnClickListener(mTabOnClickListener);
        mHadItTextView.setOnClickListener(mTabOnClickListener);

        final ViewGroup.LayoutParams params = mTabIndicatorView.getLayoutParams();
        // One third of the content width, giving one indicator width per tab.
        params.width = App.getActivityContentWidth() / 3;

        // Start the indicator out invisible until the layout is ready
        App.runOnGlobalLayout(mRootView, new App.LayoutReadyListener(){
            @Override
            public void onLayoutReady(final View v) {
                if(viewCreated()) {
                    mTabIndicatorView.setAlpha(0.0f);
                    updateSelectedTab();
                }
            }
        }, false);
        
        // Registered here and removed in onDestroyView, so callbacks arrive only while a view
        // exists.
        RequestManager.instance().addGetGameLibraryListener(this);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// Asks for the suggestion list; a null id is stored as empty so the equals checks in the
    	// callbacks compare against a non-null value.
    	mGetGameLibraryMsgId = RequestManager.instance().getGameLibrary(0, 0, GameLibraryItem.List.SUGGESTION);
        if(mGetGameLibraryMsgId == null) {
            mGetGameLibraryMsgId = "";
        }
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        RequestManager.instance().removeGetGameLibraryListener(this);
        super.onDestroyView();
    }

    /**
     * Reached both from onPageSelected and from the layout callback, so it must cope with being
     * run repeatedly for the same page.
     */
    private void updateSelectedTab() {
        if(!viewCreated()){
            return;
        }
        final int index = mViewPager.getCurrentItem();
        if(index == 0) {
            mHaveItTextView.setBackgroundColor(mTabSelectedColor);
            mHaveItTextView.setSelected(true);
            mWantItTextView.setBackgroundColor(mTabUnselectedColor);
            mWantItTextView.setSelected(false);
            mHadItTextView.setBackgroundColor(mTabUnselectedColor);
            mHadItTextView.setSelected(false);
        } else if(index == 1) {
            mHaveItTextView.setBackgroundColor(mTabUnselectedColor);
            mHaveItTextView.setSelected(false);
            mWantItTextView.setBackgroundColor(mTabSelectedColor);
            mWantItTextView.setSelected(true);
            mHadItTextView.setBackgroundColor(mTabUnselectedColor);
            mHadItTextView.setSelected(false);
        } else {
            mHaveItTextView.setBackgroundColor(mTabUnselectedColor);
            mHaveItTextView.setSelected(false);
            mWantItTextView.setBackgroundColor(mTabUnselectedColor);
            mWantItTextView.setSelected(false);
            mHadItTextView.setBackgroundColor(mTabSelectedColor);
            mHadItTextView.setSelected(true);
        }

        // Count is taken as a float so index / count is not integer division.
        final float count = mViewPager.getAdapter().getCount();
        final float percent = ((float)index / count);
        // Centers the indicator under the current tab: with root width 1080, count 3 and indicator
        // width 360, index 1 gives 360 - 180 + 180 = 360, index 0 gives 0 and index 2 gives 720.
        final float transX =
            ((float)(mRootView.getWidth()) * percent) -
            ((float)(mTabIndicatorView.getWidth()) / 2.0f) +
            ((float)mRootView.getWidth() / (count * 2.0f));
        // Makes the indicator visible again after the layout callback set its alpha to 0.
        mTabIndicatorView.setAlpha(1.0f);
        mTabIndicatorView.setTranslationX(transX);
        // Runs after the tab visuals so children learn of the new selection once the page change
        // is shown.
        waitForChildFragmentsThenNotifySelection();
    }

    private void waitForChildFragmentsThenNotifySelection() {
        if(!mWaitingForChildFragments) {
            // Only start a new run if one isn't already pending
            mWaitForChildFragmentsThenNotifySelectionRunnable.run();
        }
    }

	@Override
	public void onGetGameLibrarySuccess(String msgId,
			ArrayList<GameLibraryItem> gameLibraryItem, int totalResults) {
		// The id is cleared before the view check, so a response arriving after the view is gone
		// still closes the request.
		if(msgId.equals(mGetGameLibraryMsgId)) {
			mGetGameLibraryMsgId = "";
			if(!viewCreated()) {
				return;
			}
			sAlertCount = totalResults;
			// Rebuilds the menu so the new count can be shown.
			ActionBarManager.instance().invalidateOptionsMenu();
		}							
	}

	@Override
	public void onGetGameLibraryError(String msgId, final RequestManager.RequestError error) {
		if(msgId.equals(mGetGameLibraryMsgId)) {
			mGetGameLibraryMsgId = "";
			if(!viewCreated()) {
				return;
			}
			// Errors reset the count to 0 rather than keeping a previous value.
			sAlertCount = 0;
			ActionBarManager.instance().invalidateOptionsMenu();
		}		
	}
}
