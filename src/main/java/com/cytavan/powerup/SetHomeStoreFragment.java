/*
 * A store finder that searches stores, or product availability at stores, by zip code, free-text
 * address, device location or the map's camera center, and shows the results in a list that slides
 * over a Google map. requestInitialItems and requestMoreItems pick the query source, then
 * doSearchByZip or doSearchByLatLng start a single RequestManager request whose id is kept in
 * mPendingRequestId. The four listener callbacks pass only replies carrying that id to
 * onRequestSucceeded or onRequestFailed, which feed the base list and rebuild the map pins. Map
 * work goes through runWhenMapAvailable, which polls until a GoogleMap exists and runs
 * doMapSetupIfNecessary once per result set, guarded by mMapSetupComplete. Camera moves beyond a
 * distance threshold start a new search at the camera center. Request listeners are registered in
 * onCreateView and removed in onDestroyView.
 */
package com.cytavan.powerup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytavan.powerup.analytics.AnalyticsEventCheckAvailability;
import com.cytavan.powerup.analytics.AnalyticsEventStoreLocator;
import com.cytavan.powerup.utils.AlertDialogUtil;
import com.cytavan.powerup.utils.AnimUtil;
import com.cytavan.powerup.utils.ToastUtil;
import com.cytavan.powerup.utils.ViewUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import com.cytavan.utilities.utils.LogUtil.Log;

/**
 * Implements both RequestManager listener interfaces so store searches and availability checks
 * finish through the same two private handlers.
 */
public class SetHomeStoreFragment extends RequestedDataListFragment
    implements
        RequestManager.SearchStoresListener, RequestManager.CheckProductAvailabilityListener
{
    private static final String TAG = "SetHomeStoreFragment";

    /**
     * Timeout passed to App.getLocation whenever a location has to be fetched before a search:
     * 5000 ms.
     */
    public static final int MAX_LOCATION_WAIT_MS = 5000;
    /**
     * A cached location older than this, 1000 * 60 = 60,000 ms (one minute), is not used by
     * requestInitialItems and a fresh one is requested instead.
     */
    public static final long OLDEST_ACCEPTABLE_LOCATION_MS = 1000 * 60;
    
    /**
     * MODE_DEFAULT sends the store-locator analytics event and adds the home store header;
     * MODE_AVAILABILITY uses the availability row layout and ignores row and info-window taps;
     * MODE_AVAILABILITY and MODE_HOPS both send availability requests, which need mProduct.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_AVAILABILITY = 1;
    public static final int MODE_HOPS = 2;
    
    /**
     * Compared against Location.distanceBetween output in meters; a camera move of more than 6000
     * m from the last reference point starts a new search.
     */
    private static final int METERS_BEFORE_REDO_SEARCH_PROMPT = 6000;
    
    @FromXML(root = true, value = R.layout.fragment_stores)
    private ViewGroup mRootView;
    @FromXML(R.id.stores_listormaptoggle_textview)
    private TextView mListOrMapToggleButton;
    @FromXML(R.id.stores_listview)
    private ListView mListView;
    @FromXML(R.id.stores_location_imageview)
    private ImageView mMyLocationImageView;
    @FromXML(R.id.stores_search_edittext)
    private EditText mZipSearchEditText;
    
    /**
     * Header views for the user's home store, created only in MODE_DEFAULT when a home store
     * exists; onRequestSucceeded only strips the home store from results while mHomeStoreLayout is
     * non-null.
     */
    private ViewGroup mHomeStoreLayout;
    private TextView mHomeStoreTitleTextView;
    private TextView mHomeStoreAddrLine1TextView;
    private TextView mHomeStoreAddrLine2TextView;
    
    @SaveInstanceState
    private Location mLocation;
    
    /**
     * True from the start of a slide animation until onAnimationEnd, so a second toggle cannot
     * start mid-slide.
     */
    private boolean mListViewAnimating;
    /**
     * Set at the start of doMapSetupIfNecessary so pins are built once per result set; cleared to
     * force a rebuild after new results, after a setup exception, when no bounds could be built,
     * and when the map fragment is removed.
     */
    private boolean mMapSetupComplete;
    @SaveInstanceState
    private boolean mListShown;
    /**
     * False until the first camera fit; the first fit jumps the camera and later fits animate.
     */
    private boolean mZoomSet;
    
    /**
     * Reference point for the redo-search distance check; null until the first camera fit, so no
     * redo search can fire before results have been framed.
     */
    @SaveInstanceState
    private LatLng mLastCamPosThatTriggeredRedoSearch;
    /**
     * Map point that requestMoreItems searches around instead of the device location; cleared by a
     * text search and by the my-location button.
     */
    @SaveInstanceState
    private LatLng mRedoSearchLatLng;
    /**
     * Zip or address text to search; when non-null it takes priority over every other source in
     * both request methods.
     */
    @SaveInstanceState
    private String mPendingZipSearch;
    
    /**
     * Argument keys; the initial search text is instead stored under the literal key
     * "mPendingZipSearch", which onCreate and setToJustCreated read back with the same literal.
     */
    private static final String INITIALLY_SHOW_LIST_KEY = "SetHomeStoreFragment.INITIALLY_SHOW_LIST_KEY";
    private static final String ALLOW_LIST_MAP_TOGGLE_KEY = "SetHomeStoreFragment.ALLOW_LIST_MAP_TOGGLE_KEY";
    private static final String TITLE_RES_ID_KEY = "SetHomeStoreFragment.TITLE_RES_ID_KEY";
    private static final String MODE_KEY = "SetHomeStoreFragment.MODE_KEY";
    private static final String PRODUCT_KEY = "SetHomeStoreFragment.PRODUCT_KEY";
    private static final String SKU_KEY = "SetHomeStoreFragment.SKU_KEY";
    
    /**
     * Consumed by the first successful reply, which sets it false and slides the list in once.
     */
    @SaveInstanceState
    private boolean mInitiallyShowList;
    @SaveInstanceState
    private boolean mAllowListMapToggle;
    @SaveInstanceState
    private int mTitleResId = R.string.store_locator;
    @SaveInstanceState
    private int mMode = MODE_DEFAULT;
    
    /**
     * Id of the one outstanding request; an empty string, or null when RequestManager returned no
     * id, means no request is running and a new search may start.
     */
    private String mPendingRequestId = "";
    
    /**
     * Set by redoSearchInThisArea so the pin rebuild after its results leaves the camera where the
     * user moved it; consumed once in doMapSetupIfNecessary.
     */
    private boolean mDontZoomOnRedoSearch;
    
    /**
     * Chosen by the search action: false when the text is a five-digit zip, true for any other
     * non-empty text; it selects the zip or the address request.
     */
    private boolean mSearchByAddress;

    /**
     * Toggle button labels loaded in getDataFromResources; the button shows the view the user can
     * switch to.
     */
    String mListStr, mMapStr;
    
    /**
     * Read from the arguments; availability and hops requests call getProductId on it, and the
     * hold buttons put it in a CartItem.
     */
    private Product mProduct;
    private String mSku;
    /**
     * Snapshot of the user's home store taken in onCreateView in MODE_DEFAULT, used for the header
     * and the separate home store pin.
     */
    private Store mHomeStore;
    
    /**
     * Returns null, after showing a toast, when Google Play services are unavailable, so callers
     * must handle a null fragment.
     */
    public static SetHomeStoreFragment newInstance(String initialZipCodeText, boolean initiallyShowList,
        boolean allowListMapToggle, int titleResId, int mode, Product product, String sku)
    {
        if(!App.googlePlayServicesAreAvailable())
        {
            Context ctx = App.context();
            if(ctx != null)
            {
                ToastUtil.showToast(R.string.google_play_services_err_title, Toast.LENGTH_SHORT,
                    Gravity.CENTER, 0, App.dpToPx(100));
            }
            return null;
        }
        // Whitespace-only text becomes null, so the fragment searches by location instead; for
        // example "  " gives no text search, while " 90210 " is stored as "90210".
        if(initialZipCodeText != null)
        {
            initialZipCodeText = initialZipCodeText.trim();
            if(initialZipCodeText.length() == 0)
            {
                initialZipCodeText = null;
            }
        }
        SetHomeStoreFragment fragment = new SetHomeStoreFragment();
        Bundle args = new Bundle();
        args.putString("mPendingZipSearch", initialZipCodeText);
        args.putBoolean(INITIALLY_SHOW_LIST_KEY, initiallyShowList);
        args.putBoolean(ALLOW_LIST_MAP_TOGGLE_KEY, allowListMapToggle);
        args.putInt(TITLE_RES_ID_KEY, titleResId);
        args.putInt(MODE_KEY, mode);
        args.putSerializable(PRODUCT_KEY, product);
        args.putString(SKU_KEY, sku);
        fragment.setArguments(args);
        // Mode 0 is MODE_DEFAULT and mode 1 is MODE_AVAILABILITY; MODE_HOPS sends no analytics
        // event, and a null product is reported with an empty product id.
        if (mode == 0) {
        	AnalyticsEventStoreLocator storeLocator = new AnalyticsEventStoreLocator(App.getUser_2().getCardNumber(),
            App.getUser_2().getEmailAddress());
    		storeLocator.send();
        }
        if (mode == 1) {
        	AnalyticsEventCheckAvailability checkAvail = new AnalyticsEventCheckAvailability(App.getUser_2().getCardNumber(),
                     App.getUser_2().getEmailAddress(), product != null ? product.getProductId() : "");
            checkAvail.send();
        }
        return fragment;
    }
    
    @Override
    public void getDataFromResources(Resources res)
    {
    	mListStr = res.getString(R.string.list);
    	mMapStr = res.getString(R.string.map);
    }
    
    /**
     * The map container takes the left and right insets and the toggle button only the right
     * inset; Integer.MIN_VALUE is passed for every side not taken from the insets.
     */
    @Override
    protected void handleWindowInsets(Rect insets)
	{
    	ViewUtil.setMargins(mRootView.findViewById(R.id.stores_mapfragmentcontainer),
    			insets.left, Integer.MIN_VALUE, insets.right, Integer.MIN_VALUE);
    	ViewUtil.setMargins(mListOrMapToggleButton, Integer.MIN_VALUE, Integer.MIN_VALUE, insets.right,
    			Integer.MIN_VALUE);
	}
    
    /**
     * Callback for runWhenMapAvailable, invoked after a GoogleMap exists and setup has run without
     * throwing.
     */
    private static interface MapAvailableCallback
    {
        public void onMapAvailable(GoogleMap map);
    }
    
    /**
     * Both search and availability replies go to the same handlers, since at most one request is
     * pending at a time.
     */
    @Override
    public void onSearchStoresSuccess(String requestId, ArrayList<Store> items, int totalCount)
    {
        onRequestSucceeded(requestId, items, totalCount);
    }
    
    @Override
    public void onSearchStoresError(String requestId, RequestManager.RequestError error)
    {
        onRequestFailed(requestId, error);
    }
    
    @Override
    public void onCheckProductAvailabilitySuccess(String requestId,
        ArrayList<Store> items, int totalCount)
    {
        onRequestSucceeded(requestId, items, totalCount);
    }
    
    @Override
    public void onCheckProductAvailabilityError(String requestId, RequestManager.RequestError error)
    {
        onRequestFailed(requestId, error);
    }
    
    /**
     * Replies whose id is not the pending one are dropped, which discards results of searches
     * replaced by a newer one; clearing the id first lets the next page request start.
     */
    private void onRequestSucceeded(String requestId, ArrayList<Store> items, int totalCount)
    {
        if(requestId.equals(mPendingRequestId))
        {
            mPendingRequestId = "";
            // The toast is only shown while the map is visible, that is, while the list is hidden.
            if(items.size() == 0 && !mListShown && viewCreated())
            {
                ToastUtil.showToast(R.string.no_matching_stores_found);
            }
            if (items.size() > 0) {
	            // Scans from the end and removes the first match, the user's home store, because
	            // the header already shows it; setFakeItemCount(1) is what the info-window handler
	            // and the map setup later test to handle the home store pin separately. For
	            // example results [A, Home, B] become [A, B].
	            for (int i = items.size() - 1; i >= 0; i--) {
	            	Store selectedStore = items.get(i);
	                if (mHomeStoreLayout != null && selectedStore.equals(App.getUser_2().getProfile().getHomeStore())) {
	                	// the home store is already shown as the list header
	                	setFakeItemCount(1);
	                	items.remove(i);
	                	break;
	                }
	            }
            }
            notifySuperRequestSucceeded(items, totalCount);
            // Sliding the list in takes precedence; otherwise, while the map is showing and has no
            // pins yet, they are built now.
            if(mInitiallyShowList)
            {
                mInitiallyShowList = false;
                attemptToggleListShownState();
            }
            else if(!mListShown && !mMapSetupComplete)
            {
                runWhenMapAvailable(null);
            }
            // If pins were already built, the flag is cleared and setup runs again so the map
            // shows the new results.
            if(mMapSetupComplete)
            {
                mMapSetupComplete = false;
                runWhenMapAvailable(null);
            }
        }
    }
    
    /**
     * Same id filter as on success; the error is handled here and then passed to the base list.
     */
    private void onRequestFailed(String requestId, RequestManager.RequestError error)
    {
        if(requestId.equals(mPendingRequestId))
        {
            mPendingRequestId = "";
            if(!mListShown && viewCreated())
            {
                ToastUtil.showToast(R.string.no_matching_stores_found);
            }
            handleRequestError(error);
            notifySuperRequestFailed(error);
        }
    }
    
    /**
     * Paging request with the current item count as start offset; source priority is text query,
     * then redo map point, then device location. With no location held it only starts an
     * asynchronous fetch and returns true, and mLocationAvailableCallback later calls
     * dispatchRequestMoreItems to do the search.
     */
    @Override
    protected boolean requestMoreItems(int count)
    {
        boolean result;
        if (mPendingZipSearch != null)
        {
            String str = mPendingZipSearch;
            result = doSearchByZip(getCurrentItemCount(), count, str);
        }
        else if (mRedoSearchLatLng != null)
        {
            double lat = mRedoSearchLatLng.latitude;
            double lng = mRedoSearchLatLng.longitude;
            result = doSearchByLatLng(getCurrentItemCount(), count, lat, lng);
        }
        else if (mLocation == null)
        {
            App.getLocation(mLocationAvailableCallback, MAX_LOCATION_WAIT_MS);
            result = true;
        }
        else
        {
            result = doSearchByLatLng(getCurrentItemCount(), count,
                mLocation.getLatitude(), mLocation.getLongitude());
        }
        return result;
    }
    
    /**
     * First request: a text query wins; otherwise a cached location younger than one minute is
     * used directly, so a location 90 s old is refetched asynchronously.
     */
    @Override
    protected boolean requestInitialItems(int count)
    {
        boolean result;
        if (mPendingZipSearch != null)
        {
            String str = mPendingZipSearch;
            result = doSearchByZip(getCurrentItemCount(), count, str);
        }
        else
        {
            Location loc = App.getMostRecentBestLocation();
            if (loc == null || (System.currentTimeMillis() - loc.getTime()) > OLDEST_ACCEPTABLE_LOCATION_MS)
            {
                App.getLocation(mLocationAvailableCallback, MAX_LOCATION_WAIT_MS);
                result = true;
            }
            else
            {
                mLocation = loc;
                result = doSearchByLatLng(0, count, mLocation.getLatitude(), mLocation.getLongitude());
            }
        }
        return result;
    }
    
    /**
     * Returns false while another request is pending or when RequestManager returns no id;
     * availability and hops modes query by product id, so mProduct must be non-null in those
     * modes.
     */
    private boolean doSearchByLatLng(int start, int count, double lat, double lng)
    {
        boolean result;
        if (mPendingRequestId != null && mPendingRequestId.length() != 0) {
        	result = false;
        }
        else {
        	switch (mMode) {
        	case MODE_AVAILABILITY:
        	case MODE_HOPS:
        		mPendingRequestId = RequestManager.instance().checkProductAvailabilityByLatitudeLongitude(mProduct.getProductId(), lat, lng, start, count);
        		result = mPendingRequestId != null;
        		break;
        	case MODE_DEFAULT:
        	default:
        		mPendingRequestId = RequestManager.instance().searchStoresByLatitudeLongitude(lat, lng, start, count);
        		result = mPendingRequestId != null;
        	    break;
        	}
        }
        return result;
    }
    
    /**
     * Same single-request rule as doSearchByLatLng; mSearchByAddress decides whether the text goes
     * to the address or the zip code request.
     */
    private boolean doSearchByZip(int start, int count, String zip)
    {
        boolean result;
        if (mPendingRequestId == null || mPendingRequestId.length() == 0) {
        	switch (mMode) {
        	case MODE_AVAILABILITY:
        	case MODE_HOPS:
        		if(mSearchByAddress)
                {
                    mPendingRequestId = RequestManager.instance().checkProductAvailabilityByAddress(mProduct.getProductId(), zip, start, count);
                    result = mPendingRequestId != null;
                }
                else
                {
                    mPendingRequestId = RequestManager.instance().checkProductAvailabilityByZipCode(mProduct.getProductId(), zip, start, count);
                    result = mPendingRequestId != null;
                }
                break;
        	case MODE_DEFAULT:
        	default:
        		if(mSearchByAddress)
                {
                    mPendingRequestId = RequestManager.instance().searchStoresByAddress(zip, start, count);
                    result = mPendingRequestId != null;
                }
                else
                {
                    mPendingRequestId = RequestManager.instance().searchStoresByZipCode(zip, start, count);
                    result = mPendingRequestId != null;
                }
                break;
        	}
        }
        else {
        	result = false;
        }
        return result;
    }
    
    /**
     * Binds one store row; in availability mode the row's first child is taken to be an
     * ExpandableLinearLayout.
     */
    @Override
    protected void setupListItemView(int pos, View convertView,
        ViewGroup parent, Object item)
    {
        if(mMode == MODE_AVAILABILITY)
        {
            // Collapsed on each bind, so a row view reused for another store starts collapsed.
            ExpandableLinearLayout mExpandableLinearLayout = (ExpandableLinearLayout)((ViewGroup) convertView).getChildAt(0);
            mExpandableLinearLayout.collapseImmediate();    
        }
        Store s = (Store)item;
        TextView titleTextView = (TextView) convertView.findViewById(R.id.stores_listitem_title_textview);
        TextView addrLine1TextView = (TextView) convertView.findViewById(R.id.stores_listitem_addressline1_textview);
        TextView addrLine2TextView = (TextView) convertView.findViewById(R.id.stores_listitem_addressline2_textview);
        TextView distanceTextView = (TextView) convertView.findViewById(R.id.stores_listitem_distance_textview);
        
        TextView newTextView = (TextView) convertView.findViewById(R.id.stores_listitem_new_textview);
        TextView newPreownedDivTextView = (TextView) convertView.findViewById(R.id.stores_listitem_newpreowneddiv_textview);
        TextView preownedTextView = (TextView) convertView.findViewById(R.id.stores_listitem_preowned_textview);
        
        ViewGroup holdLayout = (ViewGroup) convertView.findViewById(R.id.storeavailability_listitem_holdlayout);
        TextView holdNewTextView = (TextView) convertView.findViewById(R.id.storeavailability_listitem_holdnewtextview);
        TextView holdPreownedTextView = (TextView) convertView.findViewById(R.id.storeavailability_listitem_holdpreownedtextview);
        TextView callStoreTextView = (TextView) convertView.findViewById(R.id.storeavailability_listitem_callstoretextview);
        titleTextView.setText(s.getMall());
        addrLine1TextView.setText(s.getAddress().getSingleLine());
        addrLine2TextView.setText(s.getAddress().getCityStatePostal());
        // Distance text is the formatted miles followed by a space and the localized unit label.
        distanceTextView.setText(s.getDistanceInMilesFormatted() + " " + getString(R.string.mi));
        
        if(mMode == MODE_AVAILABILITY)
        {
            newTextView.setVisibility(View.VISIBLE);
            newPreownedDivTextView.setVisibility(View.VISIBLE);
            preownedTextView.setVisibility(View.VISIBLE);
            
            boolean hasNewInStockWithHOPSEnabled = s.hasNewInStockWithHopsEnabled();
            boolean hasPreownedInStockWithHOPSEnabled = s.hasPreownedInStockWithHopsEnabled();
            
            // Check or cross icons show stock alone; hold buttons separately require stock with
            // holds enabled.
            newTextView.setCompoundDrawablesWithIntrinsicBounds(s.hasNewInStock() ? R.drawable.icon_check_green : R.drawable.icon_x_red, 0, 0, 0);
            preownedTextView.setCompoundDrawablesWithIntrinsicBounds(s.hasPreownedInStock() ? R.drawable.icon_check_green : R.drawable.icon_x_red, 0, 0, 0);
            
            // With no hold button shown the call-store view loses its bottom margin; otherwise the
            // bottom margin is set equal to its left margin.
            if(!hasNewInStockWithHOPSEnabled && !hasPreownedInStockWithHOPSEnabled)
            {
                // No Hold Layout
                holdLayout.setVisibility(View.GONE);
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) callStoreTextView.getLayoutParams();
                mlp.bottomMargin = 0;
            }
            else
            {
                // Have Hold Layout
                holdLayout.setVisibility(View.VISIBLE);
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) callStoreTextView.getLayoutParams();
                mlp.bottomMargin = mlp.leftMargin;
            }
            
            if(hasNewInStockWithHOPSEnabled)
            {
                holdNewTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                holdNewTextView.setVisibility(View.GONE);
            }
            
            if(hasPreownedInStockWithHOPSEnabled)
            {
                holdPreownedTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                holdPreownedTextView.setVisibility(View.GONE);
            }
            
            // Each tag stores pos + 1, the index the shared click listeners pass to getItemAt to
            // find this row's store; the map code likewise reads items starting at index 1.
            holdNewTextView.setTag(Integer.valueOf(pos + 1));
            holdPreownedTextView.setTag(Integer.valueOf(pos + 1));
            callStoreTextView.setTag(Integer.valueOf(pos + 1));
            
            holdNewTextView.setOnClickListener(mHoldNewOnClickListener);
            holdPreownedTextView.setOnClickListener(mHoldPreownedOnClickListener);
            callStoreTextView.setOnClickListener(mCallStoreOnClickListener);
        }
        else
        {
            // Stock labels appear only in availability mode.
            newTextView.setVisibility(View.GONE);
            newPreownedDivTextView.setVisibility(View.GONE);
            preownedTextView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Opens the tapped store's detail screen with this fragment as target.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Log.i(TAG, "mOnListItemClickListener.onItemClick");
            // A null view, as passed from the info-window handler, skips this guard, since that
            // handler already passed its own guarded action.
            if(view != null && !App.guardedAction("SetHomeStoreFragment.mOnListItemClickListener:" + ViewUtil.uniqueViewId(view)))
            {
                return;
            }
            if(!viewCreated())
            {
                return;
            }
            // Availability rows act only through their own buttons, so taps on the row itself are
            // ignored.
            if(mMode == MODE_AVAILABILITY)
            {
                return;
            }
            
            StoreDetailFragment sdf = StoreDetailFragment.newInstance((Store) getItemAt(position));
            sdf.setTargetFragment(SetHomeStoreFragment.this, 0);
            App.navigateToFragment(sdf, true, String.valueOf(System.nanoTime()));
        }
    };
    
    /**
     * Markers hold no store reference, so the tapped marker is matched to a store by comparing its
     * title and snippet with each store's mall name and single-line address; stores with an empty
     * name or address never match.
     */
    private final GoogleMap.OnInfoWindowClickListener mOnInfoWindowClickListener =
        new GoogleMap.OnInfoWindowClickListener()
        {
            @Override
            public void onInfoWindowClick(Marker marker)
            {
                Log.i(TAG, "mOnInfoWindowClickListener.onInfoWindowClick");
                if(!App.guardedAction("SetHomeStoreFragment.mOnInfoWindowClickListener"))
                {
                    return;
                }
                if(!viewCreated())
                {
                    return;
                }
                if(mMode == MODE_AVAILABILITY)
                {
                    return;
                }
                
                int max = getCurrentItemCount();
                // When the home store was stripped from the results it is checked first and
                // excluded from the item loop; for example with a current count of 6 the loop
                // checks items 1 through 5.
                if(getFakeItemCount() == 1)
                {
                	max--;
                	Store s1 = mHomeStore;
                	String name = s1.getMall();
                    String address = s1.getAddress().getSingleLine();
                    if(name != null && address != null &&
                        name.length() != 0 && address.length() != 0 &&
                        marker.getTitle().equals(name) && marker.getSnippet().equals(address))
                    {
                        Store st = s1;
                        // Navigation is posted to the list view so it runs on a later pass of the
                        // UI thread rather than inside the map callback.
                        mListView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                StoreDetailFragment sdf = StoreDetailFragment.newInstance(st);
                                sdf.setTargetFragment(SetHomeStoreFragment.this, 0);
                                App.navigateToFragment(sdf, true, String.valueOf(System.nanoTime()));
                            }
                        });
                        return;
                    }
                }
                for(int i = 1; i <= max; i++)
                {
                    final int pos = i;
                    Store s = (Store) getItemAt(i);
                    String name = s.getMall();
                    String address = s.getAddress().getSingleLine();
                    if(name == null || address == null ||
                        name.length() == 0 || address.length() == 0)
                    {
                        continue;
                    }
                    if(!marker.getTitle().equals(name) || !marker.getSnippet().equals(address))
                    {
                        continue;
                    }
                    mListView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mOnItemClickListener.onItemClick(mListView, null, pos, 0);
                        }
                    });
                    return;
                }
            }
        };
    
    /**
     * Returning true consumes the click, so the map does not run its default marker behavior; the
     * info window is shown here instead.
     */
    private GoogleMap.OnMarkerClickListener mOnMarkerClickListener = new GoogleMap.OnMarkerClickListener()
    {   
        @Override
        public boolean onMarkerClick(Marker marker)
        {
            if(!viewCreated())
            {
                return false;
            }
            marker.showInfoWindow();
            return true;
        }
    };
    
    private GoogleMap.OnCameraChangeListener mOnCameraChangeListener =
        new GoogleMap.OnCameraChangeListener()
        {
            @Override
            public void onCameraChange(CameraPosition camPos)
            {
                // No redo search is possible before the first camera fit sets the reference point.
                if(!viewCreated() || mLastCamPosThatTriggeredRedoSearch == null || camPos == null)
                {
                    return;
                }
                
                float[] results = new float[1];
                Location.distanceBetween(mLastCamPosThatTriggeredRedoSearch.latitude,
                    mLastCamPosThatTriggeredRedoSearch.longitude,
                    camPos.target.latitude, camPos.target.longitude, results);
                // For example a pan ending 6500 m from the reference starts a redo search, which
                // moves the reference to the new center so the next check measures from there.
                if(results[0] > METERS_BEFORE_REDO_SEARCH_PROMPT)
                {
                    redoSearchInThisArea();
                }
            }
        };

    /**
     * Clearing the text query and redo point makes requestMoreItems fall back to the device
     * location, using mLocation if one is held and otherwise fetching one.
     */
    private final View.OnClickListener mMyLocationOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Log.i(TAG, "OnClickListener.onClick");
			if(!App.guardedAction("SetHomeStoreFragment.OnClickListener") || !viewCreated())
            {
                return;
            }
			mRedoSearchLatLng = null;
            mPendingZipSearch = null;
            clearAdapter();
            dispatchRequestMoreItems();
		}
	};

	private final View.OnClickListener mListOrMapToggleOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Log.i(TAG, "mListOrMapToggleOnClickListener.onClick");
			if(!App.guardedAction("SetHomeStoreFragment.mListOrMapToggleOnClickListener") || !viewCreated())
            {
                return;
            }
			// With no results there is nothing to list, so the user is asked for a zip or address
			// instead; the toast is raised by one eighth of the content height.
			if(getCurrentItemCount() == 0)
			{
				ToastUtil.showToast(R.string.please_search_by_zip_or_address, Toast.LENGTH_SHORT,
					Gravity.CENTER, 0, -App.getActivityContentHeight() / 8);
				mZipSearchEditText.requestFocus();
				App.showSoftKeyboardAfterShortDelay();
			}
			else
			{
				attemptToggleListShownState();
			}
		}
	};
    
    /**
     * Opens the detail screen for the home store shown in the header.
     */
    private final View.OnClickListener mHomeStoreOnClickListener = new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				Log.i(TAG, "mHomeStoreOnClickListener.onClick");
				if(!App.guardedAction("SetHomeStoreFragment.mHomeStoreOnClickListener") || !viewCreated())
                {
                    return;
                }
				if (mHomeStore == null) {
					return;
				}
		        StoreDetailFragment sdf = StoreDetailFragment.newInstance(mHomeStore);
		        sdf.setTargetFragment(SetHomeStoreFragment.this, 0);
		        App.navigateToFragment(sdf, true, String.valueOf(System.nanoTime()));
			}
		};
    
    /**
     * Hold for a new copy: the row's tag picks the store, and nothing happens when it has no new
     * SKU in stock with holds enabled.
     */
    private final View.OnClickListener mHoldNewOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Log.i(TAG, "mHoldNewOnClickListener.onClick");
            if(!App.guardedAction("SetHomeStoreFragment.mHoldNewOnClickListener") || !viewCreated())
            {
                return;
            }
            
            Store s = (Store) getItemAt((Integer) v.getTag());
            String skuToHOLD = s.getNewSkuIfInStockWithHopsEnabled();
            if(skuToHOLD == null || skuToHOLD.length() == 0) return;
            
            Log.e(TAG, "HOPS NEW WITH SKU " + skuToHOLD);
            mProduct.testLog();
            
            CartItem cartItem = new CartItem(mProduct, skuToHOLD);
            App.navigateToFragment(HopsFragment.newInstance(cartItem, s), true, String.valueOf(System.nanoTime()));
        }
    };
    
    /**
     * Hold for a preowned copy, using the preowned SKU from the store the tag identifies.
     */
    private final View.OnClickListener mHoldPreownedOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Log.i(TAG, "mHoldPreownedOnClickListener.onClick");
            if(!App.guardedAction("SetHomeStoreFragment.mHoldPreownedOnClickListener") || !viewCreated())
            {
                return;
            }
            
            Store s = (Store) getItemAt((Integer) v.getTag());
            String skuToHOLD = s.getPreownedSkuIfInStockWithHopsEnabled();
            if(skuToHOLD == null || skuToHOLD.length() == 0) return;
            
            CartItem cartItem = new CartItem(mProduct, skuToHOLD);
            App.navigateToFragment(HopsFragment.newInstance(cartItem, s), true, String.valueOf(System.nanoTime()));
        }
    };
    
    /**
     * Calls the store picked by the row's tag, passing its raw and formatted numbers and store
     * number.
     */
    private final View.OnClickListener mCallStoreOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Log.i(TAG, "mCallStoreOnClickListener.onClick");
            if(!App.guardedAction("SetHomeStoreFragment.mCallStoreOnClickListener") || !viewCreated())
            {
                return;
            }
            
            Store s = (Store) getItemAt((Integer)v.getTag());
            App.launchActivityForPhoneNumber(s.getPhoneNumber(),
                s.getPhoneNumberFormatted(), s.getStoreNumber());
        }
    };
    
    /**
     * Only the keyboard's search action is handled; returning true consumes it even when the
     * guarded action blocks it.
     */
    private final TextView.OnEditorActionListener mSearchZipActionListener =
        new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if(viewCreated() && actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    Log.i(TAG, "mSearchZipActionListener.onEditorAction");
                    if(!App.guardedAction("SetHomeStoreFragment.mSearchZipActionListener"))
                    {
                        return true;
                    }
                    
                    mSearchByAddress = false;
                    
                    // A five-digit zip is tried first, then any non-empty text as an address;
                    // "12345" searches by zip, while "1234" or "Main St" search by address, and
                    // empty text shows an alert.
                    String string = validateZipSearchQuery();
                    if(string == null)
                    {
                        string = validateAddressSearchQuery();
                        if(string == null)
                        {
                            AlertDialogUtil.showAlertDialog(null,
                                R.string.please_enter_a_five_digit_zip_code);
                            return true;
                        }
                        mSearchByAddress = true;
                    }
                    
                    // The text query replaces any redo point, and clearing the adapter restarts
                    // paging at offset zero.
                    mRedoSearchLatLng = null;
                    mPendingZipSearch = string;
                    
                    clearAdapter();
                    dispatchRequestMoreItems();
                    App.hideSoftKeyboardImmediately();
                    return true;
                }
                return false;
            }
        };
    
    /**
     * Drives the list slide: the start makes the list visible so it can slide in, and the end
     * derives the settled state from the translation.
     */
    private final AnimatorListenerAdapter mListViewAnimatorListenerAdapter = new AnimatorListenerAdapter()
	    {
			@Override
			public void onAnimationStart(Animator animation)
			{
				if(!viewCreated())
				{
				    return;
				}
		        if(mListView.getVisibility() != View.VISIBLE)
		        {
		            mListView.setVisibility(View.VISIBLE);
		        }
		        mListView.requestLayout();
			}
			
			@Override
			public void onAnimationEnd(Animator animation)
			{
				if(!viewCreated())
				{
				    return;
				}
		        // A non-zero translation means the list slid off screen, so it is marked hidden,
		        // set GONE, and pins are built if needed since the map is now visible.
		        if(mListView.getTranslationY() != 0.0f)
		        {
                    mListShown = false;
		            mListView.setVisibility(View.GONE);
                    if(!mMapSetupComplete)
                    {
                        runWhenMapAvailable(null);
                    }
		        }
		        else
		        {
		            mListShown = true;
		        }
		        mListViewAnimating = false;
		        mListView.requestLayout();
			}
		};
    
    /**
     * Receives the fetched location; a null location keeps any earlier one, and only when none is
     * held is the user asked to search by zip.
     */
    private App.LocationAvailableCallback mLocationAvailableCallback = new App.LocationAvailableCallback()
    {
        @Override
        public void onLocationAvailable(Location location)
        {
            if(!viewCreated())
            {
                setBlockingProgressVisible(false);
                return;
            }
            if(location != null)
            {
                mLocation = location;
            }
            if(mLocation == null)
            {
                setBlockingProgressVisible(false);
                ToastUtil.showToast(R.string.location_unavailable_please_search_by_zip,
                    Toast.LENGTH_LONG, Gravity.CENTER, 0, -App.getActivityContentHeight() / 8);
                mZipSearchEditText.requestFocus();
                App.showSoftKeyboardAfterShortDelay();
                return;
            }
            // When the search cannot start, for example because another request is pending, the
            // progress indicator is hidden here.
            if(!dispatchRequestMoreItems())
            {
                setBlockingProgressVisible(false);
            }
        }
    };
    
    /**
     * Copies the arguments into fields, with store locator as default title and MODE_DEFAULT as
     * default mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
        {
            mPendingZipSearch = getArguments().getString("mPendingZipSearch", null);
            mInitiallyShowList = getArguments()
                .getBoolean(INITIALLY_SHOW_LIST_KEY);
            mAllowListMapToggle = getArguments()
                .getBoolean(ALLOW_LIST_MAP_TOGGLE_KEY);
            mTitleResId = getArguments().getInt(TITLE_RES_ID_KEY,
                R.string.store_locator);
            mMode = getArguments().getInt(MODE_KEY, MODE_DEFAULT);
            mProduct = (Product) getArguments().getSerializable(PRODUCT_KEY);
            mSku = getArguments().getString(SKU_KEY);
        }
    }
    
    @Override
    public void createViewState1(Bundle bundle)
    {
        ActionBarManager.instance()
            .beginConfiguration()
            .withoutTabs()
            .withUpNavigation(mTitleResId, 1)
            .withSolidBackground()
            .withPaddedView(mRootView)
            .commit();
    }

    /**
     * Resets every piece of search, location, map and list state and rereads the arguments, so the
     * fragment behaves as if newly created.
     */
    @Override
    public void setToJustCreated()
    {
        super.setToJustCreated();

        mHomeStore = null;
        mDontZoomOnRedoSearch = false;
        Bundle args = getArguments();
        if (args != null)
        {
            mPendingZipSearch = getArguments().getString("mPendingZipSearch", null);
            mInitiallyShowList = getArguments()
                .getBoolean(INITIALLY_SHOW_LIST_KEY);
            mAllowListMapToggle = getArguments()
                .getBoolean(ALLOW_LIST_MAP_TOGGLE_KEY);
            mTitleResId = getArguments().getInt(TITLE_RES_ID_KEY,
                R.string.store_locator);
            mMode = getArguments().getInt(MODE_KEY, MODE_DEFAULT);
            mProduct = (Product) getArguments().getSerializable(PRODUCT_KEY);
            mSku = getArguments().getString(SKU_KEY);
        }
        mHomeStoreLayout = null;
        mHomeStoreTitleTextView = null;
        mHomeStoreAddrLine1TextView = null;
        mHomeStoreAddrLine2TextView = null;
        mLocation = null;
        mListViewAnimating = false;
        mMapSetupComplete = false;
        mListShown = false;
        mZoomSet = false;
        mLastCamPosThatTriggeredRedoSearch = null;
        mRedoSearchLatLng = null;
        mPendingZipSearch = args != null ? args.getString("mPendingZipSearch", null) : null;
        mPendingRequestId = "";
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        super.setRowEnterAnimationType(1);
        // Zoom and animation state are per view, so they are reset for each new view.
        mZoomSet = false;
        mListViewAnimating = false;
        // Restores the pending query text into the search field.
        if (mPendingZipSearch != null) {
            mZipSearchEditText.setText(mPendingZipSearch);
        }
        // Availability rows get no item click listener and a transparent selector, since only
        // their buttons respond.
        if(mMode != MODE_AVAILABILITY)
        {
            mListView.setOnItemClickListener(mOnItemClickListener);
        }
        else
        {
            mListView.setSelector(android.R.color.transparent);
        }
        mListOrMapToggleButton.setOnClickListener(mListOrMapToggleOnClickListener);
        mMyLocationImageView.setOnClickListener(mMyLocationOnClickListener);
        mZipSearchEditText.setOnEditorActionListener(mSearchZipActionListener);
        // Without the toggle the search field drops its left-of anchor (rule value 0) and takes a
        // right margin equal to its left margin, filling the row.
        if(!mAllowListMapToggle)
        {
            mListOrMapToggleButton.setVisibility(View.GONE);
            RelativeLayout.LayoutParams rlps =
                (RelativeLayout.LayoutParams) mZipSearchEditText.getLayoutParams();
            rlps.addRule(RelativeLayout.LEFT_OF, 0);
            rlps.rightMargin = rlps.leftMargin;
        }
        else
        {
            mListOrMapToggleButton.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams rlps =
                (RelativeLayout.LayoutParams) mZipSearchEditText.getLayoutParams();
            rlps.addRule(RelativeLayout.LEFT_OF, R.id.stores_listormaptoggle_textview);
            rlps.rightMargin = 0;
        }
        registerListView(mListView);
        registerStrings(getString(R.string.failed_to_search_stores),
            getString(R.string.no_matching_stores_found));
        // The row layout depends on the mode; setupListItemView expects the matching views.
        registerListItemLayoutResId(
            mMode == MODE_AVAILABILITY ? R.layout.view_storeavailability_listitem
                : R.layout.view_stores_listitem);
        // The home store header exists only in the default mode and only when the user has a home
        // store.
        if (mMode == MODE_DEFAULT) {
        	mHomeStore = App.getUser_2().getProfile().getHomeStore();
        	if (mHomeStore != null)	{
        		mHomeStoreLayout = (ViewGroup) inflater.inflate(R.layout.view_homestore_listitem, container, false);
        		mHomeStoreTitleTextView = (TextView) mHomeStoreLayout.findViewById(R.id.homestore_listitem_title_textview);
        		mHomeStoreAddrLine1TextView = (TextView) mHomeStoreLayout.findViewById(R.id.homestore_listitem_addressline1_textview);
        		mHomeStoreAddrLine2TextView = (TextView) mHomeStoreLayout.findViewById(R.id.homestore_listitem_addressline2_textview);
        		
        		mHomeStoreLayout.setOnClickListener(mHomeStoreOnClickListener);
        		
        		mHomeStoreTitleTextView.setText(mHomeStore.getMall());
                mHomeStoreAddrLine1TextView.setText(mHomeStore.getAddress().getSingleLine());
                mHomeStoreAddrLine2TextView.setText(mHomeStore.getAddress().getCityStatePostal());
        		
        		super.addHeaderView(mHomeStoreLayout);
        	}
        }
        // The list or map state is set after layout, on a new view as on a recreated one, because the
        // hidden position needs the list's measured height.
        App.runOnGlobalLayout(mListView, new App.LayoutReadyListener()
        {
            @Override
            public void onLayoutReady(View v)
            {
                if(!viewCreated())
                {
                    return;
                }
                // A shown list sits at translation 0; a hidden one is pushed down by its full
                // height, and pins are built if results already exist.
                if(mListShown)
                {
                    mListOrMapToggleButton.setText(R.string.map);
                    mListView.setTranslationY(0.0f);
                }
                else
                {
                    mListOrMapToggleButton.setText(R.string.list);
                    if(!mMapSetupComplete && getCurrentItemCount() != 0)
                    {
                        runWhenMapAvailable(null);
                    }
                    mListView.setTranslationY(mListView.getHeight());
                }
            }
        }, false);
        // Registered here and removed in onDestroyView, so replies arrive only while a view
        // exists.
        RequestManager.instance().addSearchStoresListener(this);
        RequestManager.instance().addCheckProductAvailabilityListener(this);
        setAdjustForWindowInsets(true, mListView, mListView);
        return mRootView;
    }
    
    /**
     * Removes the map fragment, which also clears mMapSetupComplete, before unregistering the
     * request listeners.
     */
    @Override
    public void onDestroyView()
    {
        Log.i(TAG, "onDestroyView");
        destroyMapFragment();
        RequestManager.instance().removeSearchStoresListener(this);
        RequestManager.instance().removeCheckProductAvailabilityListener(this);
        super.onDestroyView();
    }
    
    /**
     * Resize mode applies while this screen is resumed; onPause switches back to pan and hides the
     * keyboard.
     */
    @Override
    public void onResume()
    {
        Log.i(TAG, "onResume");
        super.onResume();
        App.setSoftInputModeAdjustResize();
    }

    @Override
    public void onPause()
    {
        Log.i(TAG, "onPause");
        super.onPause();
        App.setSoftInputModeAdjustPan();
        App.hideSoftKeyboardAfterShortDelay(true);
    }
    
    /**
     * Accepts exactly five digits after trimming; " 02139 " gives "02139", while "2139" or "0213a"
     * give null.
     */
    private String validateZipSearchQuery()
    {
        String s = mZipSearchEditText.getText().toString().trim();
        if(s == null || s.length() != 5 || !s.matches("[0-9]+"))
        {
            s = null;
        }
        return s;
    }
    
    /**
     * Accepts any non-empty trimmed text as an address query.
     */
    private String validateAddressSearchQuery()
    {
        String s = mZipSearchEditText.getText().toString().trim();
        if(s == null || s.length() == 0)
        {
            s = null;
        }
        return s;
    }
    
    /**
     * Uses the camera target both as the new search point and as the new distance reference, and
     * sets the no-zoom flag so the rebuild after results keeps the camera still.
     */
    private void redoSearchInThisArea()
    {
        if(!viewCreated())
        {
            return;
        }
        runWhenMapAvailable(new MapAvailableCallback()
        {
			@Override
			public void onMapAvailable(GoogleMap map)
			{
				if(!viewCreated())
                {
                    return;
                }
                mDontZoomOnRedoSearch = true;
                mLastCamPosThatTriggeredRedoSearch = map.getCameraPosition().target;
                mRedoSearchLatLng = map.getCameraPosition().target;
                mPendingZipSearch = null;
                clearAdapter();
                dispatchRequestMoreItems();
			}
        });
    }
    
    /**
     * The first attempt runs synchronously; while getMap returns null, or setup throws, the
     * runnable reposts itself on the main looper with no retry limit, stopping only once the map
     * is ready or the view is gone. A null callback means setup only.
     */
    private void runWhenMapAvailable(final MapAvailableCallback callback)
    {
        if(!viewCreated())
        {
            return;
        }
        
        final SupportMapFragment mapFragment = getMapFragment();
        if(mapFragment == null)
        {
            return;
        }
        
        final Handler handler = new Handler(Looper.getMainLooper());
        
        Runnable waitRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(!viewCreated())
                {
                    return;
                }
                GoogleMap map = mapFragment.getMap();
                if(map != null)
                {
                    try
                    {
                        doMapSetupIfNecessary(map);
                    }
                    catch(Exception e)
                    {
                        mMapSetupComplete = false;
                        handler.post(this);
                        return;
                    }
                    if(callback != null)
                    {
                        callback.onMapAvailable(map);
                    }
                }
                else
                {
                    handler.post(this);
                }
            }
        };
        
        waitRunnable.run();
    }
    
    /**
     * Wires the map listeners, hides the built-in my-location and zoom buttons, clears old markers
     * and pins the results. The home store gets its own pin when it was stripped from the results;
     * for example 15 items with the home store stripped give max 10, reduced to 9, so 10 pins in
     * total.
     */
    private void doMapSetupIfNecessary(GoogleMap map)
    {
        if(!viewCreated() || mMapSetupComplete)
        {
            return;
        }

        mMapSetupComplete = true;
        try
        {
            MapsInitializer.initialize(App.context());
        }
        catch(Exception e)
        {
            // initialization failure is ignored
        }
        map.setOnCameraChangeListener(mOnCameraChangeListener);
        map.setOnInfoWindowClickListener(mOnInfoWindowClickListener);
        map.setOnMarkerClickListener(mOnMarkerClickListener);
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.clear();
        
        LatLngBounds.Builder builder = LatLngBounds.builder();
        
        int max = Math.min(getCurrentItemCount(), 10);
        if(getFakeItemCount() == 1)
        {
        	max--;
        	Store s = mHomeStore;
        	final LatLng latLng = new LatLng(s.getLatitude(), s.getLongitude());
            builder.include(latLng);
            int pinResId;
            if(s.equals(mHomeStore))
            {
                pinResId = R.drawable.icon_homestore;
            }
            else
            {
                pinResId = R.drawable.icon_storepin;
            }
            map.addMarker(new MarkerOptions()
                .title(s.getMall()).snippet(s.getAddress().getSingleLine())
                .position(latLng).icon(BitmapDescriptorFactory.fromResource(pinResId)));
        }
        // Items are read from index 1; a store equal to the home store gets the home store pin
        // icon.
        for(int i = 1; i <= max; i++)
        {
            Store s = (Store) getItemAt(i);
            final LatLng latLng = new LatLng(s.getLatitude(), s.getLongitude());
            builder.include(latLng);
            int pinResId;
            if(s.equals(mHomeStore))
            {
                pinResId = R.drawable.icon_homestore;
            }
            else
            {
                pinResId = R.drawable.icon_storepin;
            }
            map.addMarker(new MarkerOptions()
                .title(s.getMall()).snippet(s.getAddress().getSingleLine())
                .position(latLng).icon(BitmapDescriptorFactory.fromResource(pinResId)));
        }
        // After a redo search the camera stays where the user left it; the flag is consumed once.
        if(mDontZoomOnRedoSearch)
        {
            mDontZoomOnRedoSearch = false;
            
        }
        else
        {
            LatLngBounds bounds = null;
            try
            {
                // LatLngBounds.Builder.build throws when no point was included, as with an empty
                // result set; the null bounds then clear mMapSetupComplete so the next call
                // rebuilds.
                bounds = builder.build();
            }
            catch(Exception e)
            {
                // no points to build bounds from
            }
            if(bounds != null)
            {
                // The first fit jumps the camera, later fits animate.
                if(!mZoomSet)
                {
                    mZoomSet = true;
                    zoomToBounds(bounds, map);
                }
                else
                {
                    animateToBounds(bounds, map);
                }
            }
            else
            {
                mMapSetupComplete = false;
            }
        }
    }
    
    /**
     * newLatLngBounds with padding throws while the map has no size yet, so a failed attempt is
     * reposted on the main looper until it succeeds or the view is gone; success moves the redo
     * reference to the bounds center.
     */
    private void animateToBounds(final LatLngBounds bounds, final GoogleMap map)
    {
        if(!viewCreated())
        {
            return;
        }
        try
        {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(
                bounds, getResources().getDimensionPixelSize(R.dimen.padding_large)));
            mLastCamPosThatTriggeredRedoSearch = bounds.getCenter();
        }
        catch(Exception e)
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(viewCreated())
                    {
                        animateToBounds(bounds, map);
                    }
                }
            });
        }
    }
    
    /**
     * Same retry and reference update as animateToBounds, but moves the camera without animation.
     */
    private void zoomToBounds(final LatLngBounds bounds, final GoogleMap map)
    {
        if(!viewCreated())
        {
            return;
        }
        try
        {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                bounds, getResources().getDimensionPixelSize(R.dimen.padding_large)));
            mLastCamPosThatTriggeredRedoSearch = bounds.getCenter();
        }
        catch(Exception e)
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(viewCreated())
                    {
                        zoomToBounds(bounds, map);
                    }
                }
            });
        }
    }
    
    /**
     * Reuses the child map fragment found by its class-name tag, or creates one, and adds it to
     * the container; executing pending transactions right away lets the caller ask it for a map.
     * Returns null when the transaction throws.
     */
    private SupportMapFragment getMapFragment()
    {
        if(!viewCreated())
        {
            return null;
        }
        SupportMapFragment mapFragment = null;
        FragmentManager fm = getChildFragmentManager();
        mapFragment = (SupportMapFragment) fm.findFragmentByTag(SupportMapFragment.class.getName());
        if(mapFragment == null)
        {
            mapFragment = SupportMapFragment.newInstance();
        }
        if(!mapFragment.isAdded())
        {
            try
            {
                fm.beginTransaction().replace(R.id.stores_mapfragmentcontainer,
                    mapFragment, SupportMapFragment.class.getName()).commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
            catch(Exception e)
            {
                mapFragment = null;
            }
        }
        return mapFragment;
    }
    
    /**
     * Removes the map fragment and clears mMapSetupComplete so a later view builds its pins again.
     */
    private void destroyMapFragment()
    {
        if(!viewCreated())
        {
            return;
        }
        mMapSetupComplete = false;
        FragmentManager fm = getChildFragmentManager();
        Fragment existingFragment = fm.findFragmentByTag(SupportMapFragment.class.getName());
        if(existingFragment != null)
        {
            try
            {
                fm.beginTransaction().remove(existingFragment).commitAllowingStateLoss();
                fm.executePendingTransactions();
            } catch(Exception e) {}
        }
    }
    
    /**
     * Ignored while a slide runs or before the list is measured, since a height of 0 would give no
     * hidden position. Hiding slides the list down by its height and showing slides it to 0; the
     * button immediately shows the other view's label, while mListShown changes only when the
     * slide ends.
     */
    private void attemptToggleListShownState()
    {
        if(!viewCreated() || mListViewAnimating || mListView.getHeight() == 0)
        {
            return;
        }
        mListViewAnimating = true;
        if(mListShown)
        {
            mListOrMapToggleButton.setText(mListStr);
            AnimUtil.playFloatAnim(mListView, View.TRANSLATION_Y,
                    mListView.getTranslationY(),
                    (float) mListView.getHeight(),
                    null, null, 2, true)
                    .addListener(mListViewAnimatorListenerAdapter);
        }
        else
        {
            mListOrMapToggleButton.setText(mMapStr);
            AnimUtil.playFloatAnim(mListView, View.TRANSLATION_Y,
                mListView.getTranslationY(), 0.0f,
                null, null, -2, true)
                .addListener(mListViewAnimatorListenerAdapter);
        }
    }
}
