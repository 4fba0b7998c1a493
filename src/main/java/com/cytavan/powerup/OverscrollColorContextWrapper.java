package com.cytavan.powerup;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;
import com.cytavan.utilities.utils.LogUtil.Log;

/**
 * A ContextWrapper whose Resources hand out the app's own overscroll edge and
 * glow bitmaps in place of the system's internal ones, so the overscroll
 * effect can use custom colors.
 * 
 * Use {@link #get(Context)} to obtain the wrapped Context.
 */
public class OverscrollColorContextWrapper extends ContextWrapper {
	private static final String TAG = "OverscrollColorContextWrapper";

	/**
	 * Holds one wrapper per Context. It is rebuilt empty whenever the holder or its content is
	 * gone, so callers must not keep the map across calls.
	 */
	private static FreeableResource<WeakHashMap<Context, OverscrollColorContextWrapper>> sFreeableFakeContextMap;

	// Weak references so the cached bitmaps can be collected when needed.
	private static WeakReference<Bitmap> sEdgeBmpRef = new WeakReference<Bitmap>(null);
	private static WeakReference<Bitmap> sGlowBmpRef = new WeakReference<Bitmap>(null);

	private final Resources mRealResources, mFakeResources;
	private final int mEdgeId, mGlowId; // internal system drawable ids

	/**
	 * Synchronized with the other static helpers, so the null check and the rebuild happen as one
	 * step.
	 */
	private static synchronized WeakHashMap<Context, OverscrollColorContextWrapper> getFakeContextMap() {
		if (sFreeableFakeContextMap == null || sFreeableFakeContextMap.get() == null) {
			Log.i(TAG, "recreating sFreeableFakeContextMap");
			sFreeableFakeContextMap = new FreeableResource<WeakHashMap<Context, OverscrollColorContextWrapper>>(
					new WeakHashMap<Context, OverscrollColorContextWrapper>(), 0);
		}
		return sFreeableFakeContextMap.get();
	}

	/**
	 * Loads the app's bitmap resource for the overscroll edge and caches it.
	 */
	private static synchronized Bitmap getEdgeBmp(Resources res) {
		Bitmap bmp = null;
		if (res == null)
			return bmp;
		// The bitmaps are shared by every wrapper and are decoded only when the previous one was
		// collected or never loaded.
		bmp = sEdgeBmpRef.get();
		if (bmp == null) {
			try {
				// decodeResource yields null when it cannot decode. That null is cached, and the
				// next call tries again.
				bmp = BitmapFactory.decodeResource(res, R.drawable.overscroll_edge);
				sEdgeBmpRef = new WeakReference<Bitmap>(bmp);
			} catch (Exception e) {
				// fail silently
			} catch (OutOfMemoryError oome) {
				Log.e(TAG, "--- OUT OF MEMORY TRYING TO LOAD BITMAP, CHECK FOR LEAKS ---");
				if (bmp != null) {
					bmp.recycle();
					bmp = null;
				}
				System.gc();
			}
		}
		// Null here makes FakeResources fall back to the system drawable.
		return bmp;
	}

	/**
	 * Loads the app's bitmap resource for the overscroll glow and caches it.
	 */
	private static synchronized Bitmap getGlowBmp(Resources res) {
		Bitmap bmp = null;
		if (res == null)
			return bmp;
		bmp = sGlowBmpRef.get();
		if (bmp == null) {
			try {
				bmp = BitmapFactory.decodeResource(res, R.drawable.overscroll_glow);
				sGlowBmpRef = new WeakReference<Bitmap>(bmp);
			} catch (Exception e) {
				// fail silently
			} catch (OutOfMemoryError oome) {
				Log.e(TAG, "--- OUT OF MEMORY TRYING TO LOAD BITMAP, CHECK FOR LEAKS ---");
				if (bmp != null) {
					bmp.recycle();
					bmp = null;
				}
				System.gc();
			}
		}
		return bmp;
	}

	private static synchronized OverscrollColorContextWrapper getFakeContext(Context key) {
		return getFakeContextMap().get(key);
	}

	private static synchronized OverscrollColorContextWrapper putFakeContext(Context key,
			OverscrollColorContextWrapper value) {
		return getFakeContextMap().put(key, value);
	}

	/**
	 * Returns the wrapper cached for the given Context, creating it if needed.
	 * Falls back to the given Context if the wrapper cannot be created.
	 */
	public static Context get(Context context) {
		if (context == null) {
			Log.e(TAG, "instance(Context) failed: got null context");
		}

		OverscrollColorContextWrapper fakeContext = getFakeContext(context);

		if (fakeContext == null) {
			try {
				// The constructor throws when the system ids are missing. The exception is caught
				// and fakeContext stays null.
				fakeContext = new OverscrollColorContextWrapper(context);
				putFakeContext(context, fakeContext);
			} catch (Exception e) {
				Log.e(TAG, "fake Context creation failed; falling back to normal Context: " + e.toString());
			}
		}

		// Callers get the wrapper when one exists, otherwise the Context they passed in.
		return fakeContext == null ? context : fakeContext;
	}

	private OverscrollColorContextWrapper(Context base) throws Exception {
		super(base);

		// Look up the ids of the system's internal overscroll drawables
		Resources sysResources = Resources.getSystem(); // static, thus not a
														// leak
		mEdgeId = sysResources.getIdentifier("overscroll_edge", "drawable", "android");
		// getIdentifier returns 0 for a name it cannot find.
		mGlowId = sysResources.getIdentifier("overscroll_glow", "drawable", "android");

		if (mEdgeId == 0 || mGlowId == 0) {
			throw new Exception("OverscrollColorContextWrapper constructor failed: Could not get internal "
					+ "resource identifiers");
		}

		// The real Resources decode the custom bitmaps and serve every id that is not replaced.
		mRealResources = base.getResources();
		// Built from the base context's assets, metrics and configuration, so lookups that are not
		// overridden behave like the base Resources.
		mFakeResources = new FakeResources(base.getAssets(), base.getResources().getDisplayMetrics(), base
				.getResources().getConfiguration());
	}

	@Override
	public Resources getResources() {
		return mFakeResources;
	}

	/**
	 * Resources that return the app's overscroll edge and glow bitmaps for the
	 * internal system ids and defer everything else to the real Resources.
	 */
	@SuppressWarnings("deprecation")
	private class FakeResources extends Resources {
		public FakeResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
			super(assets, metrics, config);
		}

		@Override
		public Drawable getDrawable(int id) {
			if (id == mEdgeId) {
				Bitmap edgeBmp = getEdgeBmp(mRealResources);
				if (edgeBmp != null) {
					// A new drawable is made on each call; the decoded bitmap itself is shared.
					return new BitmapDrawable(mRealResources, edgeBmp);
				}
			} else if (id == mGlowId) {
				Bitmap glowBmp = getGlowBmp(mRealResources);
				if (glowBmp != null) {
					return new BitmapDrawable(mRealResources, glowBmp);
				}
			}
			// Other ids come from the real Resources, and so do the two system ids when decoding
			// failed.
			return mRealResources.getDrawable(id);
		}
	}
}
