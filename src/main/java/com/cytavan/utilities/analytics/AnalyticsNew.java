/*
 * Stores analytics events as a JSON array in a private app file, trims it to the newest 30, and
 * uploads batches of at most 15 through a request type given to init. Callers must call init
 * first; until a context is stored, the public entry points return without doing anything.
 * sendEvent and flushBufferedEvents move work from the UI thread onto a small pool. Events are
 * added under the write lock, and once 15 or more are stored, sendEvents dispatches the oldest 15.
 * Sends are throttled to one per 20 seconds, and an atomic flag allows only one request in flight.
 * The response receiver removes the sent entries on a 2xx response and clears that flag.
 */
package com.cytavan.utilities.analytics;

import android.content.Context;
import android.os.Process;

import com.cytavan.utilities.requests.RequestBase;
import com.cytavan.utilities.requests.RestClient;
import com.cytavan.utilities.utils.AssertUtil;
import com.cytavan.utilities.utils.EventUtil;
import com.cytavan.utilities.utils.LogUtil;
import com.cytavan.utilities.utils.ThreadUtil;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

@Instrumented
public class AnalyticsNew {
    /**
     * Guards both the reading and the replacing of _appCtxRef, since setAppContext swaps the whole
     * reference object.
     */
    private static final Object _appCtxRefLock = new Object();

    /**
     * Starts with a null referent, so getAppContext returns null until init runs, and callers then
     * return early. The weak reference also returns null again if the context is collected.
     */
    private static WeakReference<Context> _appCtxRef = new WeakReference<Context>(null);

    /**
     * Used by the receiver to pick out responses to analytics requests; it is assigned even when
     * the factory lookup in init fails.
     */
    private static Class<? extends RequestBase> _analyticsRequestType;
    /**
     * Must be static, because sendEvents invokes it with a null target.
     */
    private static Method _analyticsRequestStaticFactory;

    private AnalyticsNew() {}

    /**
     * Failures here and in the other three lock helpers are swallowed, so for example releasing a
     * lock the thread does not hold throws nothing to the caller.
     */
    private static void acquireEventBufferReadLock() {
        try {
            _eventBufferLock.readLock().lock();
        } catch (Exception ex) {}
    }

    private static void acquireEventBufferWriteLock() {
        try {
            _eventBufferLock.writeLock().lock();
        } catch (Exception ex) {}
    }

    /**
     * Must run off the UI thread. It appends the event to the stored buffer, rewrites the file,
     * and may start a send. Every early return releases the write lock first.
     */
    private static void addEventAndSendIfReady(AnalyticsEventBase event, boolean sendIfReady) {
        AssertUtil.assertNotUiThread("Analytics._sendEvent may NOT be called on UI thread.");

        Context context = getAppContext();
        if (context == null)
            return;

        //Acquire write lock as events can be added and removed
        acquireEventBufferWriteLock();

        //Grab existing buffer (pass false to indicate we are already managing the lock)
        JSONArray eventBuffer = getEventBuffer(context, false);
        // getEventBuffer is called with false because the write lock is already held, which keeps
        // the read, edit and rewrite as one step.
        if (eventBuffer == null) {
            releaseEventBufferWriteLock();
            return;
        }

        //Do not add duplicate events
        for (int i = 0; i < eventBuffer.length(); ++i) {
            // Entries that are not objects or have no "id" throw and are skipped, so they never
            // count as duplicates.
            try {
                if (eventBuffer.getJSONObject(i).getString("id").equals(event.getEventId())) {
                    releaseEventBufferWriteLock();
                    return;
                }
            } catch (Exception ex) {}
        }

        //Add the event
        try {
            // The event's string form must parse as a JSON object; if it does not, the event is
            // dropped and nothing is saved.
            JSONObject eventObj = new JSONObject(event.toString());
            eventBuffer.put(eventObj);
        } catch (Exception ex) {
            releaseEventBufferWriteLock();
            return;
        }

        //Grab data to save (max events)
        final int MAX_EVENTS = EVENT_BUFFER_MAX_COUNT;
        // Example: with 31 entries after the append, delta = 1, so the oldest entry is dropped and
        // 30 remain.
        int delta = Math.max(0, eventBuffer.length() - MAX_EVENTS);
        // An in-flight send covers the oldest entries, so dropping delta of them here lowers how
        // many the 2xx handler should later remove. For example, a count of 15 with delta 1
        // becomes 14.
        if (delta > 0 && _waitingOnAnalyticsSend.get())
            _analyticsSendCount.set(Math.max(0, _analyticsSendCount.get() - delta));
        // Skips the first delta entries, keeping the newest up to 30.
        JSONArray saveData = copyJSONArray(eventBuffer, delta);

        //Save data
        FileOutputStream out = null;
        try {
            // Uses the same file name as getEventBuffer and removeTopEventsFromBuffer;
            // MODE_PRIVATE replaces the file's contents on each save.
            final String name = context.getPackageName() + ".ANALYTICS_FILE";
            out = context.openFileOutput(name, Context.MODE_PRIVATE);
            out.write((!(saveData instanceof JSONArray) ?
                    saveData.toString() : JSONArrayInstrumentation.toString(saveData))
                            .getBytes());
            out.flush();
            out.close();
        } catch (Exception ex) {
            if (out != null) {
                //We've handled the exception, just try to close
                try {
                    out.close();
                } catch (Exception ex2) {}
            }
        } catch (Throwable ex) {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex2) {}
            }
            throw ex;
        }

        //Release write lock now that data is saved
        releaseEventBufferWriteLock();

        //Send out events (remember we want the smallest array possible) assuming sendIfReady is true
        final int SEND_MIN_EVENTS = EVENT_BUFFER_SEND_COUNT;
        // Passes saveData directly so sendEvents does not reread the file; sendEvents still takes
        // only the oldest 15.
        if (sendIfReady && saveData.length() >= SEND_MIN_EVENTS)
            sendEvents(saveData);
    }

    /**
     * Drops the first count entries. Example: with 20 entries and count 15, indices 15..19 are
     * copied. If count exceeds the length, numToCopy is negative and the result is empty.
     */
    private static JSONArray copyJSONArray(JSONArray src, int count) {
        return copyJSONArray(src, count, src.length() - count);
    }

    /**
     * Example: with 20 entries, startIdx 0 and numToCopy 15, maxIndex = min(15, 20) = 15, so
     * indices 0..14 are copied. A range past the end is clamped by src.length().
     */
    private static JSONArray copyJSONArray(JSONArray src, int startIdx, int numToCopy) {
        //Copies up to numToCopy elements starting at startIdx into a new array
        JSONArray result;
        try {
            result = new JSONArray();
            int maxIndex = Math.min(numToCopy + startIdx, src.length());
            for (int i = startIdx; i < maxIndex; ++i)
                result.put(i - startIdx, src.get(i));
        } catch (Exception ex) {
            result = new JSONArray();
        }

        return result;
    }

    /**
     * Sends the oldest stored events (up to 15), subject to the same throttle and single-in-flight
     * rules as sendEvents.
     */
    public static void flushBufferedEvents() {
        if (ThreadUtil.currentThreadIsUIThread()) {
            try {
                THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Lowers the pool thread's priority for this work and restores the
                        // previous value when one was returned.
                        Integer priority = ThreadUtil.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

                        sendEvents(null);

                        if (priority != null)
                            ThreadUtil.setThreadPriority(priority);
                    }
                });
            } catch (Exception ex) {
                LogUtil.Log.e("Analytics", "flushBufferedEvents failed: " + ex);
            }
        } else {
            sendEvents(null);
        }
    }

    private static Context getAppContext() {
        synchronized (_appCtxRefLock) {
            return _appCtxRef.get();
        }
    }

    /**
     * Never returns null: a missing, unreadable or non-JSON file gives an empty array. Pass
     * acquireLock false only when the caller already holds the write lock.
     */
    private static JSONArray getEventBuffer(Context context, boolean acquireLock) {
        AssertUtil.assertNotUiThread("Analytics.getEventBuffer may NOT be called on UI thread.");

        if (acquireLock)
            acquireEventBufferReadLock();

        //Try to read previously saved data
        FileInputStream inStream = null;
        BufferedReader bufReader = null;
        JSONArray eventBuffer = null;
        try {
            final String name = context.getPackageName() + ".ANALYTICS_FILE";
            inStream = context.openFileInput(name);
            bufReader = new BufferedReader(new InputStreamReader(inStream));
            StringBuilder buffer = new StringBuilder();
            String line;
            // readLine strips line endings, so a newline is re-added per line and the final one is
            // removed below.
            while ((line = bufReader.readLine()) != null) {
                buffer.append(line).append("\n");
            }
            if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) == '\n') {
                buffer.deleteCharAt(buffer.length() - 1);
            }
            eventBuffer = new JSONArray(buffer.toString());
        } catch (Exception ex) {
            //We've handled the exception, NOOP
        } finally {
            // Both streams are closed in finally, so the file handle is released even when parsing
            // fails.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception ex2) {
                }
            }
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (Exception ex2) {
                }
            }
        }

        if (acquireLock)
            releaseEventBufferReadLock();

        //Return empty array when there is no buffer data
        if (eventBuffer == null) {
            eventBuffer = new JSONArray();
        }

        return eventBuffer;
    }

    /**
     * Looks up a static newInstance(Context, String, int) declared on the given class itself,
     * since getDeclaredMethod does not search superclasses. A missing method or a null type
     * surfaces as IllegalArgumentException.
     */
    public static void init(Context appContext, Class<? extends RequestBase> analyticsRequestType) {
        setAppContext(appContext);

        _analyticsRequestType = analyticsRequestType;
        try {
            _analyticsRequestStaticFactory = analyticsRequestType.getDeclaredMethod("newInstance",
                    new Class[] { Context.class, String.class, int.class });
        } catch (Exception ex) {
            throw new IllegalArgumentException("Analytics.init must be called with the type of " +
                    "Analytics requests that will be dispatched.");
        }
    }

    /**
     * The compare-and-set lets only the first caller register the receiver, even across pool
     * threads; registration happens lazily on the first send attempt.
     */
    private static void registerReceiverIfNecessary() {
        if (_receiverRegistered.compareAndSet(false, true))
            EventUtil.register(_receiver);
    }

    private static void releaseEventBufferReadLock() {
        try {
            _eventBufferLock.readLock().unlock();
        } catch (Exception ex) {}
    }

    private static void releaseEventBufferWriteLock() {
        try {
            _eventBufferLock.writeLock().unlock();
        } catch (Exception ex) {}
    }

    /**
     * Removes the oldest count entries from the stored file; on the UI thread the work is posted
     * to the pool instead.
     */
    private static void removeTopEventsFromBuffer(final int count) {
        if (ThreadUtil.currentThreadIsUIThread()) {
            try {
                THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        Integer priority = ThreadUtil.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

                        removeTopEventsFromBuffer(count);

                        if (priority != null)
                            ThreadUtil.setThreadPriority(priority);
                    }
                });
            } catch (Exception ex) {
                LogUtil.Log.e("Analytics", "removeTopEventsFromBuffer failed: " + ex);
            }
        } else {
            AssertUtil.assertNotUiThread("Analytics.removeTopEventsFromBuffer may NOT be called on UI thread.");

            Context context = getAppContext();
            if (context == null)
                return;

            //Acquire write lock since we modify the saved buffer
            acquireEventBufferWriteLock();

            //Grab existing buffer (pass false to indicate we are already locked for read and writing)
            JSONArray eventBuffer = getEventBuffer(context, false);
            // An empty buffer leaves the file untouched. A count at or above the length writes an
            // empty array.
            if (eventBuffer == null || eventBuffer.length() == 0) {
                releaseEventBufferWriteLock();
                return;
            }

            //Get events after removal
            JSONArray saveData = copyJSONArray(eventBuffer, count);

            //Save data
            FileOutputStream out = null;
            try {
                final String name = context.getPackageName() + ".ANALYTICS_FILE";
                out = context.openFileOutput(name, Context.MODE_PRIVATE);
                out.write((!(saveData instanceof JSONArray) ?
                        saveData.toString() : JSONArrayInstrumentation.toString(saveData))
                                .getBytes());
                out.flush();
                out.close();
            } catch (Exception ex) {
                if (out != null) {
                    //We've handled the exception, just try to close
                    try {
                        out.close();
                    } catch (Exception ex2) {
                    }
                }
            } catch (Throwable ex) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ex2) {}
                }
                throw ex;
            }

            //Release write lock now that data is saved
            releaseEventBufferWriteLock();
        }
    }

    /**
     * A null event is ignored. On the UI thread the add is queued; if the pool rejects it, the
     * error is logged and the event is lost.
     */
    public static void sendEvent(final AnalyticsEventBase event, final boolean sendIfReady) {
        if (event == null)
            return;

        if (ThreadUtil.currentThreadIsUIThread()) {
            try {
                THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        Integer priority = ThreadUtil.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

                        addEventAndSendIfReady(event, sendIfReady);

                        if (priority != null)
                            ThreadUtil.setThreadPriority(priority);
                    }
                });
            } catch (Exception ex) {
                LogUtil.Log.e("Analytics", "sendEvent failed: " + ex);
            }
        } else {
            addEventAndSendIfReady(event, sendIfReady);
        }
    }

    /**
     * Must run off the UI thread. A null argument means the stored buffer is read under the read
     * lock.
     */
    private static void sendEvents(JSONArray events) {
        AssertUtil.assertNotUiThread("Analytics.sendEvents may NOT be called on UI thread.");

        Context context = getAppContext();
        if (context == null)
            return;

        //Grab event buffer if events were not passed
        if (events == null) {
            //Get the event buffer (pass true since we are not managing lock acquire)
            events = getEventBuffer(context, true);
            if (events == null)
                return;
        }

        //No need to send if no events
        if (events.length() == 0)
            return;

        //Only one send may be in flight at a time
        if (!_waitingOnAnalyticsSend.compareAndSet(false, true))
            return;

        //Grab events to send
        final int SEND_MAX_EVENTS = EVENT_BUFFER_SEND_COUNT;
        // Takes the oldest entries, at most 15.
        events = copyJSONArray(events, 0, SEND_MAX_EVENTS);
        // events is non-empty here, so this is reached only when the copy fails; the oldest 15
        // stored entries are then removed from the file and the flag is reset.
        if (events.length() == 0) {
            //No events to send, remove the events we thought we may send
            removeTopEventsFromBuffer(SEND_MAX_EVENTS);
            _waitingOnAnalyticsSend.set(false);
            return;
        }
        // Records the batch size so the receiver knows how many leading entries to remove on
        // success.
        _analyticsSendCount.set(events.length());

        final long THROTTLE_TIME = SEND_THROTTLE_TIME_MS;
        final long NOW = System.currentTimeMillis();
        // Example: a send at time T followed by another at T+5000 gives 5000 < 20000, so it
        // returns with the events still stored and the flag cleared. The initial 0 lets the first
        // send through.
        if ((NOW - _lastSendTimeMs.get()) < THROTTLE_TIME) {
            _waitingOnAnalyticsSend.set(false);
            //Sending events too often, wait until next receive
            return;
        }
        _lastSendTimeMs.set(NOW);

        //Build and send analytics request
        final String params = (!(events instanceof JSONArray) ?
                events.toString() : JSONArrayInstrumentation.toString(events));
        // Registered before the request executes, so its response event can be received.
        registerReceiverIfNecessary();
        try {
            final int NETWORK_TIMEOUT = NETWORK_TIMEOUT_MS;
            // Invoked with a null target as a static factory; a failure here is caught below.
            RequestBase analyticsRequest = (RequestBase) _analyticsRequestStaticFactory.invoke(null,
                    context, params, NETWORK_TIMEOUT);
            // The in-flight flag stays set until the receiver handles the response for this
            // request.
            analyticsRequest.execute(false, null);
        } catch (Exception ex) {
            // Clears the flag so a later call can try again.
            _waitingOnAnalyticsSend.set(false);
            LogUtil.Log.e("Analytics", "sendEvents failed: " + ex.toString());
        }
    }

    /**
     * Stores only the application context, not the passed-in one; a null argument leaves the
     * earlier reference in place.
     */
    private static void setAppContext(Context appContext) {
        synchronized (_appCtxRefLock) {
            if (appContext != null) {
                appContext = appContext.getApplicationContext();
                if (appContext != null)
                    _appCtxRef = new WeakReference<Context>(appContext);
            }
        }
    }

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * Core pool size is one more than the processor count; the maximum is twice the count plus
     * one.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            // Threads are numbered from 1 in creation order.
            return new Thread(runnable, "com.cytavan.Analytics #" + mCount.getAndIncrement());
        }
    };

    /**
     * With the queue full and every thread busy, execute throws, and each caller catches and logs
     * that.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(32);

    private static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    /**
     * One lock serializes all reads and rewrites of the analytics file.
     */
    private static final ReadWriteLock _eventBufferLock = new ReentrantReadWriteLock();

    /**
     * The file keeps at most 30 events; a send starts at 15 stored events and carries at most 15.
     */
    private static final int EVENT_BUFFER_MAX_COUNT = 30;
    private static final int EVENT_BUFFER_SEND_COUNT = 15;

    //Initialized to 0 so the first send is not throttled
    private static AtomicLong _lastSendTimeMs = new AtomicLong(0);
    /**
     * True while a request is in flight; set by sendEvents and cleared by the receiver or on
     * failure.
     */
    private static AtomicBoolean _waitingOnAnalyticsSend = new AtomicBoolean(false);
    /**
     * Number of leading buffer entries covered by the in-flight request; lowered in
     * addEventAndSendIfReady when old entries are trimmed.
     */
    private static AtomicInteger _analyticsSendCount = new AtomicInteger(0);

    private static final Object _receiver = new Object() {
        @EventUtil.Receiver
        public boolean onReceiveRestClientResponse(RestClient.ResponseEvent event) {
            // Responses to other request types are left alone and return false.
            if (!_analyticsRequestType.isInstance(event.request))
                return false;

            final int respCode = event.response.getResponseCode();

            LogUtil.Log.i("Analytics", "receiveHttpResults: respCode = " + respCode);

            final int HTTP_RESP_CLASS = 100;
            final int HTTP_2xx = 2;
            // Integer division selects the status class. For example, 204 / 100 = 2 counts as
            // success, while 404 / 100 = 4 keeps the events stored for a later send.
            if ((respCode / HTTP_RESP_CLASS) == HTTP_2xx) {
                removeTopEventsFromBuffer(_analyticsSendCount.get());
            }

            // Cleared on any status, so failed sends can be retried later.
            _waitingOnAnalyticsSend.set(false);

            return true;
        }
    };
    /**
     * Lets registerReceiverIfNecessary register _receiver only once.
     */
    private static final AtomicBoolean _receiverRegistered = new AtomicBoolean(false);

    private static final int KEEP_ALIVE = 1;
    /**
     * Passed to the request factory as its timeout, in milliseconds.
     */
    private static final int NETWORK_TIMEOUT_MS = 20000;
    /**
     * Minimum interval between dispatched sends, in milliseconds, measured with
     * System.currentTimeMillis.
     */
    private static final long SEND_THROTTLE_TIME_MS = 20000;
}
