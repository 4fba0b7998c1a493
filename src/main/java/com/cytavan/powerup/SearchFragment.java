/*
 * Runs product search in three screen states. In the splash state, typing in the action-bar search
 * field fetches type-ahead suggestions. In the results state, a paged product list shows with a
 * sort spinner and a result-count bar. In the filters state, a panel of category checkbox groups
 * slides down over the list. Query text, active filters and sort choice live in fields. Each
 * change clears the list and calls dispatchRequestMoreItems, which leads to requestMoreItems
 * sending RequestManager.searchProducts. The returned message id is stored, so only the latest
 * reply is handled by the success and error callbacks. Every state change goes through setState,
 * which rebuilds the options menu and action bar; most fields are annotated to be kept in saved
 * instance state.
 */
package com.cytavan.powerup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cytavan.powerup.analytics.AnalyticsEventGlobalSearch;
import com.cytavan.powerup.analytics.AnalyticsEventProductScanBarcode;
import com.cytavan.powerup.utils.AnimUtil;
import com.cytavan.powerup.utils.ToastUtil;
import com.cytavan.powerup.utils.ViewUtil;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import com.cytavan.utilities.utils.SpanCustomFont;
import com.cytavan.utilities.utils.LogUtil.Log;

public class SearchFragment extends RequestedDataListFragment
        implements RequestManager.SearchProductsListener,
                   RequestManager.SearchProductsTypeAheadListener {

    /**
     * Used as the log tag and as the prefix of every ImageLoader name; onDestroyView passes the
     * same value to ImageLoader.cancelAll.
     */
    private static final String TAG = "SearchFragment";

    /**
     * The annotated view fields are read right after super.onCreateView returns in onCreateView,
     * so they must be bound by then.
     */
    @FromXML(root = true, value = R.layout.fragment_search)
    private ViewGroup mRootView;

    @FromXML(R.id.search_listview)
    private ListView mListView;

    @FromXML(R.id.fragment_search_infofilterlayout)
    private View mInfoBarLayout;

    @FromXML(R.id.fragment_search_numresultstextview)
    private TextView mNumResultsTextView;

    @FromXML(R.id.fragment_search_filtermaintoggletextview)
    private TextView mMainFilterToggleTextView;

    @FromXML(R.id.search_filterscrollview)
    private ScrollView mFilterScrollView;

    @FromXML(R.id.search_infobarfilterlayout)
    private View mFilterOverlayView;

    @FromXML(R.id.search_filtergroupcontainer)
    private ViewGroup mFilterGroupContainer;

    @FromXML(R.id.search_clearallfilterslayout)
    private ViewGroup mClearAllFiltersLayout;

    @FromXML(R.id.search_clearallfilterstextview)
    private TextView mClearAllFiltersTextView;

    @FromXML(R.id.search_sortspinner)
    private Spinner mSortSpinner;

    /**
     * These values double as spinner positions: getDataFromResources builds the labels in the same
     * order, and requestMoreItems maps each value to a sort key and direction.
     */
    public static final int SORTBY_POPULARITY = 0,
                            SORTBY_RELEASEDATE = 1,
                            SORTBY_PRICEASCENDING = 2,
                            SORTBY_PRICEDESCENDING = 3;

    /**
     * The current state is held in mState. The action_search handler also sets mState to
     * Integer.MAX_VALUE, so the following setState(STATE_SPLASH) sees a change and rebuilds even
     * when splash was already showing.
     */
    private static final int STATE_SPLASH  = 0,
                             STATE_RESULTS = 1,
                             STATE_FILTERS = 2;

    Interpolator mCubicDecelInterp;

    /**
     * Only STATE_RESULTS is restored as results by onCreateView; a saved STATE_FILTERS or
     * STATE_SPLASH reopens as splash.
     */
    @SaveInstanceState
    private int mState = STATE_SPLASH;

    /**
     * Spinner index and sort constant at once; onCreateView applies it with setSelection, and the
     * sort listener only reacts when the new position differs from it.
     */
    @SaveInstanceState
    private int mSortPosition = 0;

    /**
     * Read only by updateSearchQueryAndResultCountLabel, which shows it in place of the typed
     * query when it is non-blank and filters are active.
     */
    @SaveInstanceState
    private String mFakeQueryString = "";

    /**
     * Launch filters as "category:filter" strings, or null when none were given; they are matched
     * against the first search reply and cleared by requestMoreItems so they apply once.
     */
    @SaveInstanceState
    private String[] mPendingFilters = null;

    /**
     * Query text sent with every search request; an empty string means no query, and
     * getDataFromArguments turns a null argument into "".
     */
    @SaveInstanceState
    private String mPendingQueryString = "";

    /**
     * Together with mLastSuccessfulRequestTimeMs, this flag lets the private helper of the same
     * name report whether the first page of results arrived less than 500 ms ago.
     */
    @SaveInstanceState
    private boolean mFirstPageOfResultsJustLoaded;

    @SaveInstanceState
    private long mLastSuccessfulRequestTimeMs;

    /**
     * Keeps the splash state from popping the soft keyboard each time the options menu is rebuilt;
     * displaySplash resets it when entering splash from another state.
     */
    @SaveInstanceState
    private boolean mSoftKeyboardAutoShown;

    /**
     * The two launch flags make back leave the fragment from the results state and switch the
     * options menu to the cart-and-search variant.
     */
    @SaveInstanceState
    private boolean mLaunchedWithQuery;

    @SaveInstanceState
    private boolean mLaunchedWithFilter;

    /**
     * Set by the scan callback and consumed by the next requestMoreItems call, which then sends
     * search mode "UPC" exactly once.
     */
    @SaveInstanceState
    private boolean mScanCompletedSuccessfully;

    /**
     * Only newInstanceFromShop sets this through its arguments; it picks the shop title for
     * up-navigation and the launched-style options menu.
     */
    @SaveInstanceState
    private boolean mFromShop;

    /**
     * Categories from the latest search reply; populateFilters builds the filter panel from them,
     * and filters are later looked up here by id.
     */
    @SaveInstanceState(bundleType = Serializable.class)
    private Set<SearchFilterCategory> mFilterCategories = new HashSet<SearchFilterCategory>();

    /**
     * Holds the same filter objects found inside mFilterCategories, so toggling a filter's enabled
     * flag and editing this set must happen together, as the checkbox listener does.
     */
    @SaveInstanceState(bundleType = Serializable.class)
    private Set<SearchFilterCategory.SearchFilter> mActiveFilters = new HashSet<SearchFilterCategory.SearchFilter>();

    /**
     * Spinner labels, indexed by the SORTBY constants.
     */
    private String[] mSortCriteriaStrings;
    private ArrayAdapter<String> mSpinnerAdapter;

    /**
     * An empty id means no request is outstanding; replies whose id differs from these are
     * ignored, so a newer request silences any older one.
     */
    private String mMostRecentSearchMsgId     = "",
                   mMostRecentTypeAheadMsgId  = "";

    int mMediumAnimTime;

    // this is not part of the liberal usage of onSaveInstanceState
    private int mSortBarHeight;

    /**
     * Sends the same filter-only request that onActivityCreated uses: empty query, no filters,
     * zero offset and count. No message id is kept, so this fragment's listeners ignore the reply.
     */
    public static void precacheAllFilters() {
        RequestManager.instance().searchProducts(true, false, "", null, 0, 0, null, null, null);
    }

    /**
     * The argument keys match the field names read back in getDataFromArguments. An out-of-range
     * sortBy, for example 7, falls back to SORTBY_POPULARITY.
     */
    public static SearchFragment newInstanceFromShop(String query, String[] filters, int sortBy) {
        SearchFragment sf = new SearchFragment();
        if (sortBy != SORTBY_POPULARITY && sortBy != SORTBY_RELEASEDATE &&
            sortBy != SORTBY_PRICEASCENDING && sortBy != SORTBY_PRICEDESCENDING) {
            sortBy = SORTBY_POPULARITY;
        }
        Bundle args = new Bundle();
        args.putString("mPendingQueryString", query);
        args.putStringArray("mPendingFilters", filters);
        args.putInt("mSortPosition", sortBy);
        args.putBoolean("mFromShop", true);
        sf.setArguments(args);
        return sf;
    }

    /**
     * Same as newInstanceFromShop but without the shop flag, so the up-navigation title stays
     * "search".
     */
    public static SearchFragment newInstance(String query, String[] filters, int sortBy) {
        SearchFragment sf = new SearchFragment();
        if (sortBy != SORTBY_POPULARITY && sortBy != SORTBY_RELEASEDATE &&
            sortBy != SORTBY_PRICEASCENDING && sortBy != SORTBY_PRICEDESCENDING) {
            sortBy = SORTBY_POPULARITY;
        }
        Bundle args = new Bundle();
        args.putString("mPendingQueryString", query);
        args.putStringArray("mPendingFilters", filters);
        args.putInt("mSortPosition", sortBy);
        sf.setArguments(args);
        return sf;
    }

    /**
     * Stores an empty query together with launchedWithEmptyQuery. getDataFromArguments then still
     * sets mLaunchedWithQuery, and onActivityCreated starts a search with no query text.
     */
    public static SearchFragment newInstanceWithEmptyQuery(String[] filters, int sortBy) {
        SearchFragment sf = new SearchFragment();
        if (sortBy != SORTBY_POPULARITY && sortBy != SORTBY_RELEASEDATE &&
            sortBy != SORTBY_PRICEASCENDING && sortBy != SORTBY_PRICEDESCENDING) {
            sortBy = SORTBY_POPULARITY;
        }
        Bundle args = new Bundle();
        args.putString("mPendingQueryString", "");
        args.putStringArray("mPendingFilters", filters);
        args.putInt("mSortPosition", sortBy);
        args.putBoolean("launchedWithEmptyQuery", true);
        sf.setArguments(args);
        return sf;
    }

    /**
     * Resets the fragment to a plain splash search. The arguments are cleared before
     * getDataFromArguments runs; otherwise it would read the old launch query and filters back in
     * and set the launch flags again.
     */
    @Override
    public void setToJustCreated() {
        super.setToJustCreated();
        mFirstPageOfResultsJustLoaded = false;
        mLastSuccessfulRequestTimeMs = 0;
        mState = STATE_SPLASH;
        mSortPosition = SORTBY_POPULARITY;
        mFakeQueryString = "";
        mPendingFilters = null;
        mPendingQueryString = "";
        mSoftKeyboardAutoShown = false;
        mLaunchedWithQuery = false;
        mLaunchedWithFilter = false;
        mScanCompletedSuccessfully = false;
        mFromShop = false;
        mFilterCategories = new HashSet<SearchFilterCategory>();
        mActiveFilters = new HashSet<SearchFilterCategory.SearchFilter>();
        mSpinnerAdapter = null;
        mSortBarHeight = 0;
        mMostRecentSearchMsgId = "";
        mMostRecentTypeAheadMsgId  = "";
        Bundle args = getArguments();
        if (args != null) {
            args.clear();
        }
        getDataFromArguments();
    }

    /**
     * The label order must match SORTBY_POPULARITY through SORTBY_PRICEDESCENDING, because the
     * spinner position is stored directly as the sort constant.
     */
    @Override
    public void getDataFromResources(Resources res) {
        mSortCriteriaStrings = new String[] { getString(R.string.popularity),
                                              getString(R.string.release_date),
                                              getString(R.string.price_ascending),
                                              getString(R.string.price_descending) };
        mCubicDecelInterp = AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.decelerate_cubic);
        mMediumAnimTime = res.getInteger(android.R.integer.config_mediumAnimTime);
    }

    /**
     * Integer.MIN_VALUE is passed for the sides not being set. The filter container's bottom
     * padding is the inset plus the clear-all button height, for example 48 + 56 = 104 px, so the
     * last filter rows can scroll clear of the clear-all bar.
     */
    @Override
    protected void handleWindowInsets(Rect insets) {
        if (viewCreated()) {
            ViewUtil.setPadding(mFilterGroupContainer, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
                                insets.bottom + mClearAllFiltersTextView.getLayoutParams().height);
            ViewUtil.setPadding(mClearAllFiltersLayout, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
                                insets.bottom);
            ViewUtil.setPadding(mFilterOverlayView, insets.left, Integer.MIN_VALUE, insets.right, Integer.MIN_VALUE);
            ViewUtil.setPadding(mClearAllFiltersLayout, insets.left, Integer.MIN_VALUE, insets.right, Integer.MIN_VALUE);
        }
    }

    /**
     * Handles a search reply only if its id matches the latest request. Without a view, it only
     * hides blocking progress. A reply to a launch with filters first resolves those filters. Any
     * other reply carries over the enabled filters, drops empty categories, rebuilds the panel,
     * switches splash to results and hands the products to the superclass.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onSearchProductsSuccess(String msgId,
                                        ArrayList<ProductSearchResult> productSearchResults,
                                        Set<SearchFilterCategory> filterCategories,
                                        int totalResults) {
        if (msgId.equals(mMostRecentSearchMsgId)) {
            mMostRecentSearchMsgId = "";
            if ( !viewCreated()) {
                setBlockingProgressVisible(false);
            } else {
                // This branch serves the filter-only request sent from onActivityCreated;
                // requestMoreItems nulls mPendingFilters, so the follow-up reply takes the normal
                // path below.
                if (mPendingFilters != null && mPendingFilters.length != 0) {
                    mFilterCategories = filterCategories;
                    for (SearchFilterCategory category : filterCategories) {
                        for (SearchFilterCategory.SearchFilter filter : category.getFilters()) {
                            for (String pendingFilter : mPendingFilters) {
                                // Each pending entry is split at its first colon and both parts
                                // are compared case-insensitively. For example "Genre:Action"
                                // enables the filter named "action" in category "genre".
                                String pendingCat = pendingFilter.substring(0, pendingFilter.indexOf(":")),
                                       pendingFilt = pendingFilter.substring(pendingFilter.indexOf(":") + 1);
                                if (category.getName().equalsIgnoreCase(pendingCat) &&
                                    filter.getName().equalsIgnoreCase(pendingFilt)) {
                                    filter.setEnabled(true);
                                    mActiveFilters.add(filter);
                                }
                            }
                        }
                    }
                    // When no launch filter matched, the fragment leaves through the superclass
                    // back handling instead of showing unfiltered results.
                    if (mActiveFilters.size() == 0) {
                        super.onBackPressed();
                        return;
                    } else {
                        updateClearAllFiltersState();
                        // Now that the launch filters are active, this sends the real result
                        // request; the return skips the normal path, which would overwrite the
                        // categories again.
                        dispatchRequestMoreItems();
                        return;
                    }
                }
                // The new reply brings fresh category objects. Enabled flags are copied over from
                // the previous set so the user's selections survive each reload.
                SearchFilterCategory.mergeEnabledFiltersFromOldCategoriesIntoNewCategories(
                        mFilterCategories, filterCategories);
                // Categories without filters are dropped so populateFilters never builds an empty
                // group.
                Iterator<SearchFilterCategory> i = filterCategories.iterator();
                while (i.hasNext()) {
                    if (i.next().getFilterCount() == 0) {
                        i.remove();
                    }
                }
                mFilterCategories = filterCategories;
                populateFilters();
                // True only for the reply that turns splash into results. For a later page,
                // displayingSplash is false and the flag is cleared.
                mFirstPageOfResultsJustLoaded = displayingSplash();
                if (displayingSplash()) {
                    mFilterCategories = filterCategories;
                    // A new search started from splash drops any leftover active filters, unless
                    // the fragment was launched with filters that must stay applied.
                    if ( !mLaunchedWithFilter) {
                        mActiveFilters.clear();
                        updateClearAllFiltersState();
                    }
                    displaySearchResults();
                }
                // The timestamp is taken before the superclass receives the page, and the label is
                // updated afterwards so it uses the new total count.
                mLastSuccessfulRequestTimeMs = System.currentTimeMillis();
                notifySuperRequestSucceeded(productSearchResults, totalResults);
                updateSearchQueryAndResultCountLabel();
            }
        }
    }

    /**
     * Applies the same staleness and no-view rules as the success path before passing the error
     * on.
     */
    @Override
    public void onSearchProductsError(String msgId, RequestManager.RequestError error) {
        if (msgId.equals(mMostRecentSearchMsgId)) {
            mMostRecentSearchMsgId = "";
            if ( !viewCreated()) {
                setBlockingProgressVisible(false);
            } else {
                notifySuperRequestFailed(error);
                handleRequestError(error);
            }
        }
    }

    /**
     * Suggestions are used only while splash is showing. Titles go into a HashSet, which removes
     * duplicates but does not keep the server's order. The adapter is cleared each time, so only
     * the newest suggestion set is listed.
     */
    @Override
    public void onSearchProductsTypeAheadSuccess(String msgId,
                                                 ArrayList<ProductTypeAheadResult> productTypeAheadResults) {
        if (msgId.equals(mMostRecentTypeAheadMsgId)) {
            mMostRecentTypeAheadMsgId = "";
            if (viewCreated() && displayingSplash()) {
                HashSet<String> suggestions = new HashSet<String>();
                for (ProductTypeAheadResult suggestion : productTypeAheadResults) {
                    suggestions.add(suggestion.getTitle());
                }
                // Records whether the list was empty before this reply; the flag is passed to the
                // superclass with the suggestions.
                boolean shouldChangeMargin = (getCurrentItemCount() == 0);
                clearAdapter();
                notifySuperRequestSucceeded(suggestions, suggestions.size(), false, shouldChangeMargin);
            }
        }
    }

    /**
     * Type-ahead errors are ignored, so the previous suggestions stay on screen.
     */
    @Override
    public void onSearchProductsTypeAheadError(String msgId, RequestManager.RequestError error) {}

    /**
     * Builds one search request from the current fields. SORTBY_PRICEASCENDING maps to "Price"
     * with direction "0"; the other three sort choices use direction "1". The offset is 0 on
     * splash, because a first page replaces the suggestions, and otherwise the current item count.
     * For example, with 20 results shown and 20 per request, the next page starts at 20.
     */
    @Override
    protected boolean requestMoreItems(int itemsPerRequest) {
        String sortBy = null, sortDirection = null;
        switch (mSortPosition) {
            case SORTBY_POPULARITY:
                sortBy = "Popularity";
                sortDirection = "1";
                break;
            case SORTBY_RELEASEDATE:
                sortBy = "Release";
                sortDirection = "1";
                break;
            case SORTBY_PRICEASCENDING:
                sortBy = "Price";
                sortDirection = "0";
                break;
            case SORTBY_PRICEDESCENDING:
                sortBy = "Price";
                sortDirection = "1";
                break;
        }

        String searchMode = null;
        // The UPC mode flag is one-shot; later pages and new searches go out without a search
        // mode.
        if (mScanCompletedSuccessfully) {
            searchMode = "UPC";
            mScanCompletedSuccessfully = false;
        }

        // A fresh search from splash without launch filters starts unfiltered. Categories are
        // cleared too, so the merge in the success handler has nothing stale to carry over.
        if (displayingSplash() && (mPendingFilters == null || mPendingFilters.length == 0)) {
            mActiveFilters.clear();
            mFilterCategories.clear();
            updateClearAllFiltersState();
        }

        // Launch filters apply to one request only; from here on, only mActiveFilters decides the
        // filters sent.
        mPendingFilters = null;

        String[] activeFilterIds = new String[mActiveFilters.size()];
        int i = 0;
        for (SearchFilterCategory.SearchFilter filter : mActiveFilters) {
            activeFilterIds[i] = filter.getId();
            i++;
        }
        // Sorting makes the same filter set produce the same id array whatever order the HashSet
        // iterates in.
        Arrays.sort(activeFilterIds);
        mMostRecentSearchMsgId = RequestManager.instance().searchProducts(true, true,
                                                                          mPendingQueryString,
                                                                          activeFilterIds,
                                                                          (displayingSplash() ? 0 : getCurrentItemCount()),
                                                                          itemsPerRequest,
                                                                          sortBy, sortDirection,
                                                                          searchMode);
        // A null id means no request went out. It is stored as "" so no reply can match, and
        // returning false tells the superclass nothing is pending. An analytics event is sent for
        // every request that goes out, page loads included.
        if (mMostRecentSearchMsgId != null) {
            new AnalyticsEventGlobalSearch(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(),
                                           mPendingQueryString).send();
            return true;
        } else {
            mMostRecentSearchMsgId = "";
            return false;
        }
    }

    /**
     * No initial load is made here; results appear only after something calls
     * dispatchRequestMoreItems.
     */
    @Override
    protected boolean requestInitialItems(int itemsPerRequest) {
        return false;
    }

    /**
     * Binds two row kinds. In splash, a String suggestion fills a plain TextView row. Otherwise
     * the row is a ProductSearchResult bound into the result layout, with box art, title,
     * platform, price, stars, pre-order label and condition.
     */
    @Override
    protected void setupListItemView(int pos, View row, ViewGroup parent, Object item) {
        if (item instanceof String) {
            ((TextView) row).setText((String) item);
        } else {
            ProductSearchResult productSearchResult = (ProductSearchResult) item;

            Object rowTag = row.getTag();
            // The row is tagged with the item's identity hash, so binding the same object to the
            // same row again skips all work, including restarting the image load while scrolling.
            int itemHashCode = System.identityHashCode(productSearchResult);
            if (rowTag == null || !(rowTag instanceof Integer) || !((Integer) rowTag).equals(itemHashCode)) {
                row.setTag(itemHashCode);

                ImageView mainImageView = (ImageView) row.findViewById(R.id.search_result_boxartimageview);
    
                String imageURL = productSearchResult.getBoxArtURL();
                Object mainImageViewTag = mainImageView.getTag();
                // When the image view already holds this URL, it is only faded in; otherwise it is
                // retagged and a new loader is started under a unique name with the TAG prefix, so
                // onDestroyView can cancel it.
                if (mainImageViewTag != null && ((String) mainImageViewTag).equals(imageURL)) {
                    AnimUtil.fadeIn(mainImageView, null, null, null, true);
                } else {
                    mainImageView.setTag(imageURL);
                    new ImageLoader(TAG + "." + UUID.randomUUID().toString(), mainImageView)
                            .start(imageURL);
                }
    
                ((TextView) row.findViewById(R.id.search_result_titletextview))
                        .setText(productSearchResult.getName());
    
                ((TextView) row.findViewById(R.id.search_result_platformtextview))
                        .setText(productSearchResult.getPlatformString());
    
                ((TextView) row.findViewById(R.id.search_result_pricetextview))
                        .setText(App.makeCurrencyFormattedString(productSearchResult.getPrice()));
    
                ImageView[] ratingStars = new ImageView[5];
                ratingStars[0] = (ImageView) row.findViewById(R.id.search_result_ratingstarimageview1);
                ratingStars[1] = (ImageView) row.findViewById(R.id.search_result_ratingstarimageview2);
                ratingStars[2] = (ImageView) row.findViewById(R.id.search_result_ratingstarimageview3);
                ratingStars[3] = (ImageView) row.findViewById(R.id.search_result_ratingstarimageview4);
                ratingStars[4] = (ImageView) row.findViewById(R.id.search_result_ratingstarimageview5);
                TextView ratingTv = (TextView) row.findViewById(R.id.search_result_ratingtextview);
                double ratingOutOfTen = productSearchResult.getAverageRating();
                // Double.MIN_VALUE marks a product without a rating; stars and rating text are
                // hidden.
                if (ratingOutOfTen == Double.MIN_VALUE) {
                    for (ImageView ratingStar : ratingStars) {
                        ratingStar.setVisibility(View.GONE);
                    }
                    ratingTv.setVisibility(View.GONE);
                } else {
                    // The rating out of ten is rounded to a whole number and halved, giving
                    // half-star steps. For example, 7.4 rounds to 7 and becomes 3.5: three red
                    // stars, one half star, one grey, and the text "3.5". A rating of 10 gives 5.0
                    // with all five stars red.
                    double ratingOutOfFive = Math.round(ratingOutOfTen) / 2.0;
                    int fullRedStars = (int) ratingOutOfFive;
                    boolean extraHalfStar = (ratingOutOfFive - fullRedStars) != 0.0;
                    for (int i = 0; i < ratingStars.length; i++) {
                        if (i < fullRedStars) {
                            ratingStars[i].setImageResource(R.drawable.icon_star_red);
                        } else if (i == fullRedStars && extraHalfStar) {
                            ratingStars[i].setImageResource(R.drawable.icon_star_redgrey);
                        } else {
                            ratingStars[i].setImageResource(R.drawable.icon_star_grey);
                        }
                    }
                    ratingTv.setText(new DecimalFormat("0.0").format(ratingOutOfFive));
                    for (ImageView ratingStar : ratingStars) {
                        ratingStar.setVisibility(View.VISIBLE);
                    }
                    ratingTv.setVisibility(View.VISIBLE);
                }

                TextView availableTv = (TextView) row.findViewById(R.id.search_result_availabletextview);
                if (productSearchResult.getAvailability() == ProductVariant.Availability.PRERELEASE) {
                    availableTv.setVisibility(View.VISIBLE);
                    availableTv.setText(getString(R.string.preorder_notupper));
                } else {
                    availableTv.setVisibility(View.GONE);
                }
    
                ((TextView) row.findViewById(R.id.search_result_conditiontextview)).setText(
                        productSearchResult.getCondition().getDisplayStringResId());

                View sepView = row.findViewById(R.id.search_result_separatortextview);
                // The separator shows only when both the rating text and the pre-order label are
                // visible.
                if (ratingTv.getVisibility() == View.VISIBLE && availableTv.getVisibility() == View.VISIBLE) {
                    sepView.setVisibility(View.VISIBLE);
                } else {
                    sepView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * True only if the first-page flag is set and the last success was under 500 ms ago.
     * onBackPressed sets both fields, so this also holds for half a second after going back to
     * splash.
     */
    private boolean mFirstPageOfResultsJustLoaded() {
        return (mFirstPageOfResultsJustLoaded &&
               (System.currentTimeMillis() - mLastSuccessfulRequestTimeMs) < 500);
    }

    /**
     * From splash, back goes to the superclass. From results, it leaves too when the fragment was
     * launched with a query or filter, and otherwise returns to splash. From filters, it closes
     * the panel back to results. Without a view it returns false.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        Log.i(TAG, "onBackPressed");
        if (viewCreated()) {
            if (displayingSplash()) {
                handled = super.onBackPressed();
            } else if (displayingSearchResults()) {
                if (mLaunchedWithQuery || mLaunchedWithFilter) {
                    handled = super.onBackPressed();
                } else {
                    mFirstPageOfResultsJustLoaded = true;
                    mLastSuccessfulRequestTimeMs = System.currentTimeMillis();
                    displaySplash();
                    handled = true;
                }
            } else if (displayingFilters()) {
                displaySearchResults();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Home leaves through the superclass back handling whatever the state. action_search wipes the
     * launch state and filters and reopens splash; the Integer.MAX_VALUE state forces setState to
     * rebuild.
     */
    @Override
    public boolean onActionBarEvent(int eventId) {
        boolean handled = true;
        Log.i(TAG, "onActionBarEvent " + eventId);
        switch (eventId) {
            case android.R.id.home:
                handled = super.onBackPressed();
                break;
            case R.id.action_cart:
                App.navigateToFragment(new CartFragment(), true, String.valueOf(System.nanoTime()));
                break;
            case R.id.action_search:
                mState = Integer.MAX_VALUE;
                mSortPosition = SORTBY_POPULARITY;
                mFakeQueryString = "";
                mPendingFilters = null;
                mPendingQueryString = "";
                mSoftKeyboardAutoShown = false;
                mLaunchedWithQuery = false;
                mLaunchedWithFilter = false;
                mScanCompletedSuccessfully = false;
                mFromShop = false;
                mFilterCategories = new HashSet<SearchFilterCategory>();
                mActiveFilters = new HashSet<SearchFilterCategory.SearchFilter>();
                displaySplash();
                break;
            case R.id.action_scan:
                App.launchProductScan(mOnScanCompleteCallback);
                break;
            default:
                handled = super.onActionBarEvent(eventId);
                break;
        }
        return handled;
    }

    /**
     * A fragment launched from shop or with a query or filter never gets the expanded search
     * field: it shows cart and search, or nothing in filters. Otherwise splash shows the expanded
     * field, results shows cart and search, and other states none. Only in this branch are the
     * search listeners attached and the keyboard shown once.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(TAG, "onCreateOptionsMenu");
        ActionBarManager abManager = ActionBarManager.instance();
        if (mFromShop || mLaunchedWithQuery || mLaunchedWithFilter) {
            if (mState == STATE_FILTERS) {
                abManager.clearMenu(menu);
            } else {
                abManager.clearMenu(menu).addActionItemCart(menu, inflater)
                                         .addActionItemSearch(menu, inflater);
            }
        } else {
            switch (mState) {
                case STATE_SPLASH:
                    abManager.clearMenu(menu).addActionItemSearchExpanded(menu, inflater);
                    break;
                case STATE_RESULTS:
                    abManager.clearMenu(menu).addActionItemCart(menu, inflater)
                                             .addActionItemSearch(menu, inflater);
                    break;
                default:
                    abManager.clearMenu(menu);
                    break;
            }
            abManager.setSearchOnEditorActionListener(mSearchActionListener);
            abManager.addSearchTextWatcher(mSearchTextWatcher);
            if (!mSoftKeyboardAutoShown && !mLaunchedWithQuery && !mLaunchedWithFilter) {
                mSoftKeyboardAutoShown = true;
                // Focus and keyboard come 100 ms later. The check is repeated then because the
                // state or view may have changed in between.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (viewCreated() && displayingSplash()) {
                            ActionBarManager.instance().requestFocusForSearchEditText();
                            App.showSoftKeyboardAfterShortDelay();
                        }
                    }
                }, 100);
            }
        }
    }

    /**
     * Arguments are read here, before the view exists, so onCreateView, onCreateOptionsMenu and
     * onActivityCreated already see the launch flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        getDataFromArguments();
        setHasOptionsMenu(true);
    }

    /**
     * Copies the launch arguments into fields and normalizes them: a null or empty query becomes
     * "", and an empty filter array becomes null. For example, newInstance("mario", null, 2)
     * yields query "mario", mLaunchedWithQuery true, no filters and price-ascending sort. The
     * launch flags are only ever set here, never cleared; setToJustCreated clears them first.
     */
    private void getDataFromArguments() {
        boolean launchedWithEmptyQuery = false;
        Bundle args = getArguments();
        if (args != null) {
            mPendingQueryString = args.getString("mPendingQueryString", "");
            mPendingFilters = args.getStringArray("mPendingFilters");
            mSortPosition = args.getInt("mSortPosition", SORTBY_POPULARITY);
            mFromShop = args.getBoolean("mFromShop");
            launchedWithEmptyQuery = args.getBoolean("launchedWithEmptyQuery", false);
        }
        if (launchedWithEmptyQuery) {
            mPendingQueryString = "";
        }
        if ((mPendingQueryString != null && mPendingQueryString.length() != 0) || launchedWithEmptyQuery) {
            mLaunchedWithQuery = true;
        } else {
            mPendingQueryString = "";
        }
        if (mPendingFilters == null || mPendingFilters.length == 0) {
            mPendingFilters = null;
        } else {
            mLaunchedWithFilter = true;
        }
    }

    @Override
    public int getEnterAnimResId() {
        return R.anim.fade_in_long;
    }

    @Override
    public int getPopExitAnimResId() {
        return R.anim.fade_out;
    }

    /**
     * Sets up the action bar for the state. Up-navigation is titled shop or search depending on
     * mFromShop, and the transitional Integer.MAX_VALUE state passes title id 0.
     */
    @Override
    public void createViewState1(Bundle savedInstanceState) {
        switch (mState) {
            case STATE_SPLASH:
                ActionBarManager.instance().beginConfiguration().withoutTabs()
                                .withUpNavigation(mFromShop ? R.string.shop : R.string.search, 1).withSolidBackground()
                                .withPaddedView(mRootView).commit();
            case STATE_RESULTS:
                ActionBarManager.instance().beginConfiguration().withoutTabs()
                                .withUpNavigation((!mFromShop) ? R.string.search : R.string.shop, 1)
                                .withSolidBackground().withPaddedView(mRootView).commit();
                break;
            case STATE_FILTERS:
                ActionBarManager.instance().beginConfiguration().withoutTabs()
                                .withUpNavigation((!mFromShop) ? R.string.search : R.string.shop, 1)
                                .withSolidBackground().withPaddedView(mRootView).commit();
                break;
            default:
                ActionBarManager.instance().beginConfiguration().withoutTabs().withUpNavigation(0, 1)
                                .withSolidBackground().withPaddedView(mRootView).commit();
                break;
        }
    }

    /**
     * super.onCreateView must run first, because the bound view fields are used right after it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        setPriorityTier(10);
        super.onCreateView(inflater, container, savedInstanceState);

        mListView.setOnItemClickListener(mOnListItemClickListener);

        mMainFilterToggleTextView.setOnClickListener(mOnMainFilterToggleTextViewClickListener);

        mSortSpinner.setOnItemSelectedListener(mOnSortSelectedListener);

        mSpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.view_search_spinneritem, mSortCriteriaStrings);
        mSpinnerAdapter.setDropDownViewResource(R.layout.view_search_spinnerdropdown);
        mSortSpinner.setAdapter(mSpinnerAdapter);
        // Restoring the selection can fire the sort listener, but it ignores positions equal to
        // mSortPosition, so no extra request is sent.
        mSortSpinner.setSelection(mSortPosition);

        // The sort bar height is read from its layout params rather than measured, so it is known
        // before the first layout pass.
        mSortBarHeight = ((View) mRootView.findViewById(R.id.search_sortspinner_parent))
                         .getLayoutParams().height;

        mClearAllFiltersTextView.setOnClickListener(mClearAllFiltersOnClickListener);

        registerListView(mListView);
        registerStrings(getString(R.string.search_failed), "");

        // For a recreated view, the flag is cleared and the timestamp is pushed 500 ms ahead, so
        // the first-page window cannot count as open.
        if ( !justCreated()) {
            mFirstPageOfResultsJustLoaded = false;
            mLastSuccessfulRequestTimeMs = System.currentTimeMillis() + 500;
        }

        updateSearchQueryAndResultCountLabel();

        // Only the results state is restored with the filter panel rebuilt; any other saved state
        // shows splash.
        if (mState == STATE_RESULTS) {
            populateFilters();
            displaySearchResults();
        } else {
            displaySplash();
        }

        // These registrations are undone in onDestroyView, so each view lifetime adds the
        // listeners exactly once.
        RequestManager.instance().addSearchProductsListener(this);
        RequestManager.instance().addSearchProductsTypeAheadListener(this);

        setAdjustForWindowInsets(true, mListView, mListView);

        return mRootView;
    }

    /**
     * Mirrors onCreateView: it removes the text watcher and listeners and cancels every image load
     * started under TAG.
     */
    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        ActionBarManager.instance().removeSearchTextWatcher(mSearchTextWatcher);
        ImageLoader.cancelAll(TAG);
        RequestManager.instance().removeSearchProductsListener(this);
        RequestManager.instance().removeSearchProductsTypeAheadListener(this);
        super.onDestroyView();
    }

    /**
     * A fresh fragment launched with filters first sends a filter-only request, empty query and
     * zero items, to get the categories for matching mPendingFilters. Blocking progress shows
     * while it runs. A fresh launch with a query only goes straight to a result request.
     * justCreated keeps a recreated fragment from sending either again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        if (mLaunchedWithFilter && justCreated()) {
            mMostRecentSearchMsgId = RequestManager.instance().searchProducts(true, false, "",
                                                                              null, 0, 0, null,
                                                                              null, null);
            if (mMostRecentSearchMsgId != null) {
                setBlockingProgressVisible(true);
            } else {
                mMostRecentSearchMsgId = "";
            }
        } else if (mLaunchedWithQuery && justCreated()) {
            dispatchRequestMoreItems();
        }
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        // Adjust-resize is kept only while this fragment is resumed; onPause switches back to pan
        // and hides the keyboard.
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
     * Handles the keyboard search action. A non-empty field becomes the query, clears the list and
     * starts a request; an empty one shows a toast 64 dp below the top. The search action is
     * consumed even when App.guardedAction refuses it.
     */
    private final TextView.OnEditorActionListener mSearchActionListener =
        new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (viewCreated() && actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Log.i(TAG, "mSearchActionListener.onEditorAction");
                    if ( !App.guardedAction("SearchFragment.mSearchActionListener")) {
                        // do nothing
                    } else {
                        ActionBarManager abManager = ActionBarManager.instance();
                        String queryStr = abManager.getSearchText();
                        if (queryStr != null && queryStr.length() != 0) {
                            mPendingQueryString = queryStr;
                            clearAdapter();
                            dispatchRequestMoreItems();
                        } else {
                            ToastUtil.showToast(R.string.invalid_query, Toast.LENGTH_SHORT,
                                                Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                                                0, App.dpToPx(64));
                        }
                    }
                    return true;
                }
                return false;
            }
        };

    /**
     * Builds the result-count label, such as "12,345 for query" or "12,345 results", with the
     * count grouped by thousands. The count and the query are set in bold when the bold typeface
     * is available.
     */
    private void updateSearchQueryAndResultCountLabel() {
        String numResultsStr = new DecimalFormat("###,###,###,###")
                               .format(getTotalItemCount());
        String str;
        int indexOfQuery;

        boolean fakeQueryIsActiveFilter = false;
        // Compares the fake query to each active filter name, trimmed and case-insensitively.
        if (mFakeQueryString != null && mFakeQueryString.trim().length() != 0) {
            for (SearchFilterCategory.SearchFilter filter : mActiveFilters) {
                String filterName = filter.getName();
                if (filterName != null && mFakeQueryString.trim().equalsIgnoreCase(filterName.trim())) {
                    fakeQueryIsActiveFilter = true;
                    break;
                }
            }
        }

        // The fake query is shown only with active filters, and when coming from shop only if it
        // names one of them. Otherwise a non-blank typed query is used, else the plain results
        // wording.
        if (mFakeQueryString != null && mFakeQueryString.trim().length() != 0 &&
            mActiveFilters.size() > 0 && (!mFromShop || fakeQueryIsActiveFilter)) {
            str = numResultsStr + " " + getString(R.string.ffor) + " " +
                  mFakeQueryString;
            // lastIndexOf finds the query at the end even when the same text also appears in the
            // count. For example, with query "12" and count "12", the span starts at the second
            // "12".
            indexOfQuery = str.lastIndexOf(mFakeQueryString);
        } else if (mPendingQueryString != null && mPendingQueryString.trim().length() != 0) {
            str = numResultsStr + " " + getString(R.string.ffor) + " " +
                  mPendingQueryString;
            indexOfQuery = str.lastIndexOf(mPendingQueryString);
        } else {
            str = numResultsStr + " " + getString(R.string.results_notupper);
            indexOfQuery = -1;
        }
        Typeface boldTypeface = TextViewCustomFont.getTypeface(getActivity(), "Solido-Bold");
        // Without the custom bold typeface, the label falls back to plain unstyled text.
        if (boldTypeface == null) {
            mNumResultsTextView.setText(str);
        } else {
            SpannableStringBuilder sb = new SpannableStringBuilder(str);
            sb.setSpan(new SpanCustomFont(boldTypeface), 0, numResultsStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (indexOfQuery != -1) {
                sb.setSpan(new SpanCustomFont(boldTypeface), indexOfQuery, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mNumResultsTextView.setText(sb);
        }
    }

    /**
     * These state checks also require a view, so all three are false once the view is destroyed;
     * callbacks use them as guards.
     */
    private boolean displayingSplash() {
        return (viewCreated() && mState == STATE_SPLASH);
    }

    private boolean displayingSearchResults() {
        return (viewCreated() && mState == STATE_RESULTS);
    }

    private boolean displayingFilters() {
        return (viewCreated() && mState == STATE_FILTERS);
    }

    private void setState(int newState) {
        setState(newState, false);
    }

    /**
     * Does nothing without a view, or when the state is unchanged and not forced. Otherwise it
     * stores the state, invalidates the options menu and reconfigures the action bar.
     */
    private void setState(int newState, boolean forceRefresh) {
        if (viewCreated() && (mState != newState || forceRefresh)) {
            mState = newState;
            ActionBarManager.instance().invalidateOptionsMenu();
            createViewState1(null);
        }
    }

    /**
     * Switches the list to suggestion rows and empties it, hides the filter overlay and sort bar,
     * and removes the list's top margin. It also moves the filter panel up by the full root
     * height, out of view.
     */
    private void displaySplash() {
        if (viewCreated()) {
            // Entering splash from another state re-arms the one-time keyboard auto-show in
            // onCreateOptionsMenu.
            if ( !displayingSplash()) {
                mSoftKeyboardAutoShown = false;
            }
            setState(STATE_SPLASH);
            registerListItemLayoutResId(R.layout.view_search_category);
            resetAdapter();

            mFilterOverlayView.setVisibility(View.GONE);
            mFilterOverlayView.animate().alpha(0);
            setListTopMarginTo(0);
            mRootView.findViewById(R.id.search_sortspinner_parent).setVisibility(View.GONE);

            App.LayoutReadyListener lrl = new App.LayoutReadyListener() {
                @Override
                public void onLayoutReady(View v) {
                    if (viewCreated()) {
                        mFilterScrollView.setTranslationY(-mRootView.getHeight());
                    }
                }
            };
            // A height of 0 means the root has not been laid out yet, so the offset waits for a
            // global layout pass; otherwise it would move the panel by 0 and leave it showing.
            if (mRootView.getHeight() == 0) {
                App.runOnGlobalLayout(mRootView, lrl, false);
            } else {
                lrl.onLayoutReady(mRootView);
            }

            mClearAllFiltersLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the row layout and resets the adapter only when coming from splash, so closing the
     * filter panel keeps the loaded results. It shows the info bar and sort bar, offsets the list
     * below both, and slides the filter panel up over 350 ms.
     */
    private void displaySearchResults() {
        if (viewCreated()) {
            if (displayingSplash()) {
                registerListItemLayoutResId(R.layout.view_search_result);
                resetAdapter();
            }

            setState(STATE_RESULTS);

            mMainFilterToggleTextView.setText(getString(R.string.filter));

            mFilterScrollView.smoothScrollTo(0, 0);

            mFilterOverlayView.setVisibility(View.VISIBLE);
            mFilterScrollView.setVisibility(View.VISIBLE);
            mInfoBarLayout.setVisibility(View.VISIBLE);
            mFilterOverlayView.animate().alpha(1);
            mRootView.findViewById(R.id.search_sortspinner_parent).setVisibility(View.VISIBLE);
            setListTopMarginTo(mInfoBarLayout.getLayoutParams().height + mSortBarHeight);

            App.LayoutReadyListener lrl = new App.LayoutReadyListener() {
                @Override
                public void onLayoutReady(View v) {
                    if (viewCreated()) {
                        // At or above this power level, the panel also fades to transparent as it
                        // slides; below it, only the translation is animated.
                        if (AnimUtil.powerLvl() >= 9001) {
                            AnimUtil.playAggregatedAnim(mFilterScrollView,
                                    new AnimUtil.PropertyAggregator().add(View.TRANSLATION_Y, mFilterScrollView.getTranslationY(), (float) -mRootView.getHeight())
                                                                     .add(AnimUtil.ALPHA_PROPERTY, mFilterScrollView.getAlpha(), 0f, null, AnimUtil.getLinearInterp()),
                                    350L, null, 2, true);
                        } else {
                            AnimUtil.playFloatAnim(mFilterScrollView, View.TRANSLATION_Y, mFilterScrollView.getTranslationY(),
                                                   (float) (-mRootView.getHeight()), 350L, null, 2, true);
                        }
                    }
                }
            };
            if (mRootView.getHeight() == 0) {
                App.runOnGlobalLayout(mRootView, lrl, false);
            } else {
                lrl.onLayoutReady(mRootView);
            }

            mClearAllFiltersLayout.setVisibility(View.GONE);

            // The keyboard is hidden and the list takes focus, so it does not stay in the search
            // field once results show.
            App.hideSoftKeyboardAfterShortDelay(true);
            mListView.requestFocus();
        }
    }

    /**
     * Opens the filter panel: every group after the first child is made visible, the toggle reads
     * "done", and the panel slides to translation 0 over 350 ms. The sort bar is hidden but the
     * list keeps the margin that includes its height, so the list does not shift.
     */
    private void displayFilters() {
        if (viewCreated()) {
            setState(STATE_FILTERS);

            for (int i = 1; i < mFilterGroupContainer.getChildCount(); i++) {
                mFilterGroupContainer.getChildAt(i).setVisibility(View.VISIBLE);
            }

            mMainFilterToggleTextView.setText(getString(R.string.done));

            mFilterOverlayView.setVisibility(View.VISIBLE);
            mFilterScrollView.setVisibility(View.VISIBLE);
            mInfoBarLayout.setVisibility(View.VISIBLE);
            mFilterOverlayView.animate().alpha(1);
            setListTopMarginTo(mInfoBarLayout.getLayoutParams().height + mSortBarHeight);
            mRootView.findViewById(R.id.search_sortspinner_parent).setVisibility(View.GONE);

            App.LayoutReadyListener lrl = new App.LayoutReadyListener() {
                @Override
                public void onLayoutReady(View v) {
                    if (viewCreated()) {
                        if (AnimUtil.powerLvl() >= 9001) {
                            AnimUtil.playAggregatedAnim(mFilterScrollView,
                                    new AnimUtil.PropertyAggregator().add(View.TRANSLATION_Y, mFilterScrollView.getTranslationY(), 0f)
                                                                     .add(AnimUtil.ALPHA_PROPERTY, mFilterScrollView.getAlpha(), 1f, null, AnimUtil.getLinearInterp()),
                                    350L, null, -2, true);
                        } else {
                            AnimUtil.playFloatAnim(mFilterScrollView, View.TRANSLATION_Y, mFilterScrollView.getTranslationY(),
                                                   0f, 350L, null, -2, true);
                        }
                    }
                }
            };
            if (mRootView.getHeight() == 0) {
                App.runOnGlobalLayout(mRootView, lrl, false);
            } else {
                lrl.onLayoutReady(mRootView);
            }

            updateClearAllFiltersState();
            mListView.requestFocus();
        }
    }

    /**
     * The clear-all bar shows only in the filters state with at least one active filter. The
     * visibility checks stop a running fade from restarting on every call. Fading in sets the
     * listener to null so an earlier fade-out's end listener cannot hide the bar again.
     */
    private void updateClearAllFiltersState() {
        if (mActiveFilters.size() != 0 && displayingFilters() && mClearAllFiltersLayout.getVisibility() != View.VISIBLE) {
            mClearAllFiltersLayout.setAlpha(0);
            mClearAllFiltersLayout.animate().alpha(1).setListener(null);
            mClearAllFiltersLayout.setVisibility(View.VISIBLE);
        } else if ((mActiveFilters.size() == 0 || !displayingFilters()) && mClearAllFiltersLayout.getVisibility() == View.VISIBLE) {
            mClearAllFiltersLayout.setAlpha(1);
            mClearAllFiltersLayout.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (viewCreated()) {
                        mClearAllFiltersLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * A layout pass is requested only when the margin actually changes.
     */
    private void setListTopMarginTo(int newMargin) {
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mListView.getLayoutParams();
        if (mlp.topMargin != newMargin) {
            mlp.topMargin = newMargin;
            mListView.requestLayout();
        }
    }

    /**
     * Rebuilds the whole filter panel from mFilterCategories, with two filters per row: row j
     * shows filters 2j and 2j+1. With 5 filters, rows 0 to 2 are built and row 2 shows filter 4
     * with its right cell hidden. getRowCount must therefore not exceed half the filter count,
     * rounded up.
     */
    private void populateFilters() {
        if (viewCreated()) {
            mFilterGroupContainer.removeAllViews();
            int catIndex = 0;
            for (SearchFilterCategory category : mFilterCategories) {
                ExpandableLinearLayout filterGroup = (ExpandableLinearLayout) getActivity().getLayoutInflater()
                                                     .inflate(R.layout.view_search_filtergroup, mFilterGroupContainer, false);

                if (catIndex == 0) {
                    filterGroup.setTopDivIncluded(false);
                }

                SearchFilterCategory.SearchFilter[] filters = category.getFilters();
                int enabledCount = category.getEnabledCount();
                if (enabledCount > 0) {
                    filterGroup.setTitle(category.getName() + " (" + enabledCount + ")");
                } else {
                    filterGroup.setTitle(category.getName());
                }
                // Groups are tagged with the category id and cells with filter ids; the checkbox
                // and expansion listeners use these tags to find the model objects.
                filterGroup.setTag(category.getId());

                int totalHeight = 0;
                for (int j = 0; j < category.getRowCount(); j++) {
                    View filterRow = getActivity().getLayoutInflater()
                                     .inflate(R.layout.view_search_filterrow, filterGroup, false);
                    TextView tvLeft  = (TextView) filterRow.findViewById(R.id.view_search_filterrow_filterlefttextview),
                             tvRight = (TextView) filterRow.findViewById(R.id.view_search_filterrow_filterrighttextview);
                    tvLeft.setOnClickListener(mOnFilterCheckboxClickListener);
                    tvRight.setOnClickListener(mOnFilterCheckboxClickListener);
                    int leftTextIndex  = (j * 2),
                        rightTextIndex = (j * 2) + 1;
                    tvLeft.setVisibility(View.VISIBLE);
                    tvLeft.setText(filters[leftTextIndex].getName());
                    tvLeft.setTag(filters[leftTextIndex].getId());
                    // Rows are freshly inflated, so only enabled filters need the checked drawable
                    // set.
                    if (filters[leftTextIndex].isEnabled()) {
                        tvLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_checked, 0, 0, 0);
                    }
                    if (rightTextIndex < filters.length) {
                        tvRight.setVisibility(View.VISIBLE);
                        tvRight.setText(filters[rightTextIndex].getName());
                        tvRight.setTag(filters[rightTextIndex].getId());
                        if (filters[rightTextIndex].isEnabled()) {
                            tvRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_checked, 0, 0, 0);
                        }
                    } else {
                        tvRight.setVisibility(View.GONE);
                    }
                    filterGroup.addView(filterRow);
                    totalHeight += filterRow.getLayoutParams().height;
                }
                // The expanded height is a 52 dp header plus the sum of the row heights from their
                // layout params, so rows must declare fixed heights.
                filterGroup.setExpandedHeight(App.dpToPx(52) + totalHeight);
                mFilterGroupContainer.addView(filterGroup);
                filterGroup.setExpansionChangeListener(mExpansionChangeListener);
                // Categories the user had expanded reopen without animation after each rebuild.
                if (category.isExpanded()) {
                    filterGroup.expandImmediate();
                }
                catIndex++;
            }
        }
    }

    /**
     * In results, a tap opens the product at that position; in splash, the tapped suggestion text
     * becomes the query and starts a search. Any exception thrown is swallowed.
     */
    private final AdapterView.OnItemClickListener mOnListItemClickListener =
        new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "mOnListItemClickListener.onItemClick");
                if (App.guardedAction("SearchFragment.mOnListItemClickListener")) {
                    if (displayingSearchResults()) {
                        try {
                            App.navigateToProduct(((ProductSearchResult) getItemAt(position)).getProductId());
                        } catch (Exception ex) { /* ignore */ }
                    } else {
                        try {
                            mPendingQueryString = ((TextView) view).getText().toString();
                            dispatchRequestMoreItems();
                        } catch (Exception ex) { /* ignore */ }
                    }
                }
            }
        };

    /**
     * Disables every filter in every category, empties the active set, hides the clear-all bar and
     * reloads results from the start.
     */
    private final View.OnClickListener mClearAllFiltersOnClickListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "mClearAllFiltersOnClickListener.onClick");
                if ( !App.guardedAction("SearchFragment.mClearAllFiltersOnClickListener")) {
                    // do nothing
                } else {
                    for (SearchFilterCategory category : mFilterCategories) {
                        for (SearchFilterCategory.SearchFilter filter : category.getFilters()) {
                            filter.setEnabled(false);
                        }
                    }
                    mActiveFilters.clear();
                    updateClearAllFiltersState();
                    clearAdapter();
                    dispatchRequestMoreItems();
                }
            }
        };

    /**
     * The same control opens the filter panel or, when it is already open, closes it through
     * onBackPressed, which shows results again.
     */
    private final View.OnClickListener mOnMainFilterToggleTextViewClickListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "mOnMainFilterToggleTextViewClickListener.onItemClick");
                if ( !App.guardedAction("SearchFragment.mOnMainFilterToggleTextViewClickListener")) {
                    // do nothing
                } else {
                    if (displayingFilters()) {
                        SearchFragment.this.onBackPressed();
                    } else {
                        displayFilters();
                    }
                }
            }
        };

    /**
     * Stores each group's expanded flag in the category whose id matches the group's tag, so
     * populateFilters can restore it after a rebuild.
     */
    private ExpandableLinearLayout.ExpansionChangeListener mExpansionChangeListener =
        new ExpandableLinearLayout.ExpansionChangeListener() {
            @Override
            public void beforeExpansionChange(ExpandableLinearLayout layout, boolean pendingExpanded) {}

            @Override
            public void onExpansionChange(ExpandableLinearLayout layout, boolean expanded) {
                if (viewCreated()) {
                    for (SearchFilterCategory category : mFilterCategories) {
                        if (category.getId().equals(layout.getTag())) {
                            category.setExpanded(expanded);
                            return;
                        }
                    }
                    Log.e(TAG, "onExpansionChange failed: category not found!");
                }
            }

            @Override
            public void afterExpansionChange(ExpandableLinearLayout layout, boolean expanded) {}
        };

    /**
     * The guard key includes the clicked view's id, so each checkbox is guarded separately. The
     * handler goes from the cell to its row and then to the group, whose tag holds the category id
     * and whose first child is taken as the title TextView.
     */
    private final View.OnClickListener mOnFilterCheckboxClickListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "mOnFilterCheckboxClickListener.onItemClick");
                if (App.guardedAction("SearchFragment.mOnFilterCheckboxClickListener:" + ViewUtil.uniqueViewId(v))) {
                    TextView tv = (TextView) v;
                    ViewGroup parent = (ViewGroup) tv.getParent().getParent();
                    TextView parentTV = (TextView) parent.getChildAt(0);

                    SearchFilterCategory category = null;
                    for (SearchFilterCategory cat : mFilterCategories) {
                        if (cat.getId().equals(parent.getTag())) {
                            category = cat;
                            break;
                        }
                    }
                    if (category == null) {
                        Log.e(TAG, "mOnFilterCheckboxClickListener failed: category not found!");
                        return;
                    }

                    SearchFilterCategory.SearchFilter filter = category.findFilter((String) tv.getTag());
                    if (filter == null) {
                        Log.e(TAG, "mOnFilterCheckboxClickListener failed: filter not found!");
                        return;
                    }

                    // toggleEnabled's result decides whether the filter joins or leaves the active
                    // set, keeping the set in step with the model flags.
                    if (filter.toggleEnabled()) {
                        mActiveFilters.add(filter);
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_checked, 0, 0, 0);
                        updateClearAllFiltersState();
                    } else {
                        mActiveFilters.remove(filter);
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_empty, 0, 0, 0);
                        updateClearAllFiltersState();
                    }

                    // The title count is edited in place. For example, "Genre" with 2 enabled
                    // becomes "Genre (2)", "Genre (2)" with 3 becomes "Genre (3)", and with 0 it
                    // goes back to "Genre".
                    int enabledCount = category.getEnabledCount();
                    String parentTitleStr = parentTV.getText().toString();
                    int openParenIndex = parentTitleStr.indexOf("(");
                    if (openParenIndex == -1) {
                        if (enabledCount != 0) {
                            parentTitleStr = parentTitleStr.trim() + " (" + enabledCount + ")";
                        }
                    } else {
                        if (enabledCount == 0) {
                            parentTitleStr = parentTitleStr.substring(0, openParenIndex).trim();
                        } else {
                            parentTitleStr = parentTitleStr.substring(0, openParenIndex + 1) + enabledCount + ")";
                        }
                    }
                    parentTV.setText(parentTitleStr);

                    // Each toggle discards the loaded pages and requests results again from offset
                    // 0.
                    clearAdapter();
                    dispatchRequestMoreItems();
                }
            }
        };

    /**
     * Reacts only outside splash and only to a real change of position. The spinner's initial or
     * restored selection therefore sends no request; a valid new choice clears the list and
     * reloads.
     */
    private AdapterView.OnItemSelectedListener mOnSortSelectedListener =
        new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (App.guardedAction("SearchFragment.mOnSortSelectedListener") &&
                    viewCreated() && !displayingSplash() && mSortPosition != position) {
                    mSortPosition = position;
                    switch (position) {
                        case SORTBY_POPULARITY:
                        case SORTBY_RELEASEDATE:
                        case SORTBY_PRICEASCENDING:
                        case SORTBY_PRICEDESCENDING:
                            clearAdapter();
                            dispatchRequestMoreItems();
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        };

    /**
     * Attached in onCreateOptionsMenu and removed in onDestroyView; it only acts while splash is
     * showing.
     */
    private final TextWatcher mSearchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int st, int ct, int aft) { }

        @Override
        public void onTextChanged(CharSequence s, int st, int bef, int ct) { }

        @Override
        public void afterTextChanged(Editable s) {
            if (viewCreated() && displayingSplash()) {
                String term = s.toString().trim();
                // Each non-blank change sends a type-ahead request whose id replaces the previous
                // one, so slower earlier replies are dropped. Clearing the text empties the list
                // and stops waiting for any reply.
                if (term.length() != 0) {
                    mMostRecentTypeAheadMsgId  = RequestManager.instance().searchProductsTypeAhead(term);
                    if (mMostRecentTypeAheadMsgId  == null) {
                        mMostRecentTypeAheadMsgId  = "";
                    }
                } else {
                    mMostRecentTypeAheadMsgId = "";
                    clearAdapter();
                }
            }
        }
    };

    private final App.CodeScanCallback mOnScanCompleteCallback = new App.CodeScanCallback() {
        @Override
        public void onCodeScanComplete(String barcodeContents) {
            if (viewCreated()) {
                if (barcodeContents == null || barcodeContents.length() == 0) {
                    ToastUtil.showToast(R.string.scan_failed);
                } else {
                    new AnalyticsEventProductScanBarcode(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(), barcodeContents).send();
                    // The lowercased copy is used only for the prefix checks; the browser and
                    // search receive the scanned text as it was.
                    if (barcodeContents.toLowerCase(App.LOCALE).startsWith("www.")) {
                        barcodeContents = "http://" + barcodeContents;
                    }
                    if (barcodeContents.toLowerCase(App.LOCALE).startsWith("http")) {
                        App.launchBrowserToURL(barcodeContents);
                    } else if (barcodeContents.matches("[0-9]+")) {
                        mPendingQueryString = barcodeContents;
                        mScanCompletedSuccessfully = true;
                        dispatchRequestMoreItems();
                    } else {
                        ToastUtil.showToast(R.string.scan_results_unrecognized);
                    }
                }
            }
        }
    };

    /**
     * Holds a weak reference to a row view and sets its translation and alpha from one value. The
     * view starts transparent. The first value set is recorded as the start, and alpha is (start -
     * value) / start. For example, with start 200, a value of 100 gives alpha 0.5 and a value of 0
     * gives alpha 1.
     */
    private static class RowAnimateProxy {
        private float val,
                      startVal = -1;
        private final WeakReference<View> vRef;

        public RowAnimateProxy(View v) {
            v.setAlpha(0);
            vRef = new WeakReference<View>(v);
        }

        public void setRowAnimVal(float val) {
            this.val = val;
            // A start value of -1 means no value has been recorded yet.
            if (startVal == -1) {
                startVal = val;
            }
            View v = vRef.get();
            // The view may already have been collected; the value is stored regardless so the
            // getter keeps reporting it.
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
