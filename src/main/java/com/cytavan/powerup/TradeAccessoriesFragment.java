/*
 * Shows a list in one of two modes: a splash that lists trade platforms fetched from
 * RequestManager, and a paged list of accessory search results. A search starts from the action
 * bar search field, a tapped platform row or a numeric scanned code. Each request keeps the
 * message id it returns, each reply is ignored unless its id matches, and the id is reset to ""
 * once handled. Replies go to the base class through notifySuperRequestSucceeded and
 * notifySuperRequestFailed, which feed the registered list. mOnSplash selects the mode;
 * displaySplash and displaySearchResults swap the row layout, the count label and the list margin.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytavan.powerup.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.UUID;
import com.cytavan.utilities.utils.SpanCustomFont;
import com.cytavan.utilities.utils.LogUtil.Log;

public class TradeAccessoriesFragment extends RequestedDataListFragment
		implements RequestManager.GetTradePlatformsListener, RequestManager.SearchTradeProductsListener {

	private static final String TAG = "TradeAccessoriesFragment";
	/**
	 * Passed as the product type both to getTradePlatforms and to searchTradeProducts.
	 */
	private static final String SEARCH_PRODUCT_TYPE = "accessories";
	
	@FromXML(root=true, value=R.layout.fragment_trade_accessories) 
	private ViewGroup mRootView;
	
	@FromXML(R.id.trade_accessories_listview) 
	private ListView mListView;
	
	/**
	 * True when the arguments carried a query, even an empty one: then no platform list is
	 * fetched, no search field is shown and back leaves the fragment.
	 */
	@SaveInstanceState
	private boolean mLaunchedWithQuery = false;
	/**
	 * True while the platform splash is shown; requestMoreItems also uses it to choose offset 0
	 * for a fresh search.
	 */
	@SaveInstanceState
	private boolean mOnSplash = true;
	@SaveInstanceState
	private boolean mSoftKeyboardAutoShown;
	@SaveInstanceState
	private String mMostRecentPlatformChoice = "";
	@SaveInstanceState 
	private String mMostRecentQueryString = "";
	@SaveInstanceState 
	private ArrayList<String> mPlatforms;
	/**
	 * Read together with mLastSuccessfulRequestTimeMs by the method of the same name, which also
	 * needs the last success to be under 250 ms old.
	 */
	@SaveInstanceState
	private boolean mFirstPageOfResultsJustLoaded; 
	@SaveInstanceState
	private long mLastSuccessfulRequestTimeMs;  
	/**
	 * One-shot flag set by a numeric scan; the next requestMoreItems reads and clears it to mark
	 * that search as a code search.
	 */
	@SaveInstanceState
	private boolean mScanCompletedSuccessfully;
	
	/**
	 * Message ids of pending requests; "" means none is pending, and replies whose id matches none
	 * are dropped.
	 */
	private String mTypeAheadMsgId = "";
	private String mSearchMsgId = "";
	private String mGetPlatformsMsgId = "";
	
	@FromXML(R.id.trade_accessories_numresultstextview)
	private TextView mNumResultsTextView;

	Interpolator mCubicDecelInterp;
	int mMediumAnimTime;
	
	public static TradeAccessoriesFragment newInstance() {
		TradeAccessoriesFragment tgf = new TradeAccessoriesFragment();

		return tgf;
	}
	
	/**
	 * A null query gives a plain fragment; otherwise the trimmed query goes into the arguments,
	 * e.g. "  " becomes "" with launchedWithEmptyQuery true, so onCreate still sets
	 * mLaunchedWithQuery.
	 */
	public static TradeAccessoriesFragment newInstanceWithQuery(String query) {
		final TradeAccessoriesFragment taf;
		
		if (query == null) {
			taf = newInstance(); 
		} else {
			query = query.trim();
			taf = new TradeAccessoriesFragment(); 
			Bundle args = new Bundle();
			args.putString("mMostRecentQueryString", query);
			args.putBoolean("launchedWithEmptyQuery", query.length() == 0);
			taf.setArguments(args);
		}
					
		return taf;
	}
	
	@Override
	public void getDataFromResources(Resources res) {
		mCubicDecelInterp = AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.decelerate_cubic);
		mMediumAnimTime = res.getInteger(android.R.integer.config_mediumAnimTime);
	}	
		
	/**
	 * The reply counts as a regular search or a type-ahead reply by its id; any other id returns
	 * at once.
	 */
	@Override
	public void onSearchTradeProductsSuccess(String msgId, ArrayList<TradeProductSearchResult> productSearchResults, int totalResults) {
		final boolean isTypeAheadResponse;
		
		if (msgId.equals(mSearchMsgId)) {
			isTypeAheadResponse = false;
			mSearchMsgId = "";
		} else if (msgId.equals(mTypeAheadMsgId)) {
			isTypeAheadResponse = true;
			mTypeAheadMsgId = "";
		} else {
			return;
		}
	
		// With no view the results are dropped; only a regular search hides the blocking progress.
		if (!viewCreated()) {
			if (!isTypeAheadResponse) {
				setBlockingProgressVisible(false);
			}
			return;
		} 
		
		// A reply that arrives while the splash is up is the first page of a new search.
		mFirstPageOfResultsJustLoaded = mOnSplash;
		
		// The first reply to a splash search switches to results mode before items are added, so
		// the rows use the result layout.
		if (mOnSplash && !isTypeAheadResponse) {
			displaySearchResults();
		}
		
		if (isTypeAheadResponse) {
			clearAdapter();
		}
		
		mLastSuccessfulRequestTimeMs = System.currentTimeMillis();
		notifySuperRequestSucceeded(productSearchResults, totalResults);

		// Built after the results are passed on, so getTotalItemCount is read after the base class
		// has received totalResults.
		updateSearchQueryAndResultCountLabel();
		
	}

	/**
	 * Only the regular search id is handled here; type-ahead errors fall through the id check.
	 */
	@Override
	public void onSearchTradeProductsError(String msgId, RequestManager.RequestError error) {
		if (!msgId.equals(mSearchMsgId)) {
			return;
		}
		mSearchMsgId = "";
			
		if (!viewCreated()) {
			setBlockingProgressVisible(false);
			return ;
		}
		
		notifySuperRequestFailed(error);

		handleRequestError(error);
	}	
	
	/**
	 * The platforms are kept in mPlatforms so displaySplash can refill the list later without a
	 * new request, and they are passed on as list items with their size as the total.
	 */
	@Override
	public void onGetTradePlatformsSuccess(String msgId,
			ArrayList<String> platforms) {
		if (!msgId.equals(mGetPlatformsMsgId)) {
			return;
		}
		mGetPlatformsMsgId = "";
		
		if (!viewCreated()) {
			setBlockingProgressVisible(false);
			return;
		}
		
		mPlatforms = platforms;
		
		mFirstPageOfResultsJustLoaded = true;
		mLastSuccessfulRequestTimeMs = System.currentTimeMillis();
		
		notifySuperRequestSucceeded(platforms, platforms.size());
	}
	
	/**
	 * On failure a toast is shown, then 50 ms later the fragment pops itself through the base
	 * onBackPressed, skipping this class's override; any exception from that call is ignored.
	 */
	@Override
	public void onGetTradePlatformsError(String msgId, RequestManager.RequestError error) {
		if (!msgId.equals(mGetPlatformsMsgId)) {
			return;
		}
		mGetPlatformsMsgId = "";
		
		if (!viewCreated()) {
			setBlockingProgressVisible(false);
			return;
		}
		
		ToastUtil.showToast(R.string.search_failed);
		
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (viewCreated()) {
					try {
						TradeAccessoriesFragment.super.onBackPressed();
					} catch (Exception e) {
						;
					}
				}
			}
		}, 50);
	}

	/**
	 * The offset is 0 from the splash and otherwise the number of items already loaded, e.g. 20
	 * loaded rows ask for the page at offset 20. A null id means nothing was sent: the id goes
	 * back to "" and false is returned.
	 */
	@Override
	protected boolean requestMoreItems(int itemsPerRequest) {
		final boolean success;
		
		final boolean upcSearch = mScanCompletedSuccessfully;
		mScanCompletedSuccessfully = false;
		
		mSearchMsgId = 
				RequestManager.instance().searchTradeProducts(
						SEARCH_PRODUCT_TYPE,
						mMostRecentQueryString,
						mMostRecentPlatformChoice, 
						null,
						null,
						null,
						(mOnSplash ? 0 : getCurrentItemCount()),
						itemsPerRequest,
						upcSearch);

		if (mSearchMsgId != null) {
			success = true;
		} else {
			mSearchMsgId = "";
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Only a fragment launched with a query searches at once; the others wait for a platform or
	 * typed query.
	 */
	@Override
	protected boolean requestInitialItems(int itemsPerRequest) {
		if (mLaunchedWithQuery) {
			return requestMoreItems(itemsPerRequest);
		} else {
			return false;
		}
	}	

	/**
	 * A row that is itself a TextView is a platform row and shows the String item; any other row
	 * is bound to a product result.
	 */
	@Override
	protected void setupListItemView(int pos, View row, ViewGroup parent, Object item) {
		TradeProductSearchResult productSearchResult;
		
		if (row instanceof TextView) {
			TextView tv = (TextView) row;
			tv.setText((String) item);
			return;
		} else {
			productSearchResult = (TradeProductSearchResult) item;
		}
		
		ImageView mainImageView = (ImageView) row.findViewById(R.id.trade_games_result_main_imageview);
		
		TextView titleTextView = (TextView) row.findViewById(R.id.trade_games_result_titletextview);
		TextView subTitleTextView = (TextView) row.findViewById(R.id.trade_games_result_subtitletextview);
		
		String imageURL = productSearchResult.getImageURL();
		Object mainImageViewTag = mainImageView.getTag();
		
		// The view's tag holds the URL last loaded into it, so a recycled row that rebinds the
		// same item doesn't load again. Each loader gets TAG plus a random UUID as its name, and
		// onDestroyView cancels them with ImageLoader.cancelAll(TAG).
		if (mainImageViewTag == null || !((String) mainImageViewTag).equals(imageURL)) {
			mainImageView.setTag(imageURL);
	        ImageLoader loader = new ImageLoader(TAG + "." + UUID.randomUUID().toString(), mainImageView);
	        loader.start(imageURL);
		}
		
		titleTextView.setText(productSearchResult.getName());
		subTitleTextView.setText(productSearchResult.getPlatformString());
	}	
	
	/**
	 * E.g. with the flag set, a success 100 ms ago gives true and one 300 ms ago gives false.
	 */
	private boolean mFirstPageOfResultsJustLoaded() {
		return mFirstPageOfResultsJustLoaded && (System.currentTimeMillis() - mLastSuccessfulRequestTimeMs) < 250;
	}	

	/**
	 * Returns false with no view; from the splash or a query launch the base handles back,
	 * otherwise back returns to the splash and is consumed.
	 */
	@Override
	public boolean onBackPressed() {
		boolean result = true;
		
		Log.i(TAG, "onBackPressed");
		
		if (!viewCreated()) {
			result = false;
		} else if (mOnSplash) { // we're already on the search category splash, go ahead and remove the frag from the backstack
			result = super.onBackPressed();
		} else if (mLaunchedWithQuery) {
			result = super.onBackPressed();
		} else {
			mFirstPageOfResultsJustLoaded = true;
			mLastSuccessfulRequestTimeMs = System.currentTimeMillis();
			displaySplash(); // just flip back to the search category splash
		}
		
		return result;
	}
	
	/**
	 * Home goes to the base back at once, so from results mode it leaves the fragment instead of
	 * returning to the splash.
	 */
	@Override
	public boolean onActionBarEvent(int eventId) {
		Log.i(TAG, "onActionBarEvent " + eventId);
		
		switch (eventId) {
		case android.R.id.home:
			return super.onBackPressed();
		case R.id.action_scan:
			App.launchProductScan(mOnScanCompleteCallback);
			return true;
		default:
			return super.onActionBarEvent(eventId);
		}
	}
	
	/**
	 * Acts only on the IME search action while on the splash; when guardedAction refuses, the
	 * event is still reported as consumed.
	 */
	private final TextView.OnEditorActionListener mSearchActionListener = 
			new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean consumed = false;
			if (!viewCreated()) {
				;
			} else if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				Log.i(TAG, "mSearchActionListener.onEditorAction");
				if (!App.guardedAction(
						TAG + ".mSearchActionListener"))
					return true;
				if (mOnSplash) {
					ActionBarManager abManager = ActionBarManager.instance();
					String queryStr = abManager.getSearchText();
					// An empty query shows a toast near the top, offset 64 dp, and sends nothing.
					if (queryStr == null || queryStr.length() == 0) {
						ToastUtil.showToast(
								R.string.invalid_query,
								Toast.LENGTH_SHORT, 
								Gravity.TOP | Gravity.CENTER_HORIZONTAL,
								0, App.dpToPx(64));
						
						consumed = true;
					} else {
						// A typed search clears the platform choice so the label and request use
						// the query alone; the reply then switches to results mode.
						mMostRecentPlatformChoice = "";
						mMostRecentQueryString = queryStr;	
						
						dispatchRequestMoreItems();
						
						consumed = true;
					}
				}
			}

			return consumed;
		}
	};
	
	/**
	 * A query launch gets an empty menu; otherwise the expanded search field appears only on the
	 * splash, and the search listeners are set each time the menu is built.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.i(TAG, "onCreateOptionsMenu");
		
		ActionBarManager abManager = ActionBarManager.instance();

		if (mLaunchedWithQuery) {
			abManager.clearMenu(menu);
		} else {
			if (mOnSplash) {
				abManager.clearMenu(menu)
					.addActionItemSearchExpanded(menu, inflater, getString(R.string.search_accessories), false, true);
			} else {
				abManager.clearMenu(menu);
			}

			abManager.setSearchOnEditorActionListener(mSearchActionListener);
			abManager.addSearchTextWatcher(mSearchTextWatcher);
			
			if (!mSoftKeyboardAutoShown) {
				mSoftKeyboardAutoShown = true;
			}
		}
	}
	
	/**
	 * mLaunchedWithQuery becomes true for a non-empty query or when launchedWithEmptyQuery is set,
	 * so an empty query launch still counts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null) {
			mMostRecentQueryString = args.getString("mMostRecentQueryString", "");
			if (mMostRecentQueryString == null || mMostRecentQueryString.length() == 0) {
				if (args.getBoolean("launchedWithEmptyQuery", false)) {
					mLaunchedWithQuery = true;
				}
			} else {
				mLaunchedWithQuery = true;
			}
		}
		
		setHasOptionsMenu(true);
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
		ActionBarManager.instance().beginConfiguration()
			.withoutTabs()
			.withUpNavigation(R.string.accessories, 1)
			.withSolidBackground()
			.withPaddedView(mRootView)
			.commit();
	}	
	
	/**
	 * Registers the list and listeners that onDestroyView removes again.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		
		mListView.setOnItemClickListener(mOnListItemClickListener);
		
		registerListView(mListView);

		registerStrings(
			getString(R.string.search_failed),
			""
		);
		
		// On a recreated view the first-page flag is cleared and the timestamp is moved 500 ms
		// ahead.
		if (! justCreated()) {
			mFirstPageOfResultsJustLoaded = false;
			mLastSuccessfulRequestTimeMs = System.currentTimeMillis() + 500;
		}
		
		// force=true reapplies the current mode's layout, label and menu although mOnSplash
		// already matches it.
		if (!mOnSplash) {
			updateSearchQueryAndResultCountLabel();
			displaySearchResults(true);
		} else {
			displaySplash(true);
		}
		
		RequestManager.instance().addSearchTradeProductsListener(this);
		RequestManager.instance().addGetTradePlatformsListener(this);
		
		MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
		
		return mRootView;
	}
	
	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView");
		
		ActionBarManager.instance().removeSearchTextWatcher(mSearchTextWatcher);
		
		ImageLoader.cancelAll(TAG);
		
		RequestManager.instance().removeSearchTradeProductsListener(this);
		RequestManager.instance().removeGetTradePlatformsListener(this);
		
		MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
		
		super.onDestroyView();
	}
	
	/**
	 * Platforms are fetched only on first creation and not for a query launch; the blocking
	 * progress stays up until a reply, and a null id resets to "".
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// request initial list of platforms only on creation

		if (justCreated() && !mLaunchedWithQuery) {
			if ((mGetPlatformsMsgId = 
					RequestManager.instance().getTradePlatforms(
							SEARCH_PRODUCT_TYPE))
									!= null) {
				setBlockingProgressVisible(true);
			} else {
				mGetPlatformsMsgId = "";
			}
		}
	}
	
	/**
	 * Resize mode holds only while resumed; onPause returns to pan mode and hides the keyboard.
	 */
	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		
		App.setSoftInputModeAdjustResize();
	}
	
	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
		
		super.onPause();
		
		App.setSoftInputModeAdjustPan();
		
		App.hideSoftKeyboardAfterShortDelay(true);
	}
	
	/**
	 * A String item is a platform: the query is cleared and a platform search sent. A result item
	 * opens its detail, tagged with the current nanoTime.
	 */
	private final AdapterView.OnItemClickListener mOnListItemClickListener = 
			new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.i(TAG, "mOnListItemClickListener.onItemClick");
			
			if (!App.guardedAction(TAG + ".mOnListItemClickListener"))
				return;
			
			Object item = getItemAt(position);
			
			if (item instanceof String) {
				final String platform = (String) item;
				mMostRecentQueryString = "";
				mMostRecentPlatformChoice = platform;
				
				dispatchRequestMoreItems();
			} else if (item instanceof TradeProductSearchResult) {
				App.navigateToFragment(
						TradeDetailFragment.newInstance((TradeProductSearchResult) item, false), 
						true, String.valueOf(System.nanoTime()));

			}
		}
	};
	
	/**
	 * All callbacks are empty; the watcher is only added to and removed from the action bar.
	 */
	private final TextWatcher mSearchTextWatcher = 
			new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
	
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	
		@Override
		public void afterTextChanged(Editable s) {
		}
		
	};
	
	private final App.CodeScanCallback mOnScanCompleteCallback = new App.CodeScanCallback() {
		@Override
		public void onCodeScanComplete(String contents) {
			if (!viewCreated()) {
				return;
			}
			
			if (!mOnSplash) {
				return;
			}
			
			if (contents == null || contents.length() == 0) {
				ToastUtil.showToast(R.string.scan_failed);
			} else {
				if (contents.toLowerCase(App.LOCALE).startsWith("www.")) {
					contents = "http://" + contents;
				}
				if (contents.toLowerCase(App.LOCALE).startsWith("http")) {
					App.launchBrowserToURL(contents);
				} else if (contents.matches("[0-9]+")) {
					mMostRecentPlatformChoice = "";
					mMostRecentQueryString = contents;	
					mScanCompletedSuccessfully = true;
					
					dispatchRequestMoreItems();
				} else {
					ToastUtil.showToast(R.string.scan_results_unrecognized);
				}
			}
		}
	};
	
	/**
	 * An inset taller than the translucent navigation height plus 100 counts as a keyboard: e.g.
	 * with a navigation height of 48, a bottom inset of 600 is a keyboard and 48 is not.
	 */
	private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
		@Override
		public void onWindowInsetsAvailable(Rect insets) {
			if (!viewCreated()) { return; }
			
			// Without a keyboard the list keeps no bottom margin and pads its bottom by the inset
			// so rows scroll beneath the bar; with one, the margin takes the inset and the padding
			// is 0.
			if (!App.isTranslucentDecor() || insets.bottom <= App.getNavigationHeightIfTranslucent() + 100) {
				// not real keyboard
				((ViewGroup.MarginLayoutParams) mListView.getLayoutParams()).bottomMargin = 0;
				mListView.setPadding(
						mListView.getPaddingLeft(), 
						mListView.getPaddingTop(), 
						mListView.getPaddingRight(), 
						insets.bottom);
			} else {
				// check to see if we are showing the keyboard
				// via translucent window bottom
				if (insets.bottom > App.getNavigationHeightIfTranslucent() + 100) {
					((ViewGroup.MarginLayoutParams) mListView.getLayoutParams()).bottomMargin = insets.bottom;
					mListView.setPadding(
							mListView.getPaddingLeft(), 
							mListView.getPaddingTop(), 
							mListView.getPaddingRight(), 
							0);
				}
			}			
		}
	};	
	
	/**
	 * The count is grouped, e.g. 1234567 becomes "1,234,567". A platform choice wins over the
	 * query; lastIndexOf finds the token at the end even if the count text contains it.
	 */
	private void updateSearchQueryAndResultCountLabel() {
		final String numResultsStr =
				new DecimalFormat("###,###,###,###")
				.format(getTotalItemCount());
		String s;
		int tokenIndex = -1;
		
		if (mMostRecentPlatformChoice != null  && mMostRecentPlatformChoice.length() != 0) {
			s = numResultsStr + " " + getString(R.string.ffor) + " " + mMostRecentPlatformChoice;
			tokenIndex = s.lastIndexOf(mMostRecentPlatformChoice);
		} else if (mMostRecentQueryString != null && mMostRecentQueryString.length() != 0) {
			s = numResultsStr + " " + getString(R.string.ffor) + " " + mMostRecentQueryString;
			tokenIndex = s.lastIndexOf(mMostRecentQueryString);
		} else {
			s = numResultsStr + " " + getString(R.string.results_notupper);
		}
		
		// Without the bold typeface the label stays plain; with it, the count and the trailing
		// platform or query are bold.
		final Typeface boldTypeface = TextViewCustomFont.getTypeface(getActivity(), "Solido-Bold");

		if (boldTypeface == null) {
			mNumResultsTextView.setText(s);
		} else {
			SpannableStringBuilder boldText = new SpannableStringBuilder(s);
			boldText.setSpan(new SpanCustomFont(boldTypeface), 0, numResultsStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (tokenIndex != -1) {
				boldText.setSpan(new SpanCustomFont(boldTypeface), tokenIndex, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			mNumResultsTextView.setText(boldText);		
		}
	}
	
	private void displaySplash() {
		displaySplash(false);
	}
	
	/**
	 * A no-op when already on the splash unless forced; it switches the row layout, clears the
	 * adapter, hides the label and refills the platforms from mPlatforms.
	 */
	private void displaySplash(boolean force) {		
		if (!viewCreated() || (mOnSplash && !force)) {
			return;
		}
		
		mOnSplash = true;
		mLastSuccessfulRequestTimeMs = System.currentTimeMillis();
		
		ActionBarManager.instance().invalidateOptionsMenu();
		
		registerListItemLayoutResId(R.layout.view_search_category);
		resetAdapter();
		mNumResultsTextView.setVisibility(View.GONE);
		
		setListTopMarginTo(0);

		if (mPlatforms != null) {
			super.addAll(mPlatforms, mPlatforms.size());
		}
	}
	
	private void displaySearchResults() {
		displaySearchResults(false);
	}
	
	/**
	 * The layout and adapter are reset only when leaving the splash, so a forced restore in
	 * results mode keeps the loaded rows.
	 */
	private void displaySearchResults(boolean force) {
		if (!viewCreated() || (!mOnSplash && !force)) {
			return;
		}
		
		if (mOnSplash) {
			registerListItemLayoutResId(R.layout.view_trade_games_result);
			resetAdapter();
		}
		
		mOnSplash = false;
		
		ActionBarManager.instance().invalidateOptionsMenu();

		mNumResultsTextView.setVisibility(View.VISIBLE);

		// The list's top margin equals the label's height so rows begin below the label.
		setListTopMarginTo(mNumResultsTextView.getLayoutParams().height);
		
		App.hideSoftKeyboardAfterShortDelay(true);
		
		mListView.requestFocus();
	}
	
	/**
	 * Requests a layout only when the margin really changes.
	 */
	private void setListTopMarginTo(int newMargin) {
		final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mListView.getLayoutParams();
		if (mlp.topMargin != newMargin) {
			mlp.topMargin = newMargin; 
			mListView.requestLayout();
		}
	}

	/**
	 * Drives a row's slide-in: the row starts invisible, and the first value set is kept as the
	 * start, so alpha is (start - val) / start, e.g. start 100 and val 25 give 0.75 and val 0
	 * gives 1. The view is held weakly, so a collected row is skipped.
	 */
	private static class RowAnimateProxy {
		
		private float val;
		private float startVal = -1;
		private final WeakReference<View> vRef;
		
		public RowAnimateProxy(View v) {
			v.setAlpha(0.0f);
			this.vRef = new WeakReference<View>(v); 
		}
		
		public void setRowAnimVal(float val) {
			this.val = val; 
			if (this.startVal == -1) {
				this.startVal = val;
			}
			final View v = vRef.get();
			if (v != null) {
				v.setTranslationX(val);
				v.setAlpha((this.startVal - val) / this.startVal);
			}
		}
		
		public float getRowAnimVal() {
			return this.val;
		}
	}

}
