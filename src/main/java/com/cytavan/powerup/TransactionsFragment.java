/*
 * Shows a member-activity menu with two text links, one to card activity and one to rewards
 * history, under a solid action bar with up navigation. onCreateView wires the two click listeners
 * and registers a window-insets listener, which onDestroyView removes. That listener pads the
 * root's bottom edge by the inset height.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytavan.powerup.utils.ViewUtil;
import com.cytavan.utilities.utils.LogUtil.Log;

public class TransactionsFragment extends BaseFragment {

    // constants
    private static final String TAG = "TransactionsFragment";

    // injected
    @FromXML(root = true, value = R.layout.fragment_transactions)
    private ViewGroup mRootView;

    @FromXML(R.id.transactions_cardactivity_textview)
    private TextView mCardActivityTextView;

    @FromXML(R.id.transactions_rewardshistory_textview)
    private TextView mRewardsHistoryTextView;

    @Override
    public void getDataFromResources(Resources res) {
    }

    @Override
    public void createViewState1(Bundle savedInstanceState) {
        ActionBarManager.instance()
                        .beginConfiguration()
                        .withoutTabs()
                        .withUpNavigation(R.string.member_activity)
                        .withSolidBackground()
                        .withPaddedView(mRootView)
                        .commit();
    }

    // ========== LIFE CYCLE =========== //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);

        mCardActivityTextView.setOnClickListener(mCardActivityOnClickListener);
        mRewardsHistoryTextView.setOnClickListener(mRewardsHistoryOnClickListener);

        // Paired with removeWindowInsetsAvailableListener in onDestroyView, so the callback is
        // registered only while this view exists.
        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        return mRootView;
    }

    /*
        For full-screen modal styles, we need to override the window insets to give bottom padding
        for the bottom window inset, which might be the on-screen buttons for the device.
     */
    private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener =
        new MainDrawerLayout.WindowInsetsAvailableListener() {
            @Override
            public void onWindowInsetsAvailable(Rect insets) {
                // Only bottom padding changes, and it is replaced by insets.bottom rather than
                // added to. For example, a 96 px inset sets bottom padding to 96 even if the
                // layout gave it 16.
                if (viewCreated()) {
                    // Add bottom padding to avoid overlap with the window inset area
                    // NOTE: whatever gravity used with the root view, it will still extend the view
                    // to fill the necessary space, which also overlaps the soft nav bar.
                    mRootView.setPadding(mRootView.getPaddingLeft(),
                                            mRootView.getPaddingTop(),
                                            mRootView.getPaddingRight(),
                                            insets.bottom);
                }
            }
        };

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");

        // Removed before super.onDestroyView; the callback also checks viewCreated itself.
        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        super.onDestroyView();
    }

    // ========= LISTENERS ========== //

    private final View.OnClickListener mCardActivityOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The guard key joins the listener name with the clicked view's unique id. The click
            // navigates only when App.guardedAction returns true and the view exists.
            if (App.guardedAction(TAG + ".mCardActivityOnClickListener:" + ViewUtil.uniqueViewId(v))
                    && viewCreated()) {
                // Each navigation creates a new fragment and tags it with System.nanoTime, so taps
                // that pass the guard push separate entries.
                App.navigateToFragment(new CardActivityFragment(), true, String.valueOf(System.nanoTime()));
            }
        }
    };

    private final View.OnClickListener mRewardsHistoryOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (App.guardedAction(TAG + ".mRewardsHistoryOnClickListener:" + ViewUtil.uniqueViewId(v))
                    && viewCreated()) {
                // Same guard and tagging as the card-activity link, but under its own key.
                App.navigateToFragment(new RewardsHistoryFragment(), true,
                                        String.valueOf(System.nanoTime()));
            }
        }
    };
}
