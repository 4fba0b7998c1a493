package com.cytavan.utilities.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Process;
import android.util.Base64;

import com.cytavan.utilities.requests.RequestBase;
import com.cytavan.utilities.requests.RestClient;
import com.cytavan.utilities.utils.AssertUtil;
import com.cytavan.utilities.utils.EventUtil;
import com.cytavan.utilities.utils.LogUtil;
import com.cytavan.utilities.utils.SharedPrefUtil;
import com.cytavan.utilities.utils.ThreadUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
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

@SuppressWarnings("ALL")
public class GSAnalytics {

    private static final String TAG = GSAnalytics.class.getSimpleName();

    /***************************
     * <START THREAD POOL>
     ***************************/

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Pool sizes follow the CPU count. For example, 4 CPUs give 5 core threads and 9 at most, and
     * idle extra threads end after 1 second.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "com.cytavan.GSAnalytics #" + mCount.getAndIncrement());
        }
    };

    /**
     * Threads beyond the core count start only once these 32 slots are full. If the queue is full
     * and every thread is busy, execute throws, and callers log the error and drop the task.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(32);

    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    private static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    /***************************
     * </START THREAD POOL>
     ***************************/

    private static Activity _analyticsActivity;
    private static final Object _activityRefLock = new Object();
    private static final Object _appCtxRefLock = new Object();
    private static final ReadWriteLock _eventBufferLock = new ReentrantReadWriteLock();
    private static WeakReference<Context> _appCtxRef = new WeakReference<Context>(null);

    private static Class<? extends RequestBase> _analyticsRequestType;
    private static Method _analyticsRequestStaticFactory;
    private static final AtomicBoolean _receiverRegistered = new AtomicBoolean(false);

    private static AtomicLong _lastSendTimeMs = new AtomicLong(0);
    private static AtomicBoolean _waitingOnAnalyticsSend = new AtomicBoolean(false);
    private static AtomicInteger _analyticsSendCount = new AtomicInteger(0);

    // This should be constant and should not be changed.
    private final static long SEND_THROTTLE_TIME_MS = 20000;
    private static final int EVENT_BUFFER_MAX_COUNT = 30;
    private static final int EVENT_BUFFER_SEND_COUNT = 15;

    private static final int NETWORK_TIMEOUT_MS = 20000;

    private GSAnalytics() { }

    /**
     * The request type must itself declare a static newInstance(Context, String, int).
     * getDeclaredMethod does not search superclasses, and the method is later invoked with a null
     * receiver. Any lookup failure is rethrown as IllegalArgumentException.
     */
    public static void init(Context context, Class<? extends RequestBase> typeOfRequestToDispatchAnalyticsEventWith) {
        setAppContext(context);
        _analyticsRequestType = typeOfRequestToDispatchAnalyticsEventWith;
        try {
            // set up to use the factory method just like usual.
            _analyticsRequestStaticFactory = typeOfRequestToDispatchAnalyticsEventWith.getDeclaredMethod(
                    "newInstance",
                    Context.class,
                    String.class,
                    int.class
            );
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "GSAnalytics.init must be called with the type of GSAnalytics requests that will be dispatched." + e);
        }
    }

    public static void setActivity(Activity activity) {
        synchronized(_activityRefLock) {
            _analyticsActivity = activity;
        }
    }

    public static Activity getActivity() {
        synchronized(_activityRefLock) {
            return _analyticsActivity;
        }
    }

    /**
     * Only the application context is kept, and only weakly. A null argument or a null application
     * context leaves the previous reference in place.
     */
    private static void setAppContext(Context appContext) {
        if (appContext == null) {
            return;
        }
        synchronized(_appCtxRefLock) {
            Context ctx = appContext.getApplicationContext();
            if (ctx == null) {
                return;
            }
            _appCtxRef = new WeakReference<Context>(ctx);
        }
    }

    private static Context getAppContext() {
        synchronized(_appCtxRefLock) {
            return _appCtxRef.get();
        }
    }

    private static void registerReceiverIfNecessary() {
        // compareAndSet makes sure the receiver is registered once, even when several sends reach
        // here at the same time.
        if (_receiverRegistered.compareAndSet(false, true)) {
            EventUtil.register(_receiver);
        }
    }

    /**
     * On the UI thread the stored buffer is sent from the pool. On any other thread it is sent
     * inline.
     */
    public static void flushBufferedEvents() {
        if (ThreadUtil.currentThreadIsUIThread()) {
            try {
                THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    public void run() {
                        Integer priority = ThreadUtil.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                        sendEvents(null);
                        if (priority != null) {
                            ThreadUtil.setThreadPriority(priority);
                        }
                    }
                });
            } catch (Exception e) {
                LogUtil.Log.e(TAG, "flushBufferedEvents failed: " + e);
            }
            return;
        }
        sendEvents(null);
    }

    public static void sendEvent(final AnalyticsEventBase event, final boolean bEnableSendWhenReady) {
        if (event == null) {
            return;
        }
        // Make any calls to GSAnalytics.sendEvent that occur on the UI thread, run in the background.
        // This will keep your UI from becoming unresponsive.
        if (ThreadUtil.currentThreadIsUIThread()) {
            try {
                THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    public void run() {
                        Integer priority = ThreadUtil.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                        addEventAndSendIfReady(event, bEnableSendWhenReady);
                        if (priority != null) {
                            ThreadUtil.setThreadPriority(priority);
                        }
                    }
                });
            } catch (Exception e) {
                LogUtil.Log.e(TAG, "sendEvent failed: " + e);
            }
            // The previous event is recorded on the caller's thread, even if the background add
            // has not run yet.
            SharedPrefUtil.clearPreviousEvent(getActivity());
            SharedPrefUtil.setPreviousEvent(getActivity(), event.getEventType());
            return;
        }
        SharedPrefUtil.clearPreviousEvent(getActivity());
        SharedPrefUtil.setPreviousEvent(getActivity(), event.getEventType());
        addEventAndSendIfReady(event, bEnableSendWhenReady);
    }


    /**
     * Adds the event to the stored buffer and sends the buffer once enough events are collected.
     */
    private static void addEventAndSendIfReady(AnalyticsEventBase event, boolean bSendEventsWhenReady) {
        AssertUtil.assertNotUiThread("GSAnalytics._sendEvent may NOT be called on UI thread.");
        Context ctx = getAppContext();
        if (ctx == null) {
            return;
        }

        // The write lock covers the whole read-modify-write of the stored buffer, so concurrent
        // adds cannot overwrite each other. Every return below must release it.
        acquireEventBufferWriteLock();

        ArrayList<AnalyticsEventBase> buffer = getEventBuffer(ctx, false);
        if (buffer == null) {
            releaseEventBufferWriteLock();
            return;
        }

        // Events whose id matches a buffered id are dropped. An event with a null id is never
        // matched, so it is always added.
        for (final AnalyticsEventBase e : buffer) {
            String bufferedEventID = e.getEventId();
            if (bufferedEventID != null && bufferedEventID.equals(event.getEventId())) {
                //This event is already recorded, so we return and do not add it.
                releaseEventBufferWriteLock();
                return;
            }
        }

        // buffer is guaranteed not to be null at this point
        buffer.add(event);

        // "Trim" down the buffer to the most recent events if it grows too large.

        // While events are buffered we use a decrement only counter as normally
        // events are only cleared after a successful send. This is decoupled, so
        // we also have to decouple the get
        while (buffer.size() > EVENT_BUFFER_MAX_COUNT) {
            buffer.remove(0);
            _analyticsSendCount.decrementAndGet();
        }

        // If serialization fails, the stored buffer keeps its previous contents and this event is
        // not persisted.
        String objStr = null;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream so = new ObjectOutputStream(bo);
            so.writeObject(buffer);
            so.close();
            objStr = Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil.Log.e(TAG, "addEventAndSendIfReady failed to serialize buffer: " + e);
        }
        if (objStr != null) {
            SharedPrefUtil.storeAnalyticsBuffer(ctx, objStr);
        }

        // This is the key to the entire class.
        // Every send operation will perform a write-lock and aggregate the stored buffer.
        // If a send is in progress, the update will have to wait.
        // It will use the buffer to dispatch an event when it execute.
        // The buffer is then removed via `receiveHttpResults`.
        // It is removed if and only if the response code is 2xx.

        releaseEventBufferWriteLock();
        // This sends the local copy after the lock is released, so a send never runs while the
        // write lock is held.
        if(bSendEventsWhenReady && buffer.size() >= EVENT_BUFFER_SEND_COUNT) {
            sendEvents(buffer);
        }
    }

    /**
     * Pass false when the caller already holds the write lock. A missing or unreadable stored
     * buffer yields an empty list, never null.
     */
    private static ArrayList<AnalyticsEventBase> getEventBuffer(Context ctx, boolean lockReadLock) {
        AssertUtil.assertNotUiThread("GSAnalytics._getEventBuffer may NOT be called on UI thread.");

        if (lockReadLock) {
            acquireEventBufferReadLock();
        }

        String str = null;
        try {
            str = SharedPrefUtil.getAnalyticsBuffer(ctx);
        } catch (Exception e) {
        }
        ArrayList<AnalyticsEventBase> ret = null;
        if (str != null) {
            // The stored form is Java serialization, Base64 encoded with NO_WRAP. This must match
            // the writers in addEventAndSendIfReady and removeTopEventsFromBuffer.
            try (ObjectInputStream si = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)))) {
                ret = (ArrayList<AnalyticsEventBase>) si.readObject();
                si.close();
            } catch (Exception e) {
                LogUtil.Log.e(TAG, "ERROR: _getEventBuffer()");
            }
        }
        if (lockReadLock) {
            releaseEventBufferReadLock();
        }

        if (ret == null) {
            ret = new ArrayList<AnalyticsEventBase>();
        }

        return ret;
    }

    /**
     * Lock helpers log exceptions and swallow them instead of propagating. Unlocking a lock that
     * is not held throws IllegalMonitorStateException, which only gets logged.
     */
    private static void acquireEventBufferReadLock() {
        try {
            _eventBufferLock.readLock().lock();
        } catch (Exception e) {
            LogUtil.Log.i(TAG, e.getMessage());
        }
    }

    private static void releaseEventBufferReadLock() {
        try {
            _eventBufferLock.readLock().unlock();
        } catch (Exception e) {
            LogUtil.Log.i(TAG, e.getMessage());
        }
    }

    private static void acquireEventBufferWriteLock() {
        try {
            _eventBufferLock.writeLock().lock();
        } catch (Exception e) {
            LogUtil.Log.i(TAG, e.getMessage());
        }
    }

    private static void releaseEventBufferWriteLock() {
        try {
            _eventBufferLock.writeLock().unlock();
        } catch (Exception e) {
            LogUtil.Log.i(TAG, e.getMessage());
        }
    }

    /*
     * Fire off the top 15 events stored in the cache.
     */
    private static void sendEvents(ArrayList<AnalyticsEventBase> buffer) {
        AssertUtil.assertNotUiThread("GSAnalytics._sendEvents may NOT be called on UI thread.");
        Context ctx = getAppContext();
        if (ctx == null) {
            return;
        }
        
        // A null buffer means the stored buffer is read under the read lock.
        if(buffer == null) {
            buffer = getEventBuffer(ctx, true);
            if (buffer == null) {
                return;
            }
        }

        if(buffer.size() == 0) {
            return;
        }

        // Ensure that only one thread can get into this code at a time.
        // If the value was set to true before, then we do not execute below this point.
        if (!_waitingOnAnalyticsSend.compareAndSet(false, true)) {
            return;
        }

        // Keep only the first EVENT_BUFFER_SEND_COUNT events for this send.
        int bufferLength = buffer.size();
        // Removing from the tail keeps the oldest events. For example, 20 events lose indices 19
        // to 15, leaving 15.
        int counter = bufferLength - 1;
        while (buffer.size() > EVENT_BUFFER_SEND_COUNT) {
            buffer.remove(counter);
            counter--;
        }

        // This count marks how many head events a 2xx response will remove.
        _analyticsSendCount.set(buffer.size());

        String eventsPayload = "";
        // Blank event strings are skipped. If the last one is blank, a trailing comma is left
        // behind, and the check below strips it. For example, "a", "", "b" gives "a,b".
        for(int i = 0; i < buffer.size(); i++) {
            String eventValue = buffer.get(i).toString().trim();
            if(eventValue.length() != 0) {
                eventsPayload += eventValue;
                if (i != buffer.size() - 1) {
                    eventsPayload += ",";
                }
            }
        }
        if (eventsPayload.endsWith(",")) {
            eventsPayload = eventsPayload.substring(0, eventsPayload.length() - 1);
        }
        
        eventsPayload = eventsPayload.trim();

        // This condition ensures there are valid events
        if(eventsPayload.trim().length() == 0) {
            // When every event is blank, they are removed so they do not block later sends.
            removeTopEventsFromBuffer(_analyticsSendCount.get());
            _waitingOnAnalyticsSend.set(false);
            return;
        }

        // Put the events in an array.
        eventsPayload = "[" + eventsPayload + "]";

        // Throttle the sending of events.
        long currentTimeMS = System.currentTimeMillis();

        // Within 20 s of the last dispatch nothing is sent, and the events stay stored for a later
        // call. The initial 0 lets the first send through.
        if (currentTimeMS - _lastSendTimeMs.get() < SEND_THROTTLE_TIME_MS) {
            _waitingOnAnalyticsSend.set(false);
            return;
        }

        // The time is recorded before dispatch, so a failed factory call still counts toward the
        // throttle.
        _lastSendTimeMs.set(currentTimeMS);
        // The receiver is registered before the request executes, so its response cannot be
        // missed.
        registerReceiverIfNecessary();
        try {
            RequestBase request = (RequestBase) _analyticsRequestStaticFactory.invoke(null, ctx, eventsPayload, NETWORK_TIMEOUT_MS);
            request.execute(false, null);  // use execute from subclass
        } catch (Exception e) {
            // our wait on the event send operation should be cancelled.
            _waitingOnAnalyticsSend.set(false);
            LogUtil.Log.e(TAG, "sendEvents failed: "  + e.toString());
            return;
        }
    }


    /**
     * This method receives the HTTP Results of a Analytics Event Send.
     * <p/>
     * On a 2xx response it removes the sent events from the buffer, and it
     * records that we are no longer sending events.
     */
    private static final Object _receiver = new Object() {

        // Responses are matched by request type only. Any analytics response clears the in-flight
        // flag.
        @EventUtil.Receiver
        public boolean onReceiveRestClientResponse(RestClient.ResponseEvent event) {

            // ignore responses to other requests
            if (!_analyticsRequestType.isInstance(event.request)) {
                return false;
            }

            int respCode = event.response.getResponseCode();
            LogUtil.Log.i(TAG, "receiveHttpResults: respCode = " + respCode);

            // Only codes 200 to 299 remove the sent events. Other codes keep them for a retry.
            if (respCode / 100 == 2) {
                removeTopEventsFromBuffer(_analyticsSendCount.get());
            }

            _waitingOnAnalyticsSend.set(false);
            return true;
        }
    };

    /*
     * Remove all of the events that were previously fired (a.k.a. events up to the `count` at that time).
     */
    private static void removeTopEventsFromBuffer(final int count) {
        // Make all calls off the UI thread.
        if (ThreadUtil.currentThreadIsUIThread()) {
            try {
                THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    public void run() {
                        Integer priority = ThreadUtil.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                        removeTopEventsFromBuffer(count);
                        if (priority != null) {
                            ThreadUtil.setThreadPriority(priority);
                        }
                    }
                });
            } catch (Exception e) {
                LogUtil.Log.e(TAG, "_removeTopEventsFromBuffer failed: "  + e);
            }
            return;
        }

        AssertUtil.assertNotUiThread("GSAnalytics._removeTopEventsFromBuffer may NOT be called on UI thread.");
        Context ctx = getAppContext();
        if (ctx == null) {
            return;
        }

        acquireEventBufferWriteLock();

        // Remove the first min(count, size) events from the buffer as they were sent off.
        ArrayList<AnalyticsEventBase> buffer = getEventBuffer(ctx, false);
        if (buffer == null || buffer.size() == 0) {
            releaseEventBufferWriteLock();
            return;
        }

        // Removal runs from the highest index down so lower indices do not shift. For example, a
        // count of 15 with 10 stored removes all 10. A count of zero or less removes nothing.
        final int sendCount = Math.min(count, buffer.size());
        for (int i = sendCount - 1; i >= 0; i--) {
            buffer.remove(i);
        }

        String objStr = null;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream so = new ObjectOutputStream(bo);
            so.writeObject(buffer);
            so.close();
            objStr = Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            // Swallow if we cannot properly pickle the serialized analytics
            LogUtil.Log.i(TAG, e.getMessage());
        }
        
        if (objStr != null) {
            SharedPrefUtil.storeAnalyticsBuffer(ctx, objStr);
        }

        releaseEventBufferWriteLock();
    }
}
