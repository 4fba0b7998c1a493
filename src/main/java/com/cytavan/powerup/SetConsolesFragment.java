/*
 * Lets the user tick which consoles from a fixed list they own, star one of them as primary, and
 * write both choices to the user's profile. A ListView adapter draws each console as a row with a
 * checkbox on the left and a star on the right. Tapping a row toggles it, and tapping the star
 * area makes that console primary. Each change edits mSelectedConsoles and mPrimaryConsole, then
 * notifies the adapter, whose observer redraws the logo and gradient at the top. Each change also
 * calls setSaveButtonState, which slides a save button in when the choices differ from the profile
 * and out when they match. Saving copies the choices into the profile and leaves the screen once
 * the exit animation has had time to finish.
 */
package com.cytavan.powerup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytavan.powerup.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Set;
import com.cytavan.utilities.utils.LogUtil.Log;

public class SetConsolesFragment extends BaseFragment {

    private final static String TAG = "SetConsolesFragment";

    /**
     * The adapter shows this list in this order, and saving walks it to add or remove each entry,
     * so a profile platform that is not in this list is never touched by a save.
     */
    private final static String[] ALL_CONSOLES = {"Nintendo DS", "Nintendo Wii", "Nintendo Wii U", "PC Gaming", "PlayStation 3",
            "PlayStation 4", "PS Vita", "Sony PSP", "Xbox 360", "Xbox One"};

    @FromXML(root = true, value = R.layout.fragment_setconsoles)
    private View mRootView;

    @FromXML(R.id.setconsoles_layout)
    private RelativeLayout mMainLayout;

    @FromXML(R.id.setconsoles_primaryconsole_layout)
    private ViewGroup mPrimaryConsoleLayout;

    @FromXML(R.id.setconsoles_primaryconsole_imageview)
    private ImageView mPrimaryConsoleImageView;

    @FromXML(R.id.setconsoles_listview)
    private ListView mListView;

    @FromXML(R.id.setconsoles_save)
    private View mSaveButtonView;

    /**
     * Working copy of the ticked consoles, kept across recreation. It is filled from the profile
     * only on a fresh start and is compared case-insensitively by isConsoleSelected.
     */
    @SaveInstanceState
    private ArrayList<String> mSelectedConsoles = new ArrayList<>();

    /**
     * Name of the starred console, also kept across recreation. It becomes an empty string when
     * the last selected console is removed.
     */
    @SaveInstanceState
    private String mPrimaryConsole;

    /**
     * Bottom window inset in pixels, 0 until insets are reported. It serves both as the list's
     * bottom padding and as extra distance to push the save button fully off screen.
     */
    private int mInsetBottom = 0;

    private int mAnimDur;
    private Interpolator mAnimEnterInterpolator;
    private Interpolator mAnimExitInterpolator;
    /**
     * The main layout's bottom padding as inflated, captured in onCreateView so it can be restored
     * when the save button hides.
     */
    private int mMainLayoutPaddingBottom;
    /**
     * Fallback slide distance used when the save button has not been measured yet and its height
     * is 0.
     */
    private int mOffScreenTranslate;
    /**
     * Width of the star touch zone at a row's right edge, used by the touch listener.
     */
    private int mStarDrawableWidth;

    private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
        @Override
        public void onWindowInsetsAvailable(Rect insets) {
            // Insets that arrive while there is no view are dropped rather than stored.
            if (viewCreated()) {
                mInsetBottom = insets.bottom;
                mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), mInsetBottom);
            }
        }
    };

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // the primary console may have changed, so refresh the top section
            if (viewCreated()) {
                updateTopSection();
            }
        }
    };

    private final View.OnClickListener mConsoleSaveButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returns at once when App.guardedAction refuses this fixed key, so nothing is written
            // to the profile.
            if (!App.guardedAction("SetConsolesFragment.mConsoleSaveButtonClickListener")) {
                return;
            }

            if (viewCreated()) {
                Profile userProfile = App.getUser_2().getProfile();

                // remove the ones not selected, add the ones selected
                for (String console : ALL_CONSOLES) {
                    if (isConsoleSelected(console)) {
                        userProfile.addPlatform(console);
                    } else {
                        userProfile.removePlatform(console);
                    }
                }

                // save the primary platform
                userProfile.setPrimaryPlatform(mPrimaryConsole);

                // The profile now mirrors the selection and the primary, so this normally takes
                // the slide-out branch.
                setSaveButtonState(mSelectedConsoles);

                // The delay is the save button's animation time plus 100 ms, so with a 200 ms
                // short animation time it waits 300 ms. The view check inside skips the back
                // navigation if the view is gone by then.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (viewCreated()) {
                            onBackPressed();
                            ActionBarManager.instance().openDrawer();
                        }
                    }
                }, mAnimDur + 100);       // wait for the save button animation to finish
            }
        }
    };

    /**
     * Only a change of visibility does anything: a mismatch while the button is already shown, or
     * a match while it is already hidden, leaves the button alone. This makes repeated calls
     * harmless.
     */
    private void setSaveButtonState(ArrayList<String> selectedConsoleList) {
        if (doesSelectedMatchProfile(selectedConsoleList)) {
            // if the save button is shown, slide it out; the listener hides it and restores the padding
            if (mSaveButtonView.isShown()) {
                mSaveButtonView.animate()
                        .setDuration(mAnimDur)
                        .setInterpolator(mAnimExitInterpolator)
                        .translationY(mSaveButtonView.getHeight() + mInsetBottom)
                        .setListener(mSaveButtonListenerAdapter);
            }
        } else {
            // if the save button is not shown, show it and adjust the bottom padding
            if (!mSaveButtonView.isShown()) {
                // Starts the button below its resting place. For example, a 56 px button with a 48
                // px inset starts at 104 px. If the button has not been laid out yet (height 0),
                // it uses 128dp plus the inset instead.
                mSaveButtonView.setTranslationY(mSaveButtonView.getHeight() == 0 ? mOffScreenTranslate + mInsetBottom : mSaveButtonView.getHeight() + mInsetBottom);
                // setListener(null) clears the exit listener left from a slide-out, so the end of
                // this enter animation does not hide the button.
                mSaveButtonView.animate()
                        .setDuration(mAnimDur)
                        .setInterpolator(mAnimEnterInterpolator)
                        .translationY(0)
                        .setListener(null);
                mSaveButtonView.setVisibility(View.VISIBLE);
                // While the button shows, the list gives up its inset padding and the main layout
                // takes it, keeping the button above the system bar.
                mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), 0);
                mMainLayout.setPadding(mMainLayout.getPaddingLeft(), mMainLayout.getPaddingTop(), mMainLayout.getPaddingRight(), mInsetBottom);
            }
        }

    }

    /**
     * True only when each set contains the other and the primary matches ignoring case, so order
     * and repeats do not matter. Platform membership here uses containsAll, which compares with
     * equals, unlike the case-insensitive isConsoleSelected.
     */
    private boolean doesSelectedMatchProfile(ArrayList<String> selectedConsoleList) {
        Profile userProfile = App.getUser_2().getProfile();

        Set<String> userPlatforms = userProfile.getPlatforms();
        String userPrimaryPlatform = userProfile.getPrimaryPlatform();

        return (selectedConsoleList.containsAll(userPlatforms)
                && userPlatforms.containsAll(selectedConsoleList)
                && userPrimaryPlatform.equalsIgnoreCase(mPrimaryConsole))
                ? true : false;
    }

    /**
     * Shared by every slide-out. The position check makes sure the button really reached its
     * off-screen target before it is hidden and the padding is swapped back.
     */
    private final AnimatorListenerAdapter mSaveButtonListenerAdapter = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (viewCreated() && mSaveButtonView.getTranslationY() == (mSaveButtonView.getHeight() + mInsetBottom)) {
                // hide it after the translation out completes, making sure the translation is completely offscreen
                mSaveButtonView.setVisibility(View.GONE);
                // Undoes the show branch of setSaveButtonState: the list takes the inset again and
                // the main layout gets its original padding back.
                mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), mInsetBottom);
                mMainLayout.setPadding(mMainLayout.getPaddingLeft(), mMainLayout.getPaddingTop(), mMainLayout.getPaddingRight(), mMainLayoutPaddingBottom);
            }
        }
    };

    /**
     * Rows are TextViews whose tag holds the console name, with a checkbox drawable on the left
     * and a star drawable on the right.
     */
    private class SetConsolesArrayAdapter extends ArrayAdapter<String> {

        public SetConsolesArrayAdapter() {
            super(getActivity(), R.layout.view_setconsoles_listitem, ALL_CONSOLES);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // When there is no view and a recycled row is passed in, that row is returned
            // unchanged.
            if (viewCreated() || convertView == null) {
                final String console = ALL_CONSOLES[position];
                TextView consoleTextView = (TextView) convertView;
                // if a view isn't provided via convertView, then time to create one
                if (consoleTextView == null) {
                    consoleTextView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.view_setconsoles_listitem, parent, false);
                }

                // set the displayed data
                consoleTextView.setText(console);
                // The click and touch listeners read the console name from this tag.
                consoleTextView.setTag(console);
                consoleTextView.setOnClickListener(mConsoleSelectedClickListener);
                consoleTextView.setOnTouchListener(mConsoleItemOnTouchListener);
                // The checkbox reflects membership in mSelectedConsoles. Only the row whose name
                // equals mPrimaryConsole, ignoring case, gets the filled star.
                consoleTextView.setCompoundDrawablesWithIntrinsicBounds(isConsoleSelected(console) ? R.drawable.checkbox_checked : R.drawable.checkbox_empty, 0, console.equalsIgnoreCase(mPrimaryConsole) ? R.drawable.icon_star_filled : R.drawable.icon_star_empty, 0);

                return consoleTextView;
            }
            return convertView;
        }
    }

    /**
     * Toggles one console. Starting from [Xbox One] with Xbox One as primary, tapping Xbox One
     * empties the list and sets the primary to "". Tapping PC Gaming on an empty list then selects
     * it and makes it primary.
     */
    private final View.OnClickListener mConsoleSelectedClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!App.guardedAction("SetConsolesFragment.mConsoleSelectedClickListener:" + ViewUtil.uniqueViewId(v))) {
                return;
            }

            if (viewCreated()) {
                TextView consoleTextView = (TextView) v;
                String console = consoleTextView.getText().toString();
                String itemConsoleTag = v.getTag().toString();
                // the tag holds the console name; prefer it when the text differs
                if (!itemConsoleTag.equalsIgnoreCase(console)) {
                    console = itemConsoleTag;
                }

                if (isConsoleSelected(console)) {
                    mSelectedConsoles.remove(console);

                    // if the primary console was just deselected, change the primary console to the first in the list
                    if (console.equalsIgnoreCase(mPrimaryConsole)) {
                        if (mSelectedConsoles.size() > 0) {
                            // For example, with [PS Vita, Xbox One] and PS Vita as primary,
                            // deselecting PS Vita makes Xbox One primary.
                            mPrimaryConsole = mSelectedConsoles.get(0);
                        } else {
                            mPrimaryConsole = "";
                        }
                    }
                } else {
                    mSelectedConsoles.add(console);

                    // if there's only one platform selected, make it the primary
                    if (mSelectedConsoles.size() == 1) {
                        mPrimaryConsole = console;
                    }
                }

                // now notify the adapter that the data has changed
                ((SetConsolesArrayAdapter) mListView.getAdapter()).notifyDataSetChanged();

                // The adapter redraw has already refreshed the top section through the observer,
                // so this step only re-evaluates the save button against the profile.
                setSaveButtonState(mSelectedConsoles);
            }
        }
    };

    /**
     * Unique id of the row where a down touch landed in the star zone. An up touch counts as a
     * star tap only on that same row. "NOTHING" is the value before any such touch.
     */
    private String _waitingOnUp = "NOTHING";

    private final View.OnTouchListener mConsoleItemOnTouchListener = new View.OnTouchListener() {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!viewCreated()) {
                return false;
            }

            // The star zone starts at the row's right edge minus the star width, right padding and
            // drawable padding. For example, 1080 - 96 - 48 - 24 gives 912, so touches with x of
            // 912 or more count as star touches.
            String uniqueViewId = ViewUtil.uniqueViewId(v);
            int x = (int) event.getX();
            // left edge of the star drawable on the right side of the item
            int drawableLeftX = v.getRight() - mStarDrawableWidth - v.getPaddingRight() - ((TextView) v).getCompoundDrawablePadding();
            // Consuming the down touch keeps the row's click from firing for star taps. Touches
            // left of the zone return false and reach the click listener.
            if (event.getAction() == MotionEvent.ACTION_DOWN && x >= drawableLeftX) {
                _waitingOnUp = uniqueViewId;
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP && _waitingOnUp.equals(uniqueViewId) && x >= drawableLeftX) {
                if (!App.guardedAction("SetConsolesFragment.mConsoleItemOnTouchListener:" + uniqueViewId)) {
                    return true;
                }

                // the tag holds the console name
                String newPrimary = v.getTag().toString();
                // Tapping the star of the current primary changes nothing, but the touch is still
                // consumed.
                if (!newPrimary.equalsIgnoreCase(mPrimaryConsole)) {
                    mPrimaryConsole = newPrimary;

                    // if the console that was tapped is already selected, just update the star button
                    if (isConsoleSelected(newPrimary)) {
                        ((SetConsolesArrayAdapter) mListView.getAdapter()).notifyDataSetChanged();
                        setSaveButtonState(mSelectedConsoles);
                    }
                    // otherwise, select it AND make it primary
                    else {
                        // The click listener adds the console. The primary was already set above,
                        // so it stays this console even when other consoles were already selected.
                        mConsoleSelectedClickListener.onClick(v);
                    }
                }

                return true;
            }
            return false;
        }
    };

    @Override
    public void getDataFromResources(Resources res) {
        // This duration drives both the save button slides and the delay before leaving after a
        // save.
        mAnimDur = res.getInteger(android.R.integer.config_shortAnimTime);
        mAnimEnterInterpolator = AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.decelerate_cubic);
        mAnimExitInterpolator = AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.accelerate_cubic);
        mOffScreenTranslate = App.dpToPx(128);
        mStarDrawableWidth = App.dpToPx(32);
    }

    /**
     * Sets up the action bar with an up arrow, a translucent background and padding for the
     * primary-console header.
     */
    @Override
    public void createViewState1(Bundle savedInstanceState) {
        // add a back button
        ActionBarManager.instance().beginConfiguration()
                .withoutTabs()
                .withUpNavigation(R.string.consoles_upper)
                .withTranslucentBackground()
                .withPaddedView(mPrimaryConsoleLayout)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        // Every field marked @FromXML is used only after this base call.
        super.onCreateView(inflater, container, savedInstanceState);

        // set an arrayadapter that lists all consoles.
        // each item in the getView method creates a listitem view with a checkbox and a title
        SetConsolesArrayAdapter adapter = new SetConsolesArrayAdapter();
        mListView.setAdapter(adapter);
        // With this observer in place, every notifyDataSetChanged also refreshes the top section.
        adapter.registerDataSetObserver(mDataSetObserver);

        // this is the save button click listener
        mSaveButtonView.setOnClickListener(mConsoleSaveButtonClickListener);
        // Captured before any show branch replaces the main layout's bottom padding.
        mMainLayoutPaddingBottom = mMainLayout.getPaddingBottom();

        // if this is the first time running, set the selected to be what's in the profile
        if (savedInstanceState == null) {
            // A new list, so ticking consoles does not touch the profile's platform set until Save
            // is pressed.
            mSelectedConsoles = new ArrayList<>(App.getUser_2().getProfile().getPlatforms());
            mPrimaryConsole = App.getUser_2().getProfile().getPrimaryPlatform();
        }
        // if restoring, move the save button to the right position
        else {
            // After restoring, the button state is worked out again from the restored selection.
            setSaveButtonState(mSelectedConsoles);
        }

        updateTopSection();

        // listen for window insets to pad the bottom of the list
        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        // Matches the add in onCreateView, so insets no longer reach this fragment once its view
        // is destroyed.
        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
        super.onDestroyView();
    }

    /**
     * Chooses the logo by substring of the lowercased primary name. For example, "PS Vita" becomes
     * "ps vita" and matches "ps ", giving the PS logo. "PC Gaming" matches "pc ", and an empty
     * name keeps the unknown logo. The gradient is looked up from the same lowercased name.
     */
    private void updateTopSection() {
        if (viewCreated()) {
            // the top section shows the logo and gradient of mPrimaryConsole
            String primaryConsole = mPrimaryConsole.toLowerCase(App.LOCALE);
            int logoResId = R.drawable.icon_platform_unknown_light;
            if (primaryConsole.contains("nintendo")) {
                logoResId = R.drawable.icon_platform_nintendo_light;
            } else if (primaryConsole.contains("playstation") || primaryConsole.contains("ps ") || primaryConsole.contains("sony")) {
                logoResId = R.drawable.icon_platform_ps_light;
            } else if (primaryConsole.contains("xbox")) {
                logoResId = R.drawable.icon_platform_xbox_light;
            } else if (primaryConsole.contains("pc ")) {
                logoResId = R.drawable.icon_platform_pc_light;
            }
            mPrimaryConsoleLayout.setBackgroundResource(App.getGradientResIdForPlatform(primaryConsole));
            mPrimaryConsoleImageView.setImageResource(logoResId);
        }
    }

    /**
     * Linear scan that compares names ignoring case.
     */
    private boolean isConsoleSelected(String consoleName) {
        for (String platform : mSelectedConsoles) {
            if(consoleName.compareToIgnoreCase(platform) == 0) {
                return true;
            }
        }

        return false;
    }
}
