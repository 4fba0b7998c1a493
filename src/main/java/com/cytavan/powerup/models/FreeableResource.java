/*
 * Holds objects that may be dropped under memory pressure. Each new wrapper joins a shared static
 * list. Once registerApplicationCallbacks has installed one ComponentCallbacks2 on the application
 * context, each platform trim level is turned into a FREE_WHEN_* value. Every listed wrapper whose
 * threshold is at or below that value then has its object set to null and leaves the list. Callers
 * must check get() for null, since a freed wrapper is never refilled.
 */
package com.cytavan.powerup.models;

import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import com.cytavan.utilities.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class FreeableResource<T> {

    private static String TAG =  FreeableResource.class.getSimpleName();

    /**
     * These values form their own 0 to 6 scale: a wrapper set to 0 is freed by every mapped level,
     * and one set to 6 only by FREE_WHEN_RUNNING_CRITICAL.
     */
    public static final int FREE_WHEN_UI_HIDDEN = 0;
    public static final int FREE_WHEN_BACKGROUND = 1;
    public static final int FREE_WHEN_RUNNING_MODERATE = 2;
    public static final int FREE_WHEN_MODERATE = 3;
    public static final int FREE_WHEN_RUNNING_LOW = 4;
    public static final int FREE_WHEN_COMPLETE = 5;
    public static final int FREE_WHEN_RUNNING_CRITICAL = 6;

    /**
     * Guards the one-time creation and registration of sComponentCallbacks.
     */
    private static final Object sComponentCallbacksLock = new Object();
    private static ComponentCallbacks sComponentCallbacks = null;

    private T mFreeableResource;
    private int mFreeWhen;

    /**
     * Keeps each wrapper until it is freed; every access synchronizes on the list itself, so
     * constructors and trim passes never interleave on it.
     */
    private static final List<FreeableResource<?>> sFreeableObjectList = new ArrayList<FreeableResource<?>>(16);

    public FreeableResource(T freeableObject, int freeWhen) {

        mFreeableResource = freeableObject;
        mFreeWhen = freeWhen;

        // Out-of-range thresholds are clamped, not rejected; for example -3 becomes 0 and 9
        // becomes 6.
        if (mFreeWhen < 0) {
            mFreeWhen = 0;
        } else if (mFreeWhen > 6) {
            mFreeWhen = 6;
        }

        synchronized (sFreeableObjectList) {
            sFreeableObjectList.add(this);
        }
    }


    /**
     * Returns null once a trim at or above this wrapper's threshold has run.
     */
    public T get() {
        return mFreeableResource;
    }

    /**
     * Called by the ComponentCallbacks registered in registerApplicationCallbacks.
     * Frees every resource whose FREE_WHEN_* value is at or below the given level.
     *
     * @param level a FREE_WHEN_* level.
     */
    private static void onTrimMemory(int level) {
        LogUtil.Log.i(TAG, "onTrimMemory: level is " + level);

        synchronized (sFreeableObjectList) {
            // Walks from the end so that removing index counter does not shift entries still to be
            // visited. Example: FREE_WHEN_RUNNING_LOW (4) frees thresholds 0 to 4 and keeps 5 and
            // 6.
            for (int counter = sFreeableObjectList.size()-1; counter >= 0; --counter) {
                FreeableResource<?> object = sFreeableObjectList.get(counter);
                if (level >= object.mFreeWhen) {
                    // Only the reference to the object is dropped; removal from the list means the
                    // wrapper is never checked again.
                    object.mFreeableResource = null;
                    sFreeableObjectList.remove(counter);
                }
            }
        }
    }


    /**
     * Must be called to register the onTrimMemory callback. This enables the FreeableResource
     * objects to be managed.
     */
    @SuppressWarnings("ConstantConditions")
    public static void registerApplicationCallbacks(Context context) {
        synchronized (sComponentCallbacksLock) {
            // Later calls return here, so only the first context passed is used.
            if (sComponentCallbacks != null) {
                return;
            }
            sComponentCallbacks = new ComponentCallbacks2() {
                @SuppressWarnings("deprecation")
                @Override
                public void onTrimMemory(int level) {
                    // Maps each platform trim constant to the FREE_WHEN_* value of the same name;
                    // any other level is only logged and frees nothing.
                    switch (level) {
                        case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                            FreeableResource.onTrimMemory(FreeableResource.FREE_WHEN_UI_HIDDEN);
                            break;
                        case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                            FreeableResource.onTrimMemory(FreeableResource.FREE_WHEN_BACKGROUND);
                            break;
                        case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                            FreeableResource.onTrimMemory(FreeableResource.FREE_WHEN_RUNNING_MODERATE);
                            break;
                        case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                            FreeableResource.onTrimMemory(FreeableResource.FREE_WHEN_MODERATE);
                            break;
                        case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                            FreeableResource.onTrimMemory(FreeableResource.FREE_WHEN_RUNNING_LOW);
                            break;
                        case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                            FreeableResource.onTrimMemory(FreeableResource.FREE_WHEN_COMPLETE);
                            break;
                        case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                            FreeableResource.onTrimMemory(FreeableResource.FREE_WHEN_RUNNING_CRITICAL);
                            break;
                        default:
                            LogUtil.Log.e(TAG, "onTrimMemory callback got unknown level int");
                            break;
                    }
                }

                @Override
                public void onLowMemory() {
                    // Treated like TRIM_MEMORY_COMPLETE (5), so every wrapper except those set to
                    // FREE_WHEN_RUNNING_CRITICAL is freed.
                    FreeableResource.onTrimMemory(FreeableResource.FREE_WHEN_COMPLETE);
                }

                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    // Do nothing for this call
                }
            };
            context.getApplicationContext().registerComponentCallbacks(sComponentCallbacks);

        }
    }
}
