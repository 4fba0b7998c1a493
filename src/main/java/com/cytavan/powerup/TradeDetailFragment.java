/*
 * Shows a trade-in estimate for either a searched product or an electronic device variant, and
 * lets a signed-in user save it. For devices, a slider with one bulb per condition and a checklist
 * of questions set the price: getCredit and getCash start from the chosen condition and apply
 * question adjustments. chooseCondition, each checkbox and the slider thumb all end in
 * updateHeaderPricing, which animates the cash and credit fields. Saving is a two-request chain: a
 * save request, then a trades fetch that finds the new quote and opens its saved detail view.
 * Request listeners are added in onCreateView and removed in onDestroyView, and stored message ids
 * filter out replies to other requests.
 */
package com.cytavan.powerup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.cytavan.powerup.utils.AnimUtil;
import com.cytavan.powerup.utils.SharedPrefUtil;
import com.cytavan.powerup.utils.ToastUtil;
import com.cytavan.powerup.utils.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import com.cytavan.utilities.utils.LogUtil.Log;

/**
 * Receives both the save-trade and the get-trades callbacks; each handler acts only when its
 * message id equals the one this fragment stored when it started that request.
 */
public class TradeDetailFragment extends BaseFragment implements
		RequestManager.SaveTradeListener, RequestManager.GetTradesListener {

	////////////////////////////////////////////////////////////
	// INNER CLASSES
	////////////////////////////////////////////////////////////

	public static class TradeDetailScrollView extends
			ScrollViewCustomOverscrollColor {

		// MEMBERS

		private WeakReference<TradeDetailFragment> tdf;

		// CONSTRUCTORS

		public TradeDetailScrollView(Context context) {
			super(context);
			// Until setHostFragment runs, getHost returns null and onTouchEvent behaves like a
			// plain scroll view.
			this.tdf = new WeakReference<TradeDetailFragment>(null);
		}

		public TradeDetailScrollView(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.tdf = new WeakReference<TradeDetailFragment>(null);
		}

		public TradeDetailScrollView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
			this.tdf = new WeakReference<TradeDetailFragment>(null);
		}

		// METHODS

		public void setHostFragment(TradeDetailFragment tdf) {
			// The weak reference lets the view call back into the fragment without keeping the
			// fragment reachable.
			this.tdf = new WeakReference<TradeDetailFragment>(tdf);
		}

		public TradeDetailFragment getHost() {
			return this.tdf.get();
		}

		// OVERRIDDEN VIEW METHODS

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// While the slider thumb is being dragged, touch events the scroll view gets are sent
			// to the thumb's touch listener instead. The listener never reads its view argument,
			// so passing null works. Returning true stops the scroll view from scrolling during
			// the drag.
			TradeDetailFragment host = this.getHost();
			if (host == null) {
				return super.onTouchEvent(ev);
			} else if (host.mDeviceThumbIsSliding) {
				host.mDeviceSliderThumbOnTouchListener.onTouch(null, ev);
				return true;
			} else {
				return super.onTouchEvent(ev);
			}
		}
	}

	////////////////////////////////////////////////////////////
	// PRIVATE CONSTANTS
	////////////////////////////////////////////////////////////

	private static final String TAG = "TradeDetailFragment";

	////////////////////////////////////////////////////////////
	// PRIVATE CONSTANTS - PUBLIC API
	////////////////////////////////////////////////////////////

	private static final String TRADEPRODUCTDEVICE_KEY = TAG + ".TRADEPRODUCTDEVICE_KEY";
	/**
	 * Argument keys are prefixed with TAG. One factory fills the device and variant pair and the
	 * other fills the search result and the games flag; onCreate reads all four, so whichever were
	 * not set come back null or false.
	 */
	private static final String TRADEPRODUCTDEVICEVARIANT_KEY = TAG + ".TRADEPRODUCTDEVICEVARIANT_KEY";
	private static final String TRADEPRODUCTSEARCHRESULT_KEY = TAG + ".TRADEPRODUCTSEARCHRESULT_KEY";
	private static final String FROMGAMES_KEY = TAG + ".FROMGAMES_KEY";

	////////////////////////////////////////////////////////////
	// PRIVATE MEMBERS
	////////////////////////////////////////////////////////////

	@FromXML(root = true, value = R.layout.fragment_trade_detail)
	private ViewGroup mRootView;
	@FromXML(R.id.trade_detail_scrollview)
	private TradeDetailScrollView mScrollView;

	@FromXML(R.id.trade_infopriceheader_main_imageview)
	private ImageView mMainImageView;
	@FromXML(R.id.trade_infopriceheader_titletextview)
	private TextView mTitleTextView;
	@FromXML(R.id.trade_infopriceheader_subtitletextview)
	private TextView mSubTitleTextView;

	@FromXML(R.id.trade_infopriceheader_valuelayout)
	private ViewGroup mValueLayout;

	@FromXML(R.id.trade_infopriceheader_cashvaluetextview)
	private TextView mCashValueTextView;
	@FromXML(R.id.trade_infopriceheader_creditvaluetextview)
	private TextView mCreditValueTextView;
	@FromXML(R.id.trade_infopriceheader_cashlabeltextview)
	private TextView mCashLabelTextView;
	@FromXML(R.id.trade_infopriceheader_creditlabeltextview)
	private TextView mCreditLabelTextView;

	@FromXML(R.id.trade_infopriceheader_regularcashvaluetextview)
	private TextView mRegularCashValueTextView;
	@FromXML(R.id.trade_infopriceheader_regularcreditvaluetextview)
	private TextView mRegularCreditValueTextView;
	@FromXML(R.id.trade_infopriceheader_regularcashlabeltextview)
	private TextView mRegularCashLabelTextView;
	@FromXML(R.id.trade_infopriceheader_regularcreditlabeltextview)
	private TextView mRegularCreditLabelTextView;

	@FromXML(R.id.trade_detail_belowmintradetextview)
	private TextView mBelowMinTradeTextView;
	@FromXML(R.id.trade_detail_cancel)
	private TextView mCancelTextView;
	@FromXML(R.id.trade_detail_saveestimate)
	private TextView mSaveEstimateTextView;
	@FromXML(R.id.trade_detail_deviceconditioninfoimageview)
	private ImageView mDeviceConditionInfoImageView;
	@FromXML(R.id.trade_detail_deviceconditionlayout)
	private ViewGroup mDeviceConditionLayout;
	@FromXML(R.id.trade_detail_deviceconditionvaluetextview)
	private TextView mDeviceConditionTextView;
	@FromXML(R.id.trade_detail_devicesliderlayout)
	private FrameLayout mDeviceSliderLayout;
	@FromXML(R.id.trade_detail_deviceslidertrackview)
	private View mDeviceSliderTrackView;
	@FromXML(R.id.trade_detail_devicesliderthumbview)
	private View mDeviceSliderThumbView;
	@FromXML(R.id.trade_detail_devicechecklayout)
	private ViewGroup mDeviceCheckLayout;
	@FromXML(R.id.trade_detail_gamestutlayout)
	private ViewGroup mGamesTutLayout;
	@FromXML(R.id.trade_detail_gamestuttextview)
	private TextView mGamesTutTextView;
	@FromXML(R.id.trade_detail_gamestutspace)
	private Space mGamesTutSpace;

	/**
	 * Thumb translation and raw pointer X captured at ACTION_DOWN; move events place the thumb by
	 * adding the pointer's travel since then to the saved translation.
	 */
	private float mDeviceThumbDownTranslationX;
	private float mDeviceThumbDownX;
	/**
	 * Set between ACTION_DOWN and ACTION_UP on the thumb; TradeDetailScrollView also reads it to
	 * reroute touches during a drag.
	 */
	private boolean mDeviceThumbIsSliding;
	private TradeProductSearchResult mTradeProduct;
	private TradeProductDevice mTradeDevice;
	private TradeProductDevice.Variant mTradeDeviceVariant;
	private TradeProductDevice.Condition mChosenCondition;
	/**
	 * Answers per question object, filled once on the first chooseCondition with each question's
	 * include default. It is a field and covers every condition of the variant, so toggles survive
	 * switching conditions and rebuilding the view.
	 */
	private final HashMap<TradeProductDevice.Question, Boolean> mQuestionAnswerMap = new HashMap<TradeProductDevice.Question, Boolean>();
	/**
	 * Set when a guest taps save; onActivityCreated checks it after the user returns from sign-in
	 * and replays the save click once.
	 */
	private boolean mSignInToSaveEstimateRequested = false;
	private boolean mFromGames = false;
	/**
	 * Counts the two layout callbacks registered by updateHeaderPricing; the second one triggers
	 * matching the label line counts.
	 */
	private int mCashCreditLabelLayoutReadyCount = 0;
	/**
	 * The empty string means no request is pending or no quote is remembered. A null id from
	 * RequestManager is always turned back into the empty string, so the equals checks in the
	 * callbacks never see null.
	 */
	private String mMostRecentSavedTradeQuoteId = "";
	private String mSaveTradeMsgId = "";
	private String mGetTradesMsgId = "";

	Interpolator mCubicDecelInterp;
	int mMediumAnimTime;

	////////////////////////////////////////////////////////////
	// OVERRIDDEN BASEFRAGMENT METHODS
	////////////////////////////////////////////////////////////

	public static TradeDetailFragment newInstance(
			TradeProductDevice tradeDevice,
			TradeProductDevice.Variant tradeDeviceVariant) {
		// Device factory: leaves the search result unset, which makes isElectronic true once
		// onCreate reads the arguments.
		TradeDetailFragment odf = new TradeDetailFragment();
		Bundle args = new Bundle();
		args.putSerializable(TradeDetailFragment.TRADEPRODUCTDEVICE_KEY,
				tradeDevice);
		args.putSerializable(
				TradeDetailFragment.TRADEPRODUCTDEVICEVARIANT_KEY,
				tradeDeviceVariant);
		odf.setArguments(args);
		return odf;
	}

	public static TradeDetailFragment newInstance(
			TradeProductSearchResult tradeProduct, boolean fromGames) {
		// Product factory: the search result takes precedence in every getter, and the games flag
		// controls the games tutorial banner.
		TradeDetailFragment odf = new TradeDetailFragment();
		Bundle args = new Bundle();
		args.putSerializable(
				TradeDetailFragment.TRADEPRODUCTSEARCHRESULT_KEY, tradeProduct);
		args.putBoolean(TradeDetailFragment.FROMGAMES_KEY, fromGames);
		odf.setArguments(args);
		return odf;
	}

	@Override
	public void getDataFromResources(Resources res) {
		// The cubic decelerate interpolator and the medium animation time are used when the slider
		// thumb glides to a newly chosen condition.
		this.mCubicDecelInterp = AnimationUtils.loadInterpolator(getActivity(),
				android.R.interpolator.decelerate_cubic);
		this.mMediumAnimTime = res
				.getInteger(android.R.integer.config_mediumAnimTime);
	}

	@Override
	protected String getNavTrackingTag() {
		// Device screens get "name.variantTitle::base", product screens "name.sku::base", and
		// anything else just the base tag.
		return (this.mTradeDevice != null && this.mTradeDeviceVariant != null ? (this.mTradeDevice
				.getName()
				+ "."
				+ this.mTradeDeviceVariant.title
				+ "::" + super.getNavTrackingTag())
				: (this.mTradeProduct != null ? (this.mTradeProduct.getName()
						+ "." + this.mTradeProduct.getSku() + "::" + super
						.getNavTrackingTag()) : super.getNavTrackingTag()));
	}

	////////////////////////////////////////////////////////////
	// IMPLEMENTED CALLBACK INTERFACE METHODS
	////////////////////////////////////////////////////////////

	public void onSaveTradeSuccess(String msgId,
			final String tradeQuoteId) {
		// First step after a successful save: fetch the user's trades to find the saved one. The
		// blocking progress stays up across both requests. If the fetch cannot start (null id),
		// progress is hidden and an error toast shows. The quote id is remembered only when the
		// fetch did start.
		if (msgId.equals(mSaveTradeMsgId)) {
			this.mSaveTradeMsgId = "";
			// With the view gone there is nothing to navigate from, so the chain stops here after
			// hiding progress.
			if (!viewCreated()) {
				setBlockingProgressVisible(false);
			} else {
				this.mGetTradesMsgId = RequestManager.instance().getTrades();
				if (this.mGetTradesMsgId == null) {
					this.mGetTradesMsgId = "";
					setBlockingProgressVisible(false);
					showSaveTradeError();
				} else {
					this.mMostRecentSavedTradeQuoteId = tradeQuoteId;
				}
			}
		}
	}

	public void onSaveTradeError(String msgId,
			RequestManager.RequestError error) {
		if (msgId.equals(mSaveTradeMsgId)) {
			this.mSaveTradeMsgId = "";
			setBlockingProgressVisible(false);
			if (viewCreated()) {
				showSaveTradeError();
			}
		}
	}

	/**
	 * Completes the save chain: looks for the trade whose quote id matches the one just saved and
	 * opens its saved-detail screen; if no trade matches, the error toast is shown instead.
	 */
	public void onGetTradesSuccess(String msgId, ArrayList<Trade> trades) {
		if (msgId.equals(mGetTradesMsgId)) {
			this.mGetTradesMsgId = "";
			setBlockingProgressVisible(false);
			if (viewCreated()) {
				boolean found = false;
				for (Trade trade : trades) {
					if (trade.getTradeQuoteId().equals(this.mMostRecentSavedTradeQuoteId)) {
						found = true;
						App.navigateToFragment(SavedTradeDetailFragment.newInstance(trade, true), true, String.valueOf(System.nanoTime()));
						break;
					}
				}
				if (!found)
					showSaveTradeError();
			}
		}
	}

	/**
	 * Any failure in the trades fetch ends the chain the same way as a save failure.
	 */
	public void onGetTradesError(String msgId, RequestManager.RequestError error) {
		if (msgId.equals(mGetTradesMsgId)) {
			this.mGetTradesMsgId = "";
			setBlockingProgressVisible(false);
			if (viewCreated()) {
				showSaveTradeError();
			}
		}
	}

	////////////////////////////////////////////////////////////
	// OVERRIDDEN FRAGMENT METHODS
	////////////////////////////////////////////////////////////

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.i(TAG, "onCreateOptionsMenu");
		// Clears the action bar menu, so this screen shows no menu items of its own.
		ActionBarManager.instance().clearMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Only one of the two argument sets is present, so either mTradeProduct or the device and
		// variant pair stays null.
		Bundle args = getArguments();
		if (args != null) {
			this.mTradeProduct = (TradeProductSearchResult) args
					.getSerializable(TradeDetailFragment.TRADEPRODUCTSEARCHRESULT_KEY);
			this.mTradeDevice = (TradeProductDevice) args
					.getSerializable(TradeDetailFragment.TRADEPRODUCTDEVICE_KEY);
			this.mTradeDeviceVariant = (TradeProductDevice.Variant) args
					.getSerializable(TradeDetailFragment.TRADEPRODUCTDEVICEVARIANT_KEY);
			this.mFromGames = args.getBoolean(FROMGAMES_KEY);
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void createViewState1(Bundle savedInstanceState) {
		// Configures the action bar with no tabs, up navigation titled with the trade string, a
		// solid background, and this fragment's root view as the padded view.
		ActionBarManager.instance().beginConfiguration()
					.withoutTabs()
					.withUpNavigation(R.string.trade)
					.withSolidBackground()
					.withPaddedView(this.mRootView)
					.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");

		super.onCreateView(inflater, container, savedInstanceState);

		updateGameTutorial();

		// Blank value fields make currencyFromTV return 0, so each freshly built view counts its
		// prices up from zero.
		this.mCreditValueTextView
				.setText("");
		this.mRegularCreditValueTextView.setText("");
		this.mCashValueTextView.setText("");
		this.mRegularCashValueTextView.setText("");

		// Devices restore the remembered condition, or pass -1 so chooseCondition picks the middle
		// one. chooseCondition itself calls updateHeaderPricing, so only the product branch needs
		// the direct call.
		if (isElectronic()) {
			if (this.mChosenCondition == null)
				chooseCondition(-1);
			else
				chooseCondition(getChosenConditionIndex());
			this.mDeviceConditionLayout.setVisibility(View.VISIBLE);
			this.mDeviceSliderLayout.setVisibility(View.VISIBLE);
			this.mDeviceCheckLayout.setVisibility(View.VISIBLE);
		} else {
			updateHeaderPricing();
			this.mDeviceConditionLayout.setVisibility(View.GONE);
			this.mDeviceSliderLayout.setVisibility(View.GONE);
			this.mDeviceCheckLayout.setVisibility(View.GONE);
		}
		this.mTitleTextView.setText(getTitle());
		this.mSubTitleTextView.setText(getSubtitle());
		this.mValueLayout.setOnClickListener(mValueLayoutOnClickListener);
		this.mCancelTextView.setOnClickListener(mCancelOnClickListener);
		this.mDeviceConditionTextView
				.setOnClickListener(mDeviceConditionInfoOnClickListener);
		this.mDeviceConditionInfoImageView
				.setOnClickListener(mDeviceConditionInfoOnClickListener);
		this.mDeviceSliderThumbView
				.setOnTouchListener(mDeviceSliderThumbOnTouchListener);

		// Lets the scroll view reach this fragment's drag state and thumb listener.
		this.mScrollView.setHostFragment(this);

		// Paired with the removals in onDestroyView, so callbacks arrive only while a view exists.
		RequestManager.instance().addSaveTradeListener(this);
		RequestManager.instance().addGetTradesListener(this);

		MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

		return this.mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A random UUID makes each loader's name distinct, even across several instances of this
		// screen.
		ImageLoader il = new ImageLoader(TAG + "."
				+ UUID.randomUUID().toString(), this.mMainImageView);
		il.start(getImageURL());

		// The flag is cleared before the check, so the save is replayed at most once and only if
		// the user is no longer a guest.
		if (this.mSignInToSaveEstimateRequested) {
			this.mSignInToSaveEstimateRequested = false;
			if (App.getUser_2().getType() != User.Type.GUEST) {
				this.mSaveEstimateTextView.performClick();
			}
		}

		// The condition tutorial auto-opens the condition info overlay 750 ms after the first
		// device screen. The preference is written false only inside the runnable when the view
		// still exists, so a screen left early will try again next time.
		if (this.isElectronic()) {
			final SharedPreferences prefs = SharedPrefUtil.getSharedPrefs(
					App.context(), TAG);
			if (prefs.getBoolean("SHOW_TUTORIAL_CONDITION", true)) {
				new Handler(Looper.getMainLooper()).postDelayed(
						new Runnable() {
							public void run() {
								if (viewCreated()) {
									prefs.edit()
											.putBoolean(
													"SHOW_TUTORIAL_CONDITION",
													false).apply();
									mDeviceConditionInfoImageView
											.performClick();
								}
							}
						}, 750);
			}
		}
	}

	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView");
		RequestManager.instance().removeSaveTradeListener(this);
		RequestManager.instance().removeGetTradesListener(this);
		MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
		super.onDestroyView();
	}

	////////////////////////////////////////////////////////////
	// PRIVATE IMP - PRIVATE UTIL
	////////////////////////////////////////////////////////////

	private void updateGameTutorial() {
		// Shows the games banner only when the screen was opened from games and the user has not
		// dismissed it. The second string is colored from where it starts in the combined text to
		// the end. Tapping the banner dismisses it.
		if (viewCreated()) {
			if (this.mFromGames
					&& SharedPrefUtil.getSharedPrefs(App.context(), TAG)
							.getBoolean("SHOW_GAMES_TUT", true)) {
				String startStr = getString(R.string.gamestut_tutorial_copy);
				String redStr = getString(R.string.click_to_never_show_again);
				String str = startStr + redStr;
				int indexOfRed = str.indexOf(redStr);
				SpannableStringBuilder sb = new SpannableStringBuilder(str);
				sb.setSpan(
						new ForegroundColorSpan(getResources().getColor(
								R.color.GamestopRed)), indexOfRed,
						str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				this.mGamesTutTextView.setText(sb);
				this.mGamesTutSpace.setVisibility(View.VISIBLE);
				this.mGamesTutLayout.setVisibility(View.VISIBLE);
				this.mGamesTutLayout.setOnClickListener(mGamesTutOnClickListener);
			} else {
				this.mGamesTutSpace.setVisibility(View.GONE);
				this.mGamesTutLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Refreshes the price header and the save button. For products, a pro price higher than the
	 * regular one puts the user's own price in the main field and the other price in the secondary
	 * row. For devices getProCredit and getProCash equal the regular values, so the secondary rows
	 * are hidden.
	 */
	private void updateHeaderPricing() {
		if (viewCreated()) {
			final String asterisk = "*";
			int size = 20;
			long duration = 750;
			final float finalCredit;
			final float regCash;
			final float regCredit;
			final float finalCash;
			User user = App.getUser_2();
			float regCreditValue = getCredit();
			float proCreditValue = getProCredit();
			float regCashValue = getCash();
			float proCashValue = getProCash();
			// Example: regular credit 10 and pro credit 12 give true. A PRO user sees 12 labelled
			// as pro trade credit and 10 as the regular value; anyone else sees 10 as trade credit
			// and 12 as the pro member value.
			boolean hasPurCreditVal = (proCreditValue > regCreditValue);
			boolean hasPurCashVal = (proCashValue > regCashValue);

			// Saving is offered only above the minimum and when the item is valid for trade; this
			// is also the only place the save click listener is attached.
			if (!isBelowMinimumTradeValue() && isValidForTrade()) {
				this.mBelowMinTradeTextView.setVisibility(View.GONE);
				this.mSaveEstimateTextView.setVisibility(View.VISIBLE);
				this.mSaveEstimateTextView
						.setOnClickListener(this.mSaveEstimateOnClickListener);
				if (hasPurCreditVal) {
					finalCredit = (user.getType() == User.Type.PRO ? proCreditValue
							: regCreditValue);
					// The count starts from the amount currently displayed, parsed back by
					// currencyFromTV, so the field moves from the old price to the new one instead
					// of restarting at zero.
					AnimUtil.countText(mCreditValueTextView,
							currencyFromTV(mCreditValueTextView), finalCredit, 2,
							App.getCurrencySymbol(), asterisk, size, duration,
							100L, 0, true);
					regCredit = (user.getType() == User.Type.PRO ? regCreditValue
							: proCreditValue);
					AnimUtil.countText(mRegularCreditValueTextView,
							currencyFromTV(mRegularCreditValueTextView),
							regCredit, 2, App.getCurrencySymbol(),
							asterisk, size, duration, 100L, 0, true);
					mCreditLabelTextView.setText(user.getType() == User.Type.PRO ? R.string.pro_trade_credit_value
							: R.string.trade_credit_value);
					mRegularCreditLabelTextView
							.setText(user.getType() == User.Type.PRO ? R.string.regular_value
									: R.string.pro_member_value);
					mRegularCreditValueTextView.setVisibility(View.VISIBLE);
					mRegularCreditLabelTextView.setVisibility(View.VISIBLE);
				} else {
					AnimUtil.countText(mCreditValueTextView,
							currencyFromTV(mCreditValueTextView), regCreditValue,
							2, App.getCurrencySymbol(), asterisk, size,
							duration, 100L, 0, true);
					mCreditLabelTextView.setText(R.string.trade_credit_value);
					mRegularCreditValueTextView.setVisibility(View.GONE);
					mRegularCreditLabelTextView.setVisibility(View.GONE);
				}
				if (hasPurCashVal) {
					finalCash = (user.getType() == User.Type.PRO ? proCashValue
							: regCashValue);
					AnimUtil.countText(mCashValueTextView,
							currencyFromTV(mCashValueTextView), finalCash, 2,
							App.getCurrencySymbol(), asterisk, size, duration,
							100L, 0, true);
					regCash = (user.getType() == User.Type.PRO ? regCashValue
							: proCashValue);
					AnimUtil.countText(mRegularCashValueTextView,
							currencyFromTV(mRegularCashValueTextView), regCash,
							2, App.getCurrencySymbol(), asterisk, size,
							duration, 100L, 0, true);
					mCashLabelTextView
							.setText(user.getType() == User.Type.PRO ? R.string.pro_cash_value
									: R.string.cash_value);
					mRegularCashLabelTextView
							.setText(user.getType() == User.Type.PRO ? R.string.regular_value
									: R.string.pro_member_value);
					mRegularCashValueTextView.setVisibility(View.VISIBLE);
					mRegularCashLabelTextView.setVisibility(View.VISIBLE);
				} else {
					AnimUtil.countText(mCashValueTextView,
							currencyFromTV(mCashValueTextView), regCashValue, 2,
							App.getCurrencySymbol(), asterisk, size,
							duration, 100L, 0, true);
					mCashLabelTextView.setText(R.string.cash_value);
					mRegularCashValueTextView.setVisibility(View.GONE);
					mRegularCashLabelTextView.setVisibility(View.GONE);
				}
			} else {
				// The below-minimum copy is not numeric, so the next currencyFromTV on these
				// fields returns 0 and a later count starts from zero.
				this.mCreditValueTextView.setText(R.string.below_min_trade_value_copy);
				this.mCashValueTextView
						.setText(R.string.below_min_trade_value_copy);
				this.mCreditLabelTextView.setText(R.string.trade_credit_value);
				this.mCashLabelTextView.setText(R.string.cash_value);
				this.mRegularCreditValueTextView.setVisibility(View.GONE);
				this.mRegularCreditLabelTextView.setVisibility(View.GONE);
				this.mRegularCashValueTextView.setVisibility(View.GONE);
				this.mRegularCashLabelTextView.setVisibility(View.GONE);
				this.mBelowMinTradeTextView.setVisibility(View.VISIBLE);
				this.mSaveEstimateTextView.setVisibility(View.GONE);
			}

			// When we set the text for cash or credit values, the number of
			// lines is recalculated. We want to match the number of lines
			// between the two labels. At the end of the next layout pass,
			// we
			// will have the proper line count for both, and we can set the
			// line counts to match with the maximum of the two.
			this.mCashCreditLabelLayoutReadyCount = 0;
			// The counter is reset just before both registrations, so
			// updateCashCreditLabelsLineCountWhenLayoutReady fires on the second of these two
			// callbacks.
			App.runOnGlobalLayout(this.mCreditValueTextView,
					new App.LayoutReadyListener() {
						public void onLayoutReady(View v) {
							updateCashCreditLabelsLineCountWhenLayoutReady();
						}
					}, true);
			App.runOnGlobalLayout(this.mCashValueTextView,
					new App.LayoutReadyListener() {
						public void onLayoutReady(View v) {
							updateCashCreditLabelsLineCountWhenLayoutReady();
						}
					}, true);
		}
	}

	private void showSaveTradeError() {
		if (viewCreated()) {
			// Does nothing once the view is gone, so late request failures show no toast.
			ToastUtil.showToast(R.string.failed_to_save_estimate);
		}
	}

	private boolean isElectronic() {
		// Any search result takes precedence: a device screen requires no product and both the
		// device and the variant.
		return (this.mTradeProduct == null && this.mTradeDeviceVariant != null && this.mTradeDevice != null);
	}

	/**
	 * Matches by object identity with ==. It returns -1 when the condition is not in the list, and
	 * chooseCondition then falls back to the middle condition.
	 */
	private int getChosenConditionIndex() {
		if (!isElectronic() || !viewCreated())
			return -1;
		for (int i = 0; i < this.mTradeDeviceVariant.conditions.size(); i++)
			if (this.mTradeDeviceVariant.conditions.get(i) == this.mChosenCondition)
				return i;
		return -1;
	}

	/**
	 * Selects a condition, lays out or moves the slider, rebuilds the checklist and reprices. An
	 * out-of-range index picks the middle condition.
	 */
	private void chooseCondition(int index) {
		if (!viewCreated() || !this.isElectronic() || this.mTradeDeviceVariant == null)
			return;
		// The slider math divides by count minus one, so a variant with fewer than two conditions
		// is rejected. The toast and back navigation are posted to run after the current call
		// returns.
		if (this.mTradeDeviceVariant.conditions.size() < 2) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if (viewCreated()) {
						ToastUtil.showToast(R.string.invalid_device);
						TradeDetailFragment.super.onBackPressed();
					}
				}
			});
			return;
		}
		// Treats a slider layout with two or fewer children as one without bulbs yet. A recreated
		// view therefore gets new bulbs even when a condition was remembered.
		boolean firstChoose = this.mChosenCondition == null
				|| this.mDeviceSliderLayout.getChildCount() <= 2;
		// Example: 5 conditions give ceil(2.5) = 3, and 4 conditions give 2.
		if (index < 0 || index >= this.mTradeDeviceVariant.conditions.size())
			index = (int) Math.ceil((double) this.mTradeDeviceVariant.conditions
					.size() / 2);
		this.mChosenCondition = this.mTradeDeviceVariant.conditions.get(index);
		// Fills the map only while it is empty, so answers given earlier are kept.
		if (this.mQuestionAnswerMap.size() == 0) {
			for (TradeProductDevice.Condition condition : this.mTradeDeviceVariant.conditions) {
				for (TradeProductDevice.Question question : condition.questions) {
					this.mQuestionAnswerMap.put(question, question.include);
				}
			}
		}
		this.mDeviceConditionTextView.setText(this.mChosenCondition.name);
		final int finIndex = index;
		final boolean z = firstChoose;
		// Places one 40 dp bulb per condition, evenly spaced along the track, with integer spacing
		// trackWidth / (n - 1). Example: a 300 px track and 4 conditions give spacing 100 and bulb
		// centers at 0, 100, 200 and 300. Each bulb's tag holds its center x, and the left margin
		// subtracts half the bulb size to center it. The thumb jumps into place on the first
		// layout and glides on later choices.
		App.LayoutReadyListener lrl = new App.LayoutReadyListener() {
			public void onLayoutReady(View vi) {
				if (viewCreated()) {
					if (z) {
						int bulbSize = App.dpToPx(40);
						for (int i = 0; i < mTradeDeviceVariant.conditions.size(); i++) {
							View bulbView = new View(getActivity());
							FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
									bulbSize, bulbSize, Gravity.CENTER_VERTICAL);
							flp.leftMargin = (mDeviceSliderTrackView.getWidth() / (mTradeDeviceVariant.conditions
									.size() - 1)) * i
									- bulbSize / 2;
							bulbView.setLayoutParams(flp);
							bulbView.setBackgroundResource(R.drawable.slider_bulb);
							bulbView.setTag(mDeviceSliderTrackView.getWidth()
									/ (mTradeDeviceVariant.conditions.size() - 1)
									* i);
							bulbView.setOnClickListener(mDeviceTrackBulbOnClickListener);
							// Inserting at index 1 puts the bulbs right after the first child, so
							// they draw above it and below any later children.
							mDeviceSliderLayout.addView(bulbView, 1);
						}
						mDeviceSliderThumbView.setTranslationX(
								(mDeviceSliderTrackView.getWidth()
										/ (mTradeDeviceVariant.conditions.size() - 1) * finIndex)
										- mDeviceSliderThumbView
												.getLayoutParams().width / 2);
					} else {
						mDeviceSliderThumbView
								.animate()
								.translationX(
										(mDeviceSliderTrackView.getWidth()
												/ (mTradeDeviceVariant.conditions
														.size() - 1) * finIndex)
												- mDeviceSliderThumbView
														.getLayoutParams().width
												/ 2)
								.setInterpolator(mCubicDecelInterp)
								.setDuration(mMediumAnimTime);
					}
				}
			}
		};
		// A zero width means the track has not been laid out, so the positions are computed on the
		// next global layout instead of now.
		if (this.mDeviceSliderTrackView.getWidth() == 0)
			App.runOnGlobalLayout(this.mDeviceSliderTrackView, lrl, false);
		else
			lrl.onLayoutReady(this.mDeviceSliderTrackView);
		// Rebuilt on every choice, because each condition has its own questions. Each row's tag
		// holds its question for mQuestionCheckOnClickListener, and its checkbox icon comes from
		// the shared answer map.
		this.mDeviceCheckLayout.removeAllViews();
		for (TradeProductDevice.Question question : this.mChosenCondition.questions) {
			TextView tv = (TextView) getActivity().getLayoutInflater().inflate(
					R.layout.view_trade_device_checkoption,
					this.mDeviceCheckLayout, false);
			tv.setText(question.questionString);
			Boolean answer = this.mQuestionAnswerMap.get(question);
			tv.setCompoundDrawablesWithIntrinsicBounds(
					(answer != null && answer.booleanValue() ? R.drawable.checkbox_checked
							: R.drawable.checkbox_empty), 0, 0, 0);
			tv.setTag(question);
			tv.setOnClickListener(this.mQuestionCheckOnClickListener);
			this.mDeviceCheckLayout.addView(tv);
		}
		updateHeaderPricing();
	}

	/**
	 * Products use their own flag; a device counts as below the minimum when both adjusted cash
	 * and credit are zero or less.
	 */
	private boolean isBelowMinimumTradeValue() {
		return (this.mTradeProduct != null ? this.mTradeProduct
				.isBelowMinimumTradeValue() : this.getCash() <= 0
				&& this.getCredit() <= 0);
	}

	/**
	 * With no product and no chosen condition the item is not tradeable, which hides the save
	 * button.
	 */
	private boolean isValidForTrade() {
		return (this.mTradeProduct != null ? this.mTradeProduct
				.isValidForTrade()
				: (this.mChosenCondition != null ? this.mChosenCondition
						.isValidForTrade() : false));
	}

	/**
	 * Falls back to an empty URL when neither a product nor a device is set.
	 */
	private String getImageURL() {
		return (this.mTradeProduct != null ? this.mTradeProduct.getImageURL()
				: (this.mTradeDevice != null ? this.mTradeDevice.getImageURL()
						: ""));
	}

	/**
	 * Device trades use the chosen condition's sku, so saving a device needs a chosen condition.
	 */
	private String getSku() {
		return (this.mTradeProduct != null) ? this.mTradeProduct.getSku()
				: this.mChosenCondition.sku;
	}

	private String getTitle() {
		return (this.mTradeProduct != null ? this.mTradeProduct.getName()
				: (this.mTradeDevice != null ? this.mTradeDevice.getName() : ""));
	}

	private String getSubtitle() {
		return (this.mTradeProduct != null ? this.mTradeProduct
				.getPlatformString() : (this.mTradeDeviceVariant != null ? this.mTradeDeviceVariant.title
				: ""));
	}

	/**
	 * Device credit is the condition's base plus the priceAdjustment of every question whose
	 * answer differs from its include default. Example: base 100 and one question with include
	 * true and adjustment -20; unchecking it gives 80, and checking it again gives 100. Every
	 * question must already be in the map, which chooseCondition ensures.
	 */
	private float getCredit() {
		float creditAmount;
		if (this.mTradeProduct != null)
			creditAmount = this.mTradeProduct.getCreditAmount();
		else if (this.mChosenCondition != null) {
			creditAmount = this.mChosenCondition.creditAmount;
			boolean answer;
			for (TradeProductDevice.Question question : this.mChosenCondition.questions) {
				answer = this.mQuestionAnswerMap.get(question).booleanValue();
				if ((question.include && !answer)
						|| (!question.include && answer)) {
					creditAmount += question.priceAdjustment;
				}
			}
		} else {
			creditAmount = 0;
		}
		return creditAmount;
	}

	/**
	 * Same rule as getCredit, applied to the condition's cash base.
	 */
	private float getCash() {
		float cashAmount;
		if (this.mTradeProduct != null)
			cashAmount = this.mTradeProduct.getCashAmount();
		else if (this.mChosenCondition != null) {
			cashAmount = this.mChosenCondition.cashAmount;
			boolean answer;
			for (TradeProductDevice.Question question : this.mChosenCondition.questions) {
				answer = this.mQuestionAnswerMap.get(question).booleanValue();
				if ((question.include && !answer)
						|| (!question.include && answer)) {
					cashAmount += question.priceAdjustment;
				}
			}
		} else {
			cashAmount = 0;
		}
		return cashAmount;
	}

	/**
	 * Devices have no separate pro price, so the pro value equals the adjusted regular value and
	 * updateHeaderPricing never shows the secondary rows for them.
	 */
	private float getProCredit() {
		return (this.mTradeProduct != null ? this.mTradeProduct
				.getProCreditAmount() : this.getCredit());
	}

	private float getProCash() {
		return (this.mTradeProduct != null ? this.mTradeProduct
				.getProCashAmount() : this.getCash());
	}

	private void updateCashCreditLabelsLineCountWhenLayoutReady() {
		if (!viewCreated()) {
			return;
		}
		// The first callback only counts; the second sets both labels to the larger line count and
		// resets the counter for the next pricing pass.
		if (++this.mCashCreditLabelLayoutReadyCount >= 2) {
			this.mCashCreditLabelLayoutReadyCount = 0;
			int lines = Math.max(this.mCashLabelTextView.getLineCount(),
					this.mCreditLabelTextView.getLineCount());
			this.mCashLabelTextView.setLines(lines);
			this.mCreditLabelTextView.setLines(lines);
		}
	}

	/**
	 * Turns a displayed price back into a number. Example: the currency symbol "$" and the text
	 * "$12.50*" give 12.5. Null, empty or non-numeric text such as the below-minimum copy gives 0.
	 */
	private static float currencyFromTV(TextView tv) {
		if (tv == null || tv.getText() == null)
			return 0.0f;
		String txt = tv.getText().toString();
		if (txt == null || txt.length() == 0) {
			return 0.0f;
		}
		if (txt.startsWith(App.getCurrencySymbol())) {
			txt = txt.substring(1);
		}
		if (txt.endsWith("*")) {
			txt = txt.substring(0, txt.length() - 1);
		}
		try {
			float currency = Float.valueOf(txt);
			return currency;
		} catch (Exception ex) {
			return 0.0f;
		}
	}

	////////////////////////////////////////////////////////////
	// PRIVATE IMP - CALLBACKS
	////////////////////////////////////////////////////////////

	private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
		// Only the bottom padding changes, to the bottom window inset, so the end of the scroll
		// content is not covered.
		public void onWindowInsetsAvailable(Rect insets) {
			if (viewCreated()) {
				TradeDetailFragment.this.mScrollView.setPadding(
					TradeDetailFragment.this.mScrollView.getPaddingLeft(),
					TradeDetailFragment.this.mScrollView.getPaddingTop(),
					TradeDetailFragment.this.mScrollView.getPaddingRight(),
					insets.bottom);
			}
		}
	};

	private final View.OnClickListener mValueLayoutOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.i(TAG, "mValueLayoutOnClickListener.onClick");
			// Every click handler here first passes through App.guardedAction with its own key and
			// acts only while the view exists.
			if (App.guardedAction(TAG + ".mValueLayoutOnClickListener")
					&& viewCreated()) {
				App.navigateToFragment(new EstimateDisclosuresFragment(), true, String.valueOf(System.nanoTime()));
			}
		}
	};

	/**
	 * Guests are sent to sign-in with the replay flag set. Signed-in users send a save request:
	 * devices include one answer per question of the chosen condition, products send null answers.
	 * A non-null message id means the request started and the blocking progress shows until the
	 * chain ends.
	 */
	private final View.OnClickListener mSaveEstimateOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.i(TAG, "mSaveEstimateOnClickListener.onClick");
			if (App.guardedAction(TAG + ".mSaveEstimateOnClickListener")
					&& viewCreated()) {
				if (App.getUser_2().getType() == User.Type.GUEST) {
					mSignInToSaveEstimateRequested = true;
					ToastUtil.showToast(R.string.sign_in_to_save_estimate);
					App.navigateToFragment(new SigninFragment(), true, String.valueOf(System.nanoTime()));
				} else if (isElectronic()) {
					if (mChosenCondition == null) {
						ToastUtil.showToast(R.string.failed_to_save_estimate);
					} else {
						ArrayList<Trade.QuestionAnswer> questionAnswers = new ArrayList<Trade.QuestionAnswer>();
						boolean answer;
						for (TradeProductDevice.Question question : mChosenCondition.questions) {
							answer = mQuestionAnswerMap.get(question).booleanValue();
							questionAnswers.add(new Trade.QuestionAnswer(question.id,
									answer));
						}
						mSaveTradeMsgId = RequestManager.instance()
									.saveTrade(questionAnswers, getSku(),
											getCredit(), getCash(),
											getProCredit(), getProCash());
						if (mSaveTradeMsgId != null) {
							setBlockingProgressVisible(true);
						} else {
							mSaveTradeMsgId = "";
						}
					}
				} else {
					mSaveTradeMsgId = RequestManager.instance().saveTrade(null,
								getSku(), getCredit(), getCash(),
								getProCredit(), getProCash());
					if (mSaveTradeMsgId != null) {
						setBlockingProgressVisible(true);
					} else {
						mSaveTradeMsgId = "";
					}
				}
			}
		}
	};

	private final View.OnClickListener mCancelOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.i(TAG, "mCancelOnClickListener.onClick");
			if (App.guardedAction(TAG + ".mCancelOnClickListener")
					&& viewCreated()) {
				// Goes through the base class back handling, the same path chooseCondition uses
				// for an invalid device.
				TradeDetailFragment.super.onBackPressed();
			}
		}
	};

	private View.OnClickListener mDeviceConditionInfoOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.i(TAG, "mDeviceConditionInfoOnClickListener.onClick");
			if (App.guardedAction(TAG + ".mDeviceConditionInfoOnClickListener")
					&& viewCreated()) {
				// Opens the condition overlay with all conditions and the current index, and sets
				// this fragment as its target.
				DeviceConditionOverlayFragment dcof = DeviceConditionOverlayFragment
						.newInstance(TradeDetailFragment.this.mTradeDeviceVariant.conditions,
								getChosenConditionIndex());
				dcof.setTargetFragment(TradeDetailFragment.this, 0);
				App.navigateToFragment(dcof, true, String.valueOf(System.nanoTime()));
			}
		}
	};

	private View.OnClickListener mDeviceTrackBulbOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.i(TAG, "mDeviceTrackOnClickListener.onClick");
			if (App.guardedAction(TAG + ".mDeviceTrackOnClickListener")
					&& viewCreated()) {
				// The tag is the bulb center stored when the bulbs were built. The nearest
				// condition point is found with float spacing, so the integer-spaced tag still
				// maps back to its own bulb. Example: tag 200 on a 300 px track with 4 conditions
				// gives index 2.
				final float targetX = Float.valueOf(((Integer) v.getTag()).intValue());
				final float trackWidth = TradeDetailFragment.this.mDeviceSliderTrackView.getWidth();
				final float trackPartWidth = trackWidth / (TradeDetailFragment.this.mTradeDeviceVariant.conditions.size() - 1);
				float testX;
				float dist;
				float closestDist = Float.MAX_VALUE;
				int closestIndex = -1;
				for (int i = 0; i < TradeDetailFragment.this.mTradeDeviceVariant.conditions.size(); i++) {
					testX = trackPartWidth * i;
					dist = Math.abs(testX - targetX);
					if (dist < closestDist) {
						closestDist = dist;
						closestIndex = i;
					}
				}
				chooseCondition(closestIndex);
			}
		}
	};

	private View.OnClickListener mQuestionCheckOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.i(TAG, "mQuestionCheckOnClickListener.onClick");
			// The key includes the view's unique id, so each checkbox row gets its own key.
			if (App.guardedAction(TAG + ".mQuestionCheckOnClickListener:" + ViewUtil.uniqueViewId(v))
					&& viewCreated()) {
				final TradeProductDevice.Question question = (TradeProductDevice.Question) v.getTag();
				// Flips the stored answer, updates the icon and stores the new value. Repricing
				// then applies or drops that question's adjustment in getCredit and getCash.
				final boolean toggledAnswer = !TradeDetailFragment.this.mQuestionAnswerMap.get(question).booleanValue();
				((TextView) v).setCompoundDrawablesWithIntrinsicBounds(
						(toggledAnswer ? R.drawable.checkbox_checked
								: R.drawable.checkbox_empty), 0, 0, 0);
				TradeDetailFragment.this.mQuestionAnswerMap.put(question,
						Boolean.valueOf(toggledAnswer));
				TradeDetailFragment.this.updateHeaderPricing();
			}
		}
	};

	private final View.OnClickListener mGamesTutOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.i(TAG, "mGamesTutOnClickListener");
			if (App.guardedAction(TAG + ".mGamesTutOnClickListener")
					&& viewCreated()) {
				// The preference is written before the fade, and updateGameTutorial runs when the
				// fade ends and then hides the banner.
				SharedPrefUtil.getSharedPrefs(App.context(), TAG).edit()
						.putBoolean("SHOW_GAMES_TUT", false).apply();
				mGamesTutLayout.animate().alpha(0).setListener(
						new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								updateGameTutorial();
							}
						});
			}
		}
	};

	/**
	 * ACTION_DOWN starts a drag, ACTION_UP snaps to the nearest condition through chooseCondition,
	 * and other events move the thumb while sliding. All of them return true once the view exists,
	 * so the thumb keeps receiving the rest of the gesture.
	 */
	private View.OnTouchListener mDeviceSliderThumbOnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (!viewCreated()) {
				return false;
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				TradeDetailFragment.this.mDeviceThumbDownTranslationX = TradeDetailFragment.this.mDeviceSliderThumbView
						.getTranslationX();
				TradeDetailFragment.this.mDeviceThumbDownX = event.getRawX();
				TradeDetailFragment.this.mDeviceThumbIsSliding = true;
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				TradeDetailFragment.this.mDeviceThumbDownTranslationX = 0;
				TradeDetailFragment.this.mDeviceThumbDownX = 0;
				TradeDetailFragment.this.mDeviceThumbIsSliding = false;
				// The thumb's center is its translation plus half its width. Example: translation
				// 130, half width 20, and a 300 px track with 4 conditions give center 150 and
				// distances 150, 50, 50 and 150. Only a strictly smaller distance replaces the
				// best match, so the tie goes to index 1.
				final float halfThumbWidth = TradeDetailFragment.this.mDeviceSliderThumbView
						.getLayoutParams().width / 2.0f;
				final float targetX = TradeDetailFragment.this.mDeviceSliderThumbView
						.getTranslationX()
						+ halfThumbWidth;
				final float trackWidth = TradeDetailFragment.this.mDeviceSliderTrackView
						.getWidth();
				final float trackPartWidth = trackWidth
						/ (TradeDetailFragment.this.mTradeDeviceVariant.conditions
								.size() - 1);
				float testX;
				float dist;
				float closestDist = Float.MAX_VALUE;
				int closestIndex = -1;
				for (int i = 0; i < TradeDetailFragment.this.mTradeDeviceVariant.conditions
						.size(); i++) {
					testX = trackPartWidth * i;
					dist = Math.abs(testX - targetX);
					if (dist < closestDist) {
						closestDist = dist;
						closestIndex = i;
					}
				}
				chooseCondition(closestIndex);
				return true;
			} else {
				if (TradeDetailFragment.this.mDeviceThumbIsSliding) {
					final float halfThumbWidth = TradeDetailFragment.this.mDeviceSliderThumbView
							.getLayoutParams().width / 2;
					// The new translation is the translation at ACTION_DOWN plus the pointer's
					// travel since then.
					float newTransX = (TradeDetailFragment.this.mDeviceThumbDownTranslationX + (event
							.getRawX() - TradeDetailFragment.this.mDeviceThumbDownX));
					// Keeps the thumb center between the two ends of the track. Example: half
					// width 20 and track 300 limit the translation to between -20 and 280.
					newTransX = Math.max(newTransX, -halfThumbWidth);
					newTransX = Math.min(
							newTransX,
							TradeDetailFragment.this.mDeviceSliderTrackView.getWidth()
									- halfThumbWidth);
					TradeDetailFragment.this.mDeviceSliderThumbView
							.setTranslationX(newTransX);
				}
				return true;
			}
		}
	};

}
