/*
 * Lists the user's digital products page by page on top of RequestedDataListFragment and opens a
 * detail screen for a tapped row. requestInitialItems and requestMoreItems ask RequestManager for
 * a page starting at offset 0 or at the current item count and store the returned message id. The
 * success and error callbacks act only on a response whose id matches; they clear the id, hide the
 * blocking progress and pass the result to the base class. The fragment registers itself as the
 * products listener and registers an insets listener in onCreateView, and removes both in
 * onDestroyView.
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

import com.cytavan.powerup.analytics.AnalyticsEventDigitalLockerList;
import com.cytavan.powerup.utils.ViewUtil;

import java.util.ArrayList;
import com.cytavan.utilities.utils.LogUtil.Log;

public class DigitalLockerFragment extends RequestedDataListFragment implements RequestManager.GetDigitalProductsListener
{
    private static final String TAG = "DigitalLockerFragment";

    private View mRootView;
    private ListView mListView;

    /**
     * Message id of the outstanding products request, or empty when none is pending; the callbacks
     * compare against it so responses to other requests are ignored.
     */
    private String mGetDigitalProductsMsgId = "";

    @Override
    public void getDataFromResources(Resources res)
    {

    }

    @Override
    public void onGetDigitalProductsSuccess(String msgId, ArrayList<DigitalProduct> digitalProducts,
                                            int totalResults)
    {
        if (msgId.equals(mGetDigitalProductsMsgId))
        {
            // Cleared first so a repeated response carrying the same id is not handled twice.
            mGetDigitalProductsMsgId = "";
            setBlockingProgressVisible(false);

            // Progress is hidden even without a view, but results go to the base class only while
            // the view exists.
            if (viewCreated())
            {
                notifySuperRequestSucceeded(digitalProducts, totalResults);
            }
        }
    }

    @Override
    public void onGetDigitalProductsError(String msgId, RequestManager.RequestError error)
    {
        if (msgId.equals(mGetDigitalProductsMsgId))
        {
            mGetDigitalProductsMsgId = "";
            setBlockingProgressVisible(false);

            if (viewCreated())
            {
                // The error is handled and the base class notified only while the view exists.
                handleRequestError(error);
                notifySuperRequestFailed(error);
            }
        }
    }

    /**
     * Pages continue from the current count: with 20 items shown and 10 per request, this asks for
     * offset 20 and a count of 10.
     */
    @Override
    protected boolean requestMoreItems(int itemsPerRequest)
    {
        // A null id means no request was issued; the id is reset to empty and false tells the base
        // class nothing is pending.
        if ((mGetDigitalProductsMsgId = RequestManager.instance().getDigitalProducts(getCurrentItemCount(), itemsPerRequest)) != null)
            return true;
        else
            mGetDigitalProductsMsgId = "";
        return false;
    }

    @Override
    protected boolean requestInitialItems(int itemsPerRequest)
    {
        // Same as requestMoreItems but always from offset 0.
        if ((mGetDigitalProductsMsgId = RequestManager.instance().getDigitalProducts(0, itemsPerRequest)) != null)
            return true;
        else
            mGetDigitalProductsMsgId = "";
        return false;
    }

    @Override
    protected void setupListItemView(int pos, View row, ViewGroup parent,
                                     Object item)
    {
        final DigitalProduct digProd = (DigitalProduct) item;

        TextView titleTextView = (TextView) row.findViewById(R.id.digitallocker_listitem_titletextview);
        TextView dateTextView = (TextView) row.findViewById(R.id.digitallocker_listitem_datetextview);

        titleTextView.setText(digProd.getTitle());
        // The row shows the localized "purchased" label, a space, then the formatted acquisition
        // date.
        dateTextView.setText(getString(R.string.purchased) + " " +
                digProd.getAcquisitionDateFormatted());
    }

    @Override
    public void createViewState1(Bundle savedInstanceState)
    {
        ActionBarManager.instance().beginConfiguration()
                .withoutTabs()
                .withUpNavigation(R.string.digital_locker)
                .withSolidBackground()
                .withPaddedView(mRootView)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        super.setRowEnterAnimationType(1);

        new AnalyticsEventDigitalLockerList(App.getUser_2().getCardNumber(),
                                               App.getUser_2().getEmailAddress()).send();

        mRootView = inflater.inflate(R.layout.fragment_digitallocker, container, false);

        mListView = (ListView) mRootView.findViewById(R.id.digitallocker_listview);
        mListView.setOnItemClickListener(mOnItemClickListener);
        registerListView(mListView);

        // Gives the base class its message for a failed load and its message for an empty list.
        registerStrings(getString(R.string.failed_to_get_digital_products), getString(R.string.you_have_no_digital_products));

        registerListItemLayoutResId(R.layout.view_digitallocker_listitem);

        // Paired with the removal in onDestroyView; otherwise the manager would keep calling a
        // fragment with no view.
        RequestManager.instance().addGetDigitalProductsListener(this);

        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
        return mRootView;
    }

    @Override
    public void onDestroyView()
    {
        Log.i(TAG, "onDestroyView");
        RequestManager.instance().removeGetDigitalProductsListener(this);
        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
        super.onDestroyView();
    }

    /**
     * Pads the list itself, not the root, so its last rows can scroll clear of the bottom inset.
     */
    private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener()
    {
        @Override
        public void onWindowInsetsAvailable(Rect insets)
        {
            if (viewCreated())
            {
                mListView.setPadding(mListView.getPaddingLeft(),
                                     mListView.getPaddingTop(),
                                     mListView.getPaddingRight(),
                                     insets.bottom);
            }
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Log.i(TAG, "mOnListItemClickListener.onItemClick");

            // Navigation proceeds only when App.guardedAction allows this key, which includes the
            // tapped row's unique view id.
            if (App.guardedAction("DigitalLockerFragment.mOnListItemClickListener:" + ViewUtil.uniqueViewId(view)))
            {
                if (viewCreated())
                {
                    // getItemAt can return null, which is checked before building the detail
                    // fragment.
                    DigitalProduct digProd = (DigitalProduct) getItemAt(position);

                    if (digProd != null)
                    {
                        DigitalLockerDetailFragment dldf = DigitalLockerDetailFragment.newInstance(digProd);

                        if (dldf != null)
                            App.navigateToFragment(dldf, true);
                    }
                }
            }
        }
    };
}
