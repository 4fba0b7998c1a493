/*
 * Inflates its layout and sets up a solid action bar with up navigation. It uses fade animations
 * when entering and when popped. The root view's bottom padding follows the window's bottom inset.
 * The inset listener is registered in onCreateView and removed in onDestroyView, and it changes
 * padding only while a view exists.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.cytavan.utilities.utils.LogUtil.Log;

public class TestbedFragment extends BaseFragment {
    public static final String TAG = TestbedFragment.class.getSimpleName();


    @FromXML(root=true, value=R.layout.fragment_testbed)
    private ViewGroup mRootView = null;


    @Override
    public void getDataFromResources(Resources res) {

    }

    // Custom enter/exit animations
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
        // The root view passed to withPaddedView is the same view whose bottom padding the inset
        // listener sets.
        ActionBarManager.instance().beginConfiguration()
            .withoutTabs()
            .withUpNavigation(R.string.about)
            .withSolidBackground()
            .withPaddedView(mRootView)
            .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        // Registered after the base call has produced mRootView, and paired with the removal in
        // onDestroyView.
        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        // let super do the rest
        super.onDestroyView();
    }


    private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
        @Override
        public void onWindowInsetsAvailable(Rect insets) {
            if (viewCreated()) {
                // Only the bottom padding changes; left, top and right keep their current values.
                // For example, insets.bottom of 48 px sets the bottom padding to 48, whatever it
                // was before.
                mRootView.setPadding(mRootView.getPaddingLeft(),
                                     mRootView.getPaddingTop(),
                                     mRootView.getPaddingRight(),
                                     insets.bottom);
            }
        }
    };
}
