/*
 * Runs one HTTP request at a time per instance with HttpURLConnection on a background executor,
 * and delivers the outcome as a ResponseEvent through EventUtil. executeRequest claims the
 * instance and posts the private execute to the main looper. That method schedules the network job
 * and a watchdog timeout. The job fills the shared response fields and then triggers a completion
 * runnable, either directly or through the main handler. Whichever completion path runs first
 * builds the Response, with 504, 499 or 400 made up for failures, may store a successful GET in
 * ResponseCache, and resets the instance with init(true) so it can be reused.
 */
package com.cytavan.utilities.requests;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.cytavan.utilities.analytics.AnalyticsEventBase;
import com.cytavan.utilities.constants.Flags;
import com.cytavan.utilities.constants.Longs;
import com.cytavan.utilities.events.AnalyticsBundleEvent;
import com.cytavan.utilities.utils.EventUtil;
import com.cytavan.utilities.utils.LogUtil;
import com.cytavan.utilities.utils.ThreadUtil;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Instance state is shared between the main looper thread and the executor thread. Atomics hold
 * the state flags and _responseHeadersLock guards the header lists, while the plain response
 * fields are written by the network job and read by the completion runnable.
 */
@Instrumented
public class RestClient {

	private static final String TAG = "RestClient";

	/**
	 * Process-wide guard, so that trustAllHosts installs its socket factory at most once across
	 * all instances.
	 */
	private static AtomicBoolean _allHostsTrusted = new AtomicBoolean(false);



	/**
	 * Payload dispatched for each completed request. In this class fromCache is always false and
	 * executor is the shared executor().
	 */
	public static class ResponseEvent {
		
		public final RequestBase request;
		public final Response response;
		public final boolean fromCache;
		public final Executor executor;



		public ResponseEvent(RequestBase request, Response response, boolean fromCache, Executor executor) {
			this.request = request;
			this.response = response;
			this.fromCache = fromCache;
			this.executor = executor;
		}
	}



	/*** PRIVATE ***/
	
	private static final int REQUEST_FAILSTATE_NONE = 0;
	/**
	 * NONE covers both success and an HTTP error response. FAIL, TIMEOUT and NOCONNECTION are set
	 * only by their matching runnables, just before completion runs.
	 */
	private static final int REQUEST_FAILSTATE_FAIL = 1;
	private static final int REQUEST_FAILSTATE_TIMEOUT = 2;
	private static final int REQUEST_FAILSTATE_NOCONNECTION = 3;



	/**
	 * _executing marks the instance as claimed from executeRequest until init clears it.
	 * _responseDelivered is true when idle; the private execute flips it to false so that only the
	 * first completion can flip it back and deliver.
	 */
	private final AtomicBoolean _executing = new AtomicBoolean(false);
	private final AtomicInteger _failState = new AtomicInteger(REQUEST_FAILSTATE_NONE);
	private final AtomicBoolean _responseDelivered = new AtomicBoolean(true);
	/**
	 * When set, the job calls the completion runnables on its own executor thread instead of
	 * posting them to the main handler.
	 */
	private final AtomicBoolean _respondOnThread = new AtomicBoolean(false);



	/**
	 * Set in executeRequest and cleared by init. The response fields below start at 0 or null and
	 * are filled by the network job.
	 */
	private RequestBase _request = null;
	private final Object _responseHeadersLock = new Object();
	private final ArrayList<String> _responseHeaderKeys = new ArrayList<String>();
	private final ArrayList<String> _responseHeaderValues = new ArrayList<String>();
	private int _responseCode = 0;
	private String _responseMessage = null;
	private String _responseBody = null;


	private final AtomicBoolean _ignoreCache = new AtomicBoolean(false);

	/**
	 * Derived per request by the sanitize methods. The timeout applies to both connect and read,
	 * and the lifespan sets the cache expiry.
	 */
	private int _timeoutMs = 0;
	private int _lifespanMs = 0;



	/**
	 * Main-looper handler that runs execute, the watchdog, posted completions and deferred init
	 * calls.
	 */
	private final Handler _handler = new Handler(Looper.getMainLooper());



	private final Runnable _networkJobRunnable = new Runnable() {
		@Override
		public void run() {

			// Debug-only fault injection: about one call in nine fails, split evenly between a
			// simulated no-connection and a fake 400 response with a JSON body and one header.
			if (Flags.DEBUG_RANDOM_HTTP_ERRORS()) {

				final Random rand = new Random();
				if (rand.nextInt(9) == 0) {

					if (rand.nextBoolean()) {
						if (_respondOnThread.get()) { _requestNoConnectionRunnable.run(); }
						else { _handler.post(_requestNoConnectionRunnable); }
						return;
					}

					_responseCode = 400;
					_responseMessage = "Random HTTP Error Test";
					_responseBody = "{\"error\": \"" + _responseCode + " " + _responseMessage + "\"}";
					synchronized (_responseHeadersLock) {
						_responseHeaderKeys.clear();
						_responseHeaderValues.clear();
						_responseHeaderKeys.add("x-fake-header");
						_responseHeaderValues.add(_responseCode + " " + _responseMessage);
					}
					if (_respondOnThread.get()) { _requestCompleteRunnable.run(); }
					else { _handler.post(_requestCompleteRunnable); }
					return;
				}
			}

			// Lowers the thread priority for the transfer. Each exit path below restores the
			// returned previous priority when it is non-null.
			final Integer tempThreadPriority = ThreadUtil.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

			final long startTime = System.currentTimeMillis();

			logRequestHeaders();

			// In debug or QA builds the default SSL socket factory is replaced once, before
			// connecting.
			if (Flags.DEBUG() || Flags.QA()) {
				trustAllHosts();
			}

			HttpURLConnection connection = null;

			try {
				connection = createConnection();
				connection.setReadTimeout(_timeoutMs);
			} catch (final Exception ex) {
				LogUtil.Log.e(TAG, "createConnection error: " + ex.getMessage());
				if (connection != null) {
					connection.disconnect();
				}
				if (tempThreadPriority != null) {
					ThreadUtil.setThreadPriority(tempThreadPriority);
				}
				if (_respondOnThread.get()) { _requestNoConnectionRunnable.run(); }
				else { _handler.post(_requestNoConnectionRunnable); }
				return;
			}

			try {
				final InputStream inputStream = connection.getInputStream();
				populateResponseMessageAndCodeFromConnection(connection);
				// Integer division groups codes by class (for example 204 / 100 = 2), so only 200
				// to 299 read the normal stream; other codes take the body from the error stream.
				if ((_responseCode / 100) == 2) {
					populateResponseHeadersFromConnection(connection);
					_responseBody = convertStreamToStringAndCloseStream(inputStream);
				} else {
					final InputStream errorStream = connection.getErrorStream();
					populateResponseHeadersFromConnection(connection);
					_responseBody = convertStreamToStringAndCloseStream(errorStream);
				}
			} catch (final SocketTimeoutException ex) {
				if (tempThreadPriority != null) {
					ThreadUtil.setThreadPriority(tempThreadPriority);
				}
				if (_respondOnThread.get()) { _requestTimedOutRunnable.run(); }
				else { _handler.post(_requestTimedOutRunnable); }
				return;
			} catch (final Exception ex) {
				// A status of 400 or more usually makes getInputStream throw, so the code, headers
				// and body are recovered from the error stream here. Only a second failure is
				// treated as no connection, as is a failed read of a 2xx body other than a timeout.
				try {
					if ((_responseCode / 100) == 2) throw ex;
					final InputStream errorStream = connection.getErrorStream();
					populateResponseMessageAndCodeFromConnection(connection);
					populateResponseHeadersFromConnection(connection);
					_responseBody = convertStreamToStringAndCloseStream(errorStream);
				} catch (final Exception e) {
					if (tempThreadPriority != null) {
						ThreadUtil.setThreadPriority(tempThreadPriority);
					}
					if (_respondOnThread.get()) { _requestNoConnectionRunnable.run(); }
					else { _handler.post(_requestNoConnectionRunnable); }
					return;
				}
			} finally {
				// Runs on every path out of the try, including the early returns in the catch
				// blocks, so the connection is always disconnected.
				connection.disconnect();
			}

			// Debug option that pads the job to at least a third of the maximum blocking wait.
			// With a 30000 ms wait and a 4000 ms request, it sleeps 6000 ms.
			if (Flags.DEBUG_SLOW_NETWORK()) {
				final long extraNeeded = Longs.MAX_BLOCKING_WAIT_TIME_MS() / 3 - (System.currentTimeMillis() - startTime);
				if (extraNeeded > 0) {
					SystemClock.sleep(extraNeeded);
				}
			}

			if (tempThreadPriority != null) {
				ThreadUtil.setThreadPriority(tempThreadPriority);
			}

			if (_respondOnThread.get()) { _requestCompleteRunnable.run(); }
			else { _handler.post(_requestCompleteRunnable); }

		}
	};



	/**
	 * Posted as the watchdog by execute and also used on socket timeouts. Each failure runnable
	 * records its state, then runs completion synchronously on the same thread.
	 */
	private final Runnable _requestTimedOutRunnable = new Runnable() {
		@Override
		public void run() {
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

			// Only the first completion after execute passes. A late watchdog or network result
			// finds the flag already true and returns without delivering.
			if (!_responseDelivered.compareAndSet(false, true)) {
				return;
			}

			// Drops every pending callback on the main handler, including the watchdog timeout, so
			// it cannot fire after this response.
			_handler.removeCallbacksAndMessages(null);

			if (_responseMessage == null)
				_responseMessage = "";

			// Analytics on some network issues regardless of cache enabled.
			if ((_responseCode == 0) || (_failState.get() == REQUEST_FAILSTATE_NOCONNECTION)) {
				// A code of 0 means no status was read; this also covers timeouts and the
				// empty-URL failure.
				new AnalyticsBundleEvent(AnalyticsEventBase.AnalyticsEventType.HTTP_OFFLINE_ERROR)
				.put("failingUrl", _request.getUri())
				.dispatch();
			} else if ((_responseCode / 100) != 2) {
				new AnalyticsBundleEvent(AnalyticsEventBase.AnalyticsEventType.HTTP_NETWORK_ERROR)
				.put("failingUrl", _request.getUri())
				.put("value", (_responseCode + " " + _responseMessage).trim())
				.dispatch();
			}

			// Branch order matters: timeout wins first, then no connection or a missing code, then
			// an explicit failure, and otherwise the real response is delivered.
			if (_failState.get() == REQUEST_FAILSTATE_TIMEOUT) {
				EventUtil.dispatch(new ResponseEvent(_request, new Response(504, "Gateway Timeout", "", new ArrayList<String>(), new ArrayList<String>()), false, executor()));
			}

			else if ((_failState.get() == REQUEST_FAILSTATE_NOCONNECTION) || ((_responseCode == 0) && (_failState.get() != REQUEST_FAILSTATE_FAIL))) {
				EventUtil.dispatch(new ResponseEvent(_request, new Response(499, "Connection Failed", "", new ArrayList<String>(), new ArrayList<String>()), false, executor()));
			}

			else if (_failState.get() == REQUEST_FAILSTATE_FAIL) {
				// For example, an empty URL fails with code 0, so it is delivered as 400 Bad
				// Request. A FAIL that has a real code and message keeps them.
				int code = _responseCode;
				String msg = _responseMessage;
				if ((code == 0) || (msg == null) || (msg.length() == 0)) {
					code = 400;
					msg = "Bad Request";
				}
				EventUtil.dispatch(new ResponseEvent(_request, new Response(code, msg, "", new ArrayList<String>(), new ArrayList<String>()), false, executor()));
			}

			else {
				Response response = null;
				// The Response is built from the live header lists under the lock, and init(true)
				// clears those same lists right after dispatch.
				synchronized (_responseHeadersLock) {
					response = new Response(_responseCode, _responseMessage, _responseBody, _responseHeaderKeys, _responseHeaderValues);
				}

				if (currentStateIsCacheable()) {
					// Expiry is absolute: with a lifespan of 60000 ms, the entry expires one
					// minute after completion.
					ResponseCache.put(_request, response, new Date(System.currentTimeMillis() + _lifespanMs));
				}

				EventUtil.dispatch(new ResponseEvent(_request, response, false, executor()));
			}

			// Clear state for next execution so that the instance may be reused.
			init(true);

		}
	};



	/*** PUBLIC ****/

	public boolean execute(RequestBase request) {
		// Completion is posted to the main thread rather than run on the network thread.
		return executeRequest(request, false);
	}



	/**
	 * Callable from any thread. It returns false if the instance is already executing, is still
	 * awaiting delivery, or is given a null request. The actual start is posted to the main
	 * looper.
	 */
	public boolean executeRequest(RequestBase request, boolean respondOnThread) {

		if (!_executing.compareAndSet(false, true)) {
			return false;
		}

		if (!_responseDelivered.get()) {
			LogUtil.Log.e(TAG, "execute failed: response delivered state wrong.");
			_executing.set(false);
			return false;
		}

		if (!trySetRequest(request)) {
			LogUtil.Log.e(TAG, "execute failed: invalid request: " + request);
			_executing.set(false);
			return false;
		}

		_handler.post(new Runnable() {
			@Override
			public void run() {
				execute(request, respondOnThread);
			}
		});

		return true;
	}



	/**
	 * Public reset. It is ignored while a request is executing, and always runs on the main
	 * thread.
	 */
	public void init() {
		init(false);
	}



	/*** PRIVATE ****/

	private void execute(RequestBase request, boolean respondOnThread) {

		// Runs on the main looper. executeRequest sets up these conditions before posting, so a
		// throw here means the state changed in between. Flipping _responseDelivered to false arms
		// the completion runnable.
		if (!_executing.get()) {
			throw new RuntimeException("RestClient.execute got invalid state: _executing is false!");
		}

		if (!_responseDelivered.compareAndSet(true, false)) {
			throw new RuntimeException("RestClient.execute got invalid state: _responseDelivered is false!");
		}

		if (_request == null) {
			throw new RuntimeException("RestClient.execute got invalid state: request is null!");
		}

		// An empty URL is delivered as a failure rather than thrown, so the caller still receives
		// exactly one response.
		if ( (_request.getUri() == null) || (_request.getUri().length() == 0) ) {
			LogUtil.Log.e(TAG, "execute failed: tried to execute with null or empty URL.");
			_handler.post(_requestFailedRunnable);
			return;
		}
		
		_respondOnThread.set(respondOnThread);

		sanitizeAndSetTimeoutMs(_request.getTimeoutMs());
		sanitizeAndSetLifespanMs(_request.getCacheLifespanMs());
		_ignoreCache.set(_request.ignoreCache());
		
		try {
			executor().execute(_networkJobRunnable);
			// The watchdog runs on the main looper, apart from the connection's own timeouts.
			// Whichever completion runs first decides the response.
			_handler.postDelayed(_requestTimedOutRunnable, Longs.MAX_BLOCKING_WAIT_TIME_MS());
		} catch (Exception e) {
			// If the executor rejects the job, the request is reported as a plain failure.
			_handler.post(_requestFailedRunnable);
		}
	}



	/**
	 * Always runs on the main thread, reposting itself when called from elsewhere. forceInit lets
	 * completion reset while _executing is still true.
	 */
	private void init(boolean forceInit) {

		if (!currentThreadIsMainThread()) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					init(forceInit);
				}
			});
			return;
		}

		if (!forceInit && _executing.get()) {
			LogUtil.Log.e(TAG, "init failed: cannot reset while executing.");
			return;
		}

		_failState.set(REQUEST_FAILSTATE_NONE);

		_responseDelivered.set(true);

		_respondOnThread.set(false);

		_request = null;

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

		// Cleared last, so a new executeRequest cannot claim the instance before the rest of the
		// state has been reset.
		_executing.compareAndSet(true, false);

	}



	private boolean currentThreadIsMainThread() {
		return (_handler.getLooper().getThread() == Thread.currentThread());
	}

	private static class ExecutorHolder {
		/**
		 * Holder idiom: the executor is created on the first call to executor().
		 */
		private static final Executor executor = ThreadUtil.mainExecutor();
	}

	public static final Executor executor() {
		return ExecutorHolder.executor;
	}



	/**
	 * A null request clears _request and reports failure. Any non-null request is accepted here;
	 * the URL is checked later in execute.
	 */
	private boolean trySetRequest(RequestBase request) {

		if (request == null) {
			_request = null;
			return false;
		}

		_request = request;

		return true;
	}



	private void logRequestHeaders() {
		if (_request == null) {
			return;
		}

		String line = _request.getRequestMethod().toString() + " on URL = '" + _request.getUri() + "'";

		if (!_request.getRequestMethod().equals(RequestBase.RequestMethod.GET) && (_request.getRequestBody() != null) && (_request.getRequestBody().length() != 0)) {
			line = "JSON contents = '" + _request.getRequestBody() + "'";
		}

		final ArrayList<String> headerKeys = _request.getHeaderKeys();
		final ArrayList<String> headerVals = _request.getHeaderVals();
		for (int i = 0; i < headerKeys.size(); i++) {
			final String headerKey = headerKeys.get(i);
			final String headerVal = headerVals.get(i);
			line = "HEADER FIELD     : '" + headerKey + "' = '" + headerVal + "'";
		}

	}



	/**
	 * Opens the connection through both instrumentation wrappers, applies the same timeout to
	 * connect and read, and copies the request headers.
	 */
	private HttpURLConnection createConnection() throws IOException {

		final URL url = new URL(_request.getUri());
		final HttpURLConnection connection = (HttpURLConnection) URLConnectionInstrumentation.openConnection((URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection()));

		connection.setConnectTimeout(_timeoutMs);
		connection.setReadTimeout(_timeoutMs);

		connection.setRequestMethod(_request.getRequestMethod().toString());

		final ArrayList<String> headerKeys = _request.getHeaderKeys();
		final ArrayList<String> headerVals = _request.getHeaderVals();
		for (int i = 0; i < headerKeys.size(); i++) {
			String headerKey = headerKeys.get(i);
			final String headerVal = headerVals.get(i);
			// Header pairs with a null side, or with a blank key after trimming, are skipped;
			// values are trimmed as well.
			if ( (headerKey == null) || (headerVal == null) ) {
				continue;
			}
			headerKey = headerKey.trim();
			final String fixedHeaderVal = headerVal.trim();
			if (headerKey.length() == 0) {
				continue;
			}
			connection.setRequestProperty(headerKey, fixedHeaderVal);
		}

		// A body is written only for non-GET methods with non-empty content. getOutputStream
		// starts the request, so all headers must be set before this point.
		if (!_request.getRequestMethod().equals(RequestBase.RequestMethod.GET) && (_request.getRequestBody() != null) && (_request.getRequestBody().length() != 0)) {
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			try {
				final OutputStreamWriter streamWriter = new OutputStreamWriter(connection.getOutputStream());
				streamWriter.write(_request.getRequestBody());
				streamWriter.flush();
			} catch (final IOException ex) {
				// On a write failure the connection is closed here, and the exception goes up to
				// the job, which reports no connection.
				connection.disconnect();
				throw ex;
			}
		}

		return connection;
	}



	/**
	 * Caches only successful, non-empty GET responses that have a positive lifespan, are not
	 * ignored by the request, and carry no failure state.
	 */
	private boolean currentStateIsCacheable() {
		if (_ignoreCache.get()) {
			return false;
		}

		if (_lifespanMs <= 0) {
			return false;
		}

		if (!_request.getRequestMethod().equals(RequestBase.RequestMethod.GET)) {
			return false;
		}

		if (_failState.get() != REQUEST_FAILSTATE_NONE) {
			return false;
		}

		if ( (_responseBody == null) || (_responseBody.length() == 0) ) {
			return false;
		}

		if ( (_responseCode / 100) != 2 ) {
			return false;
		}

		return true;
	}



	private void sanitizeAndSetTimeoutMs(int ms_timeout) {
		if (ms_timeout <= 0) {
			// A non-positive timeout falls back to a quarter of the maximum blocking wait,
			// rounded. For example, 30000 ms gives 7500 ms, well below the watchdog.
			_timeoutMs = (int)Math.round(Longs.MAX_BLOCKING_WAIT_TIME_MS() / 4.0);
		} else {
			_timeoutMs = ms_timeout;
		}
	}



	private void sanitizeAndSetLifespanMs(int ms_lifespan) {
		// A negative lifespan becomes 0, which disables caching.
		if (ms_lifespan < 0) {
			_lifespanMs = 0;
		} else {
			_lifespanMs = ms_lifespan;
		}
	}



	/**
	 * Returns "" for a null stream or on OutOfMemoryError. Other read errors are passed on. Line
	 * breaks become '\n' and the last one is removed; the platform default charset is used.
	 */
	private static String convertStreamToStringAndCloseStream(InputStream is) throws IOException {
		if (is == null) {
			return "";
		}
		final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		final StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (OutOfMemoryError ooe) {
			LogUtil.Log.e(TAG, "--- OUT OF MEMORY, CHECK FOR LEAKS ---");
			System.gc();
			return "";
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		if ( (sb.length() > 0) && (sb.charAt(sb.length() - 1) == '\n') ) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}



	private void populateResponseHeadersFromConnection(HttpURLConnection connection) {
		// Any error is swallowed, leaving whatever headers were collected up to that point.
		try {
			synchronized (_responseHeadersLock) {
				_responseHeaderKeys.clear();
				_responseHeaderValues.clear();
				// Loops until both the key and the value at an index are null. Entries with a null
				// key, such as the status line at index 0, are skipped, and null values become
				// empty strings.
				for (int i = 0; (connection.getHeaderFieldKey(i) != null) || (connection.getHeaderField(i) != null); i++) {
					final String key = connection.getHeaderFieldKey(i);
					String val = connection.getHeaderField(i);
					if (key == null) {
						continue;
					}
					if (val == null) {
						val = "";
					}
					final String line = "Response HEADER FIELD     : '" + key + "' = '" + val + "'";
					_responseHeaderKeys.add(key);
					_responseHeaderValues.add(val);
				}
			}
		} catch (Exception e) {
		}
	}



	private void populateResponseMessageAndCodeFromConnection(HttpURLConnection connection) {
		// A failed read leaves the code at 0, and a -1 from getResponseCode is clamped to 0. An
		// empty message becomes null, which completion later replaces with an empty string.
		int code = 0;
		String msg = null;
		try {
			code = connection.getResponseCode();
			msg = connection.getResponseMessage();
		} catch (Exception e) {
			msg = null;
		}
		if (code < 0) {
			code = 0;
		}
		if ( (msg == null) || (msg.length() == 0) ) {
			msg = null;
		}
		_responseCode = code;
		_responseMessage = msg;
	}



	// Installs the platform's default trust managers as the process-wide default socket factory.
	@SuppressLint("TrulyRandom")
	private static void trustAllHosts() {
		// Only the first call installs the factory. Errors are ignored, which leaves the previous
		// default in place.
		if (!_allHostsTrusted.compareAndSet(false, true)) {
			return;
		}
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			TrustManager[] defaultTrustManagers = tmf.getTrustManagers();
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, defaultTrustManagers, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception ex) {
		}
	}



}
