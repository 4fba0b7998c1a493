/*
 * Searches tradeable game products in two modes that share the list, adapter and the saved flag
 * mOnSplash. In splash mode, typing three or more characters requests type-ahead names, which fill
 * the list as plain text rows. A keyboard search, a tapped suggestion or a numeric scan sets
 * mMostRecentQueryString and dispatches a paged search, which requestMoreItems sends to
 * RequestManager. Replies come back through the listener callbacks and are matched against the
 * stored message ids. The first successful reply switches to results mode, which swaps the row
 * layout and shows a count label. Listeners are added in onCreateView and removed in
 * onDestroyView.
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
import java.util.HashSet;
import java.util.UUID;
import com.cytavan.utilities.utils.SpanCustomFont;
import com.cytavan.utilities.utils.LogUtil.Log;

public class TradeGamesFragment extends RequestedDataListFragment
	implements RequestManager.SearchTradeProductsTypeAheadListener,
				RequestManager.SearchTradeProductsListener {
	/**
	 * Used as the log tag, as the prefix of image loader target ids, and as the key passed to
	 * ImageLoader.cancelAll in onDestroyView.
	 */
	private static final String TAG = "TradeGamesFragment";
	
	/**
	 * Product type sent with both the full search and the type-ahead request.
	 */
	private static final String SEARCH_PRODUCT_TYPE = "games";
	
	// -----
	// MEMBER VARIABLES
	
	@SaveInstanceState
	private boolean mLaunchedWithQuery = false;
	/**
	 * True while the list shows type-ahead suggestions and false while it shows search results;
	 * only displaySplash and displaySearchResults change it.
	 */
	@SaveInstanceState
	private boolean mOnSplash = true;
	
	/**
	 * Query sent by requestMoreItems; set from the fragment arguments, a keyboard search, a tapped
	 * suggestion or a numeric scan.
	 */
	@SaveInstanceState
	private String mMostRecentQueryString = "";
	/**
	 * Ids of the outstanding type-ahead and search requests; a callback whose id differs is
	 * dropped, and "" means nothing is pending.
	 */
	private String mTypeAheadMsgId = "";
	private String mSearchMsgId = "";
	
	/**
	 * Set when a search reply ends the splash; read together with mLastSuccessfulRequestTimeMs in
	 * mFirstPageOfResultsJustLoaded().
	 */
	@SaveInstanceState
	private boolean mFirstPageOfResultsJustLoaded;
	@SaveInstanceState
	private long mLastSuccessfulRequestTimeMs;
	
	/**
	 * Makes the automatic focus and keyboard in onCreateOptionsMenu happen only once, across saved
	 * state as well.
	 */
	@SaveInstanceState
	private boolean mSoftKeyboardAutoShown;
	/**
	 * One-shot flag set by a numeric scan and cleared by the next requestMoreItems, which sends it
	 * as the UPC-search argument.
	 */
	@SaveInstanceState
	private boolean mScanCompletedSuccessfully;
	private int mBottomInset;
	
	// Animations
    int mMediumAnimTime;
	Interpolator mCubicDecelInterp;
	
	// -----
	// UI AND LAYOUT
	
	// ROOT VIEW (BINDING)
	@FromXML(root=true, value=R.layout.fragment_trade_games)
	private ViewGroup mRootView;

	@FromXML(R.id.trade_games_listview)
	private ListView mListView;
	
	/**
	 * Result-count label, visible only in results mode; its layout height becomes the list's top
	 * margin.
	 */
	@FromXML(R.id.trade_games_numresultstextview)
	private TextView mNumResultsTextView;
	
	// -----
	// ACCESS

	public static TradeGamesFragment newInstance() {
		TradeGamesFragment tgf = new TradeGamesFragment();
		
		// Create & return.
		return tgf;
	}
	
	/**
	 * A null query gives a plain splash fragment. Otherwise the query is trimmed and stored, and
	 * the empty-query flag lets onCreate still treat an all-space query (trimmed to "") as a
	 * launch with a query.
	 */
	public static TradeGamesFragment newInstanceWithQuery(String query) {
		TradeGamesFragment tgf;
		
		if (query == null) {
			tgf = newInstance();
		} else {
			query = query.trim();
			
			// Create fragment.
			tgf = new TradeGamesFragment();
			
			// Put arguments.
			Bundle args = new Bundle();
			args.putString("mMostRecentQueryString", query);
			args.putBoolean("launchedWithEmptyQuery", (query.length() == 0));
			
			// Save and return.
			tgf.setArguments(args);
		}

		return tgf;
	}
	
	/**
	 * Loads the platform cubic-decelerate interpolator and the medium animation duration.
	 */
	@Override
	public void getDataFromResources(Resources res) {
		// Fetch interpolators.
		mCubicDecelInterp = AnimationUtils.loadInterpolator(
				this.getActivity(), android.R.interpolator.decelerate_cubic);
		
		// Get animation time.
		mMediumAnimTime = res.getInteger(android.R.integer.config_mediumAnimTime);
	}

	@Override
	public void onSearchTradeProductsSuccess(String msgId, ArrayList<TradeProductSearchResult> productSearchResults, int totalResults) {
		// Calls equals on msgId, so msgId must not be null; replies to any request but the latest
		// search are ignored.
		if (!msgId.equals(mSearchMsgId)) {
			return;
		}
		
		mSearchMsgId = "";

		// Without a view, the results are discarded and only the progress indicator is hidden.
		// Otherwise mOnSplash is read before displaySearchResults clears it, so the flag marks
		// only the reply that ends the splash. The results go to the superclass before the label
		// update, which reads getTotalItemCount.
		if (!viewCreated()) {
			// View is gone; just hide the progress indicator.
			this.setBlockingProgressVisible(false);
		} else {
			// Register the first page of results.
			mFirstPageOfResultsJustLoaded = mOnSplash;
			
			// Show the list results.
			if (mOnSplash) {
				displaySearchResults();
			}
			mLastSuccessfulRequestTimeMs = System.currentTimeMillis();
			
			// Super
			this.notifySuperRequestSucceeded(productSearchResults, totalResults);

			// Update result count label.
			updateSearchQueryAndResultCountLabel();
		}
	}
	
	@Override
	public void onSearchTradeProductsError(String msgId, RequestManager.RequestError error) {
		if (!msgId.equals(mSearchMsgId)) {
			return;			
		}

		mSearchMsgId = "";
		
		// Same id check as the success path; errors are passed to the superclass and then to
		// handleRequestError only while the view exists.
		if (!viewCreated()) {
			// View is gone; just hide the progress indicator.
			this.setBlockingProgressVisible(false);
		} else {
			// Super
			notifySuperRequestFailed(error);
		
			// Handle error.
			handleRequestError(error);
		}
	}

	@Override
	public void onSearchTradeProductsTypeAheadSuccess(String msgId, ArrayList<TradeProductTypeAheadResult> productTypeAheadResults) {
		if (!msgId.equals(mTypeAheadMsgId)) {
			return;			
		}
		
		mTypeAheadMsgId = "";
		
		// Suggestions that arrive after leaving the splash are dropped.
		if (!viewCreated() || !mOnSplash) {
			// Ignore.
			return;
		}
		
		// Construct the type-ahead titles.
		HashSet<String> suggestions = new HashSet<String>();
		// A HashSet merges duplicate names and does not keep the server's order.
		for (TradeProductTypeAheadResult suggestion : productTypeAheadResults) {
			suggestions.add(suggestion.getName());
		}
		
		// Super
		final boolean initialList = (getCurrentItemCount() == 0);
		clearAdapter();
		notifySuperRequestSucceeded(suggestions, suggestions.size(), false, initialList);
		
	}
	
	/**
	 * Type-ahead errors are ignored, so the list keeps its previous suggestions.
	 */
	@Override
	public void onSearchTradeProductsTypeAheadError(String msgId, RequestManager.RequestError error) {
		// Ignore.
	}

	// -----
	// CORE
	
	@Override
	protected boolean requestMoreItems(int itemsPerPage) {
		boolean requestSuccess = false;
		
		// The scan flag is read and then cleared, so only the first request after a scan is a UPC
		// search and later pages are not.
		boolean upcSearch = mScanCompletedSuccessfully;
		mScanCompletedSuccessfully = false;
		// The offset is 0 on the splash, because that is a new search, and otherwise the current
		// item count; e.g. 20 loaded rows and 20 per page request items from offset 20.
		mSearchMsgId = RequestManager.instance().searchTradeProducts(SEARCH_PRODUCT_TYPE, mMostRecentQueryString, 
				null ,
				null ,
				null  ,
				null  ,
				mOnSplash ? 0 : getCurrentItemCount(), itemsPerPage, upcSearch);
		
		// A null id means nothing was sent; the id is reset to "" and false is returned.
		if (mSearchMsgId != null) {
			requestSuccess = true;
		} else {
			mSearchMsgId = "";
		}
		
		return requestSuccess;
	}
	
	@Override
	protected boolean requestInitialItems(int numItems) {
		// Only a fragment launched with a query loads rows at start; the splash waits for user
		// input.
		if (mLaunchedWithQuery) {
			// Use mMostRecentQueryString.
			return requestMoreItems(numItems);
		}
		
		return false;
	}

	@Override
	protected void setupListItemView(int position, View view, ViewGroup parent, Object object) {
		// String rows are splash suggestions whose row view is itself a TextView; any other object
		// is cast to TradeProductSearchResult.
		if (object instanceof String) {
			// Set title text.
			((TextView) view).setText((String) object);
		} else {
			// Cast.
			TradeProductSearchResult productSearchResult = (TradeProductSearchResult) object;
		
			// Get views.
			ImageView mainImageView = (ImageView) view.findViewById(R.id.trade_games_result_main_imageview);
			TextView titleTextView = (TextView) view.findViewById(R.id.trade_games_result_titletextview);
			TextView subTitleTextView = (TextView) view.findViewById(R.id.trade_games_result_subtitletextview);
		
			// Get data from search result.
			final String imageURL = productSearchResult.getImageURL();
			final String name = productSearchResult.getName();
			final String platformStr = productSearchResult.getPlatformString();
		
			// Set image.
			Object mainImageViewTag = mainImageView.getTag();
			// The tag holds the URL last loaded into this recycled ImageView, so a reused row that
			// already shows the same image starts no new load.
			if (mainImageViewTag == null || !((String) mainImageViewTag).equals(imageURL)) {
				// Unique target id based on the fragment tag and a random UUID.
				final String targetId = TAG + "." + UUID.randomUUID().toString();
				mainImageView.setTag(imageURL);
				
				ImageLoader loader = new ImageLoader(targetId, mainImageView);
				loader.start(imageURL);
			}
			
			// Set title.
			if (name == null || name.length() == 0) {
				titleTextView.setText(R.string.unknown_product);
			} else {
				titleTextView.setText(name);
			}
			 
	
			// Set subtitle.
			subTitleTextView.setText(platformStr);
		}		
	}
	
	/**
	 * True only while the flag is set and less than 250 ms have passed since the last success;
	 * e.g. a check 100 ms after it returns true and one 300 ms after returns false.
	 */
	private boolean mFirstPageOfResultsJustLoaded() {
		return mFirstPageOfResultsJustLoaded &&
				(System.currentTimeMillis() - mLastSuccessfulRequestTimeMs) < 250;
	}

	// -----
	// ON ACTION
	
	@Override
	public boolean onBackPressed() {
		Log.i(TAG, "onBackPressed");
		// Without a view back is not handled. On the splash or after a launch with a query, the
		// superclass decides. Otherwise back returns from results to the splash instead of
		// leaving.
		boolean handled = true;
		
		// Is the view created?
		if (!viewCreated()) {
			handled = false;
		} else if (mOnSplash) {
			// Super.
			handled = super.onBackPressed();
		} else if (mLaunchedWithQuery) {
			// Super.
			handled = super.onBackPressed();
		} else {
			// Transition to the splash.
			mFirstPageOfResultsJustLoaded = true;
			mLastSuccessfulRequestTimeMs = System.currentTimeMillis();
			displaySplash();
		}
		
		return handled;
	}
	
	@Override
	public boolean onActionBarEvent(int eventId) {
		Log.i(TAG, "onActionBarEvent " + eventId);
		boolean handled;
		
		switch (eventId) {
		
		// BACK
		case android.R.id.home:
			// The up button always goes to super.onBackPressed, so unlike hardware back it leaves
			// even from results.
			handled = super.onBackPressed();
			break;
		
		// SCAN
		case R.id.action_scan:
			// Scan results arrive in mOnScanCompleteCallback.
			App.launchProductScan(mOnScanCompleteCallback);
			handled = true;
			break;
			
		default:
			handled = super.onActionBarEvent(eventId);
		}
		
		return handled;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.i(TAG, "onCreateOptionsMenu");

		ActionBarManager abManager = ActionBarManager.instance();
		
		// A fragment launched with a query gets an empty menu and no search listeners. Otherwise
		// the splash gets the expanded search item and results mode gets an empty menu, and the
		// listeners are attached in both cases.
		if (mLaunchedWithQuery) {
			// Hide the menu; no list actions possible.
			abManager.clearMenu(menu);
		} else {
			// Add the expanded search item on the splash.
			if (mOnSplash) {
				abManager
					.clearMenu(menu)
					.addActionItemSearchExpanded(menu, inflater, getString(R.string.enter_game_title), false, true);
			} else {
				abManager.clearMenu(menu);
			}
		
			// Add a listener to the search view.
			abManager.setSearchOnEditorActionListener(mSearchActionListener);
			abManager.addSearchTextWatcher(mSearchTextWatcher);
			
			if (!mSoftKeyboardAutoShown) {
				mSoftKeyboardAutoShown = true;
				// Focus and keyboard are deferred 100 ms on the main thread; the Runnable checks
				// the view and the splash again because either can change during the delay.
				new Handler(Looper.getMainLooper()).postDelayed(
					new Runnable() {
						@Override
						public void run() {
							if (viewCreated() && mOnSplash) {
								// Focus on the search field.
								ActionBarManager abManager = ActionBarManager.instance();
								abManager.requestFocusForSearchEditText();
							
								// Show the soft keyboard.
								App.showSoftKeyboardAfterShortDelay();
							}
						}
					},
					100
				);
			}
		}
	}
	
	// -----
	// CREATE & START
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		Bundle args = this.getArguments();
		if (args != null) {
			// A stored non-empty query, or the empty-query flag, marks a launch with a query.
			mMostRecentQueryString = args.getString("mMostRecentQueryString", "");
			if (mMostRecentQueryString != null && mMostRecentQueryString.length() != 0 ||
				args.getBoolean("launchedWithEmptyQuery", false)) {
				mLaunchedWithQuery = true;
			}
		}
		
		// Needed so that onCreateOptionsMenu is called.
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
		// Set up ABM.
		ActionBarManager.instance()
			.beginConfiguration()
			.withoutTabs()
			.withUpNavigation(R.string.games, 1)
			.withSolidBackground()
			.withPaddedView(mRootView)
			.commit();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		// The code reads mListView and mRootView right after super.onCreateView.
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Boilerplate
		mListView.setOnItemClickListener(mOnListItemClickListener);
		registerListView(mListView);
		registerStrings(getString(R.string.search_failed), "");
		
		// Initialize local state.
		if (!justCreated()) {
			mFirstPageOfResultsJustLoaded = false;
			
			mLastSuccessfulRequestTimeMs = System.currentTimeMillis() + 500;
		}
		
		// If we've actually performed a search (i.e. we're not on the splash screen),
		// update the label.
 		if (!mOnSplash) {
			// The saved mode is redrawn with force true, because when mOnSplash already matches,
			// the display methods would otherwise return early.
			updateSearchQueryAndResultCountLabel();
			
			// Re-display the query results.
			displaySearchResults(/*force*/true);
		} else {			
			// Re-display the categories.
			displaySplash(/*force*/true);
		}
		
		// Add listeners.
		RequestManager.instance().addSearchTradeProductsListener(this);
		// Each listener added here is removed again in onDestroyView.
		RequestManager.instance().addSearchTradeProductsTypeAheadListener(this);
		
		// Add a window insets listener.
        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

		// Done
		return mRootView;
	}
	
	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView");
		
		// Clean up search text view.
		ActionBarManager.instance().removeSearchTextWatcher(mSearchTextWatcher);
		
		// Clean up ImageLoaders.
		ImageLoader.cancelAll(TAG);
		
		// Remove listeners.
		RequestManager.instance().removeSearchTradeProductsListener(this);
		RequestManager.instance().removeSearchTradeProductsTypeAheadListener(this);
		
		// Remove window insets listener.
		MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

		// Super.
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);		
	}
	
	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		
		// Super.
		super.onResume();
		
		// Adjust-resize applies while the fragment is resumed; onPause restores adjust-pan and
		// hides the keyboard.
		App.setSoftInputModeAdjustResize();
	}
	
	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
		
		// Super.
		super.onPause();
		
		App.setSoftInputModeAdjustPan();
		App.hideSoftKeyboardAfterShortDelay(true);
	}
	
	// -----
	// MISC
	
	private void updateSearchQueryAndResultCountLabel() {
		// Get raw text.
		final String numResultsStr = new DecimalFormat("###,###,###,###").format(getTotalItemCount());
		final boolean noQuery = mMostRecentQueryString == null || mMostRecentQueryString.length() == 0;
		final String str = noQuery ?
			(numResultsStr + " " + getString(R.string.results_notupper)) :
			(numResultsStr + " " + getString(R.string.ffor) + " " + mMostRecentQueryString);
		// lastIndexOf finds the query at the end even when the count contains the same text; e.g.
		// in "12 for 12" it returns 7, not 0.
		final int indexOfQuery = noQuery ? -1 : str.lastIndexOf(mMostRecentQueryString);

		// Get special typeface.
		Typeface customBoldTF = TextViewCustomFont.getTypeface(this.getActivity(), "Solido-Bold");
		// If the font cannot be loaded, the text is shown without the bold spans on the count and
		// the query.
		if (customBoldTF == null) {
			// Unable to load font!
			mNumResultsTextView.setText(str);
		} else {
		
			// Use a SpannableStringBuilder so we can change styles.
			SpannableStringBuilder sb = new SpannableStringBuilder(str);
			
			// Set mixed fonts.
			sb.setSpan (new SpanCustomFont(customBoldTF), 0, numResultsStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (indexOfQuery != -1) {
				sb.setSpan (new SpanCustomFont(customBoldTF), indexOfQuery, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			// Set the text.
			mNumResultsTextView.setText(sb);
		}
	}

	private void displaySplash() {
		displaySplash(/*force*/false);
	}
	
	private void displaySplash(boolean force) {
		// Does nothing without a view, or when already on the splash unless forced.
		if (!viewCreated() || (mOnSplash && !force)) {
			return;
		}
		
		// Save state (gets overwritten).
		mOnSplash = true;
		
		// Clear menu options.
		ActionBarManager.instance()
			.invalidateOptionsMenu();
		
		// Reset adapter.
		registerListItemLayoutResId(R.layout.view_search_category);
		resetAdapter();
		
		// Hide results label.
		mNumResultsTextView.setVisibility(View.GONE);
		setListTopMarginTo(0);
	}

	private void displaySearchResults() {
		displaySearchResults(/*force*/false);
	}
	
	private void displaySearchResults(boolean force) {
		// By precedence this reads !viewCreated() || (!mOnSplash && !force).
		if (!viewCreated() || !mOnSplash && !force) {
			return;
		}
		
		// -----
		// CURRENT VIEW: SPLASH PAGE
		
		if (mOnSplash) {
			// Switch the adapter.
			registerListItemLayoutResId(R.layout.view_trade_games_result);
			resetAdapter();
		}
		
		// -----
		// SET STATE
		
		// Save state (gets overwritten).
		mOnSplash = false;
		
		// Clear menu options.
		ActionBarManager.instance().invalidateOptionsMenu();
		
		// Show results label and hide soft keyboard.
		mNumResultsTextView.setVisibility(View.VISIBLE);
		// The list starts below the label by using the label's layout height as its top margin.
		setListTopMarginTo( mNumResultsTextView.getLayoutParams().height );
		App.hideSoftKeyboardAfterShortDelay(true);
		
		// Focus on list.
		mListView.requestFocus();
	}

	/**
	 * Requests a layout only when the margin actually changes.
	 */
	private void setListTopMarginTo(int newMargin) {
		// Embed in layout parameters.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mListView.getLayoutParams();
		
		// Is there a change?
		if (mlp.topMargin != newMargin) {
			// Save.
			mlp.topMargin = newMargin;
			
			// Request layout.
			mListView.requestLayout();
		}
	}

	// -----
	// HELPER CLASSES
	
	private final static class RowAnimateProxy {
		/**
		 * -1 marks an unset start, so the first value passed to setRowAnimVal becomes the start.
		 */
		private float startVal = -1;
		private float val;
		private final WeakReference<View> vRef;
		
		public RowAnimateProxy(View v) {
			// Save.
			v.setAlpha(0);
			vRef = new WeakReference<View>(v);
		}
		
		/**
		 * Moves the row by val and raises alpha linearly from 0 at the start value to 1 at 0; e.g.
		 * start 200 and val 50 give alpha 0.75.
		 */
		public void setRowAnimVal(float val) {
			// Save.
			this.val = val;
			
			// Lazy-set starting value.
			if (startVal == -1) {
				startVal = val;
			}
			
			// Update view.
			final View v = vRef.get();
			if (v != null) {
				v.setTranslationX(val);
				v.setAlpha((startVal - val) / startVal);
			}
		}
		
		public float getRowAnimVal() {
			return val;
		}
	}
	
	// -----
	// LISTENERS
	
	private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
		@Override
		public void onWindowInsetsAvailable(Rect insets) {
			if (viewCreated()) {
				// With translucent decor and a bottom inset more than 100 px above the navigation
				// height, the inset becomes the list's bottom margin with zero padding. Otherwise
				// the margin is 0 and the inset becomes bottom padding; e.g. a navigation height
				// of 48 and an inset of 300 give a margin of 300.
				if (App.isTranslucentDecor() && insets.bottom > App.getNavigationHeightIfTranslucent() + 100) {							
					// Large bottom inset--use a bottom margin on the list instead of padding.
					if (insets.bottom > App.getNavigationHeightIfTranslucent() + 100) {
						ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mListView.getLayoutParams();

						mlp.bottomMargin = insets.bottom;
						
						mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), 0);
					}
				} else {
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mListView.getLayoutParams();

					mlp.bottomMargin = 0;

					mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), insets.bottom);
				}
			}
		}
	};
	
	private final TextView.OnEditorActionListener mSearchActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean consumed = false;
			
			// Only the keyboard's search action is handled; when guardedAction refuses, the event
			// is still consumed.
			if (viewCreated() && actionId == EditorInfo.IME_ACTION_SEARCH) {
				Log.i(TAG, "mSearchActionListener.onEditorAction");
				
				// Guard action.
				if (!App.guardedAction("TradeGamesFragment.mSearchActionListener")) {
					return true;
				}
				
				// Fire query to server.
				if (mOnSplash) {
					// get search string from EditText
					ActionBarManager abManager = ActionBarManager.instance();
					String queryStr = abManager.getSearchText();
					// An empty query shows a toast near the top; a non-empty one is stored
					// untrimmed and dispatched. Off the splash the event is not consumed.
					if (queryStr == null || queryStr.length() == 0) {
						ToastUtil.showToast(R.string.invalid_query, Toast.LENGTH_SHORT, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, App.dpToPx(64));
					} else {
						mMostRecentQueryString = queryStr;
						dispatchRequestMoreItems();
					}

					consumed = true;
				}
			}
			
			return consumed;
		}
	};
	
	private final TextWatcher mSearchTextWatcher = new TextWatcher() {
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			if (!viewCreated() || !mOnSplash) {
				return;
			}
			
			final String str = s.toString().trim();
			
			// The trimmed text needs at least three characters; e.g. "ma" clears the list and
			// "mar" sends a request.
			if (str.length() >= 3)  {
				mTypeAheadMsgId = RequestManager.instance().searchTradeProductsTypeAhead(SEARCH_PRODUCT_TYPE, str);
				if (mTypeAheadMsgId == null) {
					mTypeAheadMsgId = "";
				}
			} else {
				// Clearing the id makes any pending type-ahead reply be ignored.
				mTypeAheadMsgId = "";
				clearAdapter();
			}
		}
	};

	private final AdapterView.OnItemClickListener mOnListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.i(TAG, "mOnListItemClickListener.onItemClick");
			
			// Guard action.
			if (!App.guardedAction("TradeGamesFragment.mOnListItemClickListener")) {
				return;
			}
			
			// On the splash the tapped row's text becomes the query, and any exception is
			// swallowed. In results mode the tapped result opens TradeDetailFragment.
			if (mOnSplash) {
				// Fire query to server.
				try {
					mMostRecentQueryString = ((TextView) view).getText().toString();
					dispatchRequestMoreItems();
				} catch (Exception e) {
					// Ignore.
				}
				
			} else {
				// Fetch the search result.
				TradeProductSearchResult result = (TradeProductSearchResult) getItemAt(position);
			
				// Navigate to the detail page.
				App.navigateToFragment(TradeDetailFragment.newInstance(result, true), true, String.valueOf(System.nanoTime()));
			}
		}
	};
	
	private final App.CodeScanCallback mOnScanCompleteCallback = new App.CodeScanCallback() {
		@Override
		public void onCodeScanComplete(String results) {
			// Scans are ignored outside the splash.
			if (!viewCreated() || !mOnSplash) {
				return;
			}
			
			if (results == null || results.length() == 0) {
				// Report an error.
				ToastUtil.showToast(R.string.scan_failed);
			} else {
				// Check the results to see if it is a url or a number.
				final String lowerResults = results.toLowerCase(App.LOCALE);
				if (lowerResults.startsWith("www.")) {
					// Prepend 'http://'.
					results = "http://" + results;
				}
				// Check the results to see if it is a url or a number.
				if (results.toLowerCase(App.LOCALE).startsWith("http")) {
					// Launch browser.
					App.launchBrowserToURL(results);
				} else if (results.matches("[0-9]+")) {
					mMostRecentQueryString = results;
					mScanCompletedSuccessfully = true;
					dispatchRequestMoreItems();
				} else {
					// Report an error.
					ToastUtil.showToast(R.string.scan_results_unrecognized);
				}
			}
		}
	};
}
