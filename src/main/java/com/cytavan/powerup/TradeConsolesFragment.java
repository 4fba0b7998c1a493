/*
 * Shows a two-mode list screen for trading consoles: a splash list of platform rollups and a list
 * of product search results, swapped in place by displaySplash and displaySearchResults on the
 * base class's list and adapter. Rollups are loaded once in onActivityCreated unless the fragment
 * was launched with a query; searches start from the keyboard search action, a rollup tap or a
 * numeric barcode scan. Each of these sets mMostRecentQueryString or mMostRecentRollupChoice and
 * then calls dispatchRequestMoreItems, which leads to requestMoreItems. RequestManager replies
 * arrive through the listener callbacks, and only replies whose message id matches a stored
 * pending id are acted on. The listeners and the insets listener are added in onCreateView and
 * removed in onDestroyView.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;
import com.cytavan.utilities.utils.SpanCustomFont;
import com.cytavan.utilities.utils.LogUtil.Log;

public class TradeConsolesFragment extends RequestedDataListFragment implements RequestManager.GetTradePlatformRollupsListener,
		RequestManager.SearchTradeProductsListener {

	private static final String TAG = "TradeConsolesFragment";
	/**
	 * Product type sent with both the rollups request and every search request.
	 */
	private static final String SEARCH_PRODUCT_TYPE = "consoles";

	/** Does the fragment need to do a search immediately on first show? */
	@SaveInstanceState private boolean mLaunchedWithQuery = false;

	/** Is the fragment showing the splash (rollup list) rather than search results? */
	@SaveInstanceState private boolean mOnSplash = true;
	/**
	 * Set the first time onCreateOptionsMenu runs with the search bar enabled; saved across
	 * recreation.
	 */
	@SaveInstanceState private boolean mSoftKeyboardAutoShown;
	@SaveInstanceState private String mMostRecentRollupChoice = "";
	@SaveInstanceState private String mMostRecentQueryString = "";
	/**
	 * One-shot flag set by a numeric scan; requestMoreItems reads it as the UPC flag for the next
	 * request and clears it at once.
	 */
	@SaveInstanceState private boolean mScanCompletedSuccessfully;

	/**
	 * Ids of the pending type-ahead, search and rollups requests. Each is reset to "" once its
	 * reply is handled or when the request could not be sent.
	 */
	private String mTypeAheadMsgId = "";
	private String mSearchMsgId = "";
	private String mGetRollupsMsgId = "";
	

	/** Cache of a loaded list of rollups. */
	@SaveInstanceState private ArrayList<String> mRollups;

	/** Root view of the fragment layout. */
	@FromXML(root = true,  value = R.layout.fragment_trade_consoles)
	private ViewGroup mRootView;

	@FromXML(R.id.trade_consoles_listview)
	private ListView mListView;
	@FromXML(R.id.trade_consoles_numresultstextview)
	private TextView mNumResultsTextView;

	/**
	 * Loaded in getDataFromResources.
	 */
	Interpolator mCubicDecelInterp;
	int mMediumAnimTime;
	
	/** Whether the first page of results (or the rollups) was just loaded. */
	@SaveInstanceState private boolean mFirstPageOfResultsJustLoaded;
	/** Time of the last successful request; set 500 ms ahead when the view is recreated from the back stack. */
	@SaveInstanceState private long mLastSuccessfulRequestTimeMs;
	
	/**
	 * Keeps the list clear of the bottom window inset. With translucent decor and an inset more
	 * than 100 above the navigation height, the list is lifted by a bottom margin with no bottom
	 * padding. Otherwise the margin is 0 and the inset becomes bottom padding.
	 */
	private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener =
			new MainDrawerLayout.WindowInsetsAvailableListener() {
		@Override public void onWindowInsetsAvailable(Rect insets) {
			if (!viewCreated()) return;
			if (App.isTranslucentDecor() && insets.bottom > App.getNavigationHeightIfTranslucent() + 100) {
				if (insets.bottom > App.getNavigationHeightIfTranslucent() + 100) {
					((ViewGroup.MarginLayoutParams)mListView.getLayoutParams()).bottomMargin = insets.bottom;
					mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), 0);
				}
			} else {
				((ViewGroup.MarginLayoutParams)mListView.getLayoutParams()).bottomMargin = 0;
				mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), insets.bottom);
			}
		}
	};
	public static TradeConsolesFragment newInstance() {
		TradeConsolesFragment fragment = new TradeConsolesFragment();
		return fragment;
	}

	/**
	 * A null query gives a plain fragment. Otherwise the trimmed query goes into the arguments,
	 * and a flag records when it is empty. onCreate then treats even "   " as launched with a
	 * query, which skips the rollups splash.
	 */
	public static TradeConsolesFragment newInstanceWithQuery(String query) {
		TradeConsolesFragment fragment;
		if (query == null) {
			fragment = newInstance();
		} else {
			query = query.trim();
			fragment = new TradeConsolesFragment();
			Bundle args = new Bundle();
			args.putString("mMostRecentQueryString", query);
			// See onCreate where this is used.
			args.putBoolean("launchedWithEmptyQuery", query.length() == 0);
			fragment.setArguments(args);
		}
		return fragment;
	}

	@Override public void getDataFromResources(Resources res) {
		mCubicDecelInterp = AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.decelerate_cubic);
		mMediumAnimTime = res.getInteger(android.R.integer.config_mediumAnimTime);
	}

	/**
	 * Routes the reply by message id, so a full search and a type-ahead can be pending at once
	 * without mixing their replies.
	 */
	@Override public void onSearchTradeProductsSuccess(String msgId, ArrayList<TradeProductSearchResult> results, int totalResults) {
		boolean isTypeAheadResponse;
		if (msgId.equals(mSearchMsgId)) {
			isTypeAheadResponse = false;
			mSearchMsgId = "";
		} else if (msgId.equals(mTypeAheadMsgId)) {
			isTypeAheadResponse = true;
			mTypeAheadMsgId = "";
		} else {
			// Not our msgId.
			return;
		}

		if (!viewCreated()) {
			// Hide the progress spinner.
			if (!isTypeAheadResponse) setBlockingProgressVisible(false);
			return;
		}

		// Read before displaySearchResults clears mOnSplash, so it is true only for the first page
		// that moves the screen off the splash.
		mFirstPageOfResultsJustLoaded = mOnSplash;
		// Still on splash?
		if (mOnSplash && !isTypeAheadResponse) {
			displaySearchResults();
		}

		// Type-ahead results replace the list instead of being appended as a further page.
		if (isTypeAheadResponse) clearAdapter();

		mLastSuccessfulRequestTimeMs = System.currentTimeMillis();

	    notifySuperRequestSucceeded(results, totalResults);

		// Set search label text only when results return
		updateSearchQueryAndResultCountLabel();
	}

	/**
	 * Only full-search errors are handled; type-ahead and foreign errors are ignored.
	 */
	@Override public void onSearchTradeProductsError(String msgId, RequestManager.RequestError error) {
		if (msgId.equals(mSearchMsgId)) {
			mSearchMsgId = "";

			if (!viewCreated()) {
				// Hide the progress spinner.
				setBlockingProgressVisible(false);
				return;
			}
	
		    notifySuperRequestFailed(error);
			handleRequestError(error);
		}
	}

	@Override
	public void onGetTradePlatformRollupsSuccess(String msgId, ArrayList<String> rollups) {
		// Only the reply to this fragment's own rollups request is used.
		if (msgId.equals(mGetRollupsMsgId)) {
			mGetRollupsMsgId = "";
		} else {
			// Not our msgId.
			return;
		}

		if (!viewCreated()) {
			// Hide the progress spinner.
			setBlockingProgressVisible(false);
			return;
		}

		mRollups = rollups;

		// Known platforms go first, in the order xbox, playstation, ds, wii.
		Collections.sort(mRollups, new Comparator<String>() {
			@Override public int compare(String lhs, String rhs) {
				if (lhs.equalsIgnoreCase("xbox")) return Integer.MIN_VALUE;
				if (rhs.equalsIgnoreCase("xbox")) return Integer.MAX_VALUE;
				if (lhs.equalsIgnoreCase("playstation")) return -2147483647;
				if (rhs.equalsIgnoreCase("playstation")) return 2147483646;
				if (lhs.equalsIgnoreCase("ds")) return -2147483646;
				if (rhs.equalsIgnoreCase("ds")) return 2147483645;
				if (lhs.equalsIgnoreCase("wii")) return -2147483645;
				if (rhs.equalsIgnoreCase("wii")) return 2147483644;
				return 0;
			}
		});

		mFirstPageOfResultsJustLoaded = true;
		mLastSuccessfulRequestTimeMs = System.currentTimeMillis();

	    // The total passed is the list size, so the whole rollup list is treated as a single page.
	    notifySuperRequestSucceeded(rollups, rollups.size());
	}

	@Override
	public void onGetTradePlatformRollupsError(String msgId,
			RequestManager.RequestError error) {
		if (msgId.equals(mGetRollupsMsgId)) {
			mGetRollupsMsgId = "";
		} else {
			// Not our msgId.
			return;
		}

		if (!viewCreated()) {
			// Hide the progress spinner.
			setBlockingProgressVisible(false);
			return;
		}
		// Put up a toast.
		ToastUtil.showToast(R.string.search_failed);

		// Schedule an onBackPressed on our behalf to trigger navigation.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override public void run() {
				if (!viewCreated()) return;
				try {
					TradeConsolesFragment.super.onBackPressed();
				} catch (Exception ignored) {
				}
			}
		}, 50);
	}

	/**
	 * Sends the next page request for the current query or rollup. The offset is 0 while still on
	 * the splash, because the first page replaces the rollups, and the current item count on
	 * results. It returns false and clears the stored id when RequestManager returns null.
	 */
	@Override protected boolean requestMoreItems(int itemsPerRequest) {
		boolean result = false;

		boolean upcSearch = mScanCompletedSuccessfully;
		mScanCompletedSuccessfully = false;
		if ((mSearchMsgId =RequestManager.instance().searchTradeProducts(SEARCH_PRODUCT_TYPE, mMostRecentQueryString, null, mMostRecentRollupChoice, null, null, (mOnSplash) ? 0 : getCurrentItemCount(), itemsPerRequest, upcSearch)) != null) {
			result = true;
		} else {
			mSearchMsgId = "";
		}
		return result;
	}

	/**
	 * Only a fragment launched with a query loads items on its own; otherwise the list starts
	 * empty until the rollups arrive.
	 */
	@Override protected boolean requestInitialItems(int itemsPerRequest) {
		if (mLaunchedWithQuery) {
			return requestMoreItems(itemsPerRequest);
		}
		return false;
	}

	/**
	 * Rows that are TextViews show rollup names; any other row is taken as a product result row.
	 */
	@Override protected void setupListItemView(int pos, View row, ViewGroup parent, Object listItem) {

		if (row instanceof TextView) {
			if (listItem instanceof String) {
				((TextView)row).setText(((String)listItem));
			}
		} else {
			// Game item view.
			TradeProductSearchResult productSearchResult = ((TradeProductSearchResult)listItem);

			final ImageView mainImageView = (ImageView)row.findViewById(R.id.trade_games_result_main_imageview);
			final TextView titleTextView = (TextView)row.findViewById(R.id.trade_games_result_titletextview);
			final TextView subTitleTextView = (TextView)row.findViewById(R.id.trade_games_result_subtitletextview);

			String imageURL = productSearchResult.getImageURL();
			Object mainImageViewTag = mainImageView.getTag();
			// The view's tag holds the URL last requested for it, so a reused row showing the same
			// product does not start another load. Each loader name starts with the prefix that
			// onDestroyView cancels, with a random UUID to keep it unique.
			if (mainImageViewTag == null || !((String)mainImageViewTag).equals(imageURL)) {
				mainImageView.setTag(imageURL);
				new ImageLoader("TradeConsolesFragment." + UUID.randomUUID().toString(), mainImageView).start(imageURL);
			}
			
			titleTextView.setText(productSearchResult.getName());
			subTitleTextView.setText(productSearchResult.getPlatformString());
		}
	}

	/**
	 * True only while the flag is set and less than 250 ms have passed since
	 * mLastSuccessfulRequestTimeMs.
	 */
	private boolean mFirstPageOfResultsJustLoaded() {
		return (mFirstPageOfResultsJustLoaded && System.currentTimeMillis() - mLastSuccessfulRequestTimeMs < 250);
	}

	@Override public boolean onBackPressed() {
		Log.i(TAG, "onBackPressed");
		if (!viewCreated()) return false;
		// Back leaves the fragment from the splash or when launched with a query; otherwise it
		// returns from results to the splash and consumes the event.
		if (mOnSplash) {
			// User is on the top list and so should leave the fragment.
			return super.onBackPressed();
		} else {
			if (mLaunchedWithQuery) {
				return super.onBackPressed();
			}
			// User is on the search results and so should go back to the top list.
			mFirstPageOfResultsJustLoaded = true;
			mLastSuccessfulRequestTimeMs = System.currentTimeMillis();
			displaySplash();
			return true;
		}
	}

	@Override
	public boolean onActionBarEvent(int eventId) {
		Log.i(TAG, "onActionBarEvent " + eventId);
		boolean handled = false;
		switch(eventId) {
			// Up leaves the fragment directly through super, even from the results list, unlike
			// the back key.
			case android.R.id.home:
				handled = super.onBackPressed();
				break;
			case R.id.action_scan:
				App.launchProductScan(mOnScanCompleteCallback);
				handled = true;
				break;
			default:
				handled = super.onActionBarEvent(eventId);
				break;
		}
		return handled;
	}
	
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.i(TAG, "onCreateOptionsMenu");
		ActionBarManager abManager = ActionBarManager.instance();
		// A fragment launched with a query gets an empty menu and no search listeners. Otherwise
		// the search field shows expanded only on the splash.
		if (mLaunchedWithQuery) {
			abManager.clearMenu(menu);
		} else {
			if (mOnSplash) {
				abManager.clearMenu(menu).addActionItemSearchExpanded(
						menu, inflater, getString(R.string.search_consoles),
						false, true);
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
	 * Reads the arguments written by newInstanceWithQuery. A non-empty query, or the empty-query
	 * flag, marks the fragment as launched with a query.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			mMostRecentQueryString = args.getString("mMostRecentQueryString", "");
			if ((mMostRecentQueryString != null && mMostRecentQueryString.length() != 0)
					|| args.getBoolean("launchedWithEmptyQuery", false)) {
				mLaunchedWithQuery = true;
			}
		}
		setHasOptionsMenu(true);
	}

	@Override public int getEnterAnimResId() {
		return R.anim.fade_in;
	}

	/**
	 * @see #getEnterAnimResId()
	 */
	@Override public int getPopExitAnimResId() {
		return R.anim.fade_out;
	}

	@Override public void createViewState1(Bundle savedInstanceState) {
		ActionBarManager.instance().beginConfiguration()
		.withoutTabs()
		.withUpNavigation(R.string.consoles, 1)
		.withSolidBackground()
		.withPaddedView(mRootView)
		.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.i(TAG, "onCreateView");
		// Relies on super to set mListView and mRootView, which are used directly afterwards.
		super.onCreateView(inflater, container, savedInstanceState);

		mListView.setOnItemClickListener(mOnListItemClickListener);
		registerListView(mListView);
        registerStrings(getString(R.string.search_failed), "");
		

		// Coming back from backstack?
		if (!justCreated()) {
			mFirstPageOfResultsJustLoaded = false;
			mLastSuccessfulRequestTimeMs = System.currentTimeMillis() + 500;
		}

		// Rebuilds the saved mode with force=true, because the mode flag already matches and the
		// non-forced calls would return early.
		if (!mOnSplash) {
			updateSearchQueryAndResultCountLabel();
			displaySearchResults(true);
		} else {
			displaySplash(true);
		}

		RequestManager.instance().addSearchTradeProductsListener(this);
		RequestManager.instance().addGetTradePlatformRollupsListener(this);
		// Add this listener so we can pad the bottom of our content.
		MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

		return mRootView;
	}

	/**
	 * Undoes each registration made in onCreateView and cancels image loads named with this
	 * class's prefix before the view goes.
	 */
	@Override public void onDestroyView() {
		Log.i(TAG, "onDestroyView");
		ActionBarManager.instance().removeSearchTextWatcher(mSearchTextWatcher);
		ImageLoader.cancelAll("TradeConsolesFragment");
		RequestManager.instance().removeSearchTradeProductsListener(this);
		RequestManager.instance().removeGetTradePlatformRollupsListener(this);
		MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
		super.onDestroyView();
	}
	
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// Rollups are requested only on first creation; on recreation the saved mRollups list is
		// shown by displaySplash instead.
		if (justCreated() && !mLaunchedWithQuery) {
			// Not launched with a query: load the rollups for the splash.
        	if ((mGetRollupsMsgId = RequestManager.instance().getTradePlatformRollups(SEARCH_PRODUCT_TYPE)) != null) {
	            // Launch the progress animation.
	            setBlockingProgressVisible(true);
	        } else {
				mGetRollupsMsgId = "";
			}
		}
	}

	@Override public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		// Resize mode while visible; pan mode and a hidden keyboard once paused.
		App.setSoftInputModeAdjustResize();
	}

	@Override public void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		App.setSoftInputModeAdjustPan();
		App.hideSoftKeyboardAfterShortDelay(true);
	}

	// Callback for search word query.
	private final TextView.OnEditorActionListener mSearchActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (!viewCreated()) return false;
			// Acts only on the keyboard's search action while on the splash. An empty query shows
			// a toast near the top and still consumes the action. A query clears any rollup choice
			// so the label shows the query.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				Log.i(TAG, "mSearchActionListener.onEditorAction");
				if (!App.guardedAction("TradeConsolesFragment.mSearchActionListener")) return true;

				if (mOnSplash) {
					ActionBarManager abManager = ActionBarManager.instance();
					String queryStr = abManager.getSearchText();
					if (queryStr != null && queryStr.length() != 0) {
						mMostRecentRollupChoice = "";
						mMostRecentQueryString = queryStr;
						dispatchRequestMoreItems();
					} else {
						ToastUtil.showToast(R.string.invalid_query, Toast.LENGTH_SHORT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, App.dpToPx(64));
					}
					return true;
				}
			}
			return false;
		}
	};

	// Callback for when the search text changes.
	private final TextWatcher mSearchTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	private final AdapterView.OnItemClickListener mOnListItemClickListener = new AdapterView.OnItemClickListener() {

		@Override public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
			Log.i(TAG, "mOnListItemClickListener.onItemClick");
			if (!App.guardedAction("TradeConsolesFragment.mOnListItemClickListener")) return;
			Object queuedItem = getItemAt(pos);
			// A String item is a rollup and starts a search by rollup with no query text; a
			// product opens its detail screen under a unique nanoTime back-stack name.
			if (queuedItem instanceof String) {
				mMostRecentQueryString = "";
				mMostRecentRollupChoice = (String)queuedItem;
				dispatchRequestMoreItems();
			} else if (queuedItem instanceof TradeProductSearchResult) {
				// Take the user to the trade detail screen.
				App.navigateToFragment(TradeDetailFragment.newInstance((TradeProductSearchResult) queuedItem, false),
						true, String.valueOf(System.nanoTime()));
			}
		}
	};

	private final App.CodeScanCallback mOnScanCompleteCallback = new App.CodeScanCallback() {
		@Override public void onCodeScanComplete(String scannedSku) {
			if (!viewCreated()) return;
			if (mOnSplash) {
				if (scannedSku == null || scannedSku.length() == 0) {
					ToastUtil.showToast(R.string.scan_failed);
					return;
				}
				if (scannedSku.toLowerCase(App.LOCALE).startsWith("www.")) {
					scannedSku = "http://" + scannedSku;
				}
				if (scannedSku.toLowerCase(App.LOCALE).startsWith("http")) {
					App.launchBrowserToURL(scannedSku);
				} else if (scannedSku.matches("[0-9]+")) {
					mMostRecentRollupChoice = "";
					mMostRecentQueryString = scannedSku;
					mScanCompletedSuccessfully = true;
					dispatchRequestMoreItems();
				} else {
					ToastUtil.showToast(R.string.scan_results_unrecognized);
				}
			}
		}
	};
	
	/**
	 * Builds the "### for QUERY" (or "### results") label, with the count and the query or rollup
	 * shown in bold when the font is available.
	 */
	private void updateSearchQueryAndResultCountLabel() {
		String numResultsStr;
		
		// Formats the total with grouping, so 1234567 shows as "1,234,567" in a locale that groups
		// with commas.
		numResultsStr = new DecimalFormat("###,###,###,###").format(getTotalItemCount());

		String bottomBarStr;
		int querySubstringStart;
		// The rollup choice takes priority over the query. lastIndexOf finds the term at the end
		// of the label even if the count or "for" text contains the same characters.
		if (mMostRecentRollupChoice != null && mMostRecentRollupChoice.length() != 0) {
			bottomBarStr = numResultsStr + " " + getString(R.string.ffor) + " " + mMostRecentRollupChoice;
			querySubstringStart = bottomBarStr.lastIndexOf(mMostRecentRollupChoice);
		} else if (mMostRecentQueryString != null && mMostRecentQueryString.length() != 0) {
			bottomBarStr = numResultsStr + " " + getString(R.string.ffor) + " " + mMostRecentQueryString;
			querySubstringStart = bottomBarStr.lastIndexOf(mMostRecentQueryString);
		} else {
			bottomBarStr = numResultsStr + " " + getString(R.string.results_notupper);
			querySubstringStart = -1;
		}

		// Without the bold font the label is plain text. With it, the count and the trailing query
		// or rollup are styled with the bold font.
		Typeface solBold = TextViewCustomFont.getTypeface(getActivity(), "Solido-Bold");
		if (solBold == null) {
			mNumResultsTextView.setText(bottomBarStr);
		} else {
			SpannableStringBuilder sb = new SpannableStringBuilder(bottomBarStr);
			sb.setSpan(new SpanCustomFont(solBold), 0, numResultsStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (querySubstringStart != -1) {
				sb.setSpan(new SpanCustomFont(solBold), querySubstringStart, bottomBarStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			mNumResultsTextView.setText(sb);
		}
	}

	private void displaySplash() {
		displaySplash(false);
	}
	
	/**
	 * force bypasses the early return used when the mode already matches. Switching to the splash
	 * sets a new row layout and resets the adapter before the cached rollups are added back.
	 */
	private void displaySplash(boolean force) {
		Log.e(TAG, "displaySplash");
		if (!viewCreated() || (mOnSplash && !force)) return;

		mOnSplash = true;
		mLastSuccessfulRequestTimeMs = System.currentTimeMillis();
		
		// Update action bar.
		ActionBarManager.instance().invalidateOptionsMenu();
		
		registerListItemLayoutResId(R.layout.view_search_category);
		resetAdapter();

		// Do UI things.
		mNumResultsTextView.setVisibility(View.GONE);
		
		setListTopMarginTo(0);
		// If we have loaded our rollups, display them.
		if (mRollups != null) super.addAll(mRollups, mRollups.size());
	}

	private void displaySearchResults() {
		displaySearchResults(false);
	}
	
	/**
	 * The row layout and adapter are reset only when leaving the splash, so later result pages for
	 * the same search do not clear the list.
	 */
	private void displaySearchResults(boolean force) {
		Log.e(TAG, "displaySearchResults");
		if (!viewCreated() || (!mOnSplash && !force)) return;

		if (mOnSplash) {
			registerListItemLayoutResId(R.layout.view_trade_games_result);
			resetAdapter();
		}

		mOnSplash = false;

		// Update action bar.
		ActionBarManager.instance().invalidateOptionsMenu();

		mNumResultsTextView.setVisibility(View.VISIBLE);
		
		// Move the list contents below the result count label.
		setListTopMarginTo(mNumResultsTextView.getLayoutParams().height);
		App.hideSoftKeyboardAfterShortDelay(true);
		mListView.requestFocus();
	}

	/**
	 * Calls requestLayout only when the margin actually changes.
	 */
	private void setListTopMarginTo(int newMargin) {
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)mListView.getLayoutParams();
		if (mlp.topMargin != newMargin) {
			mlp.topMargin = newMargin;
			mListView.requestLayout();
		}
	}

	/** Animation proxy for a row: moves it by setTranslationX and fades it in with setAlpha. */
	private static class RowAnimateProxy {
		/** Current animation value. */
		private float val;
		/** First value set; -1 until then. */
		private float startVal = -1;
		private final WeakReference<View> vRef;

		/**
		 * Starts the row fully transparent until the first animation value arrives.
		 */
		public RowAnimateProxy(View v) {
			v.setAlpha(0);
			vRef = new WeakReference<View>(v);
		}

		/**
		 * The first value is kept as the start. Alpha is (start - val) / start, so with a start of
		 * 200 a value of 50 gives alpha 0.75 and a value of 0 gives full opacity. The weak
		 * reference means a collected row is simply skipped.
		 */
		public void setRowAnimVal(float val) {
			this.val = val;
			if (startVal == -1) startVal = val;
			View v = vRef.get();
			if (v != null) {
				v.setTranslationX(val);
				v.setAlpha((startVal - val) / startVal);
			}
		}

		public float getRowAnimVal() {
			return val;
		}
	}

}
