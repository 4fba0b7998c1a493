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
 * Lists merchandise rewards from the rewards search, one page at a time. The first page is fetched
 * when the fragment is selected, not when its view is created.
 */
public class RewardsCatalogMerchFragment extends RequestedDataListFragment implements RequestManager.SearchRewardsListener {

    @FromXML(root = true, value = R.layout.fragment_rewardscatalog_merch)
    private View mRootView;

    @FromXML(R.id.rewardscatalog_merch_listview)
    private ListView mListView;

    @SaveInstanceState
    private boolean mInitialItemsRequested;



///////////// BEGIN: Lifecycle /////////////////////////
    private static final String TAG = "RewardsCatalogMerchFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    protected boolean requestInitialItems(int numItemsToRequest) {
        // Declining the initial request leaves the first fetch to onSelected.
        return false;
    }

    @Override
    public void onSelected() {
        // The flag is saved with the instance state and set before dispatching. Later selections,
        // including after a restore, never dispatch from here again, even if that first request
        // fails, unless its reply was lost with the view.
        if (viewCreated() && !mInitialItemsRequested) {
            mInitialItemsRequested = true;
            dispatchRequestMoreItems();
        }
    }

    @Override
    public void createViewState1(Bundle state) {
    }

    @Override
    public void getDataFromResources(Resources res) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // clear the menu items:
        ActionBarManager.instance().clearMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");

        // mRootView and mListView are never assigned in this class, and are first used only after
        // this call.
        super.onCreateView(inflater, container, savedInstanceState);


        super.setRowEnterAnimationType(2);

        // listen for clicks on list items:
        mListView.setOnItemClickListener(mOnItemClickListener);

        // Register ListView:
        registerListView(mListView);

        // Register strings for handling request errors:
        registerStrings(getString(R.string.failed_to_search_rewards), getString(R.string.no_search_reward_results));

        // Register list-item layout customizer/data-binder:
        registerListItemLayoutResId(R.layout.view_rewardscatalog_listitem);

        // instruct RequestManager to notify us with error/success events (see the *SearchRewards* overrides below):
        RequestManager.instance().addSearchRewardsListener(this);

        // listen for window insets available event:
        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        return mRootView;
    }

    ///////////// BEGIN: Lifecycle /////////////////////////
    @Override
    public void onDestroyView() {

        // Both listeners added in onCreateView are removed here, before super.onDestroyView, so
        // each registration is paired with one view.
        Log.i(TAG, "onDestroyView");

        // remove the search-rewards listener:
        RequestManager.instance().removeSearchRewardsListener(this);
        // A pending reply can no longer arrive, so a first page that never came is asked for again
        // on the next selection.
        if (mGetRewardsCatalogMsgId.length() != 0) {
            mGetRewardsCatalogMsgId = "";
            if (getCurrentItemCount() == 0) mInitialItemsRequested = false;
        }

        // remove window insets listener:
        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        super.onDestroyView();

    }
    ///////////// END: Lifecycle /////////////////////////

    
    ///////////// BEGIN: Edge-to-edge code /////////////////////////
    private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {

        @Override
        public void onWindowInsetsAvailable(Rect windowInsets) {

            // Insets can arrive while no view exists. Only the bottom padding is replaced; left,
            // top and right keep their laid-out values.
            if (viewCreated()) {
                // adjust the listview bottom padding to account for the window inset:
                mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), windowInsets.bottom);
            }

        }
        
    };
    ///////////// END: Edge-to-edge code /////////////////////////

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        
        public void onItemClick(AdapterView< ?> parent, View view, int position, long id) {

            Log.i(TAG, "mOnListItemClickListener.onItemClick");

            // The click is handled only when guardedAction returns true. Its key combines TAG with
            // the clicked view's id.
            if (App.guardedAction(TAG + ".mOnListItemClickListener:" + ViewUtil.uniqueViewId(view))) {

                // ignore click callbacks that slipped through that can't be handled due to an invalid state:
                if (!viewCreated()) {
                    return;
                }

                // navigate to reward details:
                RewardSearchResult item = (RewardSearchResult) getItemAt(position);
                // The cast holds as long as the list is filled only from onSearchRewardsSuccess.
                App.navigateToReward(item.getRewardId());
            }
        }
        
    };
///////////// END: Lifecycle /////////////////////////


///////////// BEGIN: GetRewardsCatalog *JSONMessageListener callbacks /////////////////////////
    private String mGetRewardsCatalogMsgId = "";


    /**
     * The sweeps fragment registers for the same callbacks. Each fragment therefore keeps only
     * responses whose id matches its own outstanding request.
     */
    public void onSearchRewardsSuccess(String msgId, ArrayList<RewardSearchResult> catalogReward, int numItemsAvailable) {
        
        // make sure this is our message, if not ignore:
        if (msgId.equals(mGetRewardsCatalogMsgId)) {
            
            // Clearing the id makes a repeated or late response with the same id be ignored.
            mGetRewardsCatalogMsgId = "";

            // hide any blocking progress dailog shown:
            if (!viewCreated()) {
                // With no view, the page is dropped and only the blocking progress is hidden.
                setBlockingProgressVisible(false);
            }
            else {
                notifySuperRequestSucceeded(catalogReward, numItemsAvailable);
            }
            
        }
    }
    
    /**
     * Id matching and clearing work as in the success callback. The error is reported only while
     * the view exists.
     */
    public void onSearchRewardsError(String msgId, RequestManager.RequestError error) {
        // make sure this is our response, if not ignore:
        if (msgId.equals(mGetRewardsCatalogMsgId)) {
            
            mGetRewardsCatalogMsgId = "";
            
            // hide any blocking progress dailog shown:
            if (!viewCreated()) {
                setBlockingProgressVisible(false);
            }
            else {

                // handle the error:
                handleRequestError(error);
                
                // fail the request:
                notifySuperRequestFailed(error);
            }
            
        }
    }
///////////// END: GetRewardsCatalog *JSONMessageListener callbacks /////////////////////////
    
    
///////////// BEGIN: List data-binding /////////////////////////
    protected boolean requestMoreItems(int numItemsToRequest) {
        
        // let RequestManager know we want more GetRewardsCatalog data:
        mGetRewardsCatalogMsgId = RequestManager.instance().searchRewards(getCurrentItemCount(), numItemsToRequest, Reward.Category.MERCH);

        // searchRewards gets the number of items already loaded as the offset. With 20 loaded and
        // numItemsToRequest 10, the next page starts at 20. A null id means nothing was requested,
        // and the field is reset to "" so it never holds null.
        if (mGetRewardsCatalogMsgId != null) {
            return true;
        }
        else {
            mGetRewardsCatalogMsgId = "";
            return false;
        }

    }
    
    /**
     * Binds one row. The row view may still show another item, so every field is set on each call.
     */
    protected void setupListItemView(int listItemPosition, View listItemView, ViewGroup listView, Object listItemData) {
        
        RewardSearchResult item = (RewardSearchResult) listItemData;
        String imageURL, title;
        ImageView mainImageView = ((ImageView) listItemView.findViewById(R.id.rewardscatalog_listitem_mainimageview));
        TextView titleTextView = ((TextView) listItemView.findViewById(R.id.rewardscatalog_listitem_titletextview));
        TextView pointCostTextView = ((TextView) listItemView.findViewById(R.id.rewardscatalog_listitem_pointcosttextview));
        TextView subtitleTextView = ((TextView) listItemView.findViewById(R.id.rewardscatalog_listitem_subtitletextview));

        
        
        // pick which image URL should be in the list-item image view. "Small" is preferable, but if there isn't one, use "Large":
        if (item.getSmallImageURL().length() > 0) {
        	imageURL = item.getSmallImageURL();
        }
        else {
        	imageURL = item.getLargeImageURL();
        }

        
        title = item.getName();
        

        
        // if the image in the view is not what we want to put in it, start an ImageLoader:
        Object mainImageViewTag = mainImageView.getTag();
        // The tag holds the URL last loaded into this image view. A reused row with the same URL
        // keeps its image. Otherwise the tag is updated first and a loader with a unique name is
        // started.
        if ((mainImageViewTag == null) || (!((String) mainImageViewTag).equals(imageURL))) {
            mainImageView.setTag(imageURL);
            new ImageLoader(TAG + "." + UUID.randomUUID().toString(), mainImageView).start(imageURL);
        }
        

        
        // set title text:
        if ((title == null) || (title.length() == 0)) {
            // A null or empty name shows the unknown_product string instead.
            title = getString(R.string.unknown_product);
            titleTextView.setText(title);
        }
        else {
            titleTextView.setText(title);
        }
      
        
        // make the subtitle GONE
        subtitleTextView.setVisibility(View.GONE);
        
        // align the point cost below the title
        RelativeLayout.LayoutParams pointCostLayoutParam = (RelativeLayout.LayoutParams) pointCostTextView.getLayoutParams();
        // With the subtitle gone, the point cost sits below the title. The rule is set again on
        // every bind.
        pointCostLayoutParam.addRule(RelativeLayout.BELOW, R.id.rewardscatalog_listitem_titletextview);
        
        
        // set the product point cost:
        pointCostTextView.setText(item.getPointsFormatted());
		
    }
///////////// END: List data-binding /////////////////////////
        
}
