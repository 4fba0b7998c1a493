package com.cytavan.powerup;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;

import com.cytavan.powerup.RestClient.RequestMethod;

import java.util.ArrayList;

/**
 * The Class ResourceService.
 * 
 * Started Service which issues HTTP requests and sends the response
 * back through a broadcast Intent.  Ensure your Activity is registered to receive the Intent!
 */
public class ResourceService extends IntentService implements RestClient.ResponseReceiver {


	/** 
	 * The action/category we use for cleaner/consistent identification 
	 * of where our broadcasts originated and are sent to.
	 */
	public static final String NOTIFICATION = "com.cytavan.powerup";

	/** The Constant REQUEST_TYPE - identifies the Intent field used to
	 * distinguish the type of "command" or action the Service should execute. */
	public static final String REQUEST_TYPE = "reqType";
	/** The Constant RESULT - identifies the Intent field used for result data/results. */
	public static final String RESULT = "result";
	/** The Constant FILENAME. */
	public static final String FILENAME = "filename";
	/** The Constant FILEPATH. */
	public static final String FILEPATH = "filepath";
	/** The Constant VERB. */
	public static final String VERB = "verb";
	/** The Constant BASE_URI. */
	public static final String BASE_URI = "baseurlpath";
	/** The Constant URI. */
	public static final String URI = "urlpath";
	/** The Constant JSONREQUEST. */
	public static final String JSONREQUEST = "jsonRequest";
	/** The Constant MESSAGE_ID. */
	public static final String MESSAGE_ID = "msgId";
	/** The Constant TIMEOUTMS. */
	public static final String TIMEOUTMS = "timeoutMs";
	/** The Constant CACHE_LIFESPAN. */
	public static final String CACHE_LIFESPAN = "lifespan";
	/** The Constant ENDPOINT. */
	public static final String ENDPOINT = "endpoint";
	/** The Constant HEADER_KEYS. */
	public static final String HEADER_KEYS = "headerKeys";
	/** The Constant HEADER_VALUES. */
	public static final String HEADER_VALUES = "headerValues";
	/** The Constant IGNORE_CACHE. */
	public static final String IGNORE_CACHE = "ignoreBoolean";
	/** The Constant RESPONSE_HEADER_KEY. */
	public static final String RESPONSE_HEADER_KEY = "respHeaderKey";
	/** The Constant RESPONSE_MESSAGE. */
	public static final String RESPONSE_MESSAGE = "respMessage";
	/** The Constant RESPONSE_CODE. */
	public static final String RESPONSE_CODE = "respCode";
	/** The Constant FROM_CACHE. */
	public static final String FROM_CACHE = "fromCache";
	
	/** The result. */
	private int result = Activity.RESULT_CANCELED;


	/**
	 * Instantiates a new resource service.
	 */
	public ResourceService() {
		// IntentService uses this name for its worker thread.
		super("ResourceService");
	}
	 
	/** 
	 * This will be invoked on a separate thread
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			int reqType = intent.getIntExtra(REQUEST_TYPE, 0);
			switch(reqType) {
				// A missing REQUEST_TYPE reads as 0, so a plain intent fetches a resource. Other
				// types are ignored.
				case 0:
					getRestResource(intent);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Gets the base uri.
	 *
	 * @return the base uri
	 */
	private String getBaseUri() {
		return getResources().getString(R.string.base_uri);
	}
	
	/**
	 * Issues the REST request described by the intent, or answers it from the cache.
	 *
	 * @param intent the intent
	 */
	private void getRestResource(Intent intent) {
		// Read the request parameters from the intent
		int restMethod = intent.getIntExtra(VERB, 0);
		boolean ignoreCache = intent.getBooleanExtra(IGNORE_CACHE, false);
		String baseUri = intent.getStringExtra(BASE_URI);
		String endpoint = intent.getStringExtra(URI);
		String jsonRequest = intent.getStringExtra(JSONREQUEST);
		String lifespan = intent.getStringExtra(CACHE_LIFESPAN);
		String msgId = intent.getStringExtra(MESSAGE_ID);
		ArrayList<String> keys = intent.getStringArrayListExtra(HEADER_KEYS);
		ArrayList<String> values = intent.getStringArrayListExtra(HEADER_VALUES);
		// The default comes from a string resource that must parse as an int. It is parsed on
		// every call, even when the extra is present.
		int timeoutMilis = intent.getIntExtra(TIMEOUTMS, Integer.parseInt(getString(R.string.default_httprequest_timeout)));

		// Use the base uri passed in the intent if there is one, otherwise the standard one
		if(baseUri == null) {
			// A null or empty base URI falls back to the standard one.
			endpoint = getBaseUri() + endpoint;  // no baseurl in intent! use standard
		}
		else if(baseUri.length() > 0) {
			endpoint = baseUri + endpoint;  // use input baseuri
		}
		else {
			endpoint = getBaseUri() + endpoint;  // base url string was empty... use standard
		}
		
		// 1 = POST, 2 = DELETE, anything else = GET
		RequestMethod method = RequestMethod.GET;
		if(1 == restMethod) {
			method = RequestMethod.POST;
		}
		else if(2 == restMethod) {
			method = RequestMethod.DELETE;
		}
		
		// Check the cache - pay attention to ignoreCache flag in intent
		if(!ignoreCache && RequestMethod.GET  == method) {
			String cacheKey = makeRestResourceCacheKey(endpoint, keys, values);
			RestResource cachedResource = ResourceCache.getRestResource(cacheKey);
			if(cachedResource != null) {
				// got something from the cache! 
				onReceiveHttpResponse(cachedResource.getResponseCode(), cachedResource.getResponseMessage(), 
						msgId, cachedResource.getHeaderKeys(), 
						cachedResource.getHeaderValues(), cachedResource.getValue(), -1, true);
				// Returns early so no HTTP request is issued for a cache hit.
				return;
			}
		}
	
		// Not in the cache, so issue the request
		if(jsonRequest == null) {
			jsonRequest = "";
		}
		// A missing or non-numeric lifespan leaves it at 0. Integer.parseInt throws on null, and
		// that exception is swallowed here.
		int cacheLifespan = 0;
		try {
			cacheLifespan = Integer.parseInt(lifespan);
		} catch(Exception e) {}
		new RestClient().execute(this, msgId, method,  endpoint, keys, values, 
				jsonRequest, timeoutMilis, cacheLifespan, false);
		
	}
	
	/**
	 * Callback when HTTP Response completes back through RestClient
	 */
	@Override 
	public void onReceiveHttpResponse(int respCode, String respMessage, String msgId, 
			ArrayList<String> respHeaderKeys, ArrayList<String> respHeaderValues, String retVal, 
			int result, boolean fromCache) {
		// Broadcast it!
		Intent intent = new Intent(NOTIFICATION);
		// Limits delivery to receivers in this app's own package.
		intent.setPackage(getPackageName());
		intent.putExtra(ResourceService.RESPONSE_CODE, respCode);
		intent.putExtra(ResourceService.RESPONSE_MESSAGE, respMessage);
		intent.putExtra(ResourceService.MESSAGE_ID, msgId);
		intent.putStringArrayListExtra(ResourceService.HEADER_KEYS, respHeaderKeys);
		intent.putStringArrayListExtra(ResourceService.HEADER_VALUES, respHeaderValues);
		// The body's extra name comes from a string resource, so receivers must read it through
		// the same resource.
		intent.putExtra(getResources().getString(R.string.json_return_val), retVal);
		intent.putExtra(RESULT, result);
		intent.putExtra(FROM_CACHE, fromCache);
		sendBroadcast(intent);
	}
	
	public static String makeRestResourceCacheKey(String url, ArrayList<String> keys, ArrayList<String> values) {
		String result = url;
		for( int i = 0; i < keys.size(); i++) {
			// The key holds the URL and each header pair in order. For example, "u" with keys [a]
			// and values [b] gives "u:*=_=*:a:*=_=*:b". The same headers in a different order give
			// a different key. keys must be non-null, and values must be at least as long as keys.
			result += ":*=_=*:" + keys.get(i) + ":*=_=*:" + values.get(i);
		}
		return result;
	}
}
