package com.cytavan.utilities.requests;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cytavan.utilities.utils.EventUtil;
import com.cytavan.utilities.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**<pre>
 *
 * Represents the base class for all requests that results in some sort of {@link Response}.
 * </pre>
 */
public abstract class RequestBase {

	/**
	 * Every RequestBase with equal method, URI, headers and body is the same key in ResponseCache,
	 * whatever its tag, timeout or cache settings.
	 */
	private static final String TAG = "RequestBase";

	private final int _cacheLifespanMs;
	private final String _tag;
	private final RequestMethod _requestMethod;
	private final String _uri, _requestBody;
	/**
	 * Public but must not be changed once hashCode() has run, because that hash is cached and the
	 * request would then no longer match its own cache entry.
	 */
	public final HashMap<String, String> _headers;
	private final int _timeoutMs;

	private final boolean _ignoreCache;

	/**
	 * Computed on the first hashCode() call and reused after that.
	 */
	private Integer _hashCode;
	/**
	 * Set to true by inflate() just before a doAfterInflate hook runs, and cleared only by the
	 * base hook, so an override that skips super leaves it true.
	 */
	private boolean waitingOnSuperCall = false;

	/** GET, POST, DELETE, PUT */
	public static enum RequestMethod {
		GET, POST, DELETE, PUT;

		/** @return (String) the variant of a {@link RequestMethod} */
		public String toString() {
			// Each constant maps to its own name, so the result matches name().
			switch (this) {
				case POST: return "POST";
				case DELETE: return "DELETE";
				case PUT: return "PUT";
			}
			// case GET:
			return "GET";
		}
	};

	/** Error codes. */
	public enum xErrorCode {
		InvalidAddressData,
		ForcePasswordReset,
		PasswordMismatch,
		InvalidPassword,
		CurrentPasswordWrong,
		PasswordMostCommonList,
		NewPasswordSameAsPrevious,
		IncorrectEmailPassword,
		UserLockedOut,
		EmailNotFound,
		PhoneNumberNotFound;
	}

	/**
	 * Represents an error of a {@link RequestBase}.
	 */
	public static class RequestError {

		/** Represents an unknown {@link RequestError}. */
		public static final RequestError UNKNOWN = new RequestError(-1, "Unknown error.", null, null);

		/** Represents a {@link RequestError} due to inflation failure. */
		public static final RequestError INFLATE_FAIL = new RequestError(-2, "Inflation failed.", null, null);

		/** Represents a {@link RequestError} due to the canceling of a {@link RequestBase.RequestListener}. */
		public static final RequestError CANCELED = new RequestError(-3, "Canceled.", null, null);

		/** Integer value for this {@link RequestBase.RequestError} */
		public final int errorCode;
		/** User can display this error message which was extracted from response headers*/
		public final String userDisplayMessage;
		/** The error message header value. */
		public final String xErrMessage;
		/** The comma separated error code header values. */
		public final String[] xErrCode;
		/** The accountID OpenID received from server*/
		public final String openId;
		/**String value for this {@link RequestBase.RequestError} */
		public final String errorMessage;
		/**String json format of the response body */
		public final String errorResponseBody;

		/**
		 * Constructs a RequestError with a specified message and code
		 * 
		 * @param errorCode
		 *            (int) Integer value for this {@link RequestBase.RequestError}.
		 * @param message
		 *            (String) String value for this {@link RequestBase.RequestError}.
		 * @param userDisplayMessage
		 *            (String) String value for this {@link RequestBase.RequestError}.
		 */
		public RequestError(int errorCode, String message, String userDisplayMessage, String errorResponseBody) {

			this.errorCode = errorCode;
			// A null or empty message becomes "Unknown Error", so errorMessage is never empty.
			this.errorMessage = message == null || message.length() == 0? "Unknown Error" : message;
			// We don't want to display Null to the end user
			this.userDisplayMessage = userDisplayMessage == null ? "" : userDisplayMessage.trim();

			this.xErrMessage="";
			this.openId="";

			// A single empty code, so xErrCode is never null or empty and matches what
			// "".split(",") gives in the other constructor.
			String[] str = new String[1];
			str[0] = "";
			this.xErrCode = str;

			//the response body
			this.errorResponseBody = errorResponseBody;
		}

		/**
		 * Alternate Constructor.
		 * Constructs a RequestError with a specified message and code.
		 * 
		 * @param errorCode
		 *            (int) Integer value for this {@link RequestBase.RequestError}.
		 * @param message
		 *            (String) String value for this {@link RequestBase.RequestError}.
		 * @param userDisplayMessage
		 *            (String) String value for this {@link RequestBase.RequestError}.
		 */
		public RequestError(int errorCode, String message, String userDisplayMessage, String xErrorMessage, String openId, String xErrorCodes, String errorResponseBody) {

			this.errorCode = errorCode;
			this.errorMessage = message == null || message.length() == 0? "Unknown Error" : message;
			// We don't want to display Null to the end user
			this.userDisplayMessage = userDisplayMessage == null ? "" : userDisplayMessage.trim();

			this.xErrMessage= xErrorMessage;
			// For example "A,B" gives {"A", "B"} with no trimming, and "" gives {""}. xErrorCodes
			// must be non-null.
			this.xErrCode = xErrorCodes.split(",");

			this.openId= openId;

			//the response body
			this.errorResponseBody = errorResponseBody;
		}


		/** Returns the full error message; both the code and the exception message. */
		public String getFullErrorMessage() {
			// For example code 404 with message "Not Found" gives "404 Not Found". Both
			// constructors ensure errorMessage is non-empty, so the message part is always added.
			String errorMsg = "" + errorCode;
			if (this.errorMessage != null && this.errorMessage.length() != 0) {
				errorMsg += " " + this.errorMessage;
			}
			return errorMsg;
		}

		@Override
        public String toString() {
			return "{\"ErrorCode\":\"" + errorCode + "\",\"ErrorMessage\":\"" + errorMessage + "\"}";
		}
	}

	/**
	 * Represents an InflateResult.
	 */

	public static class InflateResult {
		/**
		 * Both constants hold the same values and can only be told apart by identity. inflate()
		 * treats everything except INFLATE_FAILED, including INFLATE_UNSUPPORTED, as success.
		 */
		public static final InflateResult INFLATE_UNSUPPORTED = new InflateResult(null, 0);
		public static final InflateResult INFLATE_FAILED = new InflateResult(null, 0);

		/** InflateResult object. */
		public final Object result;

		/** Integer value represents the total results found in InflateResult. */
		public final int totalResults;

		/**
		 * Public constructor of InflateResult that sets the total results and populates InflateResult.
		 * 
		 * @param result
		 *            (Object) InflateResult object.
		 * @param totalResults
		 *            (int) Integer value represents the total results found in Object result.
		 */
		public InflateResult(Object result, int totalResults) {
			this.result = result;
			this.totalResults = totalResults;
		}
	}

	/**<pre>
	 *
	 * Represents a listener for a {@link RequestBase}.
	 * </pre>
	 */
	public interface RequestListener<RequestType extends RequestBase, ResultType> {
		/**
		 * Called at the successful conclusion of a {@link RequestBase}.
		 * 
		 * @param newResultType
		 *            (String)
		 * @param association
		 *            (RequestType) The request.
		 * @param result
		 *            (ResultType) Holds the new ResultType for the RequestBase.
		 * @param totalResults
		 *            (int) Total number of results.
		 */
		public void onRequestSuccess(String newResultType, RequestType association, ResultType result, int totalResults);

		/**
		 * Called when there was an error with the {@link RequestBase} and provides the added {@link RequestBase.RequestError}.
		 * 
		 * @param newResultCode
		 *            (String)
		 * @param association
		 *            (RequestType) The request.
		 * @param requestError
		 *            (RequestError) The {@link RequestBase.RequestError} received as a result of the {@link RequestBase} call.
		 */
		public void onRequestError(String newResultCode, RequestType association, RequestError requestError);
	}

	/**
	 * 
	 * Represents a Builder for the {@link RequestBase} class.
	 * 
	 * @param <T>
	 *            (extends the {@link RequestBase} class).
	 */
	public static abstract class Builder<T extends RequestBase> {
		protected final String _tag;
		protected final RequestMethod _requestMethod;
		protected String _uri = null;
		protected final HashMap<String, String> _headers = new HashMap<>();
		protected String _requestBody = "";

		protected int _timeoutMs = 0;
		protected int _cacheLifespanMs = 0;
		protected boolean _ignoreCache = false;

		/**
		 * Constructor to initialize a Builder.
		 * 
		 * @param tag
		 *            (String) A user assign tag to track your request.
		 * @param requestMethod
		 *            (RequestMethod) A request method type.
		 */
		public Builder(String tag, RequestMethod requestMethod) {
			// A null tag becomes "" and a null method becomes GET, the same defaults the
			// RequestBase constructor applies.
			_tag = tag == null ? EMPTY_STRING : tag;
			_requestMethod = requestMethod == null ? RequestMethod.GET : requestMethod;
		}

		/**
		 * Creates a Builder with a random tag.
		 * 
		 * @param requestMethod
		 *            (RequestMethod) A request method type.
		 */
		public Builder(RequestMethod requestMethod) {
			// A fresh UUID per builder makes equalsByTag false between builders unless a tag is
			// given.
			this(UUID.randomUUID().toString(), requestMethod);
		}

		/**
		 * Creates a Builder for a GET request.
		 * 
		 * @param tag
		 *            (String) A user assign tag to track your request.
		 */
		public Builder(String tag) {
			this(tag, null);
		}

		/**
		 * Creates a Builder for a GET request with a random tag.
		 */
		public Builder() {
			this(UUID.randomUUID().toString());
		}

		/**
		 * Return self as a builder for chaining
		 * 
		 * @param headerName
		 *            (String) Header name (e.g. "Content-Type").
		 * 
		 * @param headerValue
		 *            (String) Header value to associate with {@code headerName}. If a previous key:value pair exists, the previous {@code headerValue} is discarded in favor of this {@code headerValue}.
		 */
		public Builder<T> addHeader(String headerName, String headerValue) {
			_headers.put(headerName, headerValue);
			return this;
		}

		/**
		 * @return (Builder) Return self as a builder for chaining
		 * 
		 * Sets {@code Accept} to {@code application/json; charset=utf-8} and {@code Accept-Charset} to {@code utf-8}; for non-GET requests also sets {@code Content-Type} to {@code application/json}.
		 */
		public Builder<T> addJSONHeaders() {
			// Accept JSON.
			_headers.put("Accept", "application/json; charset=utf-8");
			_headers.put("Accept-Charset", "utf-8");
			// If we're posting or putting, we also want to send JSON.
			if (_requestMethod != RequestMethod.GET) {
				// Covers POST, PUT and DELETE.
				_headers.put("Content-Type", "application/json");
			}
			return this;
		}

		/**
		 * @return (Builder) Return self as a builder for chaining
		 * 
		 * @return Sets {@code Accept-Charset} to {@code utf-8} and removes any possible {@code Accept} and/or {@code Content-Type} key:value pair.
		 */
		public Builder<T> addUnspecifiedContentHeaders() {
			// Don't specify any Accept or Content-Type.
			_headers.remove("Accept");
			_headers.remove("Content-Type");

			// We'll still set the Accept-Charset.
			_headers.put("Accept-Charset", "utf-8");
			return this;
		}

		/**
		 * @return (Builder) Return self as a builder for chaining
		 * 
		 * @param uriParts
		 *            (String...) Parts to append to the URI.
		 * 
		 * @return Appends {@code uriParts} to the URI.
		 */
		public Builder<T> appendToUri(String... uriParts) {
			// Parts are joined with no separator or encoding, so they must carry their own
			// slashes. For example "api" then "/items", "/7" gives "api/items/7". A null part
			// appends the text "null".
			if (_uri == null) {
				_uri = EMPTY_STRING;
			}
			for (String part : uriParts) {
				_uri += part;
			}
			return this;
		}

		/**
		 * @return (Builder) Return self as a builder for chaining
		 * 
		 * @return Returns a {@link RequestBase}.
		 */
		public T build() {
			// The subclass request built here reaches the RequestBase constructor, which throws
			// IllegalStateException if no URI was set.
			return makeRequest();
		}

		/**
		 * @return (Builder) Return self as a builder for chaining
		 * 
		 * @param cacheLifespanMs
		 *            (int) Integer value for the cache lifespan.
		 * 
		 * @return Sets the cache lifespan (in milliseconds) of this {@link RequestBase}.
		 */
		public Builder<T> setCacheLifespanMs(int cacheLifespanMs) {
			_cacheLifespanMs = cacheLifespanMs;
			return this;
		}

		/**
		 * @return (Builder) Return self as a builder for chaining
		 * 
		 * @param ignoreCache
		 *            (boolean) Will skip the response cache if <code>true</code>.
		 */
		public Builder<T> setIgnoreCache(boolean ignoreCache) {
			_ignoreCache = ignoreCache;
			return this;
		}

		/**
		 * @return (Builder) Return self as a builder for chaining
		 * 
		 * @param requestBody
		 *            (case sensitive String)
		 * 
		 * @return Depending on the {@link RequestMethod} for this specific {@link RequestBase}, it will add the String {@code requestBody} to the Payload. Be aware, this {@code requestBody} is case
		 *         sensitive.
		 */
		public Builder<T> setRequestBody(String requestBody) {
			_requestBody = requestBody;
			return this;
		}

		/**
		 * @return (Builder) Return self as a builder for chaining
		 * 
		 * @param timeoutMs
		 *            (int) Integer value for the timeout interval.
		 * 
		 * @return Sets the timeout interval (in milliseconds) of this {@link RequestBase}.
		 */
		public Builder<T> setTimeoutMs(int timeoutMs) {
			_timeoutMs = timeoutMs;
			return this;
		}

		/**
		 * @return (Builder) Return self as a builder for chaining
		 * 
		 * @param uri
		 *            (String) Fully constructed URI.
		 * 
		 * @return Overrides any existing complete URI with the new {@code uri}.
		 */
		public Builder<T> setUri(String uri) {
			_uri = uri;
			return this;
		}

		/**
		 * @return (Builder) Return self as a builder for chaining
		 * 
		 * @param uriPrefixResourceId
		 *            (int) Integer value with which uniquely identifies the UriPrefix associated with this specific {@link RequestBase}.
		 * 
		 * @param uriFormatStrResourceId
		 *            (int) Integer value which uniquely identifies the formatting string associated with this specific {@link RequestBase}.
		 * 
		 * @param uriFormatArgs
		 *            (String...) Used to make argument(s) for the specific {@link RequestBase}.
		 * 
		 * @return Makes the full URI with the {@code uriPrefixResourceId} and the {@code uriFormatArgs} according to the {@code uriFormatStrResourceId} syntax.
		 */
		public Builder<T> setUriParts(Context context, int uriPrefixResourceId, int uriFormatStrResourceId, String... uriFormatArgs) {
			try {
				// The cast spreads the args as separate format arguments rather than passing one
				// array argument. For example prefix "api/" and format "items/%s" with "7" give
				// "api/items/7". A missing resource or mismatched format comes out as
				// IllegalArgumentException, with the cause only in the message text.
				_uri = context.getString(uriPrefixResourceId) + String.format(context.getString(uriFormatStrResourceId), (Object[]) uriFormatArgs);
			} catch (Exception argException) {
				// Bad args...
				throw new IllegalArgumentException(TAG + ".Builder.setUriParts got bad args: " + argException);
			}
			return this;
		}

		/**
		 * @return (Builder) Return self as a builder for chaining
		 * 
		 * @param uriPrefix
		 *            (String) String value required to prefix this specific {@link RequestBase}.
		 * 
		 * @param uriFormatStr
		 *            (String) String value required for conjugation for the specific {@link RequestBase}.
		 * 
		 * @param uriFormatArgs
		 *            (String...) Used to make argument(s) for the specific {@link RequestBase}.
		 * 
		 * @return Makes the full URI with the {@code uriPrefix} and the {@code uriFormatArgs} according to the {@code uriFormatStr} syntax.
		 */
		public Builder<T> setUriParts(Context context, String uriPrefix, String uriFormatStr, String... uriFormatArgs) {
			try {
				_uri = uriPrefix + String.format(uriFormatStr, (Object[]) uriFormatArgs);
			} catch (Exception argException) {
				throw new IllegalArgumentException(TAG + ".Builder.setUriParts got bad args: " + argException);
			}
			return this;
		}

		/**
		 * @return (Builder) Return self as a builder for chaining
		 * 
		 * @param uriPrefix
		 *            (String) String value required to prefix this specific {@link RequestBase}.
		 * 
		 * @param uriFormatStrResourceId
		 *            (int) Integer value which uniquely identifies the formatting string associated with this specific {@link RequestBase}.
		 * 
		 * @param uriFormatArgs
		 *            (String...) Used to make argument(s) for the specific {@link RequestBase}.
		 * 
		 * @return Makes the full URI with the {@code uriPrefix} and the {@code uriFormatArgs} according to the {@code uriFormatStrResourceId} syntax.
		 */
		public Builder<T> setUriParts(Context context, String uriPrefix, int uriFormatStrResourceId, String... uriFormatArgs) {
			try {
				_uri = uriPrefix + String.format(context.getString(uriFormatStrResourceId), (Object[]) uriFormatArgs);
			} catch (Exception argException) {
				throw new IllegalArgumentException(TAG + ".Builder.setUriParts got bad args: " + argException);
			}
			return this;
		}

		/**
		 * @return (Builder) Return self as a builder for chaining
		 * 
		 * @param uriStringResourceId
		 *            (int) Integer value which uniquely identifies a {@link String} resource that can stand alone and does not require any other String(s) in order to construct a valid {@link RequestBase}.
		 * 
		 * @return Sets the URI to the String associated with {@code uriStringResourceId}.
		 */
		public Builder<T> setUri(Context context, int uriStringResourceId) {
			try {
				_uri = context.getString(uriStringResourceId);
			} catch (Exception argException) {
				// Bad args...
				throw new IllegalArgumentException(TAG + ".Builder.setUri got bad args: " + argException);
			}
			return this;
		}

		protected abstract T makeRequest();
	}

	/**
	 * Returns {@link Context}.
	 * 
	 * @return (Context) referenced by this class.
	 */
	public static Context getAppContext() {
		// Returns null if init() has not been called or the context has been collected.
		synchronized (_appCtxRefLock) {
			return _appCtxRef.get();
		}
	}

	/**<pre>
		 *
		 * Returns a value of the specified header name.
		 * 
		 * @param name
		 *            (String) Name of the header.
		 * @param keys
		 *            (ArrayList of String objects) Containing keys.
		 * @param vals
		 *            (ArrayList of String objects) Containing matching values.
		 * 
		 * @return (String) Matching value for associated key
		 * </pre>
		 */
	public static String getHeaderValue(String name, ArrayList<String> keys, ArrayList<String> vals) {
		// Matching is case-insensitive and returns the first hit. It returns null when either list
		// is null, the sizes differ or no key matches. Keys must be non-null.
		if (keys != null && vals != null && keys.size() == vals.size()) {
			for (int i = 0; i < keys.size(); ++i) {
				if (keys.get(i).equalsIgnoreCase(name)) {
					return vals.get(i);
				}
			}
		}
		return null;
	}

	/**<pre>
	 *
	 * Sets the {@link Context} for the RequestBase object.
	 * </pre>
	 * 
	 * @param appContext
	 *            (Context) object to be referenced.
	 */
	public static void init(Context appContext) {
		setAppContext(appContext);
	}

	/**<pre>
	 *
	 * Creates a headers HashMap object.
	 * 
	 * @param keys
	 *            (ArrayList of String objects) Containing keys.
	 * @param vals
	 *            (ArrayList of String objects) Containing matching values.
	 * 
	 * @return (HashMap) with key-value pairs of type String.
	 * </pre>
	 * 
	 * @throws IllegalStateException
	 */
	private static HashMap<String, String> makeHeaders(ArrayList<String> keys, ArrayList<String> vals) {
		HashMap<String, String> headers = new HashMap<>();
		// Unlike getHeaderValue, a null list or a size mismatch throws instead of giving an empty
		// map.
		if (keys != null && vals != null && keys.size() == vals.size()) {
			for (int i = 0; i < keys.size(); ++i) {
				// Keys are case-sensitive here, and a later duplicate key overwrites the earlier
				// value.
				headers.put(keys.get(i), vals.get(i));
			}
		} else {
			throw new IllegalStateException(TAG + ".makeHeaders failed - got invalid params.");
		}
		return headers;
	}

	private static void setAppContext(Context ctx) {
		synchronized (_appCtxRefLock) {
			if (ctx != null) {
				// Only the application context is kept, weakly, so the passed-in context is not
				// retained. A null argument or a null application context leaves the previous
				// reference in place.
				Context appCtx = ctx.getApplicationContext();
				if (appCtx != null) {
					_appCtxRef = new WeakReference<>(appCtx);
				}
			}
		}
	}

	/**
	 * String method that trims and returns string values.
	 * @param str
	 * @return (String value trimmed) or {@code null} if the String is {@code null} or empty after trimming.
	 */
	public static String trimStrOrNull(String str) {
		if (str == null) {
			return null;
		}
		// For example "  ab " gives "ab", and whitespace only gives null.
		str = str.trim();
		return str.isEmpty() ? null : str;
	}

	/**
	 * Trim and URL encode.
	 * @param input the input
	 * @return the encoded string, or {@code null} if it is empty
	 */
	public static String encodeAndTrimStrOrNull(String input) {
		if (input == null) {
			return null;
		}

		// Trim, then encode.
		String encodedString = input;
		try {
			// It trims before encoding, so "  a b " gives "a+b" and whitespace only gives "" and
			// then null. If the encoder throws, the raw untrimmed input is what gets returned.
			encodedString = URLEncoder.encode(input.trim(), "UTF-8");
		} catch (UnsupportedEncodingException argException) {
			LogUtil.Log.e(TAG, "encodeAndTrimStr failed: " + argException);
		}

		if (!encodedString.isEmpty()) {
			return encodedString;
		}
		return null;
	}

	private static final String EMPTY_STRING = "";
	private static final Object _appCtxRefLock = new Object();
	private static WeakReference<Context> _appCtxRef = new WeakReference<>(null);


	/**
	 * Creates a RequestBase object.
	 * 
	 * @param builder
	 *            (Builder) holding the tag, request method, uri, headers, body, timeout, cache lifespan and ignore cache flag.
	 */
	protected RequestBase(Builder<? extends RequestBase> builder) {
		this(builder._tag, builder._requestMethod, builder._uri, builder._headers, builder._requestBody, builder._timeoutMs, builder._cacheLifespanMs, builder._ignoreCache);
	}

	protected RequestBase(
			String tag,
			RequestMethod requestMethod,
			String uri,
			ArrayList<String> headerKeys,
			ArrayList<String> headerVals,
			String requestBody,
			int timeoutMs,
			int cacheLifespanMs, boolean ignoreCache) {
		this(tag, requestMethod, uri, makeHeaders(headerKeys, headerVals), requestBody, timeoutMs, cacheLifespanMs, ignoreCache);
	}

	protected RequestBase(String tag,
                             RequestMethod requestMethod,
                             String uri,
                             HashMap<String, String> headers,
                             String requestBody,
                             int timeoutMs,
                             int cacheLifespanMs,
                             boolean ignoreCache) {
		this._tag = tag == null ? EMPTY_STRING : tag;
		this._requestMethod = requestMethod == null ? RequestMethod.GET : requestMethod;
		this._uri = uri;
		// The map is copied, so later changes to the builder's headers do not reach this request.
		this._headers = new HashMap<>(headers);
		this._requestBody = requestBody == null ? EMPTY_STRING : requestBody;
		// Negative timeout and lifespan values are clamped to 0.
		this._timeoutMs = timeoutMs < 0 ? 0 : timeoutMs;

		this._cacheLifespanMs = cacheLifespanMs < 0 ? 0 : cacheLifespanMs;
		this._ignoreCache = ignoreCache;

		// This runs last so that a request with a null or empty URI is never handed out.
		validateUri();
	}

	/**
	 * Checks if the RequestBase is in the Cache.
	 * 
	 * @return (Response)
	 */
	public final Response checkCache() {
		// Only GET requests without ignoreCache consult the cache. Every other request returns
		// null here.
		if (!ignoreCache() && getRequestMethod() == RequestMethod.GET) {
			return ResponseCache.get(this);
		}
		return null;
	}

	protected void doAfterInflateFail(InflateResult inflateResult) {
		// Overrides must call super, or inflate() throws IllegalStateException on the handler
		// thread.
		waitingOnSuperCall = false;
	}

	protected void doAfterInflateSuccess(InflateResult inflateResult) {
		waitingOnSuperCall = false;
	}

	@Override
    public boolean equals(Object other) {
		if (other instanceof RequestBase) {
			RequestBase r = (RequestBase) other;
			// The tag, timeout and cache settings are left out to match hashCode(). getUri() is
			// non-null because the constructor validates it.
			return	getRequestMethod().equals(r.getRequestMethod()) &&
					getUri().equals(r.getUri()) &&
					getHeaders().equals(r.getHeaders()) &&
					getRequestBody().equals(r.getRequestBody());
		}
		return false;
	}

	public final boolean equalsByTag(RequestBase other) {
		// The other request must be non-null.
		return getTag().equals(other.getTag());
	}

	/**
	 * @return The listener type for this {@code RequestBase}.
	 */
	public abstract Class<? extends RequestListener<? extends RequestBase, ?>> getListenerType();

	/**
	 * Returns the cache live span.
	 * 
	 * @return (Integer) cache life span in milliseconds.
	 */
	public final int getCacheLifespanMs() {
		return _cacheLifespanMs;
	}

	/**
	 * Returns a new ArrayList of header keys from the RequestBase.
	 * 
	 * @return (ArrayList) copy of the header keys.
	 */
	public final ArrayList<String> getHeaderKeys() {
		// getHeaderKeys and getHeaderVals iterate the same map, so their positions correspond as
		// long as the headers are not modified between the two calls.
		return new ArrayList<>(_headers.keySet());
	}

	/**
	 * Returns a new ArrayList of header values from the RequestBase.
	 * 
	 * @return (ArrayList) copy of the header values.
	 */
	public final ArrayList<String> getHeaderVals() {
		return new ArrayList<>(_headers.values());
	}

	/**
	 * Returns a new HashMap of headers from the RequestBase.
	 * 
	 * @return (HashMap) copy of the header.
	 */
	public final HashMap<String, String> getHeaders() {
		return new HashMap<>(_headers);
	}

	/**
	 * Where type-specific inflation (i.e. parsing) will occur.
	 * 
	 * @param response
	 *            (Response) The response object for this RequestBase
	 * @param deepInflate
	 *            Set to <code>false</code> to quickly inflate the most basic object. Set to <code>true</code> for a deep inflate.
	 * @return null if inflation was not successful.
	 */
	protected InflateResult getInflateResult(Response response, boolean deepInflate) {
		// Subclasses override this. The default result counts as a success in inflate(), while
		// returning null or throwing counts as INFLATE_FAILED.
		return InflateResult.INFLATE_UNSUPPORTED;
	}

	/**
	 * Returns the RequestBase body
	 * 
	 * @return (String)
	 */
	public final String getRequestBody() {
		return _requestBody;
	}

	/**
	 * Returns the {@link RequestBase} method.
	 * 
	 * @return (RequestMethod)
	 */
	public final RequestMethod getRequestMethod() {
		return _requestMethod;
	}

	/**
	 * Returns the tag associated with the {@link RequestBase}.
	 * 
	 * @return (String) tag associated with {@link RequestBase}.
	 */
	public final String getTag() {
		return _tag;
	}

	/**
	 * Returns the time-out interval.
	 * 
	 * @return (Integer) timeout interval in milliseconds.
	 */
	public final int getTimeoutMs() {
		return _timeoutMs;
	}

	/**
	 * Returns the URI that the {@link RequestBase} is requesting .
	 * 
	 * @return (String) The URI for the {@link RequestBase}.
	 */
	public final String getUri() {
		return _uri;
	}

	@Override
    public int hashCode() {
		// The cached value depends on _headers not changing after the first call.
		if (_hashCode != null) {
			return _hashCode;
		}
		int result = 17;
		RequestMethod rM = getRequestMethod();
		String uri = getUri();
		HashMap<String, String> headers = getHeaders();

		String body = getRequestBody();

		result = 31 * result + (rM == null ? 0 : rM.hashCode());
		result = 31 * result + (uri == null ? 0 : uri.hashCode());
		result = 31 * result + (headers == null ? 0 : headers.hashCode());
		result = 31 * result + (body == null ? 0 : body.hashCode());
		_hashCode = result;
		return _hashCode;
	}

	/**
	 * @return This {@link RequestBase} should skip caching request.
	 */
	public final boolean ignoreCache() {
		return _ignoreCache;
	}

	/**
	 * Inflates the {@link RequestBase} object from the Response object
	 * 
	 * @param response
	 *            (Response) The Response object to inflate the {@link RequestBase} from.
	 * @param deepInflate
	 *            Set to <code>false</code> to quickly inflate the most basic object. Set to <code>true</code> for a deep inflate.
	 * @param handler
	 *            (Handler) to call for inflate listener control.
	 * 
	 * @return InflateResult
	 * 
	 * @see {@code #getInflateResult(Response, boolean)}
	 */
	public final InflateResult inflate(Response response, boolean deepInflate, Handler handler) {
		final InflateResult inflateResult;
		{
			InflateResult tempInflateResult;
			try {
				// Both an exception and a null result collapse to INFLATE_FAILED, so inflateResult
				// is never null.
				tempInflateResult = getInflateResult(response, deepInflate);
			} catch (Exception inflateException) {
				// Inflation failed. return InflateResult.INFLATE_FAILED
				LogUtil.Log.e(TAG, "inflate failed: " + inflateException);
				tempInflateResult = null;
			}

			if (tempInflateResult == null) {
				tempInflateResult = InflateResult.INFLATE_FAILED;
			}
			inflateResult = tempInflateResult;
		}

		final Runnable notifyInflateResult = new Runnable() {
			@Override
			public void run() {
				// Compared by identity, so only the shared INFLATE_FAILED instance takes the
				// failure branch.
				if (inflateResult != InflateResult.INFLATE_FAILED) {
					// The base hook clears this flag. If it is still set after the hook returns,
					// the override never called through to super.
					waitingOnSuperCall = true;
					doAfterInflateSuccess(inflateResult);
					if (waitingOnSuperCall) {
						throw new IllegalStateException(getClass().getSimpleName() + ".doAfterInflateSuccess MUST call through to super method!");
					}
				} else {
					waitingOnSuperCall = true;
					doAfterInflateFail(inflateResult);
					if (waitingOnSuperCall) {
						throw new IllegalStateException(getClass().getSimpleName() + ".doAfterInflateFail MUST call through to super method!");
					}
				}
			}
		};

		// The hooks run later on the handler thread, or on the main thread when handler is null,
		// so the caller gets the result before doAfterInflate runs.
		if (handler != null) {
			handler.post(notifyInflateResult);
		} else {
			new Handler(Looper.getMainLooper()).post(notifyInflateResult);
		}
		return inflateResult;
	}

	/**
	 * Executes the request, using a cached response if available.
	 * 
	 * @param useCache
	 *            (boolean) passed on to the {@link RestClient} when the request is executed.
	 * 
	 * @param handler
	 *            (Handler) used to dispatch a cached response; the UI thread is used if {@code null}.
	 * 
	 * @return (RequestBase) Returns an instance of this {@link RequestBase}.
	 */
	public final RequestBase execute(boolean useCache, Handler handler) {
		return execute(useCache, handler, true);
	}

	public final RequestBase execute(boolean useCache, final Handler handler, boolean cache) {
		// When cache is false the cache is not read at all, while useCache is still passed on to
		// RestClient.
		final Response response = cache ? checkCache() : null;

		// Execute the RequestBase.
		if (response != null) {
            // If no handler given, use the UI.
			final Handler runHandler = handler == null ? new Handler(Looper.getMainLooper()) : handler;

			// Even a cache hit is delivered asynchronously through the handler, never inside
			// execute().
			runHandler.post(new Runnable() {
				@Override
				public void run() {
					EventUtil.dispatch(new RestClient.ResponseEvent(RequestBase.this, response, true, RestClient.executor()));
				}
			});
		} else {
			// Use RestClient.
			new RestClient().executeRequest(this, useCache);
		}
		return this;
	}

	/**
	 * Returns a human-friendly string representation of this {@link RequestBase}.
	 */
	@Override
    public String toString() {
		return "{\"RequestMethod\":\"" + getRequestMethod() + "\",\"Uri\":\"" + getUri() + "\",\"Headers\":\"" + getHeaders() + "\",\"RequestBody\":\"" + getRequestBody() + "\"}";
	}

	/**
	 * Vaidate the validity of the Uri.
	 * 
	 * @throws IllegalStateException
	 *             if the Uri was not valid.
	 */
	private void validateUri() {
		// Rejects both null and "" so that equals, hashCode and getUri can rely on a non-empty
		// URI.
		if (_uri == null || _uri.length() == 0) {
			throw new IllegalStateException(TAG + ".validateUri failed for uri \'" + _uri + "\'");
		}
	}
}
