/*
 * Loads one bitmap per task from an app asset or a network URL, checking ImageCache first and
 * retrying downloads within a time budget. Callers build a loader with a tag plus an ImageView
 * and/or callback, optionally chain option setters, then call start(). start() cancels older
 * loaders aimed at the same view, and either runs this one on a shared thread pool or parks it in
 * a waiting queue when 16 loaders are already registered. On the main thread, onPostExecute or
 * onCancelled shows the result or reports failure. Both then call removeThis, which frees a slot
 * and starts the oldest waiting loader.
 */
package com.cytavan.powerup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.cytavan.powerup.utils.AnimUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import com.cytavan.utilities.utils.LogUtil.Log;

/**
 * An AsyncTask that loads an image from a URL or an asset path.
 *
 * Supports optional callback to notify caller when complete.
 * 
 * Loads image first from cache and if not found downloads, then caches after download.
 */

public class ImageLoader extends AsyncTask<String, Void, Bitmap> {

	private static final String TAG = "ImageLoader";
	
	/**
	 * A source starting with this prefix (case-insensitive) is opened from the app's assets with
	 * the prefix stripped, and the result is never written to ImageCache.
	 */
	private static final String ANDROID_ASSET_PREFIX = "file:///android_asset/";
	
	/**
	 * Total time budget in ms for all download attempts in doInBackground; each connect and read
	 * timeout gets half, 2000 ms.
	 */
	private static final int LOAD_ATTEMPT_TIMEOUT = 4000; 
	
	/**
	 * Runs on the main thread with this loader's tag; success is false and image null on
	 * cancellation, and image may be a fallback bitmap.
	 */
	interface ImageLoadCallback {
		public void onImageLoadComplete(String fragmentTag, boolean success, Bitmap image);
	}
		
	/**
	 * 1000*60*15 = 900000 ms; LONG_CACHE_LIFESPAN is 86400000 ms.
	 */
	public static final int DEFAULT_CACHE_LIFESPAN = 1000 * 60 * 15; // 1/4 hour
	public static final int LONG_CACHE_LIFESPAN = 1000 * 60 * 60 * 24; // 1 day
	
	private int _cacheDurationMs = DEFAULT_CACHE_LIFESPAN;
	/**
	 * Weak so a pending load does not keep the view alive; getImageView returns null once it is
	 * collected.
	 */
	private WeakReference<ImageView> _ivRef;
	/**
	 * Zero means no fallback resource is decoded when every attempt fails.
	 */
	private int _fallbackImageResId;
	private ImageLoadCallback _callback;
	private String _tag;
	private boolean _useFallbackImage = true;
	private boolean _useMemCacheOnly = false;

	/**
	 * Example with 4 cores: core size 5 and MAXIMUM_POOL_SIZE 9, so the executor below allows up
	 * to 18 threads.
	 */
	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;

	/**
	 * Cap on loaders in sImageLoaders; start() queues further loaders in sWaitQueue instead of
	 * executing them.
	 */
	private static final int MAX_ACTIVE_TASKS = 16;
	
    /**
     * Registry of loaders handed to the executor, guarded by its own monitor; each entry leaves
     * only through removeThis.
     */
    private static final ArrayList<ImageLoader> sImageLoaders = new ArrayList<ImageLoader>();
    /**
     * Loaders waiting for a free slot, in insertion order, mapped to the single URL they will
     * load; locked inside sImageLoaders in start and removeThis.
     */
    private static final LinkedHashMap<ImageLoader, String> sWaitQueue = new LinkedHashMap<ImageLoader, String>();
    
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "com.cytavan.powerup.ImageLoader #" + mCount.getAndIncrement());
        }
    };
    
    /**
     * Bounded at 128 queued runnables, so the pool adds threads up to its maximum only once this
     * queue is full.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);
    
    public static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE * 2, KEEP_ALIVE,
                    TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
    
    /**
     * A null or empty tag drops every waiting loader and cancels every registered one; otherwise
     * only loaders whose tag starts with the given prefix are affected.
     */
    public static void cancelAll(String tag) {
    	if(tag == null || tag.length() == 0) {
    		synchronized (sWaitQueue) {
    			sWaitQueue.clear();
    		}
	    	synchronized (sImageLoaders) {
	    		for(int i = sImageLoaders.size() - 1; i >= 0; i--) {
	    			ImageLoader imageLoader = sImageLoaders.get(i);
	    			// cancel(false) does not interrupt doInBackground; the task sees isCancelled()
	    			// at its checkpoints, and onCancelled later removes it from the registry.
	    			imageLoader.cancel(false);
	    		}
			}
    	} else {
    		synchronized (sWaitQueue) {
	    		Iterator<Map.Entry<ImageLoader, String>> iterator = sWaitQueue.entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<ImageLoader, String> item = iterator.next();
					ImageLoader imageLoader = item.getKey();
					// Prefix match, so cancelAll("LightboxFragment") reaches loaders tagged
					// "LightboxFragment:<id>".
					if(imageLoader.getTag().startsWith(tag)) {
						iterator.remove();
					}
				}
			}
	    	synchronized (sImageLoaders) {
	    		for(int i = sImageLoaders.size() - 1; i >= 0; i--) {
	    			ImageLoader imageLoader = sImageLoaders.get(i);
					if(imageLoader.getTag().startsWith(tag)) {
						imageLoader.cancel(false);
					}
				}
			}
    	}
    }
	
    public ImageLoader(String tag, ImageView imageView) {
    	this(tag, null, imageView, 0);
    }
    
    public ImageLoader(String tag, ImageLoadCallback callback) {
    	this(tag, callback, null, 0);
    }
    
    public ImageLoader(String tag, ImageLoadCallback callback, ImageView imageView, int fallbackImageResId) {
    	// A random UUID keeps getTag() non-null for the startsWith calls in cancelAll and makes
    	// the tag unlikely to match other prefixes.
    	if(tag == null || tag.length() == 0) {
    		tag = UUID.randomUUID().toString();
    	}
    	setCallback(callback);
    	
    	setTag(tag);
    	setImageView(imageView);
    	setFallbackImageResId(fallbackImageResId);
    }
    
    /**
     * Option setters return this for chaining and must run before start().
     */
    public synchronized ImageLoader noFallbackImage() {
    	setUseFallbackImage(false);
    	return this;
    }
    
    public synchronized ImageLoader useMemCacheOnly() {
    	setUseMemCacheOnly(true);
    	return this;
    }
    
    public synchronized ImageLoader setCacheDuration(int cacheDurationMs) {
    	setCacheDurationMs(cacheDurationMs);
    	return this;
    }
    
    /**
     * The delay runs on the main looper, so start() and the executor call happen on the main
     * thread whatever thread called this.
     */
    public synchronized void startDelayed(long delayMs, final String... urlStrs) {
    	new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
		    	start(urlStrs);
			}
    	}, delayMs);
    }
    
    public synchronized void start(String... urlStrs) {
    	
    	ImageView iv = getImageView();
    	// One view shows one image: waiting loaders for this view are dropped and running ones
    	// cancelled, so a stale load cannot overwrite a newer one.
    	if(iv != null) {
    		synchronized (sWaitQueue) {
	    		Iterator<Map.Entry<ImageLoader, String>> iterator = sWaitQueue.entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<ImageLoader, String> item = iterator.next();
					ImageLoader imageLoader = item.getKey();
					ImageView otherIv = imageLoader.getImageView();
					if(otherIv != null) {
						if(otherIv == iv) {
							iterator.remove();
						}
					}
				}
			}
	    	synchronized (sImageLoaders) {
	    		for(int i = sImageLoaders.size() - 1; i >= 0; i--) {
	    			ImageLoader imageLoader = sImageLoaders.get(i);
					ImageView otherIv = imageLoader.getImageView();
					if(otherIv != null) {
						if(otherIv == iv) {
							imageLoader.cancel(false);
						}
					}
				}
			}
    	}
    	
    	synchronized (sImageLoaders) {
    		// With 16 loaders registered, this one waits; only urlStrs[0] is kept, the only URL
    		// doInBackground reads anyway.
    		if(sImageLoaders.size() >= MAX_ACTIVE_TASKS) {
    			synchronized (sWaitQueue) {
    				sWaitQueue.put(this, urlStrs[0]);
				}
    			return;
    		}
    		sImageLoaders.add(this);
		}
    	try {
    		executeOnExecutor(THREAD_POOL_EXECUTOR, urlStrs);
    	} catch(Exception e) {
    		// If execution fails, onCancelled is posted to the main thread so the registry entry
    		// is removed and the callback still gets its failure report.
    		new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					onCancelled(null);
				}
    		});
    	}
    }
    
    private synchronized boolean shouldUseFallbackImage() {
    	return _useFallbackImage;
    }
    
    private synchronized void setUseFallbackImage(boolean useFallbackImage) {
    	_useFallbackImage = useFallbackImage;
    }
    
    private synchronized boolean shouldUseMemCacheOnly() {
    	return _useMemCacheOnly;
    }
    
    private synchronized void setUseMemCacheOnly(boolean useMemCacheOnly) {
    	_useMemCacheOnly = useMemCacheOnly;
    }
    
    private synchronized ImageLoadCallback getCallback() {
    	return _callback;
    }
    
    private synchronized void setCallback(ImageLoadCallback callback) {
    	_callback = callback;
    }
    
    private synchronized String getTag() {
    	return _tag;
    }
    
    private synchronized void setTag(String tag) {
    	_tag = tag;
    }
    
	private synchronized ImageView getImageView() {
    	return _ivRef.get();
    }
    
    private synchronized void setImageView(ImageView iv) {
    	_ivRef = new WeakReference<ImageView>(iv);
    }
    
    private synchronized int getFallbackImageResId() {
    	// Disabling the fallback hides the resource id, so doInBackground decodes no fallback
    	// bitmap.
    	if(shouldUseFallbackImage() == false) return 0;
    	return _fallbackImageResId;
    }
    
    private synchronized void setFallbackImageResId(int fallbackImageResId) {
    	_fallbackImageResId = fallbackImageResId;
    }
    
    private synchronized int getCacheDurationMs() {
    	return _cacheDurationMs;
    }
    
    private synchronized void setCacheDurationMs(int cacheDurationMs) {
    	_cacheDurationMs = cacheDurationMs;
    }
    
	@Override
	protected void onPreExecute() {
		ImageView iv = getImageView();
		if(iv != null) {
			// The view is left fully transparent so the fadeIn in onPostExecute starts from
			// invisible.
			AnimUtil.cancelAnimForView(iv, new AnimUtil.CancelValuesSetter() {
				@Override
				public void setCancelValues(View v) {
					v.setAlpha(0);
				}
			});
		}
	}

	@Override
	protected Bitmap doInBackground(String... urlStrs) {
		String urlStr = urlStrs[0];
		String cacheKey = null;
		Bitmap bmp = null;
		BitmapResource bmpRes = null;
		if(isCancelled() == false) {
			
			// App.LOCALE gives a fixed case mapping, so the prefix test does not depend on the
			// device language.
			boolean isAssetPath = urlStr.toLowerCase(App.LOCALE).startsWith(ANDROID_ASSET_PREFIX);
			if(isAssetPath) {
				urlStr = urlStr.replace(ANDROID_ASSET_PREFIX, "");
			} else {
				urlStr = App.makeImageURL(urlStr);
			}
			// Network images are cached under the URL built by App.makeImageURL; assets under the
			// path without the prefix.
			cacheKey = urlStr;
			bmpRes = ImageCache.getBitmapResource(cacheKey, shouldUseMemCacheOnly());
	        if(bmpRes != null) {
	        	bmp = bmpRes.getValue();
	        	if(bmp != null) {
	        		return bmp;
	        	}
	        }
			if(isCancelled() == false) {
				int tries = 0;
				long startTimeMs = System.currentTimeMillis();
				// Attempts repeat until a bitmap is decoded, a break occurs, or 4000 ms have
				// passed since the first attempt.
				while (System.currentTimeMillis() - startTimeMs < LOAD_ATTEMPT_TIMEOUT) {
					HttpURLConnection urlConnection = null;
					InputStream in = null;
					tries++;
					try {
						if(isAssetPath) {
							in = App.context().getAssets().open(urlStr);
						} else {
							URL url = new URL(urlStr);
							urlConnection = (HttpURLConnection) url.openConnection();
							urlConnection.setReadTimeout(LOAD_ATTEMPT_TIMEOUT / 2);
							urlConnection.setConnectTimeout(LOAD_ATTEMPT_TIMEOUT / 2);
							urlConnection.setDoInput(true);
							urlConnection.connect();
							in = urlConnection.getInputStream();
						}
						// Cancellation is checked after opening and between buffer reads so a
						// cancelled task stops reading early.
						if(isCancelled()) {
							return bmp;
						}
						// The whole stream is buffered first, then decoded from memory.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						int count;
						while ((count = in.read(buf)) != -1) {
							if(isCancelled()) {
								return bmp;
							}
							baos.write(buf, 0, count);
						}
						bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()));
						if(bmp == null) {
							// A failed decode is turned into an exception so it takes the generic
							// catch and is retried like a network error.
							throw new Exception("null decodestream");
						}
				    } catch(OutOfMemoryError e) {
				    	Log.e(TAG, "--- OUT OF MEMORY TRYING TO LOAD BITMAP, CHECK FOR LEAKS ---");
				    	if(bmp != null) {
							bmp.recycle();
							bmp = null;
						}
						System.gc();
				    } catch(FileNotFoundException fileNotFound) {
				    	// With the fallback enabled, a missing file switches every later attempt
				    	// to the fixed fallback image URL, returning it at once if cached; without
				    	// it the loop ends.
				    	if(shouldUseFallbackImage()) {
					    	isAssetPath = false;
					    	urlStr = "http://images.example/common/images/lbox/no_image_b.jpg";
					    	cacheKey = urlStr;
					    	bmpRes = ImageCache.getBitmapResource(cacheKey, shouldUseMemCacheOnly());
					        if(bmpRes != null) {
					        	bmp = bmpRes.getValue();
					        	if(bmp != null) {
					        		return bmp;
					        	}
					        }
						} else {
							break;
						}
				    	Log.e(TAG, "doInBackground image load err: " + fileNotFound.toString());
					} catch(Exception e) {
				    	// Only from the second failed attempt on is the fallback URL used, so the
				    	// first error retries the original source.
				    	if(shouldUseFallbackImage() && tries > 1) {
					    	urlStr = "http://images.example/common/images/lbox/no_image_b.jpg";
					    	cacheKey = urlStr;
					    	bmpRes = ImageCache.getBitmapResource(cacheKey, shouldUseMemCacheOnly());
					        if(bmpRes != null) {
					        	bmp = bmpRes.getValue();
					        	if(bmp != null) {
					        		return bmp;
					        	}
					        }
						}
				    	Log.e(TAG, "doInBackground image load err: " + e.toString());
				    	e.printStackTrace();
					} finally {
						if(in != null) {
							try {
								in.close();
							} catch(Exception closeErr) { }
						}
						if(urlConnection != null) {
							urlConnection.disconnect();
						}
					}
					// A bitmap ends the loop; a null one means another attempt while time remains.
					if(bmp != null) {
						break;
					}
				}
		        if(bmp != null) {
		        	// Successful non-asset loads are cached with the configured lifespan, so later
		        	// loaders of the same URL return from the cache lookup above.
		        	if(isAssetPath == false) {
			        	bmpRes = new BitmapResource(cacheKey, 0, bmp, this.getCacheDurationMs());
		        		ImageCache.setBitmapResource(cacheKey, bmpRes, shouldUseMemCacheOnly());
		        	}
		        } else {
		        	ImageView iv = getImageView();
		        	if(iv != null) {
		        		// Returns 0 when the fallback is disabled, so nothing is decoded and the
		        		// result stays null.
		        		int fallbackImageResId = getFallbackImageResId();
		        		if(fallbackImageResId != 0) {
		        			bmp = BitmapFactory.decodeResource(iv.getResources(), fallbackImageResId);
		        		}
		        	}
		        }
			}
		}
		
        // Null if cancelled before loading or if every attempt and the fallback resource failed.
        return bmp;
    }
	
	@Override
	protected void onCancelled(Bitmap result) {
		removeThis();
		
        ImageLoadCallback cb = getCallback();
        if(cb != null) {
        	cb.onImageLoadComplete(getTag(), false, null);
        }
        // Clearing the callback drops the reference to the caller once the result is delivered.
        setCallback(null); // Avoid mem leaks
	}
	
	@Override
    protected void onPostExecute(Bitmap result) {
    	
    	removeThis();
		
    	ImageView iv = getImageView();
        if(iv != null) {
        	// A null result clears the view's image, and the view still fades in.
        	iv.setImageBitmap(result);
        	AnimUtil.fadeIn(iv, null, null, null, true);
        }
        
        ImageLoadCallback cb = getCallback();
        if(cb != null) {
        	cb.onImageLoadComplete(getTag(), result != null, result);
        }
        setCallback(null); // Avoid mem leaks
    }
    
    /**
     * Only a loader actually in the registry frees a slot, so a queued loader dropped by cancelAll
     * triggers no extra start.
     */
    private void removeThis() {
    	synchronized (sImageLoaders) {
	    	if(sImageLoaders.remove(this)) {
	    		if(sImageLoaders.size() < MAX_ACTIVE_TASKS) {
	    			synchronized (sWaitQueue) {
	    				if(sWaitQueue.size() > 0) {
	    					Iterator<Map.Entry<ImageLoader, String>> iterator = sWaitQueue.entrySet().iterator();
							// The first entry of the LinkedHashMap is the oldest waiting loader;
							// it is removed before start() so it is not queued twice.
							Map.Entry<ImageLoader, String> item = iterator.next();
							ImageLoader imageLoader = item.getKey();
							String urlStr = item.getValue();
							iterator.remove();
							imageLoader.start(urlStr);
	    				}
					}
	    		}
	    	}
		}
    }

    
}
