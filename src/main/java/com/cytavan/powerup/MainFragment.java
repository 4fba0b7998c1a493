/*
 * Hosts the top-level screen: a ViewPager with one child fragment per class in
 * TAB_FRAGMENT_CLASSES, kept in step with a TopLevelTabs strip so a tab tap moves the pager and a
 * page change selects the tab. After each tab selection it tells every selectable child fragment
 * whether it is now the selected one, retrying on the main looper until those children exist. A
 * weakly held static instance, set in onActivityCreated and cleared in onDestroy, lets other code
 * refresh the view, switch tabs or update the trade badge without holding a reference to the
 * fragment. Back presses go to the child of the current page, and the action bar gets stores, cart
 * and search items.
 */
package com.cytavan.powerup;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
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

import com.cytavan.powerup.utils.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import com.cytavan.utilities.utils.LogUtil.Log;

public class MainFragment extends BaseFragment
{
    private static final String TAG = "MainFragment";
    /**
     * Weak, so the static slot never keeps a destroyed fragment alive; it starts empty, so
     * instance() returns null until onActivityCreated registers this fragment.
     */
    private static WeakReference<MainFragment> sInstance = new WeakReference<MainFragment>(null);

    /**
     * Order matters: a class's index is its pager position and its tab index, matching the three
     * addTab calls in onCreateView, and the trade badge is set on index 1.
     */
    private static final Class<? extends BaseFragment>[] TAB_FRAGMENT_CLASSES = new Class[]
    { HomeFragment.class, TradeFragment.class, ShopFragment.class };

    private ViewPager mViewPager;
    private View mRootView;
    /**
     * True while the selection runnable is reposting itself, so further tab selections do not
     * start a second retry chain.
     */
    private boolean mWaitingForChildFragments = false;

    /**
     * Does nothing when no live instance is registered; otherwise refreshes the registered
     * fragment's view state.
     */
    public static synchronized void refresh()
    {
        if (sInstance != null)
        {
            MainFragment inst = sInstance.get();
            if (inst != null)
                inst.refreshViewState();
        }
    }

    public static synchronized MainFragment instance()
    {
        return sInstance.get();
    }

    /**
     * Static entry point for other screens: ignored when no instance is registered, and the index
     * is range-checked in _selectTabAtIndex.
     */
    public static void selectTabAtIndex(final int tabIndex)
    {
        MainFragment instance = instance();
        if (instance == null)
            return;
        instance._selectTabAtIndex(tabIndex);
    }

    /**
     * Updates the trade badge on the registered instance, or does nothing if none is registered.
     */
    public static void notifyTradeCountUpdated()
    {
        MainFragment instance = instance();
        if (instance == null)
            return;
        instance._notifyTradeCountUpdated();
    }

    /**
     * Synchronized on the class like refresh() and instance(), so replacing the slot and reading
     * it share one lock.
     */
    private static synchronized void setInstance(final MainFragment fragment)
    {
        sInstance = new WeakReference<MainFragment>(fragment);
    }

//******************************** override getDataFromResources

    @Override
    public void getDataFromResources(Resources res)
    {
    }

//******************************** override handleWindowInsets

    @Override
    protected void handleWindowInsets(Rect insets)
    {
        // Integer.MIN_VALUE leaves top and bottom padding unchanged
        ViewUtil.setPadding(
                mRootView.findViewById(R.id.main_tabs),
                insets.left,
                Integer.MIN_VALUE,
                insets.right,
                Integer.MIN_VALUE);
    }

//******************************** override onBackPressed

    @Override
    public boolean onBackPressed()
    {
        Log.i(TAG, "onBackPressed");
        boolean result = false;

        // Without a view there is no pager to read, so the press is reported as unhandled.
        if (!viewCreated())
            return result;

        FragmentManager fm = getChildFragmentManager();
        if (fm == null)
            return result;
        List<Fragment> listFragments = fm.getFragments();
        if (listFragments == null)
            return result;

        // Maps the current page to its class so only the visible tab's child gets the press, even
        // though the child manager also holds the pager's other pages.
        Class<? extends BaseFragment> curFragmentClass =
                TAB_FRAGMENT_CLASSES[mViewPager.getCurrentItem()];

        for (Fragment fragment : listFragments)
        {
            if (fragment == null)
                continue;

            if (curFragmentClass.isInstance(fragment))
            {
                BaseFragment baseFragment = (BaseFragment) fragment;
                if (baseFragment.onBackPressed())
                    result = true;
                // Stops at the first match whether or not it consumed the press; the result is
                // true only if that child handled it.
                break;
            }
        }

        return result;
    }

//******************************** override onActionBarEvent

    @Override
    public boolean onActionBarEvent(int actionBarItemId)
    {
        // Assumed handled; only ids not matched below fall through to the base class, whose return
        // value is then used.
        boolean result = true;

        switch (actionBarItemId)
        {
            case R.id.action_stores:
                // Each navigation is tagged with System.nanoTime(), so every push gets a distinct
                // tag.
                App.navigateToFragment(
                        SetHomeStoreFragment.newInstance(
                                null,
                                false,
                                true,
                                R.string.store_locator,
                                0,
                                null,
                                null),
                        true,
                        String.valueOf(System.nanoTime()));
                break;

            case R.id.action_cart:
                App.navigateToFragment(
                        new CartFragment(),
                        true,
                        String.valueOf(System.nanoTime()));
                break;

            default:
                result = super.onActionBarEvent(actionBarItemId);
                break;
        }

        return result;
    }

//******************************** override onCreateOptionsMenu

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Stores and cart are the ids handled in onActionBarEvent; a search press reaches that
        // method's default branch and the base class.
        ActionBarManager.instance()
                .clearMenu(menu)
                .addActionItemStores(menu, inflater)
                .addActionItemCart(menu, inflater)
                .addActionItemSearch(menu, inflater);
    }

//******************************** override onCreate

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Required for the framework to call onCreateOptionsMenu on this fragment.
        setHasOptionsMenu(true);
    }

//******************************** override createViewState1

    @Override
    public void createViewState1(Bundle savedInstanceState)
    {
        Log.i(TAG, "createViewState");

        // Reads mRootView, so it must run after onCreateView has assigned it.
        ActionBarManager.instance().beginConfiguration()
                // profile icon
                .withProfileIcon()
                // no action bar tabs
                .withoutTabs()
                .withPaddedView(mRootView.findViewById(R.id.main_tabs_container))
                .commit();
    }

//******************************** override onCreateView

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        mRootView = inflater.inflate(R.layout.fragment_main, container, false);

        // setup view pager
        mViewPager = (ViewPager) mRootView.findViewById(R.id.main_viewpager);
        mViewPager.setOnPageChangeListener(mSimpleOnPageChangeListener);
        // Pages live in the child fragment manager, which is why onBackPressed and the selection
        // runnable look them up there.
        mViewPager.setAdapter(new MainFragmentPagerAdapter(getChildFragmentManager()));

        // setup tabs
        ((TopLevelTabs) mRootView.findViewById(R.id.main_tabs))
                .addTab(R.string.home, R.drawable.icon_home)
                .addTab(R.string.trade, R.drawable.icon_trade)
                .addTab(R.string.shop, R.drawable.icon_shop)
                .addListener(mTabListener)
                .selectTab(mViewPager.getCurrentItem());

        // Calls the listener directly so the initial page takes the same path as a tap: the pager
        // is set and the child fragments are notified of the selection.
        mTabListener.onTabSelected(mViewPager.getCurrentItem());

        // set number of trades
        _notifyTradeCountUpdated();

        // Turns on window-inset adjustment in the base class, which handleWindowInsets above
        // serves by padding the tab strip.
        super.setAdjustForWindowInsets(
                true,
                null,
                null);

        return mRootView;
    }

//******************************** override onDestroyView

    @Override
    public void onDestroyView()
    {
        Log.i(TAG, "onDestroyView");

        ((TopLevelTabs) mRootView.findViewById(R.id.main_tabs))
                .removeListener(mTabListener);

        // The tab listener is removed before the base teardown so the strip stops calling into a
        // fragment whose view is going away.
        super.onDestroyView();
    }

//******************************** override onAttach

    @Override
    public void onAttach(Activity activity)
    {
        // The attach, detach, pause, resume, start and stop overrides only log and then defer to
        // the base class.
        Log.i(TAG, "onAttach");
        super.onAttach(activity);
    }

//******************************** override onDetach

    @Override
    public void onDetach()
    {
        Log.i(TAG, "onDetach");
        super.onDetach();
    }

//******************************** override onDestroy

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy");

        // remove instance
        setInstance(null);

        // The static slot is already empty here, so static entry points called during or after
        // teardown return without acting.
        super.onDestroy();
    }

//******************************** override onActivityCreated

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Log.i(TAG, "onActivityCreated");
        // Registration waits until the activity is created, so static callers find no instance
        // before this point.
        super.onActivityCreated(savedInstanceState);

        // set instance
        setInstance(this);
    }

//******************************** override onPause

    @Override
    public void onPause()
    {
        Log.i(TAG, "onPause");
        super.onPause();
    }

//******************************** override onResume

    @Override
    public void onResume()
    {
        Log.i(TAG, "onResume");
        super.onResume();
    }

//******************************** override onStart

    @Override
    public void onStart()
    {
        Log.i(TAG, "onStart");
        super.onStart();
    }

//******************************** override onStop

    @Override
    public void onStop()
    {
        Log.i(TAG, "onStop");
        super.onStop();
    }

//******************************** _selectTabAtIndex

    private void _selectTabAtIndex(final int tabIndex)
    {
        // Requests before the view exists or out of range are ignored; with three pages, -1 or 3
        // does nothing while 2 animates to the third page.
        if (viewCreated()
                && (mViewPager != null)
                && (tabIndex >= 0)
                && (tabIndex < mViewPager.getAdapter().getCount()))
            mViewPager.setCurrentItem(tabIndex, true);
    }

//******************************** _notifyTradeCountUpdated

    private void _notifyTradeCountUpdated()
    {
        // Skipped before the view exists; onCreateView calls this again once the tabs are built,
        // so the badge is set then.
        if (!viewCreated())
            return;

        ((TopLevelTabs) mRootView.findViewById(R.id.main_tabs))
                .setTabBadgeCount(1, App.getTradesTotalCount());
    }

//******************************** waitForChildFragmentsThenNotifySelection

    private final void waitForChildFragmentsThenNotifySelection()
    {
        // Starts a chain only when none is pending; a pending chain reads the current page on each
        // run, so it still delivers the newest selection.
        if (!mWaitingForChildFragments)
            mWaitForChildFragmentsThenNotifySelectionRunnable.run();
    }

//******************************** mWaitForChildFragmentsThenNotifySelectionRunnable

    private final Runnable mWaitForChildFragmentsThenNotifySelectionRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Once the view is gone the chain ends and the flag is reset, letting a later view
            // start a new chain.
            if (!viewCreated())
            {
                mWaitingForChildFragments = false;
                return;
            }
            // Set before any repost, so calls to waitForChildFragmentsThenNotifySelection
            // meanwhile do nothing.
            mWaitingForChildFragments = true;

            Class<? extends BaseFragment> selectedFragmentClass =
                    TAB_FRAGMENT_CLASSES[mViewPager.getCurrentItem()];

            FragmentManager fm = getChildFragmentManager();
            if (fm == null)
            {
                // No child manager yet: reposts itself to the main looper and tries again on a
                // later message.
                new Handler(Looper.getMainLooper()).post(this);
                return;
            }
            List<Fragment> listFragments = fm.getFragments();
            if (listFragments == null)
            {
                new Handler(Looper.getMainLooper()).post(this);
                return;
            }

            // Stays false until at least one selectable BaseFragment child is found; that decides
            // whether to retry.
            boolean someFragmentNotified = false;

            for (Fragment fragment : listFragments)
            {
                if (fragment == null)
                    continue;
                // Children that are not BaseFragment lack the selection callbacks, so they are
                // skipped.
                if (fragment instanceof BaseFragment == false)
                    continue;
                // skip non-selectables
                if (!((BaseFragment) fragment).isSelectable())
                    continue;
                someFragmentNotified = true;
                // Every selectable child is told its state, true for the one matching the current
                // page and false for the rest, so a previously selected tab learns it lost
                // selection.
                if (selectedFragmentClass.isInstance(fragment))
                    ((BaseFragment) fragment).notifySelectedChanged(true);
                else
                    ((BaseFragment) fragment).notifySelectedChanged(false);
            }

            // No selectable child yet, for example before the pager has created its pages: repost
            // and retry, with no limit while the view exists.
            if (!someFragmentNotified)
            {
                new Handler(Looper.getMainLooper()).post(this);
                return;
            }
            // Cleared only after a pass that notified at least one child.
            mWaitingForChildFragments = false;
        }
    };

//******************************** mTabListener

    private final TopLevelTabs.OnTabSelectedListener mTabListener = new TopLevelTabs.OnTabSelectedListener()
    {
        @Override
        public void onTabSelected(int tabIndex)
        {
            // Moving the pager fires onPageSelected when the page changes, which selects the same
            // tab again on the strip; the children are then notified.
            mViewPager.setCurrentItem(tabIndex);
            waitForChildFragmentsThenNotifySelection();
        }
    };

//******************************** mSimpleOnPageChangeListener

    private final ViewPager.SimpleOnPageChangeListener mSimpleOnPageChangeListener =
            new ViewPager.SimpleOnPageChangeListener()
    {
        // Page changes reach the strip only through this callback; it updates the tab highlight
        // but does not itself notify the child fragments.
        @Override
        public void onPageSelected(int position)
        {
            ((TopLevelTabs) mRootView.findViewById(R.id.main_tabs))
                    .selectTab(position);
        }
    };

//******************************** PagerAdapter

    public static class MainFragmentPagerAdapter extends FragmentPagerAdapter
    {
        public MainFragmentPagerAdapter(final FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            // Page count follows TAB_FRAGMENT_CLASSES, so adding a class adds a page, and the tab
            // strip needs a matching addTab.
            return TAB_FRAGMENT_CLASSES.length;
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment result = null;

            try
            {
                // Each page is a new selectable instance of its class; any creation failure is
                // logged and rethrown as RuntimeException, so the pager never receives a null
                // page.
                result = BaseFragment.newSelectableInstance(TAB_FRAGMENT_CLASSES[position]);
                return result;
            }
            catch (Exception e)
            {
                Log.e(TAG, "MyFragmentPaderAdapter.getItem failed: " + e.toString());
                throw new RuntimeException(e);
            }
        }
    }
}
