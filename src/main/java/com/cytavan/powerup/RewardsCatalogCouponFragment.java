/*
 * Lists reward coupons page by page using RequestedDataListFragment, which calls requestMoreItems
 * and receives results through the notifySuper methods. Nothing loads at creation: the first page
 * is requested when the fragment is first selected. requestMoreItems starts a coupon search
 * through RequestManager and keeps its message id. The search callbacks accept only the reply
 * carrying that id, clear it, and pass the data or the error to the base class, or only hide
 * blocking progress if the view is gone. Each row shows an image, a title and a point cost, and a
 * tap navigates to the reward by its id.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytavan.powerup.utils.ViewUtil;

import java.util.ArrayList;
import java.util.UUID;
import com.cytavan.utilities.utils.LogUtil.Log;

public class RewardsCatalogCouponFragment extends RequestedDataListFragment 
									implements RequestManager.SearchRewardsListener {
	private static final String TAG = "RewardsCatalogCouponFragment";

	public RewardsCatalogCouponFragment() {
	}
	
	@Override
	public void getDataFromResources(Resources resources) {
	}
	
	/**
	 * Message id of the pending coupon search; the empty string means none is pending. A null from
	 * searchRewards is also stored as the empty string.
	 */
	private String mGetRewardsCatalogMsgId = "";
	@SaveInstanceState private boolean mInitialItemsRequested;
	@FromXML(root=true, value=R.layout.fragment_rewardscatalog_coupon) private View mRootView;
	@FromXML(R.id.rewardscatalog_coupon_listview) private ListView mListView;
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		ActionBarManager.instance().clearMenu(menu);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		
	}
	
	@Override
	public void createViewState1(Bundle savedInstanceState) {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		
		super.setRowEnterAnimationType(2);
		mListView.setOnItemClickListener(mOnItemClickListener);
		
		// The list view, the failure and no-results strings and the row layout are handed to the
		// base class before any request is made.
		registerListView(mListView);
		registerStrings(getString(R.string.failed_to_search_rewards), getString(R.string.no_search_reward_results));
		registerListItemLayoutResId(R.layout.view_rewardscatalog_listitem);
		
		// Registered here and removed in onDestroyView, so search replies and insets reach this
		// fragment only while its view exists.
		RequestManager.instance().addSearchRewardsListener(this);
		MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
		return mRootView;
	}
	
	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView");
		
		RequestManager.instance().removeSearchRewardsListener(this);
		// A pending reply can no longer arrive, so a first page that never came is asked for again
		// on the next selection.
		if (mGetRewardsCatalogMsgId.length() != 0) {
			mGetRewardsCatalogMsgId = "";
			if (getCurrentItemCount() == 0) mInitialItemsRequested = false;
		}
		MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
		
		super.onDestroyView();
	}
	
	@Override
	public void onSelected() {
		if (!viewCreated()) return;
		// The first load happens only on the first selection, or again if its reply was lost with
		// the view. The flag is kept in saved state, so this still holds after recreation.
		if (mInitialItemsRequested) return;
		
		mInitialItemsRequested = true;
		dispatchRequestMoreItems();
	}
	
	private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
		@Override
		public void onWindowInsetsAvailable(Rect insets) {
			if (!viewCreated()) return;
			
			mListView.setPadding(mListView.getPaddingLeft(), 
							mListView.getPaddingTop(), 
							mListView.getPaddingRight(),
							insets.bottom);
		}
	};
	
	@Override
	public void onSearchRewardsSuccess(String aMsgId, ArrayList<RewardSearchResult> catalogData, int totalResults) {
		// A reply with any other id is dropped. The id is cleared first, so a repeat of the same
		// reply is ignored too.
		if (!aMsgId.equals(mGetRewardsCatalogMsgId)) return;
		mGetRewardsCatalogMsgId = "";
		
		// With no view, the results are discarded and only the blocking progress is hidden.
		if (!viewCreated()) {
			setBlockingProgressVisible(false);
			return;
		}
		
		notifySuperRequestSucceeded(catalogData, totalResults);
		
	}
	
	@Override
	public void onSearchRewardsError(String aMsgId, RequestManager.RequestError error) {
		if (!aMsgId.equals(mGetRewardsCatalogMsgId)) return;
		mGetRewardsCatalogMsgId = "";
		
		if (!viewCreated()) {
			setBlockingProgressVisible(false);
			return;
		}
		
		// The error is handled here and then reported to the base class, like a success in
		// onSearchRewardsSuccess.
		handleRequestError(error);
		notifySuperRequestFailed(error);
		
	}
	
	@Override
	protected boolean requestInitialItems(int maxItemCount) {
		// Returns false so nothing is requested at creation; onSelected asks for the first page
		// through dispatchRequestMoreItems.
		return false;
	}

	@Override
	protected boolean requestMoreItems(int maxItemCount) {
		// The offset is the number of rows already loaded, so each request continues the list;
		// with 20 rows loaded and maxItemCount 20, the search starts at 20 and asks for up to 20
		// more coupons.
		mGetRewardsCatalogMsgId = RequestManager.instance().searchRewards(
				getCurrentItemCount(), 
				maxItemCount, 
				Reward.Category.COUPON);
		if (mGetRewardsCatalogMsgId == null) {
			mGetRewardsCatalogMsgId = "";
			return false;
		}
		return true;
	}

	@Override
	protected void setupListItemView(int pos, View row, ViewGroup scrollViewRow, Object item) {
		RewardSearchResult catalogItem = (RewardSearchResult)item;
		
		ImageView mainImageView = (ImageView) row.findViewById(R.id.rewardscatalog_listitem_mainimageview);
		TextView titleTextView = (TextView) row.findViewById(R.id.rewardscatalog_listitem_titletextview);
		TextView pointCostTextView = (TextView) row.findViewById(R.id.rewardscatalog_listitem_pointcosttextview);
		TextView subtitleTextView = (TextView) row.findViewById(R.id.rewardscatalog_listitem_subtitletextview);
		
		String imageURL;
		// The small image URL is used unless it is empty, in which case the large one is used.
		if (catalogItem.getSmallImageURL().length() > 0)
			imageURL = catalogItem.getSmallImageURL();
		else
			imageURL = catalogItem.getLargeImageURL();
		String title = catalogItem.getName();
		
		// The view's tag holds the URL it last loaded, so a recycled row bound to the same URL is
		// not loaded again; each new load gets a loader name made unique by a random UUID.
		Object oldImageUrl = mainImageView.getTag();
		if (oldImageUrl == null || !((String)oldImageUrl).equals(imageURL)) {
			mainImageView.setTag(imageURL);
			ImageLoader loader = new ImageLoader(TAG + "." + UUID.randomUUID().toString(), mainImageView);
			loader.start(imageURL);
		}
		
		// A null or empty name shows the unknown product text.
		if (title == null || title.length() == 0)
			titleTextView.setText(R.string.unknown_product);
		else
			titleTextView.setText(title);
		
		// Do not show the subtitle for coupons.
		// Rather, re-arrange the points to be underneath the title.
		subtitleTextView.setVisibility(View.GONE);
		// The layout params are changed in place, placing the point cost under the title.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)pointCostTextView.getLayoutParams(); 
		params.addRule(RelativeLayout.BELOW, R.id.rewardscatalog_listitem_titletextview);
		
		pointCostTextView.setText(catalogItem.getPointsFormatted());
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.i(TAG, "mOnListItemClickListener.onItemClick");
			// The guard key joins the listener name with the tapped row's unique view id.
			if (!App.guardedAction("RewardsCatalogCouponFragment.mOnListItemClickListener" + ":" + ViewUtil.uniqueViewId(view))) return;
			if (!viewCreated()) return;
			
			// The clicked row's item is looked up by list position and opened by its reward id.
			RewardSearchResult catalogItem = (RewardSearchResult)getItemAt(position);
			
			App.navigateToReward(catalogItem.getRewardId());
			
		}
		
		
	};

}
