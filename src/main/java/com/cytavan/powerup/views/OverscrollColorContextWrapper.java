/*
 * Below API 21, wraps a Context so that getResources returns a FakeResources. That object
 * intercepts drawable lookups for the system overscroll edge and glow ids and returns statically
 * held bitmaps when they are present; every other drawable lookup goes to the base context's real
 * resources. get() hands out one wrapper per base context, cached in a WeakHashMap inside a
 * FreeableResource that is recreated when missing. On API 21 and later, or when construction
 * fails, the base context is returned unchanged.
 */
package com.cytavan.powerup.views;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

import com.cytavan.powerup.models.FreeableResource;
import com.cytavan.utilities.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class OverscrollColorContextWrapper extends ContextWrapper {

    private static final String TAG = "OverscrollColorContextWrapper";

    /**
     * A null context is only logged, not rejected.
     */
    public static Context get(Context baseContext) {
        if (baseContext == null) {
            LogUtil.Log.e(TAG, "instance(Context) failed: got null context");
        }
        // this hack is not needed, no-op on Lollipop+
        if (Build.VERSION.SDK_INT >= 21) {
            return baseContext;
        }
        // see if we've made this wrapper for the given baseContext before
        OverscrollColorContextWrapper fakeContext = getFakeContext(baseContext);
        // Construction throws when the system ids cannot be found; the error is logged and the
        // base context is used instead.
        if (fakeContext == null) {
            try {
                fakeContext = new OverscrollColorContextWrapper(baseContext);
                // save it to avoid having to make one again later
                putFakeContext(baseContext, fakeContext);
            } catch (Exception e) {
                LogUtil.Log.e(TAG, "fake Context creation failed; falling back to normal Context: " + e.toString());
            }
        }
        // make sure we have something to return
        if (fakeContext != null) {
            return fakeContext;
        } else {
            return baseContext;
        }
    }

    /**
     * A non-static inner class, so each instance reads the ids and real resources of the wrapper
     * that created it; it is built from the base context's assets, metrics and configuration.
     */
    private class FakeResources extends Resources {
        public FakeResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
            super(assets, metrics, config);
        }

        @SuppressWarnings("deprecation")
        @Override
        public Drawable getDrawable(int id) throws NotFoundException {
            // Routes the one-argument overload through the two-argument one so both share the
            // interception.
            return getDrawable(id, null);
        }


        @SuppressWarnings("deprecation")
        @Override
        public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
            // serve the cached overscroll bitmaps in place of the system edge and glow drawables
            if (id == mEdgeId) {
                // A bitmap that is absent or has been collected falls through to the normal lookup
                // below.
                Bitmap edgeBmp = getEdgeBmp(mRealResources);
                if (edgeBmp != null) {
                    return new BitmapDrawable(mRealResources, edgeBmp);
                }
            } else if (id == mGlowId) {
                Bitmap glowBmp = getGlowBmp(mRealResources);
                if (glowBmp != null) {
                    return new BitmapDrawable(mRealResources, glowBmp);
                }
            }
            // The theme argument is not passed on; below API 21 only the one-argument call exists.
            if (Build.VERSION.SDK_INT < 21) {
                return mRealResources.getDrawable(id);
            } else {
                return mRealResources.getDrawable(id, null);
            }
        }
    }

    /**
     * Weakly held so the bitmap can be collected, after which the getters return null.
     */
    private static WeakReference<Bitmap> sEdgeBmpRef = new WeakReference<>(null);

    private static WeakReference<Bitmap> sGlowBmpRef = new WeakReference<>(null);

    /**
     * Wrapper cache keyed weakly by base context; when FreeableResource's get() returns null the
     * map has been released, and getFakeContextMap builds a new empty one.
     */
    private static FreeableResource<WeakHashMap<Context, OverscrollColorContextWrapper>> sFreeableFakeContextMap;

    private final int mEdgeId;

    private final int mGlowId;

    private final Resources mRealResources;

    private final Resources mFakeResources;


    private OverscrollColorContextWrapper(Context baseContext) throws Exception {
        super(baseContext);
        Resources sysRes = Resources.getSystem();
        // Ids are looked up by name in the system package; 0 means the name was not found, which
        // aborts construction.
        mEdgeId = sysRes.getIdentifier("overscroll_edge", "drawable", "android");
        mGlowId = sysRes.getIdentifier("overscroll_glow", "drawable", "android");
        if (mEdgeId == 0 || mGlowId == 0) {
            throw new Exception(TAG + " constructor failed: Could not get internal resource identifiers");
        }
        // Captured once; FakeResources sends every drawable lookup it does not answer from a
        // cached bitmap to these resources.
        mRealResources = baseContext.getResources();
        mFakeResources = new FakeResources(
                baseContext.getAssets(),
                baseContext.getResources().getDisplayMetrics(),
                baseContext.getResources().getConfiguration());
    }


    /**
     * Returns null for null resources; otherwise the current referent, which is null when no
     * bitmap is held.
     */
    private static synchronized Bitmap getEdgeBmp(Resources res) {
        if (res == null) {
            return null;
        }
        return sEdgeBmpRef.get();
    }


    private static synchronized OverscrollColorContextWrapper getFakeContext(Context baseContext) {
        return getFakeContextMap().get(baseContext);
    }


    private static synchronized WeakHashMap<Context, OverscrollColorContextWrapper> getFakeContextMap() {
        // recreate map if it has not been made yet or has been freed
        if (sFreeableFakeContextMap == null || sFreeableFakeContextMap.get() == null) {
            LogUtil.Log.i(TAG, "recreating sFreeableFakeContextMap");
            sFreeableFakeContextMap = new FreeableResource<>(new WeakHashMap<Context, OverscrollColorContextWrapper>(), 0);
        }
        return sFreeableFakeContextMap.get();
    }


    private static synchronized Bitmap getGlowBmp(Resources res) {
        if (res == null) {
            return null;
        }
        return sGlowBmpRef.get();
    }


    private static synchronized OverscrollColorContextWrapper putFakeContext(Context baseContext, OverscrollColorContextWrapper fakeContext) {
        return getFakeContextMap().put(baseContext, fakeContext);
    }

    @Override
    public Resources getResources() {
        // Anything that loads resources through this context, such as a view built with it, gets
        // FakeResources.
        return mFakeResources;
    }

}
