package com.cytavan.utilities.utils;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtil {
    private static final String TAG = "ThreadUtil";

    private ThreadUtil() {}

    public static Executor createExecutor(final String threadLabel) {
        // Passing null for every size makes createExecutor use the DefHolder defaults.
        return ThreadUtil.createExecutor(null, null, null/*ms*/, null, threadLabel);
    }

    /**
     * Indicates if the current thread is the UI thread.
     *
     * @return true if so, false if not
     */
    public static boolean currentThreadIsUIThread() {
        // Comparing threads works even on threads that have no Looper.
        return (Looper.getMainLooper().getThread() == Thread.currentThread());
    }

    public static Executor mainExecutor() {
        return MainExecutorHolder.EXEC;
    }

    /**
     * Tries to set the current native thread priority.
     *
     * @param desiredPriority the desired native thread priority (value range from -20 to +19)
     * @return the thread's priority as set before this call,
     * or null if called on the UI thread or if updating the thread's priority failed.
     */
    @SuppressWarnings("boxing")
    public static Integer setThreadPriority(final int desiredPriority) {
        // The main thread's priority is never changed here. A caller gets null and has nothing to
        // restore.
        if (ThreadUtil.currentThreadIsUIThread()) {
            return null;
        }
        Integer originalPriority = null;
        try {
            originalPriority = Process.getThreadPriority(Process.myTid());
            // This applies to the calling thread. Values run from -20 to +19, and a lower value
            // means higher priority. Pass the returned value back later to restore the original
            // priority.
            Process.setThreadPriority(desiredPriority);
        }
        catch (Exception e) {
            originalPriority = null;
        }
        return originalPriority;
    }

    public static Executor createExecutor(final Integer corePoolSize, final Integer maximumPoolSize,
                                          final Long keepAliveTime/*ms*/, final Integer queueSize,
                                          final String threadLabel/*must not be null*/) {
        Executor result;

        // must provide 'threadLabel'
        AssertUtil.assertNonNull(threadLabel, "ThreadUtil.createExecutor MUST have valid threadLabel");

        // With a bounded queue, threads beyond core are added only once the queue is full. When
        // both the queue and the maximum are full, execute throws RejectedExecutionException. With
        // 4 CPUs the defaults are core 5, max 9 and queue 128, so 137 tasks are accepted and the
        // 138th is rejected.
        final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
          (corePoolSize == null ? DefHolder.CORE_POOL_SIZE : corePoolSize),
          (maximumPoolSize == null ? DefHolder.MAXIMUM_POOL_SIZE : maximumPoolSize),
          (keepAliveTime == null ? DefHolder.KEEP_ALIVE_TIME_MS : keepAliveTime),
          TimeUnit.MILLISECONDS,
          new LinkedBlockingQueue<Runnable>((queueSize == null ? DefHolder.BLOCKING_QUEUE_SIZE : queueSize)),
          new MyThreadFactory(threadLabel));

        result = threadPoolExecutor;

        return result;
    }

    /**
     * Manage access to thread management parameters in one location.
     */
    private static class DefHolder {
        // Number of cores to use
        private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

        // Minimum number of new threads connected to the ThreadPoolExecutor
        private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
        // Maximum number of new threads connected to the ThreadPoolExecutor
        private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

        // Maximum length of time an unused thread is in the pool before being released.
        private static final long KEEP_ALIVE_TIME_MS = 1000;

        // Size of BlockingQueue that handles jobs in the ThreadPoolExecutor
        private static final int BLOCKING_QUEUE_SIZE = 128;
    }

    private static class MainExecutorHolder {
        /**
         * This pool is shared across the process, so these tasks compete with every other
         * AsyncTask user.
         */
        private static final Executor EXEC = AsyncTask.THREAD_POOL_EXECUTOR;
    }

    private static class MyThreadFactory implements ThreadFactory {
        /**
         * Numbering is per executor and starts at 1, giving names like "label #1" and "label #2".
         */
        private final AtomicInteger mCount = new AtomicInteger(1);
        private final String mThreadLabel;

        public MyThreadFactory(final String threadLabel) {
            mThreadLabel = threadLabel;
        }

        @Override
        public Thread newThread(final Runnable r) {
            return new Thread(r, mThreadLabel + " #" + mCount.getAndIncrement());
        }
    }

}
