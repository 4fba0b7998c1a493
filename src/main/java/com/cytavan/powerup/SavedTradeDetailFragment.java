/*
 * Shows one saved trade: its title, image, trade-credit and cash values, the user's home store
 * with a distance, and links to disclosures, instructions and other trade screens. newInstance
 * packs the trade and an initial-confirmation flag into the arguments Bundle, and onCreate reads
 * them back into fields. onCreateView then fills the views and attaches listeners, and
 * onActivityCreated starts the image load and the distance lookup. The initial-confirmation flag
 * shows the extra links, picks the explanation text and changes what Back does. A window-insets
 * listener is added in onCreateView and removed in onDestroyView.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.UUID;
import com.cytavan.utilities.utils.LogUtil.Log;

public class SavedTradeDetailFragment extends BaseFragment {

   /**
    * Bundle keys are prefixed with the class name so they stay distinct from argument keys used by
    * other fragments.
    */
   private static final String TRADE_KEY = "SavedTradeDetailFragment.TRADE_KEY";
   private static final String IS_INITIAL_CONFIRMATION_KEY = "SavedTradeDetailFragment.IS_INITIAL_CONFIRMATION_KEY";

   /**
    * Root of the inflated layout; every other view field is read only after super.onCreateView has
    * run.
    */
   @FromXML(root=true, value=R.layout.fragment_savedtrade_detail) private View mRootView;

   @FromXML(R.id.trade_infopriceheader_main_imageview) private ImageView mMainImageView;
   @FromXML(R.id.trade_infopriceheader_titletextview) private TextView mTitleTextView;
   @FromXML(R.id.trade_infopriceheader_subtitletextview) private TextView mSubTitleTextView;
   @FromXML(R.id.trade_infopriceheader_regularcreditvaluetextview) private TextView mRegularCreditValueTextView;
   @FromXML(R.id.trade_infopriceheader_regularcreditlabeltextview) private TextView mRegularCreditLabelTextView;
   @FromXML(R.id.trade_infopriceheader_regularcashvaluetextview) private TextView mRegularCashValueTextView;
   @FromXML(R.id.trade_infopriceheader_regularcashlabeltextview) private TextView mRegularCashLabelTextView;
   @FromXML(R.id.trade_infopriceheader_creditvaluetextview) private TextView mCreditValueTextView;
   @FromXML(R.id.trade_infopriceheader_creditlabeltextview) private TextView mCreditLabelTextView;
   @FromXML(R.id.trade_infopriceheader_cashvaluetextview) private TextView mCashValueTextView;
   @FromXML(R.id.trade_infopriceheader_cashlabeltextview) private TextView mCashLabelTextView;
   @FromXML(R.id.trade_infopriceheader_valuelayout) private ViewGroup mValueLayout;

   @FromXML(R.id.view_savedtrade_detail_storeinfo_title_textview) private TextView mHomeStoreTitleTextView;
   @FromXML(R.id.view_savedtrade_detail_storeinfo_addressline1_textview) private TextView addressline1_textview;
   @FromXML(R.id.view_savedtrade_detail_storeinfo_addressline2_textview) private TextView addressline2_textview;
   @FromXML(R.id.view_savedtrade_detail_storeinfo_distance_textview) private TextView mHomeStoreDistanceTextView;

   @FromXML(R.id.savedtrade_detail_currenthomestorelayout) private ViewGroup mCurrentHomeStoreLayout;
   @FromXML(R.id.savedtrade_detail_currenthomestoretextview) private TextView mCurrentHomeStoreTextView;
   @FromXML(R.id.savedtrade_detail_estimatedisclosurestextview) private TextView mEstimateDisclosuresTextView;
   @FromXML(R.id.savedtrade_detail_tradeinstructionstextview) private TextView mTradeInstructionsTextView;

   @FromXML(R.id.savedtrade_detail_estimatesavedlongtextview) private TextView mEstimateSavedLongTextView;
   @FromXML(R.id.savedtrade_detail_estimatesavedtextview) private TextView mEstimateSavedTextView;
   @FromXML(R.id.savedtrade_detail_expirationtextview) private TextView mExpirationTextView;
   @FromXML(R.id.savedtrade_detail_viewsavedtradestextview) private TextView mViewSavedTradesTextView;
   @FromXML(R.id.savedtrade_detail_tradeanotherproducttextview) private TextView mTradeAnotherProductTextView;
   @FromXML(R.id.savedtrade_detail_explanationcopytextview) private TextView mExplanationCopyTextView;

   /**
    * Set once in onCreate from the arguments; true when this screen confirms a trade that was just
    * saved, not one opened from the saved list.
    */
   private boolean mIsInitialConfirmation;
   private Trade mTrade;

   /**
    * Counts how many of the two value views have reported a finished layout; reset to 0 before
    * each pass and after the label sync runs.
    */
   private int mCashCreditLabelLayoutReadyCount = 0;

   private static final String TAG = "SavedTradeDetailFragment";

   /**
    * Opens the detail for an existing saved trade, so the initial-confirmation flag is false.
    */
   public static SavedTradeDetailFragment newInstance(final Trade trade) {
      return newInstance(trade, false);
   }

   /**
    * Values go into the arguments Bundle rather than fields so that onCreate can read them back;
    * the trade is stored as a Serializable.
    */
   public static SavedTradeDetailFragment newInstance(final Trade trade, final boolean isInitialConfirmation) {
      final SavedTradeDetailFragment stdf = new SavedTradeDetailFragment();
      Bundle args = new Bundle();
      args.putSerializable(TRADE_KEY, trade);
      args.putBoolean(IS_INITIAL_CONFIRMATION_KEY, isInitialConfirmation);
      stdf.setArguments(args);
      return stdf;
   }

   @Override
   public void getDataFromResources(Resources res) {
   }

   @Override
   public boolean onBackPressed() {
      // Outside initial confirmation Back behaves as normal; during confirmation it consumes the
      // press and resets navigation, but returns false if the view is not built yet.
      if(!mIsInitialConfirmation) return super.onBackPressed();
      if(!viewCreated()) return false;
      App.resetFragmentNavigation();
      return true;
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      Log.i(TAG, "onCreateOptionsMenu");
      ActionBarManager.instance().clearMenu(menu);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      Log.i(TAG, "onCreate");
      super.onCreate(savedInstanceState);
      // getArguments is non-null only when the fragment came from newInstance, so direct
      // construction fails here.
      mTrade = (Trade) getArguments().getSerializable(TRADE_KEY);
      mIsInitialConfirmation = getArguments().getBoolean(IS_INITIAL_CONFIRMATION_KEY);
      setHasOptionsMenu(true);
   }

   @Override
   public void createViewState1(Bundle savedInstanceState) {
      ActionBarManager.instance().beginConfiguration()
         .withoutTabs()
         .withUpNavigation(R.string.trade_upper)
         .withSolidBackground()
         .withPaddedView(mRootView)
         .commit();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Log.i(TAG, "onCreateView");
      // All view fields below are used only after this call.
      super.onCreateView(inflater, container, savedInstanceState); 

      final User user = App.getUser_2();
      // The saved-estimate notices and the two follow-up links appear only on the initial
      // confirmation.
      mEstimateSavedTextView.setVisibility(mIsInitialConfirmation ? View.VISIBLE : View.GONE);
      mEstimateSavedLongTextView.setVisibility(mIsInitialConfirmation ? View.VISIBLE : View.GONE);
      mViewSavedTradesTextView.setVisibility(mIsInitialConfirmation ? View.VISIBLE : View.GONE);
      mTradeAnotherProductTextView.setVisibility(mIsInitialConfirmation ? View.VISIBLE : View.GONE);
      mExplanationCopyTextView.setText(mIsInitialConfirmation ? R.string.savedtrade_summary_explanation_initial_copy : R.string.savedtrade_summary_explanation_copy);
      mViewSavedTradesTextView.setOnClickListener(mViewSavedTradesOnClickListener);
      mTradeAnotherProductTextView.setOnClickListener(mTradeAnotherProductOnClickListener);
      mTitleTextView.setText(mTrade.getTitle());
      mSubTitleTextView.setText(mTrade.getPlatformAndOptionsString());

      final float regCreditValue = mTrade.getCreditAmount();
      final float proCreditValue = mTrade.getProCreditAmount();
      final float regCashValue = mTrade.getCashAmount();
      final float proCashValue = mTrade.getProCashAmount();

      // A second, comparison value is shown only when the pro amount is strictly higher; equal or
      // lower pro amounts show just the regular amount.
      final boolean hasPurCreditVal = proCreditValue > regCreditValue;
      final boolean hasPurCashVal = proCashValue > regCashValue;

      // Example with regular credit 10 and pro 12: a PRO user sees 12 as the main value and 10
      // labeled as the regular value, and any other user sees 10 as the main value and 12 labeled
      // as the pro member value.
      if(hasPurCreditVal) {
         mCreditValueTextView.setText(App.makeCurrencyFormattedString(user.getType() == User.Type.PRO ? proCreditValue : regCreditValue) + "*");
         mRegularCreditValueTextView.setText(App.makeCurrencyFormattedString(user.getType() == User.Type.PRO ? regCreditValue : proCreditValue) + "*");
         mCreditLabelTextView.setText(user.getType() == User.Type.PRO ? R.string.pro_trade_credit_value : R.string.trade_credit_value);
         mRegularCreditLabelTextView.setText(user.getType() == User.Type.PRO ? R.string.regular_value : R.string.pro_member_value);
         mRegularCreditValueTextView.setVisibility(View.VISIBLE);
         mRegularCreditLabelTextView.setVisibility(View.VISIBLE);
      } else {
         mCreditValueTextView.setText(App.makeCurrencyFormattedString(regCreditValue) + "*");
         mCreditLabelTextView.setText(R.string.trade_credit_value);
         mRegularCreditValueTextView.setVisibility(View.GONE);
         mRegularCreditLabelTextView.setVisibility(View.GONE);
      }

      // Same rule as the credit block, applied to the cash amounts.
      if(hasPurCashVal) {
         mCashValueTextView.setText(App.makeCurrencyFormattedString(user.getType() == User.Type.PRO ? proCashValue : regCashValue) + "*");
         mRegularCashValueTextView.setText(App.makeCurrencyFormattedString(user.getType() == User.Type.PRO ? regCashValue : proCashValue) + "*");
         mCashLabelTextView.setText(user.getType() == User.Type.PRO ? R.string.pro_cash_value : R.string.cash_value);
         mRegularCashLabelTextView.setText(user.getType() == User.Type.PRO ? R.string.regular_value : R.string.pro_member_value);
         mRegularCashValueTextView.setVisibility(View.VISIBLE);
         mRegularCashLabelTextView.setVisibility(View.VISIBLE);
      } else {
         mCashValueTextView.setText(App.makeCurrencyFormattedString(regCashValue) + "*");
         mCashLabelTextView.setText(R.string.cash_value);
         mRegularCashValueTextView.setVisibility(View.GONE);
         mRegularCashLabelTextView.setVisibility(View.GONE);
      }

      // With no home store the whole store section is hidden, and onActivityCreated skips the
      // location lookup as well.
      Store homeStore = user.getProfile().getHomeStore();
      if(homeStore != null) {
         mCurrentHomeStoreTextView.setVisibility(View.VISIBLE);
         mCurrentHomeStoreLayout.setVisibility(View.VISIBLE);
         mHomeStoreTitleTextView.setText(homeStore.getMall());
         addressline1_textview.setText(homeStore.getAddress().getSingleLine());
         addressline2_textview.setText(homeStore.getAddress().getCityStatePostal());
         // The distance starts blank and is filled in later by updateDistInMilesFromHomeStore once
         // a location is available.
         mHomeStoreDistanceTextView.setText("");
      } else {
         mCurrentHomeStoreTextView.setVisibility(View.GONE);
         mCurrentHomeStoreLayout.setVisibility(View.GONE);
      }

      // Both global-layout callbacks below increment this counter, so it is reset to start each
      // view creation from zero.
      mCashCreditLabelLayoutReadyCount = 0;
      App.runOnGlobalLayout(mCreditValueTextView, new App.LayoutReadyListener() {
         @Override public void onLayoutReady(View view) {
            updateCashCreditLabelsLineCountWhenLayoutReady();
         }
      }, false);
      App.runOnGlobalLayout(mCashValueTextView, new App.LayoutReadyListener(){
         @Override public void onLayoutReady(View view) {
            updateCashCreditLabelsLineCountWhenLayoutReady();
         }
      }, false);

      mValueLayout.setOnClickListener(mValueLayoutOnClickListener);
      mEstimateDisclosuresTextView.setOnClickListener(mEstimateDisclosuresOnClickListener);
      mTradeInstructionsTextView.setOnClickListener(mTradeInstructionsOnClickListener);

      // Paired with the removal in onDestroyView so the listener does not outlive this view.
      MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

      return mRootView;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // The UUID makes the loader tag unique per load, so two instances of this screen get
      // different tags.
      new ImageLoader(TAG + "." + UUID.randomUUID().toString(), mMainImageView).start(mTrade.getImageURL());
      if(App.getUser_2().getProfile().getHomeStore() != null) {
         final Location loc = App.getMostRecentBestLocation();
         // A cached location is used only if it is at most 120000 ms (two minutes) old; otherwise
         // a fresh one is requested through mLocationAvailableCallback with an argument of 5000.
         if(loc != null && (System.currentTimeMillis() - loc.getTime() <= 120000)) {
            updateDistInMilesFromHomeStore(loc);
         } else {
            App.getLocation(mLocationAvailableCallback, 5000);
         }
      }
   }

   /**
    * Runs the label sync only on the second layout callback, once both value views are laid out,
    * then sets both labels to the larger line count so the cash and credit columns line up; for
    * example cash label 2 lines and credit label 1 line makes both 2 lines.
    */
   private void updateCashCreditLabelsLineCountWhenLayoutReady() {
      // Layout callbacks can arrive after the view is destroyed, so they are ignored then.
      if(!viewCreated()) return;
      if(++mCashCreditLabelLayoutReadyCount < 2) return;
      mCashCreditLabelLayoutReadyCount = 0;
      int lines = Math.max(mCashLabelTextView.getLineCount(), mCreditLabelTextView.getLineCount());
      mCashLabelTextView.setLines(lines);
      mCreditLabelTextView.setLines(lines);
   }

   /**
    * Called either directly with a fresh cached location or later from the location callback, so
    * it rechecks the view and the home store before writing.
    */
   private void updateDistInMilesFromHomeStore(Location loc) {
      if(!viewCreated()) return;
      Store homeStore = App.getUser_2().getProfile().getHomeStore();
      if(homeStore == null) return;
      String distInMiles = homeStore.getDistanceInMilesFromFormatted(loc);
      // A null or empty formatted distance leaves the blank text set in onCreateView.
      if(distInMiles == null || distInMiles.length() == 0) return;
      // Starting from alpha 0 makes the distance fade in when it arrives.
      mHomeStoreDistanceTextView.setAlpha(0);
      mHomeStoreDistanceTextView.animate().alpha(1);
      mHomeStoreDistanceTextView.setText(distInMiles + " " + getString(R.string.mi));
   }

   @Override
   public void onDestroyView() {
      Log.i(TAG, "onDestroyView");
      MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
      super.onDestroyView();
   }

   private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
      @Override
      public void onWindowInsetsAvailable(final Rect insets) {
         // Only the bottom padding changes, to the bottom inset; the other three sides keep their
         // current padding.
         if(viewCreated()) mRootView.setPadding(mRootView.getPaddingLeft(), mRootView.getPaddingTop(), mRootView.getPaddingRight(), insets.bottom);
      }
   };

   private App.LocationAvailableCallback mLocationAvailableCallback = new App.LocationAvailableCallback() {
      @Override
      public void onLocationAvailable(Location loc) {
         updateDistInMilesFromHomeStore(loc);
      }
   };

   private final View.OnClickListener mValueLayoutOnClickListener = new View.OnClickListener() {
      @Override public void onClick(final View v) {
         Log.i(TAG, "mValueLayoutOnClickListener.onClick");
         // Each click listener here acts only when App.guardedAction returns true for its own key.
         if(App.guardedAction("SavedTradeDetailFragment.mValueLayoutOnClickListener")) {
            // Tapping the value block reuses the disclosures link, which goes through its own
            // guard as well.
            mEstimateDisclosuresTextView.performClick();
         }
      }
   };

   private final View.OnClickListener mEstimateDisclosuresOnClickListener = new View.OnClickListener() {
      @Override public void onClick(final View v) {
         Log.i(TAG, "mEstimateDisclosuresOnClickListener.onClick");
         if(App.guardedAction("SavedTradeDetailFragment.mEstimateDisclosuresOnClickListener")) {
            // System.nanoTime gives each pushed fragment a distinct tag string.
            App.navigateToFragment(new EstimateDisclosuresFragment(), true, String.valueOf(System.nanoTime()));
         }
      }
   };

   private final View.OnClickListener mTradeInstructionsOnClickListener = new View.OnClickListener() {
      @Override public void onClick(final View v) {
         Log.i(TAG, "mTradeInstructionsOnClickListener.onClick");
         if(App.guardedAction("SavedTradeDetailFragment.mTradeInstructionsOnClickListener")) {
            App.navigateToFragment(new TradeInstructionsFragment(), true, String.valueOf(System.nanoTime()));
         }
      }
   };

   private View.OnClickListener mViewSavedTradesOnClickListener = new View.OnClickListener() {
      @Override public void onClick(View view) {
         Log.i(TAG, "mViewSavedTradesOnClickListener.onClick");
         if(App.guardedAction("SavedTradeDetailFragment.mViewSavedTradesOnClickListener")) {
            // Back is run first, so on an initial confirmation the navigation is reset before
            // SavedTradesFragment is pushed.
            onBackPressed();
            App.navigateToFragment(new SavedTradesFragment(), true, String.valueOf(System.nanoTime()));
         }
      }
   };

   private View.OnClickListener mTradeAnotherProductOnClickListener = new View.OnClickListener() {
      @Override public void onClick(View view) {
         Log.i(TAG, "mTradeAnotherProductOnClickListener.onClick");
         if(App.guardedAction("SavedTradeDetailFragment.mTradeAnotherProductOnClickListener")) {
            // Returns to the oldest TradeValuesFragment in the back stack so another product can
            // be traded.
            App.navigateBackToOldestFragment(TradeValuesFragment.class);
         }
      }
   };

}
