package com.cytavan.utilities.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.Surface;
import android.view.WindowManager;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * DeviceUtil implements device-specific wrappers.
 *
 */
public class DeviceUtil
{
    //===========//
    // CONSTANTS //
    //===========//

    private static final AtomicBoolean _initialized = new AtomicBoolean(false);
    private static final String        TAG = "DeviceUtil";
    /**
     * These are cached after the first successful lookup. -1 in _version means "not yet read".
     */
    private static String              _deviceId;

    private static String              _installationId;
    private static int                 _version = -1;

    //==============//
    // CONSTRUCTORS //
    //==============//

    private DeviceUtil()
    {
        // NOP
    }

    //=========//
    // PUBLICS //
    //=========//

    private static void assertInit()
    {
        // Every public getter checks this, so DeviceUtil.init must run first.
        if(!_initialized.get())
        {
            throw(new IllegalStateException("DeviceUtil: MUST CALL INIT!"));
        }
    }

    /**
     * Return the best possible guess at a unique identifier for this hardware unit.
     *
     * NOTE: This is the 'Android ID' if available, else Build.SERIAL, else the installation ID.
     *
     * @return The device's unique HW identifier.
     */
    public static synchronized String getDeviceId()
    {
        // A null context works only because init has already filled the cache.
        return(getDeviceId(null,
                           true));
    }

    /**
     * Return the device natural orientation.
     *
     * @return Return the device natural orientation.
     */
    public static int getDeviceNaturalOrientation(final Context context)
    {
        assertInit();

        if(context == null)
        {
            // With a null context the result is ORIENTATION_UNDEFINED, after the init check.
            return(Configuration.ORIENTATION_UNDEFINED);
        }

        final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        final Configuration config        = context.getResources().getConfiguration();
        final int           rotation      = windowManager.getDefaultDisplay().getRotation();

        // Default to LANDSCAPE
        int naturalOrientation = Configuration.ORIENTATION_LANDSCAPE;

        // A device reporting landscape at 0/180 degrees, or portrait at 90/270, is naturally
        // landscape. For example, a device at ROTATION_90 reporting LANDSCAPE is naturally
        // portrait.
        if((((rotation == Surface.ROTATION_0) ||
             (rotation == Surface.ROTATION_180)) &&
            (config.orientation == Configuration.ORIENTATION_LANDSCAPE)) ||
           ((((rotation == Surface.ROTATION_90) ||
              (rotation == Surface.ROTATION_270)) &&
             (config.orientation == Configuration.ORIENTATION_PORTRAIT))))
        {
            naturalOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        else
        {
            naturalOrientation = Configuration.ORIENTATION_PORTRAIT;
        }

        return(naturalOrientation);
    }

    /**
     * Return a UUID that is reliable with respect to SharedPrefs storage.
     *
     * Get and store a unique installation ID; reuse it if we already have one.
     *
     * @return The installation ID.
     */
    public static String getInstallationId()
    {
        return(getInstallationId(null,
                                 true));
    }

    public static String getMemUsageHumanReadableString(final Context context)
    {
        assertInit();

        if(context == null)
        {
            // With a null context the result is an empty string rather than an exception.
            return("");
        }

        final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        activityManager.getMemoryInfo(memInfo);

        // Values are in bytes, for example "1500000000/4000000000 bytes avail : low memory?
        // false".
        return(memInfo.availMem + "/" + memInfo.totalMem + " bytes avail : low memory? " + memInfo.lowMemory);
    }

    public static synchronized int getVersion()
    {
        return(getVersion(null,
                          true));
    }

    public static void init(final Context context)
    {
        AssertUtil.assertNonNull(context,
                                 "DeviceUtil.init requires non-null Context.");

        // checkInit is false because _initialized is set only at the end. With true, these calls
        // would throw.
        getDeviceId(context,           // Get and store a unique device ID; reuse it if we already have one.
                    false);
        getInstallationId(context,     // Get and store a unique installation ID; reuse it if we already have one.
                          false);
        getVersion(context,            // Return the app version code
                   false);

        // This is set last, so an exception above leaves DeviceUtil uninitialized, though any
        // values already cached stay.
        _initialized.set(true);
    }

    //=============================================================//
    // ACCESSORIES  //
    //=============================================================//

    /**
     * Return the best possible guess at a unique identifier for this hardware unit.
     *
     * NOTE: This is the 'Android ID' if available, else Build.SERIAL, else the installation ID.
     *
     * @return The device's unique HW identifier.
     */
    private static synchronized String getDeviceId(final Context context,
                                                   final boolean checkInit)
    {
        if(checkInit)
        {
            assertInit();
        }

        // Once cached, the value is returned without touching context.
        if(_deviceId != null)
        {
            return(_deviceId);
        }

        AssertUtil.assertNonNull(context,
                                 "DeviceUtil.getDeviceId uninitialized!");

        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                                                    Settings.Secure.ANDROID_ID);

        // The Android ID is preferred, and a null or empty value falls through.
        if((deviceId != null) &&
           (deviceId.length() != 0))
        {
            _deviceId = deviceId;

            return(deviceId);
        }

        // Build.SERIAL is the second choice and is used only when non-null and non-empty.
        if((Build.SERIAL != null) &&
           (Build.SERIAL.length() != 0))
        {
            _deviceId = Build.SERIAL;

            return(_deviceId);
        }

        // Fall back to the installation ID.
        deviceId = getInstallationId(context,
                                     checkInit);

        _deviceId = deviceId;

        return(deviceId);
    }

    /**
     * Return a UUID that is reliable with respect to SharedPrefs storage.
     *
     * Get and store a unique installation ID; reuse it if we already have one.
     *
     * @return The installation ID.
     */
    private static String getInstallationId(final Context context,
                                            final boolean checkInit)
    {
        if(checkInit)
        {
            assertInit();
        }

        if(_installationId != null)
        {
            return(_installationId);
        }

        AssertUtil.assertNonNull(context,
                                 "DeviceUtil.getInstallationId uninitialized!");

        // A stored ID is reused. Null means none has been stored yet.
        _installationId = SharedPrefUtil.getInstallationId(context);

        if(_installationId == null)
        {
            // A new random UUID is persisted, so later launches read the same value back.
            _installationId = UUID.randomUUID().toString();

            SharedPrefUtil.setInstallationId(context,
                                             _installationId);
        }

        return(_installationId);
    }

    /**
     *
     * @return The versionCode, or 0 if we couldn't get it.
     */
    private static synchronized int getVersion(final Context context,
                                               final boolean checkInit)
    {
        if(checkInit)
        {
            assertInit();
        }

        // -1 means not yet read.
        if(_version != -1)
        {
            return(_version);
        }

        AssertUtil.assertNonNull(context,
                                 "DeviceUtil.getVersion uninitialized!");

        try
        {
            // If this lookup fails, _version stays -1.
            _version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch(final Exception ignore)
        {
            // NOP
        }

        // A failed lookup caches 0, so it is never retried and callers cannot tell it apart from a
        // real 0.
        if(_version == -1)
        {
            _version = 0;
        }

        return(_version);
    }
}
