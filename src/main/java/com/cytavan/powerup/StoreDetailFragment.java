/*
 * Shows one store's details (phone, name, address and hours) above a small map with a pin for the
 * store. From this screen the user can call the store, get directions, set it as their home store,
 * or check in when close enough. newInstance packs the store and an auto-check-in flag into the
 * arguments, and onCreate reads them back. onCreateView fills the views, wires the click handlers,
 * attaches a child map fragment and registers for check-in callbacks, and onDestroyView undoes all
 * of this. A check-in is tracked by the request id held in mCheckInMsgId, and callbacks carrying
 * any other id are ignored. The map is configured by a runnable that reposts itself on the main
 * looper until the map object is available.
 */
package com.cytavan.powerup;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cytavan.powerup.analytics.AnalyticsEventStoreCheckIn;
import com.cytavan.powerup.analytics.AnalyticsEventStoreDetails;
import com.cytavan.powerup.utils.AlertDialogUtil;
import com.cytavan.powerup.utils.ToastUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cytavan.utilities.utils.LogUtil.Log;

public class StoreDetailFragment extends BaseFragment implements RequestManager.CheckInListener {
    private static final String TAG = "StoreDetailFragment";


    /**
     * 7242 m is about 4.5 miles. The check-in row is shown only when the last known user position
     * is strictly closer than this to the store.
     */
    public static final int MAX_CHECKIN_DIST_METERS = 7242; // 4.5 miles


    @FromXML(root=true, value=R.layout.fragment_store_detail)
    private ViewGroup               mRootView                   = null;

    @FromXML(R.id.store_detail_phonetextview)
    private TextView                mStorePhoneView             = null;

    @FromXML(R.id.store_detail_titletextview)
    private TextView                mStoreTitleView             = null;

    @FromXML(R.id.store_detail_locationline1textview)
    private TextView                mLocationLine1View          = null;

    @FromXML(R.id.store_detail_locationline2textview)
    private TextView                mLocationLine2View          = null;

    @FromXML(R.id.store_detail_storehourstextview)
    private TextView                mStoreHoursView             = null;

    @FromXML(R.id.store_detail_setashomestoretextview)
    private TextView                mSetAsHomeStoreTextView     = null;

    @FromXML(R.id.store_detail_callstoretextview)
    private TextView                mCallStoreView              = null;

    @FromXML(R.id.store_detail_directionstextview)
    private TextView                mDirectionsView             = null;

    @FromXML(R.id.store_detail_checkinlayout)
    private ViewGroup               mCheckInLayout              = null;

    @FromXML(R.id.store_detail_checkintextview)
    private TextView                mCheckInTextView            = null;

    /**
     * Stays null until the map fragment hands out a map, and is reset to null in onDestroyView;
     * the wait runnable uses that null state to know setup is still needed.
     */
    private GoogleMap               mMap                        = null;
    private SupportMapFragment      mMapFragment                = null;
    private Store                   mStore                      = null;
    /**
     * Read from the arguments in onCreate and cleared in onActivityCreated, so the automatic
     * check-in is attempted once per onCreate.
     */
    private boolean                 mAutoCheckIn                = false;
    /**
     * Id of the in-flight check-in request, or "" when none is pending; both check-in callbacks
     * compare the incoming id against it.
     */
    private String                  mCheckInMsgId               = "";


    public static StoreDetailFragment newInstance(Store store) {
        return newInstance(store, false);
    }
    /**
     * Returns null, after showing a toast, when Google Play services are unavailable, so callers
     * must check the result before using it. The store is stored with putSerializable, so Store
     * must be Serializable.
     */
    public static StoreDetailFragment newInstance(Store store, boolean checkin) {
        StoreDetailFragment sdf = null;

        if (! App.googlePlayServicesAreAvailable()) {
            Context context = App.context();
            // The toast is skipped when App.context() returns null.
            if (context != null)
                ToastUtil.showToast(R.string.google_play_services_err_title, Toast.LENGTH_SHORT, Gravity.CENTER, 0, App.dpToPx(100));
        } else {
            sdf = new StoreDetailFragment();
            Bundle args = new Bundle();
            // These argument keys are read back in onCreate; renaming one here requires the same
            // change there.
            args.putSerializable("mStore", store);
            args.putBoolean("mAutoCheckIn", checkin);
            sdf.setArguments(args);
        }

        return sdf;
    }


    @Override
    public void getDataFromResources(Resources res) {

    }

    private final Runnable mWaitForMapRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing once the view is gone or the map is already configured, which ends the
            // repost loop.
            if (viewCreated() && mMap == null) {
                // getMap can return null while the map fragment is still initializing; in that
                // case the else branch schedules a retry.
                mMap = mMapFragment.getMap();
                if (mMap != null) {
                    LatLng coords = new LatLng(mStore.getLatitude(), mStore.getLongitude());

                    // The 96 dp top padding shifts the map's visible center and controls down;
                    // this screen's action bar is configured as translucent.
                    mMap.setPadding(0, App.dpToPx(96), 0, 0);
                    mMap.setMyLocationEnabled(false);
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    mMap.getUiSettings().setZoomControlsEnabled(true);
                    // All gestures are off, so only the zoom buttons can change the view. The
                    // camera starts at zoom 13, centered on the store.
                    mMap.getUiSettings().setAllGesturesEnabled(false);
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coords, 13));

                    addMarkerToMap();
                } else {
                    // Reposts itself for a later main-loop pass instead of spinning, so the UI
                    // thread keeps running until the map is ready.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(this);
                }
            }
        }
    };


    private final View.OnClickListener mCallStoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "mCallStoreClickListener.onClick");
            if (App.guardedAction("StoreDetailFragment.mCallStoreClickListener")) {
                // Launch the phone app
                App.launchActivityForPhoneNumber(mStore.getPhoneNumber(), mStore.getPhoneNumberFormatted(), mStore.getStoreNumber());
            }
        }
    };

    private final View.OnClickListener mDirectionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "mDirectionsClickListener.onClick");
            if (App.guardedAction("StoreDetailFragment.mDirectionsClickListener")) {

                // A combined address is passed only when both parts are non-null and non-empty;
                // otherwise null goes along with the store number. For example, "1 Main St" and
                // "Springfield, IL 62701" become "1 Main St Springfield, IL 62701".
                String addr = mStore.getAddress().getSingleLine();
                String citystatezip = mStore.getAddress().getCityStatePostal();
                String full = null;
                if (addr != null && citystatezip != null && addr.length() != 0 && citystatezip.length() != 0)
                    full = addr + ' ' + citystatezip;
                App.launchActivityForDirections(full, mStore.getStoreNumber());
            }
        }
    };

    private final View.OnClickListener mCheckInOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "mCheckInOnClickListener.onClick");
            if (App.guardedAction("StoreDetailFragment.mCheckInOnClickListener")) {
                // Double.MAX_VALUE is treated as a missing coordinate. If the store has no
                // coordinates or no store id, the click does nothing.
                double storeLatitude = mStore.getLatitude();
                double storeLongitude = mStore.getLongitude();
                String storeId = mStore.getStoreId();

                if (storeLatitude != Double.MAX_VALUE && storeLongitude != Double.MAX_VALUE && storeId != null && storeId.length() != 0) {
                    // checkIn returns a request id, or null when no request was made. A null id is
                    // turned back into "" so nothing is recorded as pending and the progress
                    // overlay stays hidden.
                    mCheckInMsgId = RequestManager.instance().checkIn(storeId, storeLatitude, storeLongitude);
                    if (mCheckInMsgId != null) {
                        setBlockingProgressVisible(true);
                        // The last argument is false here; onCheckInSuccess sends the same event
                        // with true.
                        new AnalyticsEventStoreCheckIn(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(), mStore.getStoreNumber(), false).send();
                    } else
                        mCheckInMsgId = "";
                }
            }
        }
    };

    private final View.OnClickListener mSetAsHomeStoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "mSetAsHomeStoreClickListener.onClick");
            if (App.guardedAction("StoreDetailFragment.mSetAsHomeStoreClickListener")) {
                // Once the profile holds mStore, both addMarkerToMap and setupHomeStoreTextView
                // compare against it and switch to the home-store look.
                App.getUser_2().getProfile().setHomeStore(mStore);

                // Bit of a clumsy way to do this, but just replace the map marker
                // directly instead of recreating the whole map.
                // If the map isn't ready yet, the marker is added once it is.
                if (mMap != null) {
                    mMap.clear();
                    addMarkerToMap();
                }
                setupHomeStoreTextView();

                // Only a SetHomeStoreFragment target is notified; any other target, or no target,
                // is left alone.
                Fragment frag = getTargetFragment();
                if (frag instanceof SetHomeStoreFragment)
                    ((SetHomeStoreFragment)frag).setToJustCreated();
            }
        }
    };


    @Override
    public void onCheckInSuccess(String request_id, String message) {
        // Callbacks whose id differs from the pending one are ignored. After a match the id is
        // reset to "", so a repeated callback for the same request is ignored as well.
        if (request_id.equals(mCheckInMsgId)) {
            mCheckInMsgId = "";
            // The progress overlay is hidden even when the view is gone, but the dialog and the
            // analytics event are sent only while the view exists.
            setBlockingProgressVisible(false);

            if (viewCreated()) {
                // display success msg
                String msg = "Check-in succeeded!";
                // If the server message is null, or empty after trimming, the default text is
                // shown instead.
                if (message != null) {
                    message = message.trim();
                    if (message.length() != 0)
                        msg = message;
                }
                AlertDialogUtil.showAlertDialog(null, msg);

                new AnalyticsEventStoreCheckIn(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(), mStore.getStoreNumber(), true).send();
            }
        }
    }

    @Override
    public void onCheckInError(String request_id, RequestManager.RequestError error) {
        if (request_id.equals(mCheckInMsgId)) {
            mCheckInMsgId = "";
            setBlockingProgressVisible(false);

            // show error message
            if (viewCreated())
                ToastUtil.showToast(R.string.failed_to_check_in);
        }
    }

    @Override
    public boolean onActionBarEvent(int itemId) {
        boolean handled = false;

        // Before the view exists, or after it is destroyed, every item returns false without the
        // base class being consulted.
        if (viewCreated()) {
            switch (itemId) {
								case R.id.action_share: {
										Log.e(TAG, "onActionBarEvent: action_share TODO");
										handled = true;
										break;
								}
                default:
                    handled = super.onActionBarEvent(itemId);
                    break;
            }
        }

        return handled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(TAG, "onCreateOptionsMenu");

        // Clears the menu, so this screen shows no option items.
        ActionBarManager.instance().clearMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // The arguments must come from newInstance. mStore is read here, before onCreateView and
        // every listener rely on it being non-null.
        mStore = (Store) getArguments().getSerializable("mStore");
        mAutoCheckIn = getArguments().getBoolean("mAutoCheckIn");
        setHasOptionsMenu(true);
    }

    @Override
    public void createViewState1(Bundle savedInstanceState) {
        ActionBarManager.instance().beginConfiguration()
            .withoutTabs()
            .withUpNavigation(R.string.details)
            .withTranslucentBackground()
            .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // Runs before any view field is used below, since those fields start out null.
        super.onCreateView(inflater, container, savedInstanceState);

        new AnalyticsEventStoreDetails(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(), mStore.getStoreNumber()).send();

        // The phone number text and the call row share one listener, so tapping either places the
        // same call.
        mCallStoreView.setOnClickListener(mCallStoreClickListener);
        mStorePhoneView.setOnClickListener(mCallStoreClickListener);
        mDirectionsView.setOnClickListener(mDirectionsClickListener);
        mSetAsHomeStoreTextView.setOnClickListener(mSetAsHomeStoreClickListener);
        mCheckInTextView.setOnClickListener(mCheckInOnClickListener);

        mStorePhoneView.setText(mStore.getPhoneNumberFormatted());
        mStoreTitleView.setText(mStore.getMall());

        mLocationLine1View.setText(mStore.getAddress().getSingleLine());
        mLocationLine2View.setText(mStore.getAddress().getCityStatePostal());

        mStoreHoursView.setText(mStore.getHoursSingleString());

        // Check-in visibility is decided once per view creation from the last known location; it
        // is not recomputed while the screen stays open.
        setupCheckInTextView();
        setupHomeStoreTextView();

        // Retrieve the map fragment if it's been made already.
        FragmentManager fm = getChildFragmentManager();
        // The map fragment is looked up by its class name as tag. The same tag is used by both
        // replace calls and by the lookup in onDestroyView, so all three must stay in step.
        mMapFragment = (SupportMapFragment) fm.findFragmentByTag(SupportMapFragment.class.getName());
        if (mMapFragment != null) {
            // Put the existing map fragment back into its container,
            // and then set it up again.
            fm.beginTransaction().replace(R.id.store_detail_mapfragmentcontainer, mMapFragment, SupportMapFragment.class.getName()).commit();
        } else {
            // first time, make the new map fragment and set it up
            mMapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.store_detail_mapfragmentcontainer, mMapFragment, SupportMapFragment.class.getName()).commit();
        }
        // Wait for the map fragment to be ready and do setup
        mWaitForMapRunnable.run();

        // Paired with removeCheckInListener in onDestroyView, so callbacks arrive only between
        // view creation and view destruction.
        RequestManager.instance().addCheckInListener(this);

        setAdjustForWindowInsets(true, null, mRootView);

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When the check-in row is hidden (user too far away, guest or unactivated user, no
        // location, or no store data), a failure toast is shown instead of simulating a tap.
        if (mAutoCheckIn) {
            mAutoCheckIn = false;
            if (mCheckInLayout.getVisibility() != View.VISIBLE) {
                ToastUtil.showToast(R.string.failed_to_check_in);
            } else
                mCheckInTextView.performClick();
        }
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        // Unregistered first, mirroring the registration in onCreateView.
        RequestManager.instance().removeCheckInListener(this);
        super.onDestroyView();

        // Remove the map fragment
        FragmentManager fm = getChildFragmentManager();
        SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentByTag(SupportMapFragment.class.getName());
        if (mapFragment != null) {
            try {
                // commitAllowingStateLoss lets the removal proceed even after the activity has
                // saved its state. Any exception is swallowed so the rest of the teardown still
                // runs.
                fm.beginTransaction().remove(mapFragment).commitAllowingStateLoss();
            } catch (Exception e) {
            }
        }
        // Clearing both fields makes the next onCreateView start map setup over, since the wait
        // runnable configures only while mMap is null.
        mMapFragment = null;
        mMap = null;
    }

    /**
     * dist starts at Float.MAX_VALUE, so any failed condition below leaves it unchanged and the
     * row hidden.
     */
    private void setupCheckInTextView() {
        Location userLocation = App.getMostRecentBestLocation();
        double storeLatitude = mStore.getLatitude();
        double storeLongitude = mStore.getLongitude();
        String storeId = mStore.getStoreId();
        float dist = Float.MAX_VALUE;

        if (App.getUser_2().getType() != User.Type.GUEST && App.getUser_2().getType() != User.Type.UNACTIVATED &&
            userLocation != null && storeLatitude != Double.MAX_VALUE && storeLongitude != Double.MAX_VALUE && storeId != null && storeId.length() != 0) {
            float[] results = new float[1];
            // distanceBetween writes the distance in meters into results[0]. For example, 5000 m
            // is under 7242 and shows the row, while 8000 m hides it.
            Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), storeLatitude, storeLongitude, results);
            dist = results[0];
        }

        mCheckInLayout.setVisibility((dist < MAX_CHECKIN_DIST_METERS) ? View.VISIBLE: View.GONE);
    }

    private void addMarkerToMap() {
        if (viewCreated()) {
            Store homeStore = App.getUser_2().getProfile().getHomeStore();
            int resId;

            // The icon is chosen from the current home store each time this runs, which is how the
            // set-as-home listener switches the pin after clear().
            if (mStore.equals(homeStore)) {
                resId = R.drawable.icon_homestore;
            } else {
                resId = R.drawable.icon_storepin;
            }

            LatLng coords = new LatLng(mStore.getLatitude(), mStore.getLongitude());

            // Only reached with mMap set: from the wait runnable after getMap succeeds, or from
            // the home-store listener behind its null check.
            mMap.addMarker(new MarkerOptions().position(coords).icon(BitmapDescriptorFactory.fromResource(resId)));
        }
    }

    private void setupHomeStoreTextView() {
        if (viewCreated()) {
            // Is the current store the user's home store?
            if (mStore.equals(App.getUser_2().getProfile().getHomeStore())) {
                // yes
                mSetAsHomeStoreTextView.setText(getResources().getString(R.string.your_home_store));
                mSetAsHomeStoreTextView.setTextColor(getResources().getColor(R.color.GamestopDarkGrey));
                mSetAsHomeStoreTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_homestore_set, 0, 0, 0);
                // The home-store view is made non-clickable so the current home store cannot be
                // set again; the other branch makes it clickable so taps reach
                // mSetAsHomeStoreClickListener.
                mSetAsHomeStoreTextView.setClickable(false);
            } else {
                // no
                mSetAsHomeStoreTextView.setText(getResources().getString(R.string.set_as_home_store));
                mSetAsHomeStoreTextView.setTextColor(getResources().getColor(R.color.GamestopRed));
                mSetAsHomeStoreTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_stores_red, 0, 0, 0);
                mSetAsHomeStoreTextView.setClickable(true);
            }
        }
    }
}
