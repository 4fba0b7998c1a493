/*
 * Shows the disclosures screen and, while its view exists, pads the bottom of that screen by the
 * window insets that MainDrawerLayout reports. onCreateView lets the superclass set up the view
 * and then returns mRootView, which the annotation ties to the layout. The insets listener is
 * added there and removed in onDestroyView, so it is registered only for the life of the view.
 * createViewState1 sets up the action bar, and the two animation getters give fade transitions.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.cytavan.utilities.utils.LogUtil.Log;

public class EstimateDisclosuresFragment extends BaseFragment {

    public static final String TAG = "EstimateDisclosuresFragment";

    @FromXML(root = true, value = R.layout.fragment_estimatedisclosure)
    private ViewGroup mRootView;

    /**
     * MainDrawerLayout calls this with the current insets. It replaces only the bottom padding and
     * keeps the other three sides as they are.
     */
    private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
        @Override
        public void onWindowInsetsAvailable(Rect insets) {
            // The listener can fire after the view is gone or before it is ready, so the check
            // stops mRootView from being padded when there is no created view.
            if (viewCreated()) {
                // Pad the root view's bottom by the window insets
                mRootView.setPadding(mRootView.getPaddingLeft(), mRootView.getPaddingTop(), mRootView.getPaddingRight(), insets.bottom);
            }
        }
    };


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

        // Configures the shared action bar for this screen: no tabs, an up arrow titled with the
        // disclosures string, a solid background, and mRootView registered as the padded view.
        ActionBarManager.instance().beginConfiguration()
                .withoutTabs()
                .withUpNavigation(R.string.disclosures)
                .withSolidBackground()
                .withPaddedView(mRootView)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        // Added after super.onCreateView so that mRootView exists before any insets can arrive.
        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");

        // Removed before super.onDestroyView so that no inset callback touches the view while it
        // is being torn down.
        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        super.onDestroyView();
    }

}
