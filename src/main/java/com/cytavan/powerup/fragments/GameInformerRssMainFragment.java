/*
 * Hosts a set of feed tabs: a ViewPager with a SlidingTabLayout bound to it. Each page is a
 * GameInformerRssFragment, built from two parallel string-array resources that hold the feed
 * titles and the feed names. An optional index argument picks the starting tab. The action bar
 * uses up navigation and a solid background.
 */
package com.cytavan.powerup.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.cytavan.powerup.ActionBarManager;
import com.cytavan.powerup.BaseFragment;
import com.cytavan.powerup.FromXML;
import com.cytavan.powerup.R;
import com.cytavan.powerup.views.SlidingTabLayout;
import com.cytavan.utilities.utils.LogUtil;

public class GameInformerRssMainFragment extends BaseFragment
{
	/**
	 * Page positions that can be passed to newInstance(int) to pick the starting tab.
	 */
	public static final int INDEX_FEATURES = 0;
	public static final int INDEX_NEWS = 1;
	public static final int INDEX_PREVIEWS = 2;
	public static final int INDEX_REVIEWS = 3;
	private static final String EXTRA_INDEX = "extra_index";

	private static final String TAG = "GameInformerRssMainFragment";

	@FromXML(root = true, value = R.layout.fragment_gameinformer_rss_main)
	private ViewGroup mRootView;

	@FromXML(R.id.sliding_tabs)
	private SlidingTabLayout mSlidingTabLayout;
	@FromXML(R.id.rss_viewpager)
	private ViewPager mViewPager;

	public static class GameInformerRssPagerAdapter extends FragmentPagerAdapter
	{
		private String[] mFeedTitles;
		private String[] mFeeds;

		public GameInformerRssPagerAdapter(FragmentManager fm, String[] feedTitles, String[] feeds)
		{
			super(fm);
			mFeedTitles = feedTitles;
			mFeeds = feeds;
		}

		@Override
		public int getCount()
		{
			// The page count follows the feeds array, so the titles array needs at least as many
			// entries, or getItem and getPageTitle throw for the extra positions.
			return mFeeds.length;
		}

		@Override
		public Fragment getItem(int position)
		{
			try
			{
				// Feed names are lowercased before they reach the page; any failure is logged and
				// rethrown unchecked.
				return GameInformerRssFragment.newInstance(mFeeds[position].toLowerCase(), mFeedTitles[position]);
			}
			catch (Exception e)
			{
				LogUtil.Log.e(TAG, "GameInformerRssPagerAdapter.getItem failed: " + e.toString());
				throw new RuntimeException(e);
			}
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return mFeedTitles[position];
		}

		public static GameInformerRssMainFragment newInstance()
		{
			GameInformerRssMainFragment fragment = new GameInformerRssMainFragment();
			return fragment;
		}
	}

	public static GameInformerRssMainFragment newInstance()
	{
		GameInformerRssMainFragment fragment = new GameInformerRssMainFragment();
		return fragment;
	}

	public static GameInformerRssMainFragment newInstance(int index)
	{
		GameInformerRssMainFragment fragment = new GameInformerRssMainFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_INDEX, index);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void getDataFromResources(Resources r)
	{
	}

	@Override
	public void createViewState1(Bundle savedInstanceState)
	{
		ActionBarManager.instance().beginConfiguration()
			.withUpNavigation(R.string.news)
			.withSolidBackground()
			.withPaddedView(mRootView)
			.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// The pages are created through the child fragment manager because they live inside this
		// fragment's view.
		mViewPager.setAdapter(new GameInformerRssPagerAdapter(getChildFragmentManager(), getResources().getStringArray(R.array.gameinformer_rss_feed_titles), getResources().getStringArray(R.array.gameinformer_rss_feeds)));
		mSlidingTabLayout.setViewPager(mViewPager);

		if (getArguments() != null)
		{
			// A missing key falls back to the first tab, and passing false jumps there without a
			// slide animation; without arguments the pager stays on its default first page.
			int index = getArguments().getInt(EXTRA_INDEX, 0);
			mViewPager.setCurrentItem(index, false);
		}

		return mRootView;
	}
}
