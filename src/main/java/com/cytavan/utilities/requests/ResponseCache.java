package com.cytavan.utilities.requests;

import android.support.v4.util.LruCache;

import java.util.Date;
import java.util.Set;

/**
 * <pre>
 * 
 * Represents an in-memory cache of {@link Response}s.
 * </pre>
 */
public class ResponseCache {

	/**
	 * The capacity passed to LruCache.
	 */
	private static final int RESPONSE_CACHE_SIZE = 15;
	/**
	 * Keys use RequestBase.equals and hashCode, so requests that differ only in tag or timeout
	 * share an entry.
	 */
	private static final LruCache<RequestBase, CachedResponse> _responseCache = new LruCache<>(RESPONSE_CACHE_SIZE);
	/**
	 * Every access to _responseCache is done while holding this lock.
	 */
	private static final Object _lock = new Object();

	/**
	 * Represents a {@link Response} cached along with the date when that {@link Response} should be expired from the {@link ResponseCache}.
	 */
	private static final class CachedResponse {

		private final Response _response;
		private final Date _expirationDate;

		/**
		 * Creates a cache Value.
		 * 
		 * @param r
		 *            The {@link Response}.
		 * @param expirationDate
		 *            The {@link Date} when the cached {@code r} should be expired. If {@code null}, the {@code r} is treated as expired.
		 */
		public CachedResponse(Response r, Date expirationDate) {
			_response = r;
			_expirationDate = expirationDate;
		}

		/**
		 * Gets the {@link Response} of this cache Value.
		 */
		public Response getResponse() {
			return _response;
		}

		/**
		 * Checks whether or not this cache Value should be expired from the {@link ResponseCache}.
		 * 
		 * @return {@code true} if there is no expiration date or the current date is after it; {@code false} otherwise.
		 */
		public boolean isExpired() {
			// A null date counts as expired, so such an entry is never returned. Expiry is checked
			// against the current time on each get.
			return _expirationDate == null || _expirationDate.before(new Date());
		}
	}

	private ResponseCache() {
	}

	/**
	 * Erases everything in the {@link ResponseCache}.
	 */
	public static void clear() {
		synchronized (_lock) {
			_responseCache.evictAll();
		}
	}

	/**
	 * Attempts to retrieve the relative {@link Response} that is associated with the {@link RequestBase}.
	 */
	public static Response get(RequestBase associatedRequest) {
		synchronized (_lock) {
			CachedResponse cached = _responseCache.get(associatedRequest);
			if (cached == null) {
				// Nothing in cache; return null.
				return null;
			}
			// Check if the Response in cache is still valid or not.
			if (cached.isExpired()) {
				// An expired entry is reported as a miss, exactly as if nothing were cached.
				_responseCache.remove(associatedRequest);
				return null;
			}
			return cached.getResponse();
		}
	}

	/**
	 * Put the given {@code response} in the {@link ResponseCache}. Calling this method with a {@code null} {@code response} will remove the cached {@link Response} associated with the given
	 * {@code requestMade}.
	 */
	public static void put(RequestBase requestMade, Response response, Date expirationDate) {
		// The lock is held only for the cache call, in both branches.
		if (response != null) {
			synchronized (_lock) {
				_responseCache.put(requestMade, new CachedResponse(response, expirationDate));
			}
		} else {
			synchronized (_lock) {
				// If the response is null, remove whatever has been cached for this request.
				_responseCache.remove(requestMade);
			}
		}
	}

	/**
	 * Removes the cached {@link Response} of the specified {@link RequestBase} explicitly.
	 * 
	 * @param request
	 *            (RequestBase) Request to be removed from the Cache.
	 */
	public static void remove(RequestBase request) {
		if (request == null) {
			return;
		}
		synchronized (_lock) {
			Set<RequestBase> reqSet = _responseCache.snapshot().keySet();
			for (RequestBase cachedRequest : reqSet) {
				// Matching uses RequestBase.equals, which ignores the tag, and stops after the
				// first match.
				if (request.equals(cachedRequest)) {
					_responseCache.remove(cachedRequest);
					return;
				}
			}
		}
	}

	/**
	 * Remove all cached requests from the {@link ResponseCache}.
	 * 
	 * @param requestType The request objects to be removed.
	 */
	public static void removeAllOfRequestType(Class<? extends RequestBase> requestType) {
		if (requestType == null) {
			return;
		}

		synchronized(_lock) {
			Set<RequestBase> reqSet = _responseCache.snapshot().keySet();
			for (RequestBase cachedRequest: reqSet) {
				// isInstance also matches subclasses of requestType.
				if (requestType.isInstance(cachedRequest)) {
					_responseCache.remove(cachedRequest);
				}
			}
		}
	}
}
