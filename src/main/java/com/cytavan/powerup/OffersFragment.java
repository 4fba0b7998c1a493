/*
 * Lists the user's active offers through RequestedDataListFragment, which asks for pages via
 * requestInitialItems and requestMoreItems. Each request goes through RequestManager, and the
 * message ID it returns is kept so that only callbacks for the outstanding request reach the base
 * class as success or failure. Rows show the offer title and expiry, and tapping a row opens
 * OfferDetailFragment for that offer. Listeners for offers and window insets are registered in
 * onCreateView and removed in onDestroyView.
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

import com.cytavan.powerup.analytics.AnalyticsEventActiveOffersList;
import com.cytavan.powerup.utils.ViewUtil;

import java.util.ArrayList;
import com.cytavan.utilities.utils.LogUtil.Log;

public class OffersFragment extends RequestedDataListFragment implements RequestManager.GetOffersListener
{
  /** The Constant TAG. */
  private static final String TAG = "OffersFragment";
  /**
   * ID of the request in flight, or empty when none; it becomes null when RequestManager does not
   * start a request, which then matches no callback.
   */
  private String mGetOffersMsgId = "";
  /** The root view. */
  @FromXML(root = true, value = R.layout.fragment_offers)
  private View mRootView;
  @FromXML(R.id.offers_listview)
  private ListView mListView;
  @Override public void getDataFromResources(Resources res)
  {}
  
  @Override
  public void onGetOffersSuccess(String msgId, ArrayList<Offer> offers, int totalResults)
  {
    // The listener also hears other requests, so results with a different ID are ignored; clearing
    // the ID afterwards makes a repeated callback for the same request a no-op.
    if (msgId.equals(mGetOffersMsgId))
    {
      mGetOffersMsgId = "";
      notifySuperRequestSucceeded(offers, totalResults);
    }
  }
  @Override
  public void onGetOffersError(String msgId, RequestManager.RequestError error)
  {
    if (msgId.equals(mGetOffersMsgId))
    {
      mGetOffersMsgId = "";
      handleRequestError(error);
      notifySuperRequestFailed(error);
    }
  }
  @Override protected boolean requestMoreItems(int numItems)
  {
    // The next page starts after the items already held: with 20 loaded and numItems 10, this asks
    // for ten offers from offset 20. A null ID means no request started, reported to the base
    // class as false.
    mGetOffersMsgId = RequestManager.instance().getOffers(getCurrentItemCount(), numItems);
    return (mGetOffersMsgId != null);
  }
  @Override protected boolean requestInitialItems(int numItems)
  {
    // Starts at offset 0, unlike requestMoreItems.
    mGetOffersMsgId = RequestManager.instance().getOffers(0, numItems);
    return (mGetOffersMsgId != null);
  }
  @Override protected void setupListItemView(int pos, View row, ViewGroup parent, Object rowItem)
  {
    Offer offer = (Offer) rowItem;
    TextView titleTextView = (TextView) row.findViewById(R.id.offers_listitem_titletextview);
    TextView expiresTextView = (TextView) row.findViewById(R.id.offers_listitem_expirestextview);
    titleTextView.setText(offer.getTitle());
    // Expects an end date; the label is the offer_expires string, a space, then the formatted
    // date.
    expiresTextView.setText(getString(R.string.offer_expires) + " " + offer.getEndDateFormatted());
  }
  @Override
  public void createViewState1(Bundle savedInstanceState)
  {
    ActionBarManager.instance().beginConfiguration().withoutTabs().withUpNavigation(R.string.active_offers).withSolidBackground().withPaddedView(mRootView).commit();
  }
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log.i(TAG, "onCreateView");
    super.onCreateView(inflater, container, savedInstanceState);
    super.setRowEnterAnimationType(1);
    // **************************************************
    // ***   SEND VIEW METRICS   ***
    // **************************************************
    new AnalyticsEventActiveOffersList(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress()).send();
    // **************************************************
    mListView.setOnItemClickListener(mOnItemClickListener);
    // The list view, the failure and empty-list texts, and the row layout are handed to the base
    // class.
    registerListView(mListView);
    registerStrings(getString(R.string.failed_to_get_offers), getString(R.string.you_have_no_offers));
    registerListItemLayoutResId(R.layout.view_offers_listitem);
    // Registering here and removing in onDestroyView limits offer callbacks to the time the view
    // exists.
    RequestManager.instance().addGetOffersListener(this);
    MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
    return mRootView;
  }
  @Override public void onDestroyView()
  {
    Log.i(TAG, "onDestroyView");
    super.onDestroyView();
    RequestManager.instance().removeGetOffersListener(this);
    MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
  }
  private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener()
  {
    @Override public void onWindowInsetsAvailable(Rect insets)
    {
      if (viewCreated())
      {
        // Only the bottom padding follows the inset; the other sides keep their padding.
        mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), insets.bottom);
      }
    }
  };
  private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
  {
    @Override public void onItemClick(AdapterView<?> parentView, View selectedView, int position, long id)
    {
      Log.i(TAG, "mOnListItemClickListener.onItemClick");
      // The key joins this listener's name with the tapped row's view ID, and the click proceeds
      // only when App.guardedAction returns true.
      if (App.guardedAction("OffersFragment.mOnListItemClickListener:" + ViewUtil.uniqueViewId(selectedView)))
      {
        if (viewCreated())
        {
          // A null item opens nothing.
          Offer offer = (Offer) getItemAt(position);
          if (offer != null)
          {
            OfferDetailFragment odf = OfferDetailFragment.newInstance(offer);
            if (odf != null)
            {
              App.navigateToFragment(odf, true);
            }
          }
        }
      }
    }
  };
}
