/*
 * Screen that shows information about upgrading, with an action to find a store. Its root, top
 * layout and store text view are bound through @FromXML and used only after super.onCreateView has
 * run. While its view exists, it listens for window insets and pads the bottom of the root by the
 * bottom inset. The listener is added in onCreateView and removed in onDestroyView. Tapping the
 * store text opens SetHomeStoreFragment titled with the store locator string. The action bar shows
 * up navigation without tabs and an empty options menu.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.cytavan.utilities.utils.LogUtil.Log;

public class ProUpgradeInfoFragment extends BaseFragment {
    public static final String TAG = "ProUpgradeInfoFragment";

    @SuppressWarnings({"UnusedDeclaration"})
    @FromXML(root = true, value = R.layout.fragment_proupgradeinfo)
    private ViewGroup mRootView;
    @SuppressWarnings({"UnusedDeclaration"})
    @FromXML(R.id.proupgradeinfo_toplayout)
    private ViewGroup mTopLayout;
    @SuppressWarnings({"UnusedDeclaration"})
    @FromXML(R.id.proupgradeinfo_findastoretextview)
    private TextView mFindStoreTextView;

    private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
        @Override
        public void onWindowInsetsAvailable(Rect insets) {
            // Insets can arrive after the view is destroyed, so padding is only changed while it
            // exists.
            if (!viewCreated())
                return;
            // Only the bottom padding follows the inset. The other sides keep their layout values.
            mRootView.setPadding(mRootView.getPaddingLeft(), mRootView.getPaddingTop(), mRootView.getPaddingRight(), insets.bottom);
        }
    };

    private final View.OnClickListener mFindStoreOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!App.guardedAction(TAG + ".mFindStoreOnClickListener") || !viewCreated())
                return;
            // The back-stack name comes from System.nanoTime(), so each navigation gets its own
            // entry name.
            App.navigateToFragment(SetHomeStoreFragment.newInstance(null, false, true, R.string.store_locator, 0, null, null), true, String.valueOf(System.nanoTime()));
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(TAG, "onCreateOptionsMenu");
        // The menu is cleared, so this screen shows no menu items. setHasOptionsMenu(true) in
        // onCreate is what makes Android call this method.
        ActionBarManager.instance().clearMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void createViewState1(Bundle savedInstanceState) {
        Log.i(TAG, "createViewState");
        // The builder calls are applied together by commit(). The root view is passed for the
        // padding the action bar configuration applies.
        ActionBarManager.instance().beginConfiguration()
                .withoutTabs()
                .withUpNavigation(R.string.upgrade_to_pro)
                .withSolidBackground()
                .withPaddedView(mRootView)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        mFindStoreTextView.setOnClickListener(mFindStoreOnClickListener);
        // This is paired with the removal in onDestroyView, so the shared listener list does not
        // keep this fragment after its view is gone.
        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
        super.onDestroyView();
    }
}
