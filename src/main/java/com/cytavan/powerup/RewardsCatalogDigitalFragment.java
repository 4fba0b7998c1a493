/*
 * Lists the digital-category rewards as a paged list. onCreateView registers the list view, the
 * failure and no-results strings and the row layout with the RequestedDataListFragment base, and
 * subscribes to RequestManager search replies until onDestroyView. Pages are fetched only through
 * requestMoreItems, the first one from onSelected. The returned message id is kept so that only
 * the reply to this fragment's own request is passed to the base as success or failure. Each row
 * shows an image, a title and the formatted point cost, and tapping a row opens that reward.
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

/**
 * {@link BaseFragment} that lists the digital rewards of the rewards catalog.
 */
public class RewardsCatalogDigitalFragment extends RequestedDataListFragment implements RequestManager.SearchRewardsListener {
	@SuppressWarnings("unused")
	private static final String TAG = "RewardsCatalogDigitalFragment";
	
	@FromXML(value=R.layout.fragment_rewardscatalog_digital, root=true)
	private View mRootView;
	@FromXML(R.id.rewardscatalog_digital_listview)
	private ListView mListView;
	/**
	 * Set on the first onSelected so the first page is asked for once; onDestroyView clears it
	 * only when a request was still pending and no items had loaded.
	 */
	@SaveInstanceState
	private boolean mInitialItemsRequested;
	
	/**
	 * Id of the outstanding search request, or empty when none is pending; both reply handlers
	 * drop replies with any other id and clear this after a match.
	 */
	private String mGetRewardsCatalogMsgId = "";
	
	@Override
	public void getDataFromResources(Resources res) {}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		ActionBarManager abManager = ActionBarManager.instance();
		abManager.clearMenu(menu);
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
		
		registerListView(mListView);
		registerStrings(getString(R.string.failed_to_search_rewards), getString(R.string.no_search_reward_results));
		registerListItemLayoutResId(R.layout.view_rewardscatalog_listitem);
		// The listener is removed again in onDestroyView, so search replies only reach this
		// fragment while its view exists.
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
	
	private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
		@Override
		public void onWindowInsetsAvailable(Rect insets) {
			// Insets may arrive after the view is gone, so the padding is only changed while it
			// exists; only the bottom padding takes the inset, which lets the last rows scroll
			// clear of it.
			if (viewCreated()) {
				mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(),
						insets.bottom);
			}
		}
	};

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener () {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.i(TAG, "mOnListItemClickListener.onItemClick");
			// Acts only when App.guardedAction accepts a key built from this row view's id and the
			// view still exists.
			if (App.guardedAction("RewardsCatalogDigitalFragment.mOnListItemClickListener:" + ViewUtil.uniqueViewId(view))
					&& viewCreated()) {
				final RewardSearchResult searchItem = (RewardSearchResult) getItemAt(position);
				App.navigateToReward(searchItem.getRewardId());
			}
		}
	};

	@Override
	public void onSearchRewardsSuccess(String msgId, ArrayList<RewardSearchResult> items, int count) {
		if (msgId.equals(mGetRewardsCatalogMsgId)) {
			mGetRewardsCatalogMsgId = "";
			// A matching reply that comes after the view is gone only hides the blocking progress;
			// its items are not handed to the base.
			if (!viewCreated()) {
				setBlockingProgressVisible(false);
				return;
			}
			notifySuperRequestSucceeded(items, count);
		}
	}

	@Override
	public void onSearchRewardsError(String msgId, RequestManager.RequestError error) {
		if (msgId.equals(mGetRewardsCatalogMsgId)) {
			mGetRewardsCatalogMsgId = "";
			if (!viewCreated()) {
				setBlockingProgressVisible(false);
				return;
			}
			// The error is handled here first and then reported to the base, in that order.
			handleRequestError(error);
			notifySuperRequestFailed(error);
		}
	}

	@Override
	protected boolean requestMoreItems(int itemsPerRequest) {
		boolean requested = false;
		// Passes the current item count, the page size and the DIGITAL category. A null id means
		// nothing was sent, and the field is reset to empty so it is never null, which the
		// length() check in onDestroyView relies on.
		if ((mGetRewardsCatalogMsgId = RequestManager.instance().searchRewards(getCurrentItemCount(), itemsPerRequest, Reward.Category.DIGITAL)) != null) {
			requested = true;
		} else {
			mGetRewardsCatalogMsgId = "";
		}
		return requested;
	}

	@Override
	protected boolean requestInitialItems(int itemsPerRequest) {
		// No initial request is made here; the first page is requested from onSelected through
		// dispatchRequestMoreItems.
		return false;
	}

	@Override
	protected void setupListItemView(int pos, View row, ViewGroup parent, Object item) {
		// Cache views
		final RewardSearchResult searchItem = (RewardSearchResult) item;
		final ImageView mainImageView = (ImageView) row.findViewById(R.id.rewardscatalog_listitem_mainimageview);
		final TextView titleTextView = (TextView) row.findViewById(R.id.rewardscatalog_listitem_titletextview);
		final TextView pointCostTextView = (TextView) row.findViewById(R.id.rewardscatalog_listitem_pointcosttextview);
		final TextView subtitleTextView = (TextView) row.findViewById(R.id.rewardscatalog_listitem_subtitletextview);
		String imageURL;
		// The small image is preferred, and the large one is used when the small URL is empty.
		if (searchItem.getSmallImageURL().length() > 0) {
			imageURL = searchItem.getSmallImageURL();
		} else {
			imageURL = searchItem.getLargeImageURL();
		}
		final String title = searchItem.getName();
		// only reload the image when the row shows a different URL
		final Object mainImageViewTag = mainImageView.getTag();
		// The tag holds the URL last loaded into this possibly recycled row. Each new load gets a
		// unique name made from TAG and a random UUID.
		if (mainImageViewTag == null || !(((String) mainImageViewTag).equals(imageURL))) {
			mainImageView.setTag(imageURL);
			new ImageLoader(TAG + '.' + UUID.randomUUID().toString(), mainImageView).start(imageURL);
		}
		// A null or empty name shows the unknown_product string instead.
		if (title != null && title.length() != 0) {
			titleTextView.setText(title);
		} else {
			titleTextView.setText(R.string.unknown_product);
		}
		// The subtitle is always hidden, so the point cost is placed directly below the title.
		subtitleTextView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pointCostTextView.getLayoutParams();
		lp.addRule(RelativeLayout.BELOW, R.id.rewardscatalog_listitem_titletextview);
		pointCostTextView.setText(searchItem.getPointsFormatted());
	}

	@Override
	public void onSelected() {
		// The flag is saved with instance state, so the first page is requested once per fragment,
		// on first selection, and again only if its reply was lost with the view.
		if (viewCreated() && !mInitialItemsRequested) {
			mInitialItemsRequested = true;
			dispatchRequestMoreItems();
		}
	}
}
