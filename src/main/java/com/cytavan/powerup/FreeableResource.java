/*
 * Keeps a process-wide registry of wrapped objects and drops each one when the app reports memory
 * pressure severe enough for it. registerApplicationCallbacks installs one set of application
 * callbacks that map the platform's trim levels onto this class's 0–6 scale. The private
 * onTrimMemory then clears every registered resource whose threshold is at or below that level and
 * removes it from the registry. Callers build instances with a threshold and read the value
 * through get, which returns null once it has been freed.
 */
package com.cytavan.powerup;

import android.annotation.TargetApi;
import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import com.cytavan.utilities.utils.LogUtil.Log;

public class FreeableResource<T>
{
	/**
	 * Threshold scale, compared against the mapped trim level: a resource is freed when the level
	 * is greater than or equal to its constant.
	 */
	public final static int FREE_WHEN_UI_HIDDEN 		= 0;
	public final static int FREE_WHEN_BACKGROUND 		= 1;
	public final static int FREE_WHEN_RUNNING_MODERATE 	= 2;
	public final static int FREE_WHEN_MODERATE 			= 3;
	public final static int FREE_WHEN_RUNNING_LOW 		= 4;
	public final static int FREE_WHEN_COMPLETE 			= 5;
	public final static int FREE_WHEN_RUNNING_CRITICAL 	= 6;

	private static String TAG = "FreeableResource";
	
	/**
	 * Created and registered at most once; guarded by sComponentCallbacksLock so that concurrent
	 * callers cannot register twice.
	 */
	private static ComponentCallbacks sComponentCallbacks;
	private static final Object sComponentCallbacksLock = new Object();
	
	
	//================================================================================================================//
	
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void registerApplicationCallbacks(Context c)
	{
		synchronized(sComponentCallbacksLock)
		{
			if (sComponentCallbacks == null)
			{
				// Devices at this API level or above receive graded trim levels through
				// ComponentCallbacks2; older ones only get onLowMemory.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					sComponentCallbacks = new ComponentCallbacks2()
					{
						@Override
						public void onConfigurationChanged(Configuration arg0) 
						{	
						}

						@Override
						public void onLowMemory() 
						{
							// A low-memory report is treated as the COMPLETE level, which frees
							// every resource whose threshold is 5 or below.
							FreeableResource.onTrimMemory(5);
						}

						@Override
						public void onTrimMemory(int level) 
						{
							// Maps platform trim constants onto this class's scale; for example,
							// TRIM_MEMORY_BACKGROUND (40) becomes 1, which frees resources created
							// with FREE_WHEN_UI_HIDDEN or FREE_WHEN_BACKGROUND.
							switch (level)
							{
								// From ComponentCallbacks2 constants...
								case 5: //TRIM_MEMORY_RUNNING_MODERATE
									FreeableResource.onTrimMemory(2);
									break;
								case 10: //TRIM_MEMORY_RUNNING_LOW
									FreeableResource.onTrimMemory(4);
									break;
								case 15: //TRIM_MEMORY_RUNNING_CRITICAL
									FreeableResource.onTrimMemory(6);
									break;
								case 20: //TRIM_MEMORY_UI_HIDDEN
									FreeableResource.onTrimMemory(0);
									break;
								case 40: //TRIM_MEMORY_BACKGROUND
									FreeableResource.onTrimMemory(1);
									break;
								case 60: //TRIM_MEMORY_MODERATE
									FreeableResource.onTrimMemory(3);
									break;
								case 80: //TRIM_MEMORY_COMPLETE
									FreeableResource.onTrimMemory(5);
									break;
								default:
									Log.e(TAG, "onTrimMemory callback got unknown level int");
									break;
							}
						}
					};
				}
				else
				{
					sComponentCallbacks = new ComponentCallbacks()
					{
						@Override
						public void onConfigurationChanged(Configuration arg0) 
						{
						}
	
						@Override
						public void onLowMemory() 
						{
							FreeableResource.onTrimMemory(5);
						}
					};	
				}

				// Registered on the application context so the callbacks are not tied to the
				// lifetime of the caller's context.
				c.getApplicationContext().registerComponentCallbacks(sComponentCallbacks);
			}
		}
	}
	
	
	//================================================================================================================//
	
	
	private static final List<FreeableResource<?>> sFreeableObjectList = new ArrayList<FreeableResource<?>>(16);
	
	/**
	 * Works the same whether it is called from the ComponentCallbacks2 path or the older
	 * onLowMemory path.
	 */
	private static void onTrimMemory(int level)
	{
		Log.i(TAG, "onTrimMemory: level is " + level);
		synchronized (sFreeableObjectList) 
		{
			@SuppressWarnings("rawtypes")
			FreeableResource r;
			
			// Iterates from the end so that removing index i does not shift the elements still to
			// be visited.
			for (int i = sFreeableObjectList.size() - 1; i >= 0; --i)
			{
				r = sFreeableObjectList.get(i);

				// Example: at level 3, resources with thresholds 0–3 are freed, while those at 4,
				// 5 or 6 stay; a RUNNING_CRITICAL resource is freed only at level 6.
				if (level >= r.mFreeWhen)
				{
					// Clearing the reference makes get return null; removal means an instance is
					// freed at most once and is never restored.
					r.mFreeableResource = null;
					sFreeableObjectList.remove(i);
				}
			}
		}
	}
	
	
	//================================================================================================================//
	
	
	private T mFreeableResource;
	private int mFreeWhen;
	
	
	//================================================================================================================//
	
	
	public FreeableResource(T resource, int freeWhen)
	{
		mFreeableResource = resource;
		// Clamps out-of-range values, so -2 becomes 0 (freed at any pressure) and 9 becomes 6.
		mFreeWhen = (freeWhen < 0 ? 0 : (freeWhen > 6 ? 6 : freeWhen)); 
		
		synchronized (sFreeableObjectList) 
		{
			// Each new instance stays in the static list until a trim event frees it.
			sFreeableObjectList.add(this);
		}
	}
	
	public T get()
	{
		return mFreeableResource;
	}
	
	
	//================================================================================================================//
}
