/*
 * Base for request managers: it dispatches RequestBase requests, receives their responses as
 * RestClient.ResponseEvent through EventUtil, and delivers the outcome to registered listeners on
 * the main thread. dispatchRequest calls init, which registers the response receiver once. Each
 * response becomes a BufferItem, either directly as an error or after inflate, and addBufferItem
 * queues it and posts mFlushBufferRunnable to the main-looper handler. That runnable drains the
 * buffer and calls each listener registered under the request's listener type; startBuffering
 * holds delivery until stopBuffering, and free unregisters the receiver and clears buffer and
 * listeners.
 */
package com.cytavan.powerup.requests;

import android.os.Handler;
import android.os.Looper;

import com.cytavan.powerup.App;
import com.cytavan.powerup.Singleton;
import com.cytavan.utilities.constants.Flags;
import com.cytavan.utilities.requests.RequestBase;
import com.cytavan.utilities.requests.RequestBase.InflateResult;
import com.cytavan.utilities.requests.RequestBase.RequestError;
import com.cytavan.utilities.requests.RequestBase.RequestListener;
import com.cytavan.utilities.requests.Response;
import com.cytavan.utilities.requests.RestClient;
import com.cytavan.utilities.utils.EventUtil;
import com.cytavan.utilities.utils.LogUtil.Log;
import com.cytavan.utilities.utils.SharedPrefUtil;
import com.cytavan.utilities.utils.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseRequestManager implements Singleton {
    protected static String TAG = "RequestManager";
    /** Field name for Auth Header */
    private static final String X_ACCESS_TOKEN = "x-access-token";

    /**
     * Keyed by the RequestListener sub-interface that a listener implements. The flush looks up
     * request.getListenerType() here, so a listener hears only requests whose listener type equals
     * that key. Guarded by synchronizing on the map itself.
     */
    private final HashMap<Class<?>, HashSet<RequestListener<RequestBase, Object>>>
        mListeners = new HashMap<>();
    /**
     * Completed results waiting for delivery, guarded by synchronizing on the list.
     */
    private final ArrayList<BufferItem> mBuffer = new ArrayList<>();
    /**
     * Bound to the main looper, so every flush runs on the UI thread. It is also handed to
     * requests in execute and inflate.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by init and cleared by free; responses that arrive while it is false are ignored.
     */
    private final AtomicBoolean mInitialized = new AtomicBoolean(false);
    /**
     * While true, flushBuffer posts nothing and an already posted flush returns without draining,
     * so items pile up until stopBuffering.
     */
    private final AtomicBoolean mBuffering = new AtomicBoolean(false);

    final private Object mRestClientResponseReceiver = new Object() {
        @EventUtil.Receiver
        public boolean onReceiveRestClientResponse(
            final RestClient.ResponseEvent ev) {
            final RequestBase req = ev.request;
            final Response resp = ev.response;
            final boolean fromCache = ev.fromCache;
            final Executor ex = ev.executor;

            // A response whose request has a null or empty tag throws, since listeners are told
            // the request by its tag.
            if (req.getTag() == null || req.getTag().length() == 0) {
                throw new IllegalStateException(TAG +
                    "REST_RESPONSE_RECEIVER.onReceiveHttpResponse called " +
                    "with null or empty messageId.");
            }

            if (!mInitialized.get()) {
                return false;
            }

            // While the user is signed out, a response carrying an x-access-token header, matched
            // in any case, is dropped and no listener hears of it.
            if(SharedPrefUtil.getSignedOutStatus(App.context())){
                ArrayList<String> headers = resp.getHeaderKeys();
                for (int i = 0; i < headers.size(); i++) {
                    String key = headers.get(i);
                    if (key.equalsIgnoreCase(X_ACCESS_TOKEN))
                        return false;
                }
            }
            // An error skips inflation and is buffered at once. Otherwise the response is
            // inflated, possibly on another thread, and buffered from there. Every path returns
            // false.
            final RequestError err = resp.getError();
            if (err != null) {
                logRequestResponseError(req, resp);
                addBufferItem(new BufferItem(req, null, err));
            } else {
                BaseRequestManager.logRequestResponseInfo(req, resp);
                inflate(req, resp, fromCache, ex);
            }
            return false;
        }
    };

    private final Runnable mFlushBufferRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops other queued posts of this runnable, because this pass takes the whole buffer
            // and they would find it empty.
            mHandler.removeCallbacks(this);

            if (mBuffering.get()) {
                // we're in a temporary not flushing state
                return;
            }

            ArrayList<BufferItem> buffer_copy;
            // Copying and clearing under the lock lets the listener callbacks run without holding
            // it. Items added meanwhile wait for the next post.
            synchronized (mBuffer) {
                buffer_copy = new ArrayList<>(mBuffer);
                mBuffer.clear();
            }

            for (BufferItem item : buffer_copy) {
                Class<?> type;
                RequestBase request;
                boolean success = item.inflateResult != null;
                boolean error = item.error != null;

                // Exactly one of inflateResult and error must be set; an item with both or neither
                // throws.
                if ((!success && !error) || (success && error)) {
                    throw new IllegalStateException(TAG +
                        ".dispatch failed: found Dispatchable with " +
                        "illegal state, success = " + success + ", error = " + error);
                }

                request = item.request;
                type = request.getListenerType();
                HashSet<RequestListener<RequestBase,Object>> requestListeners;
                // The listener set is copied, so a listener can add or remove listeners during its
                // callback without disturbing this loop.
                synchronized (mListeners) {
                    requestListeners = mListeners.get(type);
                    if (requestListeners != null) {
                        requestListeners = new HashSet<>(requestListeners);
                    }
                }

                // Items with no listener for their type are discarded, not kept for listeners
                // added later.
                if (requestListeners == null || requestListeners.isEmpty()) {
                    continue;
                }

                for (RequestListener<RequestBase,Object> l : requestListeners) {
                    if (success) {
                        l.onRequestSuccess(request.getTag(), request,
                            item.inflateResult.result, item.inflateResult.totalResults);
                    } else {
                        l.onRequestError(item.request.getTag(), item.request, item.error);
                    }
                }
            }
        }
    };

    protected BaseRequestManager() {}

    /**
     * Null is ignored, and adding the same listener twice keeps one entry.
     */
    public void addListener(RequestListener<? extends RequestBase, ?> l) {
        if (l == null) {
            return;
        }
        Class<?> iface = getRequestListenerInterface(l);
        synchronized (mListeners) {
            HashSet<RequestListener<RequestBase, Object>> listeners =
                mListeners.get(iface);
            if (listeners == null) {
                listeners = new HashSet<>();
                mListeners.put(iface, listeners);
            }
            @SuppressWarnings("unchecked")
            RequestListener<RequestBase, Object>
                l_casted = (RequestListener<RequestBase, Object>) l;
            listeners.add(l_casted);
        }
    }

    /**
     * Finds the set by the same interface key that addListener uses. Removing an unknown listener
     * leaves an empty set in the map.
     */
    public void removeListener(RequestListener<? extends RequestBase, ?> l) {
        if (l == null)
            return;
        Class<?> iface = getRequestListenerInterface(l);
        synchronized (mListeners) {
            HashSet<RequestListener<RequestBase, Object>> listeners =
                mListeners.get(iface);
            if (listeners == null) {
                listeners = new HashSet<>();
                mListeners.put(iface, listeners);
            }
            @SuppressWarnings("unchecked")
            RequestListener<RequestBase, Object>
                l_casted = (RequestListener<RequestBase, Object>) l;
            listeners.remove(l_casted);
        }
    }

    protected String dispatchRequest(RequestBase req) {
        init();
        // init runs before every dispatch, so the response receiver is registered. A null request
        // returns null without executing anything.
        return req == null ? null : req.execute(true, mHandler).getTag();
    }

    @Override
    public void free() {
        // Only a call that finds the manager initialized does the teardown, and a second free
        // returns at once. Resetting mBuffering means the next use starts with delivery enabled.
        if (!mInitialized.compareAndSet(true, false)) {
            return;
        }
        EventUtil.unregister(mRestClientResponseReceiver);
        mBuffering.set(false);
        synchronized (mBuffer) {
            mBuffer.clear();
        }
        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    @Override
    public void init() {
        // compareAndSet registers the receiver once per init/free cycle, even when several
        // dispatches call init concurrently.
        if (!mInitialized.compareAndSet(false, true)) {
            return;
        }
        EventUtil.register(mRestClientResponseReceiver);
    }

    public void startBuffering() {
        // Sets the flag; when it is already set, the empty branch leaves it unchanged.
        if (!mBuffering.compareAndSet(false, true)) {
        }
    }

    public void stopBuffering() {
        // Only the call that actually ends buffering flushes the items held meanwhile.
        if (!mBuffering.compareAndSet(true, false)) {
            return;
        }
        flushBuffer();
    }

    private static Class<?> getRequestListenerInterface(
            RequestListener<? extends RequestBase, ?> l) {
        // Checks only the interfaces declared directly on the listener's own class, not those of
        // its superclasses, and takes the first one assignable to RequestListener as the key.
        // Example: a class implementing Runnable and a UserListener that extends RequestListener
        // is keyed by UserListener. If none is found, it throws.
        Class<?>[] interfaces = l.getClass().getInterfaces();
        for (Class<?> iface : interfaces) {
            if (RequestListener.class.isAssignableFrom(iface)) {
                return iface;
            }
        }
        throw new IllegalStateException(TAG +
            ".getRequestListenerInterface impossible breakage!");
    }

    private void addBufferItem(BufferItem item) {
        if (item == null) {
            return;
        }
        synchronized (mBuffer) {
            mBuffer.add(item);
        }
        // While buffering, flushBuffer returns without posting, so the item stays queued until
        // stopBuffering.
        flushBuffer();
    }

    private void flushBuffer() {
        if (mBuffering.get()) {
            return;
        }
        mHandler.post(mFlushBufferRunnable);
    }

    // Inflates the response on the given executor when called from the UI
    // thread, otherwise on the current thread.
    private void inflate(final RequestBase request, final Response response,
        final boolean fromCache, Executor executor) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // INFLATE_FAILED becomes an error item with RequestError.INFLATE_FAIL, so
                // listeners get onRequestError instead of a failed result.
                InflateResult result = request.inflate(response, fromCache, mHandler);
                if(result == InflateResult.INFLATE_FAILED) {
                    Log.e(TAG, "INFLATE FAILED FOR: "+request.getClass().getSimpleName());
                    addBufferItem(new BufferItem(request, null, RequestError.INFLATE_FAIL));
                }
                else
                    addBufferItem(new BufferItem(request, result, null));
            }
        };
        // With a null executor, or when already off the UI thread, the inflate runs on the current
        // thread.
        if (ThreadUtil.currentThreadIsUIThread() && executor != null) {
            try {
                executor.execute(r);
            } catch (Exception e) {
                Log.e(TAG, "inflate failed to run on Executor, falling back to UI thread!");
                // Fall back to main thread.
                r.run();
            }
        } else {
            r.run();
        }
    }

    /**
     * One delivery: the request together with either its inflate result or its error, never both,
     * as the flush checks.
     */
    private static class BufferItem {
        final public RequestBase request;
        final public InflateResult inflateResult;
        final public RequestError error;

        public BufferItem(RequestBase request, InflateResult inflateResult, RequestError error) {
            this.request = request;
            this.inflateResult = inflateResult;
            this.error = error;
        }

    }

    /**
     * Logs on every error response. Any x-access-token header value is masked as "***", and header
     * keys and values are read as parallel lists by index.
     */
    private static void logRequestResponseError(RequestBase req,
            Response resp) {

        Log.e(TAG, "------- logRequestResponseError -------");
        Log.e(TAG, "REQUEST TYPE     : " + req.getClass().getSimpleName());
        Log.e(TAG, "RESPONSE CODE    : " + resp.getResponseCode());
        Log.e(TAG, "RESPONSE MESSAGE : " + resp.getResponseMessage());

        ArrayList<String> headerKeys = resp.getHeaderKeys();
        ArrayList<String> headerVals = resp.getHeaderVals();
        if (headerKeys != null && headerVals != null) {
            for (int idx = 0; idx < headerKeys.size(); idx++) {
                Log.e(TAG, "HEADER FIELD     : '" + headerKeys.get(idx)
                        + "' = '" + (X_ACCESS_TOKEN.equalsIgnoreCase(headerKeys.get(idx)) ? "***" : headerVals.get(idx)) + '\'');
            }
        }
        Log.e(TAG, "RESPONSE BODY   : " + resp.getResponseBody());
        Log.e(TAG, "-------------------------------------");
    }

    private static void logRequestResponseInfo(RequestBase req,
            Response resp) {

        // Successful responses are logged only when Flags.DEBUG() is true, with the same token
        // masking as the error log.
        if (!Flags.DEBUG()) {
            return;
        }

        Log.i(TAG, "------- logRequestResponseInfo -------");
        Log.i(TAG, "REQUEST TYPE     : " + req.getClass().getSimpleName());
        Log.i(TAG, "RESPONSE CODE    : " + resp.getResponseCode());
        Log.i(TAG, "RESPONSE MESSAGE : " + resp.getResponseMessage());

        ArrayList<String> headerKeys = resp.getHeaderKeys();
        ArrayList<String> headerVals = resp.getHeaderVals();
        if (headerKeys != null && headerVals != null) {
            for (int idx = 0; idx < headerKeys.size(); idx++) {
                Log.i(TAG, "HEADER FIELD     : '" + headerKeys.get(idx)
                        + "' = '" + (X_ACCESS_TOKEN.equalsIgnoreCase(headerKeys.get(idx)) ? "***" : headerVals.get(idx)) + '\'');
            }
        }
        Log.i(TAG, "RESPONSE BODY   : " + resp.getResponseBody());
        Log.i(TAG, "-------------------------------------");
    }

    /**
     * Works like the other dispatchRequest but passes absoluteURL through to execute.
     */
    protected String dispatchRequest(RequestBase req, boolean absoluteURL) {
        init();
        return req == null ? null : req.execute(true, mHandler, absoluteURL).getTag();
    }
}
