/*
 * Shows one RSS feed as a two-column grid. The feed loads the first time the page becomes visible,
 * and again when the action bar or a pull gesture asks for a refresh. loadItems asks
 * RequestManager for the feed and stores the returned message id. The shared listener accepts only
 * the response whose id matches, then shows either the list or the empty view and stops the
 * spinner. The id also serves as an in-flight flag: empty means no load is pending. The listener
 * is registered in onCreateView and removed in onDestroyView.
 */
package com.cytavan.powerup.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.cytavan.powerup.ActionBarManager;
import com.cytavan.powerup.BaseFragment;
import com.cytavan.powerup.FromXML;
import com.cytavan.powerup.R;
import com.cytavan.powerup.models.GameInformerItem;
import com.cytavan.powerup.requests.RequestGetRssItems;
import com.cytavan.powerup.requests.RequestManager;
import com.cytavan.powerup.viewHolders.RssItemViewHolder;
import com.cytavan.powerup.views.PullRefreshImpl;
import com.cytavan.powerup.views.RelativeLayoutPullRefresh;
import com.cytavan.utilities.analytics.AnalyticsEventBase;
import com.cytavan.utilities.events.AnalyticsBundleEvent;
import com.cytavan.utilities.requests.RequestBase;
import com.cytavan.utilities.utils.AnimUtil;
import com.cytavan.utilities.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class GameInformerRssFragment extends BaseFragment
{
	public static final String TAG = "GameInformerRssFragment";
	private static final String EXTRA_FEED = "EXTRA_FEED";
	private static final String EXTRA_TABNAME = "EXTRA_TABNAME";

	@FromXML(root = true, value = R.layout.fragment_gameinformer_rss)
	private ViewGroup mRootView;
	@FromXML(android.R.id.empty)
	private View mEmptyView;
	@FromXML(R.id.rss_list)
	private RecyclerView mList;
	private String mTabName;

	private RssAdapter mAdapter;
	private String mFeed;
	/**
	 * Holds the last value passed to setMenuVisibility, which can arrive before the view exists;
	 * onCreateView reads it so that a page which starts visible still loads.
	 */
	private boolean mIsShowing = false;

	/**
	 * Id of the pending feed request, or empty when none is pending; responses carrying any other
	 * id are ignored.
	 */
	private String mLoadRssMsgId = "";

	public static GameInformerRssFragment newInstance(String feed, String tabName)
	{
		GameInformerRssFragment fragment = new GameInformerRssFragment();

		Bundle args = new Bundle();
		args.putString(EXTRA_FEED, feed);
		args.putString(EXTRA_TABNAME, tabName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void getDataFromResources(Resources r)
	{
	}

	@Override
	public void createViewState1(Bundle savedInstanceState)
	{
		LogUtil.Log.i(TAG, "createViewState");
	}

	@Override
	public boolean onActionBarEvent(int menuId)
	{
		if (!viewCreated())
		{
			return false;
		}
		else if (menuId == R.id.action_refresh)
		{
			// A refresh from the action bar passes true, unlike the automatic first load.
			loadItems(true);
			return true;
		}
		else
		{
			return super.onActionBarEvent(menuId);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		if (!viewCreated())
		{
			return;
		}
		ActionBarManager.instance().clearMenu(menu).addActionItemRefresh(menu, inflater);
		// Registering the spinner is posted to the main looper so it runs after the current
		// message, when the refresh item just added can be found with findViewById.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!viewCreated())
				{
					return;
				}
				if (mRootView instanceof RelativeLayoutPullRefresh)
				{
					((RelativeLayoutPullRefresh) mRootView).registerSpinner(getActivity().findViewById(R.id.action_refresh));
				}

			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LogUtil.Log.i(TAG, "onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		((RelativeLayoutPullRefresh) mRootView).setPullRefreshListener(mPullRefreshListener);

		mFeed = getArguments().getString(EXTRA_FEED);
		mTabName = getArguments().getString(EXTRA_TABNAME);

		mList.setLayoutManager(new GridLayoutManager(getActivity(), 2));
		mAdapter = new RssAdapter();
		mList.setAdapter(mAdapter);

		RequestManager.instance().addListener(mRssListener);

		// if fragment is initially presented as visible, load data:
		if (mIsShowing && TextUtils.isEmpty(mLoadRssMsgId))
		{
			loadItems(false);
			dispatchTabSelectedAnalytics();
		}

		setAdjustForWindowInsets(true, null, mList);

		return mRootView;
	}

	@Override
	public int getEnterAnimResId()
	{
		return R.anim.fade_in;
	}

	@Override
	public int getPopExitAnimResId()
	{
		return R.anim.fade_out;
	}

	@Override
	public void onDestroyView()
	{
		RequestManager.instance().removeListener(mRssListener);
		// Clearing the id lets a recreated view start a new load, since the visibility checks
		// require an empty id.
		mLoadRssMsgId = "";

		super.onDestroyView();
	}

	@Override
	public void setMenuVisibility(boolean isVisible)
	{
		LogUtil.Log.i(TAG, "setMenuVisibility " + isVisible);

		mIsShowing = isVisible;
		super.setMenuVisibility(isVisible);

		// Loads only when the page becomes visible, the view exists, nothing has been shown yet
		// and no request is pending, so swiping back to a filled tab does not reload it.
		if (isVisible && viewCreated() && mAdapter.getItemCount() == 0 && TextUtils.isEmpty(mLoadRssMsgId))
		{
			loadItems(false);
			dispatchTabSelectedAnalytics();
		}
	}

	private void dispatchTabSelectedAnalytics()
	{
		new AnalyticsBundleEvent(AnalyticsEventBase.AnalyticsEventType.GI_LANDING)
			.put("tabName", mTabName)
			.dispatch();
	}

	private void loadItems(boolean isRefresh)
	{
		LogUtil.Log.i(TAG, "loadItems : " + mFeed);
		mList.setVisibility(View.GONE);
		// When the request manager returns null, no progress or spinner is shown; a null id also
		// passes the isEmpty checks, so another load can start later.
		mLoadRssMsgId = RequestManager.instance().getRssItems(mFeed, isRefresh);
		if (mLoadRssMsgId != null)
		{
			setBlockingProgressVisible(true);
			startSpinningRefresh();
		}
	}

	/**
	 * Spins the refresh item of the action bar until stopSpinningRefresh.
	 */
	private void startSpinningRefresh()
	{
		// Resolves to null once the view is gone, so both spinner methods do nothing after the
		// view is destroyed.
		View refresh = viewCreated() ? getActivity().findViewById(R.id.action_refresh) : null;
		if (refresh != null)
		{
			AnimUtil.rotateForever(refresh, 875, null, true);
		}
	}

	/**
	 * Spins the refresh item on to a full turn at the speed of the endless rotation.
	 */
	private void stopSpinningRefresh()
	{
		View refresh = viewCreated() ? getActivity().findViewById(R.id.action_refresh) : null;
		if (refresh != null)
		{
			refresh.setRotation(refresh.getRotation() % 360.0f);
			// Finishes the current turn over the remaining fraction of 875 ms: a rotation of 450
			// becomes 90, then turns to 360 in (1 - 90/360) * 875 = 656 ms.
			AnimUtil.rotateTo(refresh, refresh.getRotation(), 360, (long) ((1.0f - refresh.getRotation() / 360.0f) * 875), null, true);
		}
	}

	private final RequestGetRssItems.Listener mRssListener = new RequestGetRssItems.Listener()
	{
		@Override
		public void onRequestError(String msgId, RequestGetRssItems request, RequestBase.RequestError error)
		{
			if (!isAdded())
			{
				return;
			}
			// Drops responses for superseded requests, such as a first load still in flight when a
			// refresh replaced the id.
			if (!msgId.equals(mLoadRssMsgId))
			{
				return;
			}
			// Progress is hidden only for the current response, after the id check.
			setBlockingProgressVisible(false);
			mLoadRssMsgId = "";
			stopSpinningRefresh();
			mEmptyView.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
		}

		@Override
		public void onRequestSuccess(String msgId, RequestGetRssItems request, ArrayList<GameInformerItem> result, int totalPages)
		{
			if (!isAdded())
			{
				return;
			}
			if (!msgId.equals(mLoadRssMsgId))
			{
				return;
			}
			setBlockingProgressVisible(false);
			mLoadRssMsgId = "";
			mList.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
			stopSpinningRefresh();
			if (mAdapter != null)
			{
				mAdapter.setData(result);
				// fade in data
				mList.setAlpha(0f);
				mList.animate().alpha(1f);
			}
		}
	};

	private final PullRefreshImpl.Listener mPullRefreshListener = new PullRefreshImpl.Listener()
	{
		@Override
		public void onRefreshTriggered()
		{
			if (!viewCreated())
			{
				return;
			}
			loadItems(true);
		}
	};

	public class RssAdapter extends RecyclerView.Adapter<RssItemViewHolder>
	{
		private ArrayList<GameInformerItem> mData = new ArrayList<GameInformerItem>();

		public GameInformerItem getItem(int position)
		{
			return mData.get(position);
		}

		@Override
		public int getItemCount()
		{
			return mData.size();
		}

		/**
		 * Replaces the contents with a copy of items; null leaves the adapter empty, which lets
		 * setMenuVisibility trigger a load again.
		 */
		public void setData(List<GameInformerItem> items)
		{
			mData.clear();
			if (items != null)
			{
				mData.addAll(items);
			}
			notifyDataSetChanged();
		}

		@Override
		public void onBindViewHolder(RssItemViewHolder holder, int position)
		{
			holder.bind(getItem(position), position);
		}

		@Override
		public RssItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return RssItemViewHolder.newInstance(parent, getActivity());
		}
	}
}
