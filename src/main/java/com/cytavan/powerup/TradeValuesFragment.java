/*
 * Shows the trade landing screen: four category tiles, a saved-trades count link and a learn-more
 * line, under a solid action bar titled for trade. onCreateView wires click listeners, colours the
 * learn-more phrase, starts entry animations and hides decorative views in landscape. It also
 * registers this fragment for trade-list callbacks, which onDestroyView unregisters. The
 * saved-trades label is refreshed from App.getTradesTotalCount in createViewState1 and, after a
 * short delay, whenever a trade fetch succeeds. While a stored flag is still set,
 * onActivityCreated schedules the trade tutorial overlay and clears the flag.
 */
package com.cytavan.powerup;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytavan.powerup.tutorial.TutorialBaseDialogFragment;
import com.cytavan.powerup.utils.AnimUtil;
import com.cytavan.powerup.utils.SharedPrefUtil;
import com.cytavan.powerup.utils.ViewUtil;

import java.util.ArrayList;
import com.cytavan.utilities.utils.LogUtil.Log;

public class TradeValuesFragment extends BaseFragment implements RequestManager.GetTradesListener {

    // constants
    public static final String TAG = "TradeValuesFragment";

    // injected
    @FromXML(root = true, value = R.layout.fragment_trade_values)
    private View mRootView;

    @FromXML(R.id.trade_gameslayout)
    private ViewGroup mGamesLayout;

    @FromXML(R.id.trade_consoleslayout)
    private ViewGroup mConsolesLayout;

    @FromXML(R.id.trade_electronicslayout)
    private ViewGroup mElectronicsLayout;

    @FromXML(R.id.trade_accessorieslayout)
    private ViewGroup mAccessoriesLayout;

    @FromXML(R.id.trade_values_savedtradestextview)
    private TextView mSavedTradesTextView;

    @FromXML(R.id.trade_values_learnmoretextview)
    private TextView mLearnMoreTextView;

    @FromXML(R.id.trade_values_iconrowimageview)
    private ImageView mIconRowImageView;

    @FromXML(R.id.trade_values_topspace)
    private View mTopSpace;

    @FromXML(R.id.trade_values_bottomspace)
    private View mBottomSpace;

    @FromXML(R.id.trade_values_titletextview)
    private TextView mTitleTextView;

    @Override
    public void getDataFromResources(Resources res) {
    }

    /**
     * The trades list passed in is not read; the label is refreshed from App.getTradesTotalCount
     * instead, 100 ms later on the main thread. viewCreated is checked before posting and again
     * inside updatedSavedTradesCount when the runnable runs.
     */
    @Override
    public void onGetTradesSuccess(String msgId, final ArrayList<Trade> trades) {
        if (viewCreated()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updatedSavedTradesCount(App.getTradesTotalCount());
                }
            }, 100);
        }
    }

    /**
     * A failed fetch leaves the label at its last value.
     */
    @Override
    public void onGetTradesError(String msgId, RequestManager.RequestError error) {
    }

    @Override
    public void createViewState1(final Bundle savedInstanceState) {
        Log.i(TAG, "createViewState");
        ActionBarManager.instance()
                        .beginConfiguration()
                        .withoutTabs()
                        .withUpNavigation(R.string.trade)
                        .withSolidBackground()
                        .withPaddedView(mRootView)
                        .commit();

        // Sets the label from the app-wide count right away rather than waiting for a fetch
        // callback.
        updatedSavedTradesCount(App.getTradesTotalCount());
    }

    @Override
    public int getEnterAnimResId() {
        return R.anim.fade_in_long;
    }

    // ========== LIFE CYCLE =========== //
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // All four category tiles share one listener, which tells them apart by view identity.
        mGamesLayout.setOnClickListener(mTradeCategoryOnClickListener);
        mConsolesLayout.setOnClickListener(mTradeCategoryOnClickListener);
        mElectronicsLayout.setOnClickListener(mTradeCategoryOnClickListener);
        mAccessoriesLayout.setOnClickListener(mTradeCategoryOnClickListener);

        mSavedTradesTextView.setOnClickListener(mSavedTradesOnClickListener);
        mLearnMoreTextView.setOnClickListener(mLearnMoreOnClickListener);

        // modify learn more string so that "learn more" is in GS red
        final String learnMoreStr = getString(R.string.learn_more_notupper);

        // Builds the layout's text plus a space plus the learn_more_notupper string, then colours
        // only the appended phrase. Example: if the layout text has 20 characters and does not
        // contain the phrase, indexOf gives 21 and a 10-character phrase is coloured from 21 to
        // 31.
        final String modifiedStr =
                new StringBuilder(mLearnMoreTextView.getText().toString())
                                        .append(" ")
                                        .append(learnMoreStr)
                                        .toString();

        final int indexOfLearnMore = modifiedStr.indexOf(learnMoreStr);

        final SpannableStringBuilder spannable = new SpannableStringBuilder(modifiedStr);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text inserted at either end
        // of the phrase.
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.GamestopRed)),
                            indexOfLearnMore,
                            indexOfLearnMore + learnMoreStr.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mLearnMoreTextView.setText(spannable);

        // Animations start before the landscape check, which may then hide the two animated views.
        playPolishAnimations();

        adjustForLandscapeIfNecessary();

        setAdjustForWindowInsets(true, null, mRootView);

        // Paired with removeGetTradesListener in onDestroyView.
        RequestManager.instance().addGetTradesListener(this);

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // show tutorial screen?
        final SharedPreferences prefs =
                SharedPrefUtil.getSharedPrefs(App.context(), TutorialBaseDialogFragment.getSharedPrefsKey());

        // Defaults to true, so with no stored value the tutorial is shown.
        boolean showTutorial = prefs.getBoolean("SHOW_TUTORIAL", true);

        // The flag is cleared only inside the delayed runnable and only if the view still exists.
        // If the view is destroyed within the 300 ms, the flag stays true and the tutorial is
        // scheduled again on the next visit.
        if (showTutorial) {
            new Handler(Looper.getMainLooper())
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (viewCreated()) {
                                prefs.edit()
                                    .putBoolean("SHOW_TUTORIAL", false)
                                    .apply();

                                // The target fragment links the overlay back to this screen, and
                                // the nanoTime tag gives each pushed fragment its own tag.
                                TradeTutorialOverlayFragment ttof = TradeTutorialOverlayFragment.newInstance();

                                ttof.setTargetFragment(TradeValuesFragment.this, 0);
                                App.navigateToFragment(ttof, true, String.valueOf(System.nanoTime()));
                            }
                        }
                    }, 300);
        }
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");

        // Undoes the addGetTradesListener from onCreateView before the base teardown.
        RequestManager.instance().removeGetTradesListener(this);
        super.onDestroyView();
    }

    // ========= INTERNAL HELPERS ========= //

    private void updatedSavedTradesCount(int numSavedTrades) {
        if (viewCreated()) {
            // Example: a total of 150 shows as 99 and -3 becomes 0, so the count never needs more
            // than two digits.
            numSavedTrades = Math.max(0, Math.min(99, numSavedTrades)); // keep between 0 and 99

            // Zero uses INVISIBLE rather than GONE, so the label keeps its space in the layout.
            if (numSavedTrades == 0) {
                mSavedTradesTextView.setVisibility(View.INVISIBLE);
            }
            else {

                // Example: 5 saved trades produce "(5) " followed by the trades string.
                final String savedTradesTextStr =
                        new StringBuilder().append("(")
                                            .append(numSavedTrades)
                                            .append(") ")
                                            .append(getString(R.string.trades))
                                            .toString();

                mSavedTradesTextView.setText(savedTradesTextStr);
                mSavedTradesTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void adjustForLandscapeIfNecessary() {
        if (viewCreated()) {
            // In landscape the bottom spacer, title, learn-more line and icon row are hidden while
            // the top spacer is left as is. In any other orientation all four are shown again.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mBottomSpace.setVisibility(View.GONE);
                mTitleTextView.setVisibility(View.GONE);
                mLearnMoreTextView.setVisibility(View.GONE);
                mIconRowImageView.setVisibility(View.GONE);
            }
            else {
                mBottomSpace.setVisibility(View.VISIBLE);
                mTitleTextView.setVisibility(View.VISIBLE);
                mLearnMoreTextView.setVisibility(View.VISIBLE);
                mIconRowImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void playPolishAnimations() {
        // Runs only when AnimUtil.powerLvl() is at least 1. The icon row call passes 300 ms where
        // the learn-more call passes null, and it uses the bigger overshoot interpolator.
        if (viewCreated() && AnimUtil.powerLvl() >= 1) {
            AnimUtil.translateAndFadeIn(mLearnMoreTextView,
                                        0, App.dpToPx(36),
                                        500L,
                                        null, AnimUtil.getOvershootInterp(),
                                        true);

            AnimUtil.translateAndFadeIn(mIconRowImageView,
                                        0, App.dpToPx(36),
                                        500L,
                                        300L, AnimUtil.getOvershootBigInterp(),
                                        true);
        }
    }

    // =========== LISTENERS =========== //

    private final View.OnClickListener mTradeCategoryOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The guard key includes the clicked view's unique id, so each tile has its own key,
            // and the action also requires the view to exist.
            if (App.guardedAction(TAG + ".mTradeCategoryOnClickListener:" + ViewUtil.uniqueViewId(v)) && viewCreated()) {
                // Each match pushes a new fragment tagged with System.nanoTime, so repeated visits
                // get distinct tags.
                if (v == mGamesLayout) {
                    App.navigateToFragment(TradeGamesFragment.newInstance(), true, String.valueOf(System.nanoTime()));
                }
                else if (v == mConsolesLayout) {
                    App.navigateToFragment(TradeConsolesFragment.newInstance(), true,
                                            String.valueOf(System.nanoTime()));
                }
                else if (v == mElectronicsLayout) {
                    App.navigateToFragment(TradeElectronicsFragment.newInstance(), true,
                                            String.valueOf(System.nanoTime()));
                }
                else if (v == mAccessoriesLayout) {
                    App.navigateToFragment(TradeAccessoriesFragment.newInstance(), true,
                                            String.valueOf(System.nanoTime()));
                }
                else {
                    // should never happen!
                    Log.e(TAG, "mTradeCategoryOnClickListener problem: unknown category selected");
                }
            }
        }
    };

    private final View.OnClickListener mSavedTradesOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike the category listener, this key has no view id, so it is the same string on
            // every click.
            if (App.guardedAction(TAG + ".mSavedTradesOnClickListener:") && viewCreated()) {
                App.navigateToFragment(new SavedTradesFragment(), true, String.valueOf(System.nanoTime()));
            }
        }
    };

    private final View.OnClickListener mLearnMoreOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the summary screen, separate from the swipe overlay scheduled in
            // onActivityCreated.
            if (App.guardedAction(TAG + ".mLearnMoreOnClickListener:") && viewCreated()) {
                App.navigateToFragment(new TradeTutorialSummaryFragment(), true,
                                        String.valueOf(System.nanoTime()));
            }
        }
    };
}
