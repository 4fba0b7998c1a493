/*
 * Shows a two-page ViewPager, one page per class in TAB_FRAGMENT_CLASSES, with two text views as
 * tabs and a sliding indicator below them. The @FromXML fields are not assigned here, yet
 * onCreateView uses them right after the base call, which only wires listeners, the adapter and
 * the indicator width. A tab tap moves the pager, and every page change, plus one pass after the
 * first global layout, runs updateSelectedTab. That method recolors the tabs, moves the indicator
 * and notifies the child fragments, retrying on the main looper until they exist.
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

import com.cytavan.powerup.utils.ViewUtil;

import java.util.List;
import com.cytavan.utilities.utils.LogUtil.Log;

public class MemberActivityFragment extends BaseFragment
{
    private static final String TAG = "MemberActivityFragment";

    private static final Class<? extends BaseFragment>[] TAB_FRAGMENT_CLASSES = new Class[]
    { CardActivityFragment.class, RewardsHistoryFragment.class };

    /**
     * Background colors for the selected and unselected tab texts, filled in getDataFromResources
     * and applied in updateSelectedTab.
     */
    int mTabSelectedColor;
    int mTabUnselectedColor;

    /**
     * Never assigned in this class; onCreateView relies on these views being set by the time the
     * base onCreateView returns.
     */
    @FromXML(root = true, value = R.layout.fragment_memberactivity)
    private ViewGroup mRootView;
    @FromXML(R.id.memberactivity_viewpager)
    private ViewPager mViewPager;
    @FromXML(R.id.memberactivity_cardactivitytextview)
    private TextView mCardActivityTextView;
    @FromXML(R.id.memberactivity_rewardshistorytextview)
    private TextView mRewardsHistoryTextView;
    @FromXML(R.id.memberactivity_tabindicatorview)
    private View mTabIndicatorView;

    /**
     * True while the selection runnable is reposting itself, so a new page change does not start a
     * second chain.
     */
    private boolean mWaitingForChildFragments = false;

//******************************** override getDataFromResources

    @Override
    public void getDataFromResources(Resources res)
    {
        // The selected color comes from resources and the unselected one is parsed from a hex
        // string.
        mTabSelectedColor = res.getColor(R.color.White);
        mTabUnselectedColor = Color.parseColor("#edeceb");
    }

//******************************** override onCreateOptionsMenu

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Only clears the menu, so this screen adds no action items of its own.
        ActionBarManager.instance()
                .clearMenu(menu);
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

        // Reads mRootView, so it must run after the annotated views are bound.
        ActionBarManager.instance().beginConfiguration()
                // remove tabs
                .withoutTabs()
                // backtrack
                .withUpNavigation(R.string.member_activity)
                .withSolidBackground()
                .withPaddedView(mRootView)
                .commit();
    }

//******************************** override onCreateView

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        mViewPager.setOnPageChangeListener(mSimpleOnPageChangeListener);
        mViewPager.setAdapter(new MemberActivityFragmentPagerAdapter(getChildFragmentManager()));

        mCardActivityTextView.setOnClickListener(mTabOnClickListener);
        mRewardsHistoryTextView.setOnClickListener(mTabOnClickListener);

        // One indicator slot per tab: with two tabs and content 1080 px wide, the indicator is 540
        // px.
        mTabIndicatorView.getLayoutParams().width = App.getActivityContentWidth()/2;

        // The indicator position depends on measured widths, so the first update waits until
        // layout has run.
        App.runOnGlobalLayout(mRootView, new App.LayoutReadyListener()
                {
                    @Override
                    public void onLayoutReady(View view)
                    {
                        // Checked because the view can be destroyed before the layout callback
                        // arrives.
                        if (viewCreated())
                        {
                            mTabIndicatorView.setAlpha(0.0f);
                            updateSelectedTab();
                        }
                    }
                },
                false);
        return mRootView;
    }

//******************************** override onDestroyView

    @Override
    public void onDestroyView()
    {
        Log.i(TAG, "onDestroyView");
        super.onDestroyView();
    }

//******************************** updateSelectedTab

    private void updateSelectedTab()
    {
        if (!viewCreated())
            return;

        int index = mViewPager.getCurrentItem();

        // Any index other than 0 highlights the second tab, which fits the adapter's two pages.
        if (0 == index)
        {
            mCardActivityTextView.setBackgroundColor(mTabSelectedColor);
            mCardActivityTextView.setSelected(true);
            mRewardsHistoryTextView.setBackgroundColor(mTabUnselectedColor);
            mRewardsHistoryTextView.setSelected(false);
        }
        else
        {
            mCardActivityTextView.setBackgroundColor(mTabUnselectedColor);
            mCardActivityTextView.setSelected(false);
            mRewardsHistoryTextView.setBackgroundColor(mTabSelectedColor);
            mRewardsHistoryTextView.setSelected(true);
        }
        // Floats keep index/count from truncating to 0; the offset centers the indicator under its
        // slot, e.g. root 1080, two pages, indicator 540, index 1: 540 - 270 + 270 = 540, while
        // index 0 gives 0.
        float count = mViewPager.getAdapter().getCount();
        float percent = (float)index/count;
        float transX = mRootView.getWidth()*percent -
                ((float)mTabIndicatorView.getWidth())/2.0f +
                ((float)mRootView.getWidth())/(2.0f*count);

        // Made visible here after the layout callback hid it, so it appears only once it has a
        // position.
        mTabIndicatorView.setAlpha(1.0f);
        mTabIndicatorView.setTranslationX(transX);

        // Each tab update also tells the child fragments which one is now selected.
        waitForChildFragmentsThenNotifySelection();
    }

//******************************** waitForChildFragmentsThenNotifySelection

    private void waitForChildFragmentsThenNotifySelection()
    {
        if (!mWaitingForChildFragments)
            mWaitForChildFragmentsThenNotifySelectionRunnable.run();
    }

//******************************** mWaitForChildFragmentsThenNotifySelectionRunnable

    private final Runnable mWaitForChildFragmentsThenNotifySelectionRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Once the view is gone the chain stops and the flag is reset so a later view can
            // start a new one.
            if (!viewCreated())
            {
                mWaitingForChildFragments = false;
                return;
            }
            // Set before any repost, so further calls to waitForChildFragmentsThenNotifySelection
            // are ignored until this chain finishes.
            mWaitingForChildFragments = true;

            Class<? extends BaseFragment> selectedFragmentClass =
                    TAB_FRAGMENT_CLASSES[mViewPager.getCurrentItem()];

            FragmentManager fm = getChildFragmentManager();
            if (fm == null)
            {
                // No child manager yet: repost to the main looper and try again later.
                new Handler(Looper.getMainLooper()).post(this);
                return;
            }
            List<Fragment> listFragments = fm.getFragments();
            if (listFragments == null)
            {
                new Handler(Looper.getMainLooper()).post(this);
                return;
            }

            boolean someFragmentNotified = false;

            for (Fragment fragment : listFragments)
            {
                if (fragment == null)
                    continue;
                if (fragment instanceof BaseFragment == false)
                    continue;
                // skip non-selectables
                if (!((BaseFragment) fragment).isSelectable())
                    continue;
                // At least one selectable child exists, so this pass counts and no retry follows.
                someFragmentNotified = true;
                if (selectedFragmentClass.isInstance(fragment))
                    ((BaseFragment) fragment).notifySelectedChanged(true);
                else
                    ((BaseFragment) fragment).notifySelectedChanged(false);
            }

            // Nothing selectable yet, for example before the pager has built its pages: repost
            // with no retry limit while the view exists.
            if (!someFragmentNotified)
            {
                new Handler(Looper.getMainLooper()).post(this);
                return;
            }
            mWaitingForChildFragments = false;
        }
    };

//******************************** mTabOnClickListener

    private final View.OnClickListener mTabOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Log.i(TAG, "mTabOnClickListener");
            // The tap goes ahead only if App.guardedAction accepts a key built from this
            // listener's name and the view's unique id.
            if (!App.guardedAction("MemberActivityFragment.mTabOnClickListener:" +
                    ViewUtil.uniqueViewId(v)))
                return;

            if (!viewCreated())
                return;

            // Any view other than the card activity text selects page 1, so only the two tab views
            // may use this listener; the page change then runs updateSelectedTab.
            if (v == mCardActivityTextView)
                mViewPager.setCurrentItem(0);
            else
                mViewPager.setCurrentItem(1);
        }
    };

//******************************** mSimpleOnPageChangeListener

    private final ViewPager.SimpleOnPageChangeListener mSimpleOnPageChangeListener =
            new ViewPager.SimpleOnPageChangeListener()
    {
        @Override
        public void onPageSelected(int position)
        {
            // Every page change, from a swipe or a tab tap, runs through updateSelectedTab.
            updateSelectedTab();
        }
    };

//******************************** PagerAdapter

    public static class MemberActivityFragmentPagerAdapter extends FragmentPagerAdapter
    {
        public MemberActivityFragmentPagerAdapter(final FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            // Page count follows TAB_FRAGMENT_CLASSES; updateSelectedTab and the tab click handler
            // assume exactly two pages.
            return TAB_FRAGMENT_CLASSES.length;
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment result = null;
            try
            {
                // A new selectable instance per page; any creation failure is logged and rethrown
                // as RuntimeException, so no null page is returned.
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
