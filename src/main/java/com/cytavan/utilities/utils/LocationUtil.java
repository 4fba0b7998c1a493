package com.cytavan.utilities.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.cytavan.utilities.analytics.AnalyticsEventBase;
import com.cytavan.utilities.events.AnalyticsBundleEvent;
import com.cytavan.utilities.interfaces.PausableActivityInterface;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * init must be called before the other public methods except clearAvailableCallbacks, or they
 * throw IllegalStateException. init with a null LocationManager is allowed; the methods then only
 * return the cached best location.
 */
public class LocationUtil {

    private static final String                   TAG                               = "LocationUtil";

    private static final AtomicBoolean            _initialized                      = new AtomicBoolean(false);

    /**
     * A set, so the same callback registered twice is notified once per dispatch.
     */
    private static final HashSet<LocationAvailableCallback>     sLocAvailableCallbacks = new HashSet<LocationAvailableCallback>();

    private static LocationManager                sLocationManager;
    private static Location                       sMostRecentBestLocation;
    private static long                           sLastGeolocAnalyticsEventMs;

    /**
     * Runs when the getLocation timeout expires. It stops updates, takes a last look at cached
     * fixes from every provider, enabled or not, and then notifies all waiting callbacks even if
     * the best location is still null.
     */
    private static final Runnable sWaitForLocTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            assertInit();

            // no locationManager, but lets make sure we clean out all our callbacks
            if (sLocationManager == null) {
                dispatchLocationCallbacksAndClear();
                LogUtil.Log.e(TAG, "sWaitForLocTimeoutRunnable triggered with no LocationManager!");
                return;
            }

            LogUtil.Log.e(TAG, "REMOVING LOCATION UPDATES FROM TIMEOUT");

            sLocationManager.removeUpdates(sLocListener);

            // Look again for all location providers for the device. This is the last shot before we give up, and we do not care
            // about enabled/disabled.
            List<String> providers = sLocationManager.getAllProviders();
            for (String provider : providers) {
                try {
                    Location provLastLoc = sLocationManager.getLastKnownLocation(provider);
                    if (isBetterThanMostRecentBestLocation(provLastLoc)) {
                        sMostRecentBestLocation = provLastLoc;
                    }
                } catch (Exception e) {
                    // some providers throw security exceptions for various reasons - just catch and ignore these for all providers
                }
            }

            // The location monitoring is stopped, so dispatch, noting that if this fails, the latest location is null
            dispatchLocationCallbacksAndClear();
        }
    };
    
    /**
     * LocationListener we're registering with our LocationManager. If we have a better location, stop the updates,
     * dispatch the callbacks immediately and clear them.
     */
    private static final LocationListener sLocListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location newLoc) {

            assertInit();

            // if we don't have a locationManager located, do nothing
            if (sLocationManager == null) {
                LogUtil.Log.e(TAG, "sLocListener triggered with no LocationManager!");
                return;
            }

            // if our new location is better than our existing, do some stuff!
            if (isBetterThanMostRecentBestLocation(newLoc)) {

                LogUtil.Log.e(TAG, "REMOVING LOCATION UPDATES FROM SUCCESS");

                // The pending timeout is not removed. When it fires later, the callbacks are
                // already cleared.
                sLocationManager.removeUpdates(sLocListener);

                sMostRecentBestLocation = newLoc;

                dispatchLocationCallbacksAndClear();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };


    public static void clearAvailableCallbacks() {
        sLocAvailableCallbacks.clear();
    }
    public static void stopLocationManager() {
        assertInit();

        if (sLocationManager != null) {
            sLocationManager.removeUpdates(sLocListener);
        }
        clearAvailableCallbacks();
    }
    /**
     * Dispatches all location callbacks and removes all callbacks. Also logs geolocation to analytics if it has been more
     * than two minutes since the last geolocation event. The analytics dispatch happens after the callbacks.
     */
    private static void dispatchLocationCallbacksAndClear() {
        HashSet<LocationAvailableCallback> callbacks = new HashSet<LocationAvailableCallback>(sLocAvailableCallbacks);
        clearAvailableCallbacks();
        for (LocationAvailableCallback callback : callbacks) {
            if (callback != null) {
                callback.onLocationAvailable(sMostRecentBestLocation);
            }
        }


        // The timestamp starts at 0, so the first dispatch that has a location always sends an
        // event.
        if (sMostRecentBestLocation != null) {
            long newLocEventTime = System.currentTimeMillis();
            if ((newLocEventTime - sLastGeolocAnalyticsEventMs) > 120000L) {
                sLastGeolocAnalyticsEventMs = newLocEventTime;
                // dispatch an analytics event with the geo information - up to the analytics service to determine how to handle it
                new AnalyticsBundleEvent(AnalyticsEventBase.AnalyticsEventType.GEOLOCATION)
                    .put("latitude",     sMostRecentBestLocation.getLatitude())
                    .put("longitude",    sMostRecentBestLocation.getLongitude())
                    .put("accuracy",     sMostRecentBestLocation.getAccuracy())
                    .dispatch();
            }
        }
    }
    /**
     * Returns the best cached location at once and calls back later on the main looper, when a
     * better fix arrives or the timeout expires. With no LocationManager the callback runs
     * immediately on the calling thread and must not be null.
     */
    public static Location getLocation(LocationAvailableCallback callback, int millisecondsUntilTimeout) {
        assertInit();

        if (sLocationManager == null) {
            // if there is no location locationManager, then just return the callback
            callback.onLocationAvailable(sMostRecentBestLocation);
            return sMostRecentBestLocation;
        }

        // there is a locationManager, so allow the locationManager process to begin this latest set of callbacks
        millisecondsUntilTimeout = millisecondsUntilTimeout <= 0 ? 10000 : millisecondsUntilTimeout;

        sLocAvailableCallbacks.add(callback);

        // A new call resets both the updates and the pending timeout, so it extends the wait for
        // every callback already queued.
        sLocationManager.removeUpdates(sLocListener);

        // Remove any pending timeout - we only want one timeout pending at a time
        Handler h = getLocationHandler();
        h.removeCallbacks(sWaitForLocTimeoutRunnable);

        // The locationManager will only receive updates for the time that this timeout value dictates - after this amount of time, totally
        // bomb location retrieval and return whatever last known best location we have.
        h.postDelayed(sWaitForLocTimeoutRunnable, millisecondsUntilTimeout);

        List<String> providers = sLocationManager.getAllProviders();
        for (String provider : providers) {
            // First, try to get the last known location from this provider
            try {
                Location lastLoc = sLocationManager.getLastKnownLocation(provider);
                // A better cached fix only changes the return value. Queued callbacks still wait
                // for a live update or the timeout.
                if (isBetterThanMostRecentBestLocation(lastLoc)) {
                    sMostRecentBestLocation = lastLoc;
                }
            } catch (Exception e) {
                // some providers throw security exceptions for various reasons - just catch and ignore these for all providers
            }

            // Then, register for updates to the location from this provider
            try {
                if (sLocationManager.isProviderEnabled(provider)) {
                    // minTime 0 and minDistance 0 request every fix. Updates arrive on the
                    // handler's main looper, so the listener and the timeout never run
                    // concurrently.
                    sLocationManager.requestLocationUpdates(provider, 0, 0, sLocListener, h.getLooper());
                }
            } catch (Exception e) {
                // some providers throw security exceptions for various reasons - just catch and ignore these for all providers
            }
        }

        return sMostRecentBestLocation;

    }

    /*
     * Singleton handler that guarantees it is only created when it is first used
     */

    private static class LocationHandlerHolder {
        private static final Handler locationHandler = new Handler(Looper.getMainLooper());
    }
    private static Handler getLocationHandler() {
        return LocationHandlerHolder.locationHandler;
    }

    public static Location getMostRecentBestLocation() {

        assertInit();

        // if there is no location locationManager, just return what we got
        if (sLocationManager == null) {
            return sMostRecentBestLocation;
        }

        List<String> providers = sLocationManager.getAllProviders();

        for (String provider : providers) {
            // Try to get the last known location from this provider.
            try {
                Location lastLoc = sLocationManager.getLastKnownLocation(provider);
                if (isBetterThanMostRecentBestLocation(lastLoc)) {
                    sMostRecentBestLocation = lastLoc;
                }
            } catch (Exception e) {
                // some providers throw security exceptions for various reasons - just catch and ignore these for all providers
            }
        }

        return sMostRecentBestLocation;
    }

    /**
     * Determines whether the argument is a better location than the current sMostRecentBestLocation
     * for our purposes as part of the location lifecycle. Returns true automatically if the sMostRecentBestLocation is null. Determined
     * by criteria all related to time and accuracy, in order to limit the effects of historically or otherwise bad data on the
     * location accuracy.
     * 
     * @param location
     * @return boolean
     */
    private static boolean isBetterThanMostRecentBestLocation(Location location) {

        if (location == null) {
            return false;
        }
        if (sMostRecentBestLocation == null) {
            return true;
        }

        // Times are in milliseconds, so 120000L is two minutes. Example: a fix one minute newer
        // and 150 m less accurate wins if it comes from the same provider, because it is within
        // the 200 m limit, and loses if it comes from a different one.
        long timeDelta                  = location.getTime() - sMostRecentBestLocation.getTime();
        boolean isSignificantlyNewer    = timeDelta >  120000L;
        boolean isSignificantlyOlder    = timeDelta < -120000L;
        boolean isNewer                 = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location because the user has likely moved.
        // If the new location is more than two minutes older, it must be worse
        if (isSignificantlyNewer)   { return true; }
        if (isSignificantlyOlder)   { return false; }

        // Accuracy is a radius in metres, and smaller is better. The int cast truncates, so a
        // difference under 1 m counts as equal.
        int     accuracyDelta           = (int) (location.getAccuracy() - sMostRecentBestLocation.getAccuracy());
        boolean isLessAccurate          = accuracyDelta > 0;
        boolean isMoreAccurate          = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), sMostRecentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate)                     { return true; }
        if (isNewer && !isLessAccurate)         { return true; }
        if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) { return true; }

        return false;
    }
    /**
     * Convenience method to determine if two location providers are the same.
     * 
     * @param provider1 The first provider
     * @param provider2 The second provider
     * @return true if they are the same and false otherwise
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 != null && provider2 != null) {
            return provider1.equals(provider2);
        }
        // Two null providers count as the same provider.
        return provider1 == null && provider2 == null;
    }

    public static void init(LocationManager locationManager) {
        LocationUtil.sLocationManager = locationManager;
        _initialized.set(true);
    }

    /**
     * Determines whether location services are enabled (non-passive) on the homie's device
     * 
     * @return true if a non-passive provider is enabled
     */
    public static boolean locationServicesAreAvailable() {
        assertInit();

        // no locationManager, so clearly we don't have services available
        if (sLocationManager == null) {
            return false;
        }

        List<String> allServices = sLocationManager.getAllProviders();

        for (String provider : allServices) {
            try {
                // look for a non-passive locationManager that is enabled - that means we have GPS services available to us
                if (!provider.equalsIgnoreCase(LocationManager.PASSIVE_PROVIDER) && sLocationManager.isProviderEnabled(provider)) {
                    return true;
                }
            } catch (Exception e) { /* some providers throw security exceptions so catch only these for an unknown number of providers*/ }
        }

        return false;
    }
    /**
     * Prompts the user to enable Location Services by first opening up the dialog, and if the user wants to do so, opening up the
     * LOCATION_SOURCE_SETTINGS screen for the user.
     * 
     * @param main
     * @param reqCode               The request code on onActivityResult that we should use to look for the return from the LOCATION_SETTINGS screen
     * @param keyIntTitle           Alert dialog title
     * @param keyIntMessage         Alert dialog message
     */
    public static void promptUserToEnableLocationServices(final PausableActivityInterface<? extends Activity> main, final int reqCode, final int keyIntTitle, int keyIntMessage) {
        if (main == null || main.activity() == null) {
            return;
        }

        AlertDialogUtil.showAlertDialog(
                main,
                keyIntTitle,
                keyIntMessage,
                android.R.string.ok,
                android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Exceptions here, such as no activity able to handle the settings
                            // intent, are swallowed.
                            main.activity().startActivityForResult(i, reqCode);
                        } catch (Exception e) {}
                    }
                },
                null);
    }

    private static void assertInit() {
        if (!_initialized.get()) {
            throw new IllegalStateException(TAG + ": MUST CALL INIT!");
        }
    }

    public static interface LocationAvailableCallback {
        void onLocationAvailable(Location loc);
    }

}
