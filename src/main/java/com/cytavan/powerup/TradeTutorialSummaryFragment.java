package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import com.cytavan.utilities.utils.LogUtil.Log;

public class TradeTutorialSummaryFragment extends BaseFragment {

    // internal
    public static final String TAG = "TradeTutorialSummaryFragment";

    @FromXML(root = true, value = R.layout.fragment_tradetutorial_summary)
    private ViewGroup mRootView;

    @FromXML(root = false, value = R.id.tutorialsummary_scrollview)
    private ScrollView mScrollView;

    @FromXML(root = false, value = R.id.tutorialsummary_ok)
    private LinearLayout mOKLayout;

    @Override
    public void getDataFromResources(Resources res) {
    }

    @Override
    public int getEnterAnimResId() {
        return R.anim.fade_in;
    }

    @Override
    public int getPopExitAnimResId() {
        return R.anim.fade_out;
    }

    @Override
    public void createViewState1(Bundle savedInstanceState) {
        Log.i(TAG, "createViewState");
        ActionBarManager.instance()
                        .beginConfiguration()
                        .withoutTabs()
                        .withUpNavigation(R.string.learn_more)
                        .withSolidBackground()
                        .withPaddedView(mRootView)
                        .commit();
    }

    // ========== LIFE CYCLE =========== //
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);

        mOKLayout.setOnClickListener(mOKLayoutListener);

        // Registered on every onCreateView and removed in onDestroyView. Keep both calls in step,
        // or a recreated view adds a duplicate listener.
        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /*
        For full-screen modal styles, we need to override the window insets to give bottom padding
        for the bottom window inset, which might be the on-screen buttons for the device.
     */
    private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener =
        new MainDrawerLayout.WindowInsetsAvailableListener() {
            @Override
            public void onWindowInsetsAvailable(Rect insets) {
                // Insets may be delivered after the view is destroyed. The padding is only applied
                // while viewCreated() is true.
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

        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        super.onDestroyView();
    }

    // =========== LISTENERS =========== //

    private final View.OnClickListener mOKLayoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tap does nothing unless both the guard and viewCreated() pass.
            if (App.guardedAction(TAG + ".mOKLayoutListener") && viewCreated()) {
                onBackPressed();
            }
        }
    };
}
