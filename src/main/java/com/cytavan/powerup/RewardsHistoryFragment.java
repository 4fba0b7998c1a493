/*
 * Shows redemption history as a paged list backed by RequestedDataListFragment. Nothing loads when
 * the view is built: the first page is requested on the first selection. Each later page asks
 * RequestManager for rows starting at the current item count. The returned message ID is kept, so
 * only replies to this fragment's own request are passed on to the base class as success or
 * failure. The RequestManager and window-inset listeners are added in onCreateView and removed in
 * onDestroyView, so they last exactly as long as the view.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytavan.powerup.utils.ViewUtil;

import java.util.ArrayList;
import com.cytavan.utilities.utils.LogUtil.Log;

public class RewardsHistoryFragment extends RequestedDataListFragment implements RequestManager.GetRewardsHistoryListener {

    @FromXML(root = true, value = R.layout.fragment_rewardshistory)
    private View mRootView;

    @FromXML(R.id.rewardshistory_listview)
    private ListView mListView;

    @SaveInstanceState
    private boolean mInitialItemsRequested;



///////////// BEGIN: Lifecycle /////////////////////////
    private static final String TAG = "RewardsHistoryFragment";

    /**
     * Sends nothing; the first page is dispatched from onSelected instead.
     */
    @Override
    protected boolean requestInitialItems(int numItemsToRequest) {
        return false;
    }

    @Override
    public void onSelected() {
        // The flag is set before dispatching, so another selection while the request is out does
        // not send a second one. It is also saved with the instance state, so a restored fragment
        // does not dispatch from here again.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");

        // Called before the list view is configured below, which reads mListView.
        super.onCreateView(inflater, container, savedInstanceState);
        
        
        super.setRowEnterAnimationType(1);

        // listen for clicks on list items:
        mListView.setOnItemClickListener(mOnItemClickListener);

        // Register ListView:
        registerListView(mListView);

        // Register strings for handling request errors:
        registerStrings(getString(R.string.failed_to_get_redemption_history), getString(R.string.you_have_no_redemption_history));

        // Register list-item layout customizer/data-binder:
        registerListItemLayoutResId(R.layout.view_rewardshistory_listitem);

        // instruct RequestManager to notify us with error/success events (see the *GetRewardsHistory* overrides below):
        RequestManager.instance().addGetRewardsHistoryListener(this);


        // listen for window insets available event:
        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        return mRootView;
    }
    
    ///////////// BEGIN: Lifecycle /////////////////////////
    @Override
    public void onDestroyView() {

        Log.i(TAG, "onDestroyView");

        // remove the rewards-history listener:
        RequestManager.instance().removeGetRewardsHistoryListener(this);

        // remove window insets listener:
        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        // Runs after both listeners are removed, so replies and inset callbacks stop before the
        // base class tears the view down.
        super.onDestroyView();

    }
    ///////////// END: Lifecycle /////////////////////////

    
    ///////////// BEGIN: Edge-to-edge code /////////////////////////
    private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {

        @Override
        public void onWindowInsetsAvailable(Rect windowInsets) {

            // Inset events can arrive when no view exists. Only the bottom padding changes, set to
            // the inset's bottom edge, while the other three sides keep their current values.
            if (viewCreated()) {
                // adjust the listview bottom padding to account for the window inset:
                mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), windowInsets.bottom);
            }

        }
        
    };
    ///////////// END: Edge-to-edge code /////////////////////////

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        
        // The guardedAction result is ignored and nothing follows it, so a tap only logs and goes
        // through that call.
        public void onItemClick(AdapterView< ?> parent, View view, int position, long id) {

            Log.i(TAG, "mOnListItemClickListener.onItemClick");

            // history items have no click action:
            App.guardedAction(TAG + ".mOnListItemClickListener:" + ViewUtil.uniqueViewId(view));
        }
        
    };
    ///////////// END: Lifecycle /////////////////////////


///////////// BEGIN: GetRewardsHistory *JSONMessageListener callbacks /////////////////////////
    private String mGetRewardsHistoryMsgId = "";


    /**
     * The stored ID is cleared before the base class is notified. A repeat of the same reply is
     * then ignored, and any new request made during the notification keeps its own ID.
     */
    public void onGetRewardsHistorySuccess(String msgId, ArrayList<RewardsEvent> rewardsEvents, int numItemsAvailable) {
        // make sure this is our message, if not ignore:
        if (msgId.equals(mGetRewardsHistoryMsgId)) {

        	  mGetRewardsHistoryMsgId = "";
            
            notifySuperRequestSucceeded(rewardsEvents, numItemsAvailable);

        }
    }
    
    /**
     * The ID is cleared first, as in the success path, and handleRequestError runs before the base
     * class is told of the failure.
     */
    public void onGetRewardsHistoryError(String msgId, RequestManager.RequestError error) {
        // make sure this is our response, if not ignore:
        if (msgId.equals(mGetRewardsHistoryMsgId)) {
            
        	  mGetRewardsHistoryMsgId = "";

            // handle the error:
            handleRequestError(error);

            // fail the request:
            notifySuperRequestFailed(error);
        }
    }
///////////// END: GetRewardsHistory *JSONMessageListener callbacks /////////////////////////
    
    
///////////// BEGIN: List data-binding /////////////////////////
    protected boolean requestMoreItems(int numItemsToRequest) {
        
    	// The offset is the number of items already shown. With 20 rows loaded and 20 requested,
    	// this asks for 20 more starting at offset 20.
    	mGetRewardsHistoryMsgId = RequestManager.instance().getRewardsHistory(getCurrentItemCount(), numItemsToRequest);

        if (mGetRewardsHistoryMsgId != null) {
            return true;
        }
        else {
            // A null ID means nothing was sent. The field goes back to the empty value the
            // callbacks compare against, and false reports that no request is out.
            mGetRewardsHistoryMsgId = "";
            return false;
        }

    }
    
    protected void setupListItemView(int listItemPosition, View listItemView, ViewGroup listView, Object listItemData) {

        RewardsEvent item = (RewardsEvent) listItemData;
        TextView titleTextView = ((TextView) listItemView.findViewById(R.id.rewardhistory_listitem_activitytypeview));
        TextView dateTextView = ((TextView) listItemView.findViewById(R.id.rewardhistory_listitem_dateview));
        TextView pointTextView = ((TextView) listItemView.findViewById(R.id.rewardhistory_listitem_pointsview));

        titleTextView.setText(item.getTitle());
        dateTextView.setText(item.getOrderDateFormatted());
        	
		// Points come from RewardsEvent already negated and formatted, followed by a space and the
		// lower-case points label.
		pointTextView.setText(item.getTotalPointsFormatted() + " " + getString(R.string.points_lower) ); 

    }
    ///////////// END: List data-binding /////////////////////////
}
