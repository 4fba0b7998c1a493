/*
 * Shows a fixed reward terms screen: it inflates its layout, sets up the action bar with up
 * navigation, and pads the root's bottom by the window inset while a view exists. The inset
 * listener is added in onCreateView and removed in onDestroyView.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.cytavan.utilities.utils.LogUtil.Log;

public class RewardTermsFragment extends BaseFragment
{
    public static final String                   TAG = "RewardTermsFragment";

    @FromXML(root = true, value = R.layout.fragment_reward_terms)
    private ViewGroup                            mRootView;

    /**
     * Keeps left, top and right padding and sets the bottom to the reported inset; skipped when
     * there is no view.
     */
    private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener()
    {
        @Override
        public void onWindowInsetsAvailable(Rect windowInsets)
        {
            if (viewCreated() == true)
            {
                mRootView.setPadding(mRootView.getPaddingLeft(), mRootView.getPaddingTop(), mRootView.getPaddingRight(), windowInsets.bottom);
            }
        }
    };



    @Override
    public void getDataFromResources(Resources res)
    {

    }


    /**
     * The screen fades in when it enters and fades out when it is popped.
     */
    @Override
    public int getEnterAnimResId()
    {
        return (R.anim.fade_in);
    }

    @Override
    public int getPopExitAnimResId()
    {
        return (R.anim.fade_out);
    }



    @Override
    public void createViewState1(Bundle savedInstanceState)
    {
        Log.i(TAG, "createViewState");

        ActionBarManager.instance().beginConfiguration()
                .withoutTabs()
                .withUpNavigation(R.string.rewards)
                .withSolidBackground()
                .withPaddedView(mRootView)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup      container,
                             Bundle         savedInstanceState)
    {
        Log.i(TAG, "onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);

        // Paired with removal in onDestroyView, so insets are only applied while the view exists.
        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        return(mRootView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDestroyView()
    {
        Log.i(TAG, "onDestroyView");

        // The listener is removed before the super call.
        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        super.onDestroyView();
    }
}
