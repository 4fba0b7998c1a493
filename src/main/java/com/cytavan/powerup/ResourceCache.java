package com.cytavan.powerup;

import android.support.v4.util.LruCache;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

/**
 * The Class ResourceCache.
 *
 * Represents a simple key/value pair cache of REST resources.
 *
 * The cache is held in a static reference.
 *
 * NOTE: Classes that need access to the cache should access it via this class
 * and NOT maintain a persistent reference to the underlying store.
 * 
 */
public class ResourceCache {
	
	public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.ResourceCache.ser";

	private static final String TAG = "ResourceCache";	
	
	// ALWAYS ACCESS this private against _lock - don't make a persistent copy of this.
	private static final LruCache<String, RestResource> _restResources = new LruCache<String, RestResource>(15);
	/**
	 * Guards every access to _restResources. The LruCache keeps at most 15 entries, dropping the
	 * least recently used.
	 */
	private static final Object _lock = new Object();

	
	public static void setRestResource(String key, RestResource val) {
		synchronized(_lock) {
			// non-null val is insert
			if(val != null) {
				_restResources.put(key, val);
			}
			else {
				// A null value removes the key.
				_restResources.remove(key);
			}
		}	
	}
	
	public static void clearRestResourceCaseInsensitive(String key) {
		synchronized(_lock) {
			// Iterates over a snapshot copy, so removing from the live cache inside the loop is
			// allowed. Only the first key matching without regard to case is removed. The key must
			// not be null.
			Set<String> values = _restResources.snapshot().keySet();
			Iterator<String> itr = values.iterator();
			while(itr.hasNext()) {
				String rKey = itr.next();
				if(key.equalsIgnoreCase(rKey)) {
					_restResources.remove(rKey);
					break;
				}
			}
		}
	}
	
	public static RestResource getRestResource(String key) {
		synchronized(_lock) {
			RestResource retVal =  _restResources.get(key);
			if(retVal != null) {
				// check the expiration date
				if(retVal.getExpirationDate().before(new Date())) {
					_restResources.remove(key);
					retVal = null; // it's expired.. not really found in cache.
				}
			}
			return retVal;
		}
	}
	
	public static void clear() {
		synchronized(_lock) {
			_restResources.evictAll();
		}
	}
	
	/**
	 * Private because all access is static.
	 */
	private ResourceCache() {
		
	}
	
}
