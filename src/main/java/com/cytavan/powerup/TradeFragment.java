/*
 * Trade hub tab: offers making a trade, viewing trade offers in a browser, opening saved trades
 * and a tutorial, plus a count of saved trades. onCreateView wires the click listeners, colors the
 * "Learn more" phrase, hides decorative views in landscape and registers this fragment for
 * trade-list results, which it unregisters in onDestroyView. Results refresh the saved-trades
 * label, and createViewState1 sets up the action bar and top gradient. When the tab is selected,
 * onSelected sends an analytics event and plays entrance animations.
 */
package com.cytavan.powerup;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytavan.powerup.analytics.AnalyticsEventTradeCenter;
import com.cytavan.powerup.utils.AnimUtil;
import com.cytavan.powerup.utils.ViewUtil;

import java.util.ArrayList;
import com.cytavan.utilities.utils.LogUtil.Log;

public class TradeFragment extends BaseFragment implements RequestManager.GetTradesListener
{
    public static final String TAG = "TradeFragment";

    @Override
    public void getDataFromResources(Resources res)
    {
    }

    @FromXML(root = true, value=R.layout.fragment_trade)
    private View mRootView;

    @FromXML(R.id.trade_values_topspace)
    private View mTopSpace;

    @FromXML(R.id.trade_values_bottomspace)
    private View mBottomSpace;
    
    @FromXML(R.id.trade_values_titletextview)
    private TextView mTitleTextView;

    @FromXML(R.id.trade_values_learnmoretextview)
    private TextView mLearnMoreTextView;
    
    @FromXML(R.id.trade_values_iconrowimageview)
    private ImageView mIconRowImageView;

    @FromXML(R.id.trade_values_iconshelfview)
    private View mIconShelfView;
    
    @FromXML(R.id.trade_makeatrade)
    private ViewGroup mMakeATradeTextLayout;
    
    @FromXML(R.id.trade_seetradeoffer)
    private ViewGroup mSeeTradeOfferLayout;

    @FromXML(R.id.trade_values_savedtradestextview)
    private TextView mSavedTradesTextView;
    
    @Override
    public void onGetTradesSuccess(String msgId, ArrayList<Trade> trades)
    {
        // Only the count is refreshed; the trades list passed in is not used. The 100 ms post runs
        // on the main looper, and updatedSavedTradesCount checks viewCreated again when it runs,
        // so a view destroyed in the meantime is skipped.
        if(viewCreated())
        {
            // Update the saved trades count on the main thread after a short delay.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    updatedSavedTradesCount(App.getTradesTotalCount());
                }
            }, 100);
        }
    }

    @Override
    public void onGetTradesError(String msgId, RequestManager.RequestError error)
    {
        // Empty
    }
    
    @Override
    public void createViewState1(Bundle savedInstanceState)
    {
        Log.i(TAG, "createViewState");
        // Example: an action bar of 168 px and tabs of 144 px give a gradient 312 px tall with a
        // top margin of -312, so it sits above the parent's content area and is pushed back into
        // view by the padding below.
        int tabHeight = getResources().getDimensionPixelSize(R.dimen.standard_vertical_increment);
        
        // Size the top gradient to the action bar plus tabs and shift it up by that height.
        ViewGroup gradParent = (ViewGroup) mRootView.findViewById(R.id.trade_topgrad);
        View grad = gradParent.getChildAt(0);
        int hgt = ActionBarManager.instance().getActionBarHeight(false) + tabHeight; 
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) grad.getLayoutParams();
        flp.height = hgt;
        flp.topMargin = -hgt;
        grad.requestLayout();
        
        // Both branches add the tab height to the gradient parent's top padding; only the selected
        // tab also gets a translucent action bar and a refreshed saved-trades count.
        if (!selected())
        {
            ActionBarManager.instance().beginConfiguration().withPaddedView(gradParent).commit();
            gradParent.setPadding(gradParent.getPaddingLeft(), gradParent.getPaddingTop() + tabHeight, gradParent.getPaddingRight(), gradParent.getPaddingBottom());
        }
        else
        {
            ActionBarManager.instance().beginConfiguration().withTranslucentBackground().withPaddedView(gradParent).commit();
            gradParent.setPadding(gradParent.getPaddingLeft(), gradParent.getPaddingTop() + tabHeight, gradParent.getPaddingRight(), gradParent.getPaddingBottom());
            updatedSavedTradesCount(App.getTradesTotalCount());
        }
    }
    
    @Override
    public void onSelected()
    {
        // Called on tab selection; the view-dependent animations check viewCreated themselves.
        sendAnalyticsEvent();
        playPolishAnimations();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        
        // Setup on-click listeners.
        mMakeATradeTextLayout.setOnClickListener(mTradeSelectionOnClickListener);
        mSeeTradeOfferLayout.setOnClickListener(mTradeSelectionOnClickListener);
        mSavedTradesTextView.setOnClickListener(mSavedTradesOnClickListener);
        mLearnMoreTextView.setOnClickListener(mLearnMoreOnClickListener);
        
        // Colorize "Learn more" text.
        String learnMoreText = mLearnMoreTextView.getText().toString();
        // The span is applied only if the literal phrase appears in the text; otherwise the text
        // is left uncolored.
        int indexOfLearnMore = learnMoreText.indexOf("Learn more");
        if (indexOfLearnMore != -1)
        {
            SpannableStringBuilder sb = new SpannableStringBuilder(learnMoreText);
            sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.GamestopRed)), indexOfLearnMore, indexOfLearnMore+"Learn more".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mLearnMoreTextView.setText(sb);
        }
        
        // A tab that is already selected when its view is built plays its animations here, since
        // onSelected may have fired before the views existed.
        if (selected())
            playPolishAnimations();
        
        // Runs on each view creation, so a rotation that rebuilds the view applies the new
        // orientation.
        adjustForLandscapeIfNecessary();
        
        // Initially set the insets adjustment.
        setAdjustForWindowInsets(true, null, mRootView);

        // Registered here and removed in onDestroyView, so trade results only arrive while this
        // view exists.
        RequestManager.instance().addGetTradesListener(this);
        return mRootView;
    }

    @Override
    public void onDestroyView()
    {
        Log.i(TAG, "onDestroyView");
        RequestManager.instance().removeGetTradesListener(this);
        super.onDestroyView();
    }
    
    ///////////////////////////////
    ///////////////////////////////
    // Private Implementation
    private void sendAnalyticsEvent()
    {
        // Sends the user's card number, email and current saved-trades total.
        new AnalyticsEventTradeCenter(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(), App.getTradesTotalCount()).send();
    }
    
    private void updatedSavedTradesCount(int count)
    {
        if (viewCreated())
        {
            // The count is clamped to 0–99: 150 shows "(99) " followed by the trades string, and 0
            // or a negative count hides the label.
            int csx = Math.max(0, Math.min(99, count));
            if (csx == 0)
            {
                mSavedTradesTextView.setVisibility(View.INVISIBLE);
            }
            else
            {
                String trades = "("+csx+") " + getString(R.string.trades);
                mSavedTradesTextView.setText(trades);
                mSavedTradesTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void adjustForLandscapeIfNecessary()
    {
        if (viewCreated())
        {
            // Hide / show certain things.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                mBottomSpace.setVisibility(View.GONE);
                mTopSpace.setVisibility(View.GONE);
                mTitleTextView.setVisibility(View.GONE);
                mLearnMoreTextView.setVisibility(View.GONE);
                mIconRowImageView.setVisibility(View.GONE);
                mIconShelfView.setVisibility(View.GONE);
            }
            else
            {
                mBottomSpace.setVisibility(View.VISIBLE);
                mTopSpace.setVisibility(View.VISIBLE);
                mTitleTextView.setVisibility(View.VISIBLE);
                mLearnMoreTextView.setVisibility(View.VISIBLE);
                mIconRowImageView.setVisibility(View.VISIBLE);
                mIconShelfView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    private void playPolishAnimations()
    {
        // Runs only when AnimUtil.powerLvl() is at least 1; the two calls differ only in the
        // 300L/600L timing value and the overshoot interpolator.
        if (viewCreated() && AnimUtil.powerLvl() >= 1)
        {
            // Do animations.
            AnimUtil.translateAndFadeIn(mIconShelfView, 0, App.dpToPx(36), 500L, 300L, AnimUtil.getOvershootInterp(), true);
            AnimUtil.translateAndFadeIn(mIconRowImageView, 0, App.dpToPx(36), 500L, 600L, AnimUtil.getOvershootBigInterp(), true);
        }
    }
    
    private final View.OnClickListener mTradeSelectionOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Both trade layouts share this listener, and the guard key includes the view's unique
            // id so that each view gets its own key.
            if (App.guardedAction("TradeFragment.mTradeSelectionOnClickListener:"+ViewUtil.uniqueViewId(v)) && viewCreated())
            {
                // The tapped view is matched by identity against the two layouts.
                if (v == mMakeATradeTextLayout)
                {
                    // Go directly to creating a trade.
                    App.navigateToFragment(new TradeValuesFragment(), true, String.valueOf(System.nanoTime()));
                }
                else if (v == mSeeTradeOfferLayout)
                {
                    // Go to browser to see trade offer info.
                    App.launchBrowserToURL(getString(R.string.seetradeoffers_uri));
                }
                else
                    Log.e(TAG, "mTradeCategoryOnClickListener problem: unknown category selected");
            }
        }
    };
    
    private final View.OnClickListener mSavedTradesOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Each navigation uses a nanoTime tag so the entry name is unique.
            if (App.guardedAction("TradeFragment.mSavedTradesOnClickListener:") && viewCreated())
                App.navigateToFragment(new SavedTradesFragment(), true, String.valueOf(System.nanoTime()));
        }
    };
    
    private final View.OnClickListener mLearnMoreOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (App.guardedAction("TradeFragment.mLearnMoreOnClickListener:") && viewCreated())
                App.navigateToFragment(new TradeTutorialSummaryFragment(), true, String.valueOf(System.nanoTime()));
        }
    };
}
