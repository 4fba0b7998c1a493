package com.cytavan.utilities.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.location.LocationManager;

import com.cytavan.utilities.analytics.GSAnalytics;
import com.cytavan.utilities.constants.Constants;
import com.cytavan.utilities.managers.Manager;
import com.cytavan.utilities.managers.ManagerUtil;
import com.cytavan.utilities.requests.RequestBase;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is the root-level Utilities class.
 */
public final class Utilities {
  /**
   * Guards swaps of the reference between init and appContext callers.
   */
  private final static ReentrantLock      _appContextRefLock = new ReentrantLock();
  /**
   * Held weakly, so this class keeps no strong reference. appContext throws if it was never set or
   * has been cleared.
   */
  private static       WeakReference<Context> _appContextRef     = new WeakReference<>(null);

  /**
   * You shouldn't instantiate this, ever.
   */
  private Utilities() {
  }

    /**
     * Access the app-wide Context.
     * This is a NotNull guarantee - meaning that if this returns - it's not null.
     * <p>
     * throws IllegalStateException if {@link #init(Application, Class, Class[])} was not called first.
     */
  public static Context appContext() {
        _appContextRefLock.lock();
        // Only the read is locked; the null check works on the local copy.
        final Context context = _appContextRef.get();
        _appContextRefLock.unlock();
        if (context == null){
            throw new IllegalStateException("Utilities.appContext() returning null - Utilities.init must be called first!");
        }
         return context;
    }


  /**
   * Initializes the app-wide Context and the dependent utilities and managers.
   *
   * @param application            - required
   * @param requestBaseClass       - generally the client request base.
   * @param managerClasses         - the managers to initialize.
   * @throws IllegalArgumentException if application was either null or returned a null Context or Resources
   */
  @SafeVarargs
  public static void init(final Application application, final Class<? extends RequestBase> requestBaseClass, final Class<? extends Manager>... managerClasses) {
        // All three null cases throw with the same message.
        if (application == null){
            throw new IllegalArgumentException("Utilities.init failed - null Context or Resources.");
        }
        final Context context = application.getApplicationContext();
        if (context == null){
            throw new IllegalArgumentException("Utilities.init failed - null Context or Resources.");
        }
        final Resources resources = context.getResources();
        if (resources == null){
            throw new IllegalArgumentException("Utilities.init failed - null Context or Resources.");
        }
        // The context is published before the dependents below initialize, so appContext() already
        // works while they run.
        _appContextRefLock.lock();
        _appContextRef = new WeakReference<>(context);
        _appContextRefLock.unlock();
        // Each dependent receives its own piece: resources, display density, or the location
        // service.
        Constants.init(resources);
        ManagerUtil.init(application, managerClasses);
        ViewUtil.init(resources.getDisplayMetrics().densityDpi);
        DeviceUtil.init(context);
        LocationUtil.init((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
  }

    public static void setOmnitureActivity(final Activity activity) {
        GSAnalytics.setActivity(activity);
    }
}
