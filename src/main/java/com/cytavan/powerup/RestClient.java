package com.cytavan.powerup;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.cytavan.powerup.analytics.AnalyticsEventHttpError;
import com.cytavan.powerup.analytics.AnalyticsEventOfflineError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import com.cytavan.utilities.utils.LogUtil.Log;

/**
 * This class generically manages all HTTP activity using the thread pool manager.
 * Responses are sent to a callback defined by the ResponseReceiver interface.
 * If a RestClient state is invalidated, it must be reset by calling init, i.e. it is not reentrant.
 * Re-execution is supported, so you won't need to create a new RestClient to do the same operation multiple times.
 */

public class RestClient
{
	//
	//  Types
	//

	public static interface ResponseReceiver
	{
		public void onReceiveHttpResponse(
				int statusCode,
				String statusMessage,
				String tag,
				ArrayList<String> headerKeys,
				ArrayList<String> headerVals,
				String stringValue,
				int lifespan,
				boolean isFromCache);
	}

	public static enum RequestMethod
	{
		GET,
		POST,
		DELETE;

		@Override
		public String toString()
		{
			String result;
			// Any constant not listed maps to "GET".
			switch (this) {
			case POST:
				result = "POST";
				break;
			case DELETE:
				result = "DELETE";
				break;
			default:
				result = "GET";
				break;
			};
			return result;
		};
	}

	//
	//  Statics
	//

	private static final int REQUEST_FAILSTATE_NONE = 0;
	/**
	 * Fail states are set only by the status runnables on the main thread and cleared by init.
	 */
	private static final int REQUEST_FAILSTATE_FAIL = 1;
	private static final int REQUEST_FAILSTATE_TIMEOUT = 2;
	private static final int REQUEST_FAILSTATE_NOCONNECTION = 3;

	private static final String TAG = "RestClient";

	//
	//  State
	//

	private final AtomicBoolean _executing = new AtomicBoolean(false);
	private final AtomicInteger _failState = new AtomicInteger(REQUEST_FAILSTATE_NONE);
	private ResponseReceiver _responseReceiver = null;
	private String _tag = null;

	private final Object _requestHeadersLock = new Object();
	private final ArrayList<String> _requestHeaderKeys = new ArrayList<String>();
	private final ArrayList<String> _requestHeaderValues = new ArrayList<String>();
	private RequestMethod _requestMethod = RequestMethod.GET;
	private String _requestURL = null;
	private String _requestBody = null;

	/**
	 * Response headers are written on the worker thread and read on the main thread, so every
	 * access holds this lock.
	 */
	private final Object _responseHeadersLock = new Object();
	private final ArrayList<String> _responseHeaderKeys = new ArrayList<String>();
	private final ArrayList<String> _responseHeaderValues = new ArrayList<String>();
	private int _responseCode = 0;
	private String _responseMessage = null;
	private String _responseBody = null;

	private final AtomicBoolean _ignoreCache = new AtomicBoolean(false);
	private int _timeoutMs = 0;
	private int _lifespanMs = 0;

	//
	// Runnables
	//

	private final Handler _handler = new Handler(Looper.getMainLooper());

	// Executes the actual connection in a separate thread.
	// When done, posts one of the other runnables below, called "status" runnables
	// because they set the _failState field.
	private final Runnable _networkJobRunnable = new Runnable() {
		@Override
		public void run() {
			// The worker runs at background priority, and every exit path restores the previous
			// priority when one was returned.
			Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			logRequestHeaders();
			HttpURLConnection connection = null;
			try {
				connection = createConnection();
			}
			catch (Exception e)
			{
				// We failed to connect
				Log.e(TAG, "createConnection error: " + e);
				e.printStackTrace();
				// Status runnables and the receiver run on the main thread, so failures are posted
				// rather than run here.
				_handler.post(_requestNoConnectionRunnable);
				if (oPriority != null) {
					App.setThreadPriority(oPriority);
				}
				return;
			}
			InputStream is = null;
			try {
				try {
					is = connection.getInputStream();
					populateResponseMessageAndCodeFromConnection(connection);
					if (_responseCode / 100 == 2) {
						populateResponseHeadersFromConnection(connection);
						_responseBody = convertStreamToStringAndCloseStream(is);
					} else {
						// The response headers and body for a non 2xx response can be found in the error stream.
						is = connection.getErrorStream();
						// getErrorStream may return null, which reads as an empty body. This
						// branch also takes code 0 when the status could not be read.
						populateResponseHeadersFromConnection(connection);
						_responseBody = convertStreamToStringAndCloseStream(is);
					}
				}
				catch (SocketTimeoutException e) {
					// We timed out
					_handler.post(_requestTimedOutRunnable);
					if (oPriority != null) {
						App.setThreadPriority(oPriority);
					}
					return;
				}
				catch (Exception e) {
					// HttpURLConnection throws from getInputStream for 4xx and 5xx status. Those
					// responses are read here from the error stream, and a failure while doing so,
					// or one other than a timeout while reading a 2xx body, is reported as no
					// connection.
					try {
						if (_responseCode / 100 == 2) throw e;
						is = connection.getErrorStream();
						populateResponseMessageAndCodeFromConnection(connection);
						populateResponseHeadersFromConnection(connection);
						_responseBody = convertStreamToStringAndCloseStream(is);
					}
					catch (Exception e2) {
						// We failed to connect
						_handler.post(_requestNoConnectionRunnable);
						if (oPriority != null) {
							App.setThreadPriority(oPriority);
						}
						return;
					}
				}
			}
			finally {
				if (connection != null)
					connection.disconnect();
			}
			// We only reach this point once a response (or error response) has been read.
			_handler.post(_requestCompleteRunnable);
			if (oPriority != null) {
				App.setThreadPriority(oPriority);
			}
		}
	};

	private final Runnable _requestTimedOutRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on the main thread, posted either by the worker or by the 15 second delay in
			// _execute.
			_failState.set(REQUEST_FAILSTATE_TIMEOUT);
			_requestCompleteRunnable.run();
		}
	};

	private final Runnable _requestNoConnectionRunnable = new Runnable() {
		@Override
		public void run() {
			_failState.set(REQUEST_FAILSTATE_NOCONNECTION);
			_requestCompleteRunnable.run();
		}
	};

	private final Runnable _requestFailedRunnable = new Runnable() {
		@Override
		public void run() {
			_failState.set(REQUEST_FAILSTATE_FAIL);
			_requestCompleteRunnable.run();
		}
	};

	private final Runnable _requestCompleteRunnable = new Runnable() {
		@Override
		public void run() {
			// No receiver is set in the case of a RestClient being cleared or reset.
			// In that case, we will exit early.
			// This is the safest case, because we can insure there is
			// no callback to the receiver
			if (_responseReceiver != null) {
				// The 15 second timeout is not needed once a request completes.
				_handler.removeCallbacks(_requestTimedOutRunnable);
				// Response code and message can be null, or have a valid zero value, in the event of a failed connection.
				// This is the worst-case state.
				if (_responseMessage == null)
					_responseMessage = "";
				// A timeout usually leaves the code at 0, so it is logged as an offline error, not
				// an HTTP error.
				if (_responseCode == 0 || _failState.get() == REQUEST_FAILSTATE_NOCONNECTION) {
					//  No active internet connection or connection timeout
					new AnalyticsEventOfflineError(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(), _requestURL).send();
				} else {
					//  Any other HTTP response that is not 2xx
					if (_responseCode / 100 != 2) {
						new AnalyticsEventHttpError(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(), (_responseCode + " " + _responseMessage).trim(), _requestURL).send();
					}
				}
				if (currentStateIsCacheable())
				{
					RestResource restResource;
					synchronized (_responseHeadersLock) {
						// Header lists are copied because init(true) below clears the originals.
						restResource = new RestResource(
								_requestURL,
								0,
								_responseBody,
								_lifespanMs,
								_responseCode,
								_responseMessage,
								new ArrayList<String>(_responseHeaderKeys),
								new ArrayList<String>(_responseHeaderValues));
					}
					synchronized (_requestHeadersLock) {
						// The cache key combines the URL with the request headers, copied under
						// the lock for the same reason.
						ResourceCache.setRestResource(ResourceService.makeRestResourceCacheKey(_requestURL, new ArrayList<String>(_requestHeaderKeys), new ArrayList<String>(_requestHeaderValues)), restResource);
					}
				}
				synchronized (_responseHeadersLock) {
					// Timeout is checked first, so it wins even when a code was read. Failure
					// replies carry no headers, an empty body and a lifespan of -1.
					if (_failState.get() == REQUEST_FAILSTATE_TIMEOUT) {
						_responseReceiver.onReceiveHttpResponse(504, "Gateway Timeout", _tag, new ArrayList<String>(), new ArrayList<String>(), "", -1, false);
					} else if (_failState.get() == REQUEST_FAILSTATE_NOCONNECTION || (_responseCode == 0 && _failState.get() != REQUEST_FAILSTATE_FAIL)) {
						// No internet connection (499 is not part of the HTTP standard).
						_responseReceiver.onReceiveHttpResponse(499, "Connection Failed", _tag, new ArrayList<String>(), new ArrayList<String>(), "", -1, false);
					} else if (_failState.get() == REQUEST_FAILSTATE_FAIL) {
						// The request failed; pass on the received code and message if both are valid,
						// otherwise fall back to a default 400.
						int statusCode;
						String statusMessage;
						if (_responseCode != 0 && _responseMessage != null && _responseMessage.length() != 0) {
							statusCode = _responseCode;
							statusMessage = _responseMessage;
						} else {
							statusCode = 400;
							statusMessage = "Bad Request";
						}
						_responseReceiver.onReceiveHttpResponse(
								statusCode,
								statusMessage,
								_tag,
								new ArrayList<String>(),
								new ArrayList<String>(),
								"",
								-1,
								false);
					} else {
						// The receiver gets a lifespan of -1 here too, even when the response was
						// just cached.
						_responseReceiver.onReceiveHttpResponse(_responseCode, _responseMessage, _tag, new ArrayList<String>(_responseHeaderKeys), new ArrayList<String>(_responseHeaderValues), _responseBody, -1, false);
					}
				}
				// The receiver is cleared and the state reset before the flag is released, so the
				// next request starts from a clean state.
				_responseReceiver = null;
				// Force the reset even though we are still flagged as executing.
				init(true);
				// Released last. An execute() from another thread that won the flag earlier would
				// have its receiver and URL wiped by the reset above.
				_executing.compareAndSet(true, false);
			}
		}
	};

	//
	//  Methods
	//

	public void init() { init(false); }

	// Resets all members to default values (0, null, false, etc.)
	// Runs on the main thread; calls from other threads are posted there.
	private void init(final boolean forceInit)	{
		// All resets happen on the main thread, where completion also runs, so a reset never
		// interleaves with a delivery.
		if (!currentThreadIsMainThread()) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					init(forceInit);
				}
			});
		} else {
			// A plain init() is ignored while a request runs, and only completion forces it.
			if (!forceInit && _executing.get()) {
				Log.e(TAG, "initOrReset failed: cannot reset while executing.");
				return;
			}
			_failState.set(REQUEST_FAILSTATE_NONE);
			_responseReceiver = null;
			_tag = null;

			synchronized (_requestHeadersLock) {
				_requestHeaderKeys.clear();
				_requestHeaderValues.clear();
			}
			_requestMethod = RequestMethod.GET;
			_requestURL = null;
			_requestBody = null;

			synchronized (_responseHeadersLock) {
				_responseHeaderKeys.clear();
				_responseHeaderValues.clear();
			}
			_responseCode = 0;
			_responseMessage = null;
			_responseBody = null;
			_ignoreCache.set(false);
			_lifespanMs = 0;
			_timeoutMs = 0;
		}
	}

	// This will fail if a call is already executing and will return false in that case.
	// Returns false if the receiver is null; an empty/invalid URL is reported through the receiver.
	public boolean execute(
			final ResponseReceiver responseReceiver,
			final String tag,
			final RequestMethod requestMethod,
			final String url,
			final ArrayList<String> requestHeaderKeys,
			final ArrayList<String> requestHeaderVals,
			final String requestBody,
			final int timeoutMs,
			final int lifespanMs,
			final boolean ignoreCache) {
		// Executing is tested and set in one step.
		// If we are not able to make this change, then the RestClient is already executing, so return false.
		if (!_executing.compareAndSet(false, true)) {
			return false;
		} else if (!trySetReceiver(responseReceiver)) { 
			// In this case, a receiver was not set, so we'll inform the caller here.
			Log.e(TAG, "execute failed: null receiver.");
			// With no receiver, no completion would ever reset the flag, so it is released here.
			_executing.set(false);
			return false;
		} else if (!trySetURL(url)) {
			// If we can't set the url for some reason, we'll inform using the receiver.
			Log.e(TAG, "execute failed: bad or null URL.");
			// The flag stays set, and the failure runnable's completion clears it after calling
			// the receiver.
			_handler.post(_requestFailedRunnable);
			return true;
		} else {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					// Receiver and URL are set on the caller's thread above, and the remaining
					// options are applied on the main thread inside _execute.
					_execute(
							tag,
							requestMethod,
							requestHeaderKeys,
							requestHeaderVals,
							requestBody,
							timeoutMs,
							lifespanMs,
							ignoreCache);
				}
			});
			return true;
		}
	}

	private void _execute(
			String tag,
			RequestMethod requestMethod,
			ArrayList<String> requestHeaderKeys,
			ArrayList<String> requestHeaderVals,
			String requestBody,
			int timeoutMs,
			int lifespanMs,
			boolean ignoreCache) {
		// Both are guaranteed by execute(), which sets them before posting this.
		if (!_executing.get())
			throw new RuntimeException("RestClient._execute got invalid state: _executing is false!");
		if (_responseReceiver == null)
			throw new RuntimeException("RestClient._execute got invalid state: _responseReceiver is null!");
		if (_requestURL == null) {
			Log.e(TAG, "_execute failed: tried to execute with null URL.");
			_handler.post(_requestFailedRunnable);
		} else {
			// Null or mismatched header lists are not rejected, and the request then goes out with
			// no headers.
			if (!trySetRequestHeaders(requestHeaderKeys, requestHeaderVals)) {
				Log.i(TAG, "WARNING: invalid or empty headers may have been passed to execute.");
			}
			_tag = tag;
			sanitizeAndSetRequestMethod(requestMethod);
			sanitizeAndSetRequestBody(requestBody);
			// Non-positive timeouts fall back to 3750 ms. The 15 second deadline below applies
			// regardless of this value.
			sanitizeAndSetTimeoutMs(timeoutMs);
			sanitizeAndSetLifespanMs(lifespanMs);
			_ignoreCache.set(ignoreCache);

			// Submitting the job may be rejected by the thread pool executor; report that as a failure.
			try {
				// The same runnable instance serves every run, and _executing keeps at most one in
				// flight per client.
				App.THREAD_POOL_EXECUTOR.execute(_networkJobRunnable);

				// Report a timeout if the request has not completed within 15 seconds.
				_handler.postDelayed(_requestTimedOutRunnable, 15000);
			}
			catch (Exception e) {
				_handler.post(_requestFailedRunnable);
			}
		}
	}

	private boolean trySetReceiver(ResponseReceiver r) {
		boolean result;
		if (r == null) {
			_responseReceiver = null;
			result = false;
		} else {
			_responseReceiver = r;
			result = true;
		}
		return result;
	}

	private boolean trySetURL(String url) {
		boolean result;
		// The URL is stored trimmed, and null or whitespace-only input is rejected.
		if (url == null || (url = url.trim()).length() == 0) { 
			_requestURL = null;
			result = false;
		} else {
			_requestURL = url;
			result = true;
		}
		return result;
	}

	private boolean trySetRequestHeaders(List<String> headerKeys, List<String> headerVals) {
		boolean result;
		// Keys and values pair by index, so lists of different sizes are dropped whole rather than
		// partly applied.
		if (headerKeys == null || headerVals == null || headerKeys.size() != headerVals.size()) {
			synchronized (_requestHeadersLock) {
				_requestHeaderKeys.clear();
				_requestHeaderValues.clear();
				result = false;
			}
		} else {
			synchronized (_requestHeadersLock) {
				_requestHeaderKeys.clear();
				_requestHeaderKeys.addAll(headerKeys);
				_requestHeaderValues.clear();
				_requestHeaderValues.addAll(headerVals);
			}
			result = true;
		}
		return result;
	}

	/**
	 * Negative lifespans become 0, which also makes the response uncacheable.
	 */
	private void sanitizeAndSetLifespanMs(int lifespanMs) { _lifespanMs = lifespanMs < 0 ? 0 : lifespanMs; }

	private void sanitizeAndSetRequestMethod(RequestMethod method) { _requestMethod = method == null ? RequestMethod.GET : method; }

	/**
	 * Math.round(3750f) is 3750, used for both the connect and the read timeout.
	 */
	private void sanitizeAndSetTimeoutMs(int timeoutMs) { _timeoutMs = timeoutMs <= 0 ? (int)Math.round(3750f) : timeoutMs; }

	private void sanitizeAndSetRequestBody(String requestBody) { _requestBody = requestBody == null ? "" : requestBody; }

	private void logRequestHeaders() {
	}

	private boolean currentStateIsCacheable() {
		// Only a successful, non-empty GET with a positive lifespan and no failure is cached. For
		// example, a 204 with empty body or any POST is not.
		return (!_ignoreCache.get()) && (_lifespanMs > 0) && (_requestMethod.equals(RequestMethod.GET)) && (_failState.get() == REQUEST_FAILSTATE_NONE) && (_responseBody != null) && (_responseBody.length() != 0) && (_responseCode / 100 == 2);
	}

	// NOTE: Exceptions from this method cause the _networkJobRunnable to
	// enter the 'no connection' state.
	private HttpURLConnection createConnection() throws IOException
	{
        // Any exception here, including a malformed URL, is reported as no connection.
        URL url = new URL(_requestURL);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// For GET the connection opens later at getInputStream, so a connect timeout there is
		// reported as a timeout. With a body, getOutputStream connects here instead.
		connection.setConnectTimeout(_timeoutMs);
		connection.setReadTimeout(_timeoutMs);
		connection.setRequestMethod(_requestMethod.toString());
		synchronized (_requestHeadersLock) {
            for (int i = 0; i < _requestHeaderKeys.size(); i++)
            {
				String headerKey = _requestHeaderKeys.get(i);
				String headerVal = _requestHeaderValues.get(i);
				// Null entries and keys blank after trimming are skipped, and values are trimmed
				// too.
				if (headerKey != null && headerVal != null) {
					headerKey = headerKey.trim();
					headerVal = headerVal.trim();
					if (headerKey.length() != 0) {
						connection.setRequestProperty(headerKey, headerVal);
					}
				}
            }
		}
		// A body is written only for non-GET methods and only when non-empty. getOutputStream
		// sends the headers set above, so they must come first.
		if (!_requestMethod.equals(RequestMethod.GET)) {
			if (_requestBody != null && _requestBody.length() != 0) {
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				// OutputStreamWriter encodes with the platform default charset.
				try {
					OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
					osw.write(_requestBody);
					osw.flush();
				} catch (IOException e) {
					connection.disconnect();
					throw e;
				}
			}
		}
		return connection;
	}
	private void populateResponseMessageAndCodeFromConnection(HttpURLConnection connection) {
		int responseCode = 0;
		String responseMessage = null;
		try {
			responseCode = connection.getResponseCode();
			responseMessage = connection.getResponseMessage();
		}
		catch (Exception e) { }
		// A valid code is kept without a reason phrase, whose null message completion turns into "".
		if (responseCode > 0) {
			_responseCode = responseCode;
			_responseMessage = responseMessage;
		} else {
			_responseCode = 0;
			_responseMessage = null;
		}
	}
	private void populateResponseHeadersFromConnection(HttpURLConnection connection) {
		try {
			synchronized (_responseHeadersLock) {
				_responseHeaderKeys.clear();
				_responseHeaderValues.clear();
				for (int i = 0; connection.getHeaderFieldKey(i) != null || connection.getHeaderField(i) != null; i++) {
					// Entries with a null key, such as the status line, are skipped, and null
					// values become "" so both lists stay index-aligned.
					String headerKey = connection.getHeaderFieldKey(i);
					String headerVal = connection.getHeaderField(i);
					if (headerKey != null) {
						if (headerVal == null) {
							headerVal = "";
						}
						_responseHeaderKeys.add(headerKey);
						_responseHeaderValues.add(headerVal);
					}
				}
			}
		}
		catch (Exception e) { }
	}

	private boolean currentThreadIsMainThread() { return _handler.getLooper().getThread() == Thread.currentThread(); }

	private static String convertStreamToStringAndCloseStream(InputStream is) throws IOException {
		String result;
		if (is == null) {
			result = "";
		} else {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			try {
				// Lines are joined with '\n' whatever the original endings, so "a\r\nb\r\n"
				// becomes "a\nb".
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			}
			catch (OutOfMemoryError e) {
				// On OutOfMemoryError the partial text is dropped and "" returned. Other read
				// errors are passed on, and the stream is closed in every case.
				Log.e(TAG, "--- OUT OF MEMORY, CHECK FOR LEAKS ---");
				// Do garbage collection
				System.gc();
				return "";
			}
			finally {
				if (is != null) {
					try {
						is.close();
					}
					catch(Exception e) {
					}
				}
			}
			// This removes only the separator appended after the last line.
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
				sb.deleteCharAt(sb.length() - 1);
			}
			result = sb.toString();
		}
		return result;
	}
}
