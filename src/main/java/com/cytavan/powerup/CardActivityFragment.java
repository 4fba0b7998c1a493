/*
 * Shows a paged list of card activity events fetched through RequestManager and fills one row per
 * event. onCreateView registers the list view, the failure and empty strings and the row layout
 * with the base list fragment, and subscribes to RequestManager replies and window-inset updates;
 * onDestroyView undoes both subscriptions. Loading starts on the first onSelected call after the
 * view exists, since requestInitialItems always returns false. Each request's message id is
 * stored, and only a reply carrying that id reaches the base class, after which the id is cleared.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import com.cytavan.utilities.utils.LogUtil.Log;

public class CardActivityFragment extends RequestedDataListFragment implements RequestManager.GetCardActivityListener
{
    private static final String   TAG                       = "CardActivityFragment";
    @FromXML(root = true, value = R.layout.fragment_cardactivity) private View         mRootView;
    @FromXML(R.id.cardactivity_listview)                        private ListView     mListView;
    /**
     * Id of the outstanding card activity request, or empty when none is pending; replies whose
     * msgId differs are ignored so unrelated or stale results never reach the list.
     */
    private String                mGetCardActivityMsgId     = "";
    /**
     * Set once the first load has been dispatched so that selecting the fragment again does not
     * request the first page twice; saved with the instance state.
     */
    @SaveInstanceState            private boolean               mInitialItemsRequested;

    @Override 
    public void getDataFromResources(Resources res) {
    }

    //---Extra--------------------------------------------------------------------------------------

    /* Pad the bottom of the list by the window insets once they are known */
    private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
        @Override public void onWindowInsetsAvailable(Rect windowInsets) {
            // Insets may be reported while no view exists; only the bottom padding is replaced,
            // the other three sides keep their current values.
            if (viewCreated()) {
                mListView.setPadding(
                        mListView.getPaddingLeft(), mListView.getPaddingTop(),
                        mListView.getPaddingRight(), windowInsets.bottom);
            }
        }
    };

    //---RequestManager callbacks-------------------------------------------------------------------

    @Override public void onGetCardActivitySuccess(String msgId, ArrayList<CardActivityEvent> event, int totalNumResults) {
        if (msgId.equals(mGetCardActivityMsgId)) {
            // Cleared before notifying, so a second reply with the same id is dropped.
            mGetCardActivityMsgId = "";
            notifySuperRequestSucceeded(event, totalNumResults);
        }
    }
    @Override public void onGetCardActivityError(String msgId, RequestManager.RequestError error) {
        if (msgId.equals(mGetCardActivityMsgId)) {
            mGetCardActivityMsgId = "";
            // The error is handled here first, then the base list is told the request failed so it
            // can show its failure state.
            handleRequestError(error);
            notifySuperRequestFailed(error);
        }
    }

    //---RequestedDataListFragment overrides--------------------------------------------------------

    @Override 
    protected boolean requestMoreItems(int numNewItems) {
        // Passes the number of items already loaded as the starting point plus the count wanted,
        // e.g. 20 loaded and 10 wanted asks for the next 10 after the first 20.
        mGetCardActivityMsgId = RequestManager.instance().getCardActivity(getCurrentItemCount(), numNewItems);
        // A null id means no request went out; resetting to empty keeps the no-request-pending
        // value, and returning false tells the base class nothing is coming.
        if (mGetCardActivityMsgId == null) {
            mGetCardActivityMsgId = "";
            return false;
        }
        return true;
    }

    @Override 
    protected boolean requestInitialItems(int numInitialItems) { return false; }

    @Override 
    protected void setupListItemView(int i, View view, ViewGroup parent, Object itemObject) {
        // Items come from onGetCardActivitySuccess, so every item object here is a
        // CardActivityEvent.
        CardActivityEvent cardActivityEvent = (CardActivityEvent) itemObject;

        TextView dateView = (TextView)view.findViewById(R.id.cardactivity_listitem_dateview);
        TextView activityTypeView = (TextView)view.findViewById(R.id.cardactivity_listitem_activitytypeview);
        TextView pointsView = (TextView)view.findViewById(R.id.cardactivity_listitem_pointsview);

        dateView.setText(cardActivityEvent.getEventDateFormatted());
        activityTypeView.setText(cardActivityEvent.getTitle());
        // Shows the formatted base points followed by the localized lower-case word for points.
        pointsView.setText(cardActivityEvent.getBasePointsFormatted() + " " + getString(R.string.points_lower));
    }

    //---Fragment callbacks-------------------------------------------------------------------------

    /* Requests the first items the first time this fragment is selected. */
    @Override public void onSelected() {
        // If the view is not created yet the flag stays false, so a later selection can still
        // start the first load.
        if (viewCreated() && !mInitialItemsRequested) {
            mInitialItemsRequested = true;
            dispatchRequestMoreItems();
        }
    }

    @Override public void createViewState1(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        // Setup RequestedDataListFragment
        super.setRowEnterAnimationType(1);
        // These registrations must follow super.onCreateView because they use the list view and
        // string resources of this fragment.
        super.registerListView(mListView);
        super.registerStrings(getString(R.string.failed_to_get_card_activity), getString(R.string.you_have_no_card_activity));
        super.registerListItemLayoutResId(R.layout.view_cardactivity_listitem);

        // Start listening for certain RequestManager messages
        RequestManager.instance().addGetCardActivityListener(this);

        // Monitor window insets so we can add appropriate padding
        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");

        // Pairs with the registrations in onCreateView, so each created view adds exactly one
        // listener of each kind.
        RequestManager.instance().removeGetCardActivityListener(this);
        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        super.onDestroyView();
    }
}
