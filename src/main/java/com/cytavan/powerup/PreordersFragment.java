/*
 * Shows the user's preorders in a paged list. It asks RequestManager for pages and accepts only
 * the reply whose message id matches its outstanding request, then hands the results to the
 * RequestedDataListFragment base. Each row shows title, platforms, release date, box art loaded in
 * the background, and a status area that setPreorderDetail fills from the time left until release.
 * A Handler kept on each row reruns that update every 250 ms while the state calls for a live
 * countdown. The listeners for preorder replies and window insets are added in onCreateView and
 * removed in onDestroyView.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cytavan.powerup.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import com.cytavan.utilities.utils.LogUtil.Log;

public class PreordersFragment extends RequestedDataListFragment implements RequestManager.GetPreordersListener {

    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

    private static final long MILLISECS_PER_HOUR = 60 * 60 * 1000;

    private static final long MILLISECS_PER_MINUTE = 60 * 1000;

    private static final String TAG = "PreordersFragment";

    /**
     * These are the return codes of setPreorderDetail. Only PREORDER_HOURSLEFT and
     * PREORDER_DAYSLEFT_ENABLE_TIMER keep a row's timer running.
     */
    private static final int PREORDER_OUTNOW = 0;

    private static final int PREORDER_DAYSLEFT = 1;

    private static final int PREORDER_HOURSLEFT = 2;

    private static final int PREORDER_DAYSLEFT_ENABLE_TIMER = 3;

    /**
     * With at least one whole day left, a total of this many hours or fewer still keeps the timer
     * ticking, which lets the row move to the hour countdown once under a day remains.
     */
    private static final int PREORDER_DAYSLEFT_TIMER_THRESHOLD_HOURS = 25;

    @FromXML(root = true, value = R.layout.fragment_preorders)
    private View mRootView;

    @FromXML(R.id.preorders_listview)
    private ListView mListView;

    /**
     * Id of the one outstanding preorders request, or "" when none is pending; replies carrying
     * any other id are ignored.
     */
    private String mMsgId = "";

    private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
        @Override
        public void onWindowInsetsAvailable(Rect insets) {
            // Insets that arrive before the view exists are dropped. Only the bottom padding
            // changes, to the bottom inset, so the last rows can scroll clear of it.
            if (viewCreated()) {
                mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView
                        .getPaddingRight(), insets.bottom);
            }
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.i(TAG, "mOnListItemClickListener.onItemClick");
            // The action tag combines this class's tag with the tapped row's view id, and the tap
            // is dropped when App.guardedAction returns false. Any exception from navigation is
            // swallowed.
            String actionTag = TAG + ".mOnListItemClickListener:" + ViewUtil.uniqueViewId(view);
            if (!App.guardedAction(actionTag)) {
                return;
            }

            try {
                App.navigateToProduct(((PreOrder) getItemAt(position)).getProductId());
            } catch (Exception e) {
            }
        }
    };

    @Override
    public void getDataFromResources(Resources res) {
        // nothing
    }

    @Override
    public void onGetPreordersSuccess(String msgId, ArrayList<PreOrder> preorders, int totalResults) {
        if (msgId.equals(mMsgId)) {
            mMsgId = "";
            notifySuperRequestSucceeded(preorders, totalResults);
        }
    }

    @Override
    public void onGetPreordersError(String msgId, RequestManager.RequestError error) {
        if (msgId.equals(mMsgId)) {
            mMsgId = "";
            // The error is handled here before the base class is told the request failed.
            handleRequestError(error);
            notifySuperRequestFailed(error);
        }
    }

    @Override
    protected boolean requestMoreItems(int itemsPerRequest) {
        // Offsets the request by the count already loaded, so the next page follows it. A null id
        // means no request went out, so the id resets to "" and false is returned.
        if ((mMsgId = RequestManager.instance().getPreorders(getCurrentItemCount(), itemsPerRequest)) != null)
            return true;
        mMsgId = "";
        return false;
    }

    @Override
    protected boolean requestInitialItems(int itemsPerRequest) {
        // Same as requestMoreItems, but always from offset 0.
        if ((mMsgId = RequestManager.instance().getPreorders(0, itemsPerRequest)) != null)
            return true;
        mMsgId = "";
        return false;
    }

    @Override
    protected void setupListItemView(int pos, final View row, ViewGroup parent, Object item) {

        final PreOrder preorder = (PreOrder) item;

        TextView titleTextView;
        TextView platformTextView;
        TextView releaseDateTextView;
        ImageView boxArtImageView;

        titleTextView = (TextView) row.findViewById(R.id.preorder_listitem_titletextview);
        platformTextView = (TextView) row.findViewById(R.id.preorder_listitem_platformtextview);
        releaseDateTextView = (TextView) row.findViewById(R.id.preorder_listitem_releasedatetextview);
        boxArtImageView = (ImageView) row.findViewById(R.id.preorder_listitem_boxartimageview);

        titleTextView.setText(preorder.getTitle());
        releaseDateTextView.setText(getString(R.string.release_date) + " " + preorder.getReleaseDateFormatted());
        platformTextView.setText(preorder.getPlatformString());

        String boxArtURL = preorder.getBoxArtURL();
        Object tag = boxArtImageView.getTag();
        // Rows are recycled, so the image's tag remembers the URL it last loaded. A new load
        // starts only when the URL differs, and each load runs under a unique loader name.
        if (tag == null || !((String) tag).equals(boxArtURL)) {
            boxArtImageView.setTag(boxArtURL);
            new ImageLoader(TAG + "." + UUID.randomUUID().toString(), boxArtImageView).start(boxArtURL);
        }

        final Date releaseDate = preorder.getReleaseDate();

        // Each row keeps its own Handler that drives the countdown timer
        final Handler timerHandler;
        // The row's own tag holds the Handler, separate from the image's URL tag. A recycled row
        // reuses its Handler, so the cancel below also removes the runnable posted for the row's
        // previous item.
        tag = row.getTag();
        if (tag == null || !(tag instanceof Handler)) {
            timerHandler = new Handler(Looper.getMainLooper());
            row.setTag(timerHandler);
        } else {
            timerHandler = (Handler) tag;
        }
        final Runnable timerRunnable = new Runnable() {
            @Override
            public void run() {
                int currentState = -1;
                if (row != null) {
                    currentState = setPreorderDetail(row, releaseDate);
                }
                // Re-posts itself every 250 ms while a countdown state comes back. Any other state
                // clears the row's queue and ends the loop.
                if (currentState == PREORDER_HOURSLEFT || currentState == PREORDER_DAYSLEFT_ENABLE_TIMER) {
                    timerHandler.postDelayed(this, 250);
                } else {
                    timerHandler.removeCallbacksAndMessages(null);
                }
            }
        };
        // Stop any timer still running for the item this row showed before
        timerHandler.removeCallbacksAndMessages(null);
        // Runs once right away, so the row shows its current state without waiting 250 ms.
        timerRunnable.run();
    }

    public int setPreorderDetail(View row, Date releaseDate) {

        LinearLayout itemOutNowView = (LinearLayout) row.findViewById(R.id.preorder_listitem_outnow);
        LinearLayout itemNotReleasedView = (LinearLayout) row.findViewById(R.id.preorder_listitem_not_released);
        TextView releaseDateUnknownTextView = (TextView) row.findViewById(R.id.preorder_listitem_noreleasedatetextview);
        LinearLayout itemDateDisplayView = (LinearLayout) row.findViewById(R.id.preorder_listitem_datedisplay);
        TableLayout itemCountdownView = (TableLayout) row.findViewById(R.id.preorder_listitem_countdown_table);
        TextView numDaysLeftTextView = (TextView) row.findViewById(R.id.preorder_listitem_days_left);
        TextView numHoursLeftTextView = (TextView) row.findViewById(R.id.preorder_listitem_hours_left);
        TextView numMinutesLeftTextView = (TextView) row.findViewById(R.id.preorder_listitem_minutes_left);
        TextView numSecondsLeftTextView = (TextView) row.findViewById(R.id.preorder_listitem_seconds_left);

        Calendar currentCal = Calendar.getInstance();
        Date currentDate = currentCal.getTime();

        int currentState = PREORDER_OUTNOW;
        // An unknown release date shows the unknown-date text and returns PREORDER_DAYSLEFT, which
        // stops the timer.
        if (releaseDate.equals(PreOrder.DATE_UNKNOWN)) {

            itemOutNowView.setVisibility(View.GONE);
            itemNotReleasedView.setVisibility(View.GONE);
            releaseDateUnknownTextView.setVisibility(View.VISIBLE);
            releaseDateUnknownTextView.setText(R.string.release_date_unknown);

            currentState = PREORDER_DAYSLEFT;
        } else if (releaseDate.before(currentDate) || (releaseDate.getTime() - currentDate.getTime() < 2 * 24 * 60 * 60 * 1000)) {

            // Reached when the date has passed or is under two days (172,800,000 ms) away: shows
            // the released-soon text and returns PREORDER_OUTNOW.
            itemOutNowView.setVisibility(View.GONE);
            itemNotReleasedView.setVisibility(View.GONE);
            releaseDateUnknownTextView.setVisibility(View.VISIBLE);
            releaseDateUnknownTextView.setText(R.string.this_product_will_be_released_soon);

            currentState = PREORDER_OUTNOW;
        } else {

            releaseDateUnknownTextView.setVisibility(View.GONE);
            itemOutNowView.setVisibility(View.GONE);
            itemNotReleasedView.setVisibility(View.VISIBLE);

            // Splits the time left into whole days, then the remaining hours, minutes and seconds,
            // in long arithmetic because the constants are long. For example, 273,906,000 ms gives
            // 3 days, 4 hours, 5 minutes, 6 seconds and 76 total hours; that is over the
            // threshold, so the state is PREORDER_DAYSLEFT.
            long lDateDiffInMillis = releaseDate.getTime() - currentDate.getTime();
            int iDays = (int) (lDateDiffInMillis / MILLISECS_PER_DAY);
            int iHours = (int) ((lDateDiffInMillis - (iDays * MILLISECS_PER_DAY)) / MILLISECS_PER_HOUR);
            int iMinutes = (int) ((lDateDiffInMillis - (iDays * MILLISECS_PER_DAY + iHours * MILLISECS_PER_HOUR)) / MILLISECS_PER_MINUTE);
            int iSeconds = (int) (lDateDiffInMillis / 1000) % 60;
            int iTotalHours = iDays * 24 + iHours;

            if (iDays > 0) {
                // %02d pads to two digits, so 5 shows as 05.
                numDaysLeftTextView.setText(String.format("%02d", iDays));

                itemDateDisplayView.setVisibility(View.VISIBLE);
                itemCountdownView.setVisibility(View.GONE);

                if (iTotalHours <= PREORDER_DAYSLEFT_TIMER_THRESHOLD_HOURS) {
                    currentState = PREORDER_DAYSLEFT_ENABLE_TIMER;
                } else {
                    currentState = PREORDER_DAYSLEFT;
                }
            } else { // do timer for hours/minutes/seconds

                numHoursLeftTextView.setText(String.format("%02d", iHours));
                numMinutesLeftTextView.setText(String.format("%02d", iMinutes));
                numSecondsLeftTextView.setText(String.format("%02d", iSeconds));

                itemCountdownView.setVisibility(View.VISIBLE);
                itemDateDisplayView.setVisibility(View.GONE);

                currentState = PREORDER_HOURSLEFT;
            }
        }

        return currentState;
    }

    @Override
    public void createViewState1(Bundle savedInstanceState) {
        // Sets up an action bar with no tabs, Up navigation titled with the preorders string, a
        // solid background and padding on the root view.
        ActionBarManager.instance()
                .beginConfiguration()
                .withoutTabs()
                .withUpNavigation(R.string.preorders)
                .withSolidBackground()
                .withPaddedView(mRootView)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        // Must run before mListView is used, because the @FromXML fields are never assigned in
        // this class.
        super.onCreateView(inflater, container, savedInstanceState);

        mListView.setOnItemClickListener(mOnItemClickListener);

        // Hands the base class the list view, its failure and empty-list messages, and the row
        // layout.
        registerListView(mListView);
        registerStrings(getString(R.string.failed_to_get_preorders), getString(R.string.you_have_no_preorders));
        registerListItemLayoutResId(R.layout.view_preorders_listitem);

        RequestManager.instance().addGetPreordersListener(this);

        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");

        super.onDestroyView();

        // Removes both listeners added in onCreateView, so replies and insets stop reaching this
        // fragment once its view is gone.
        RequestManager.instance().removeGetPreordersListener(this);

        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
    }
}
