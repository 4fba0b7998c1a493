package com.cytavan.utilities.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.cytavan.utilities.interfaces.PausableActivityInterface;

import java.util.UUID;

/**
 * AnalyticsUtil implements static support for general analytics.
 *
 */
public class AnalyticsUtil
{
    //===========//
    // CONSTANTS //
    //===========//

    private static final String TAG = "AnalyticsUtil";

    /**
     * Lazy Initialization Holder Class Pattern:
     * The JVM loads this class and initializes its fields on first reference.
     */
    private static final class AnalyticsHolder
    {
        /**
         * Lifecycle callbacks that renew the Analytics session ID for the tracked Activity.
         */
        private static final Application.ActivityLifecycleCallbacks CB = new Application.ActivityLifecycleCallbacks()
        {
            // Restoring from a saved state, such as after a configuration change, keeps the
            // current session. Only a fresh creation renews it.
            @Override
            public void onActivityCreated(final Activity activity,
                                          final Bundle savedInstanceState)
            {
                // Is this tracked Activity? If not, return. If so, continue.
                if(!_trackedActivityClass.isInstance(activity))
                {
                    return;
                }

                if(savedInstanceState == null)
                {
                    // Fresh creation of the Activity, renew the Analytics session ID.
                    renewSessionId();
                }
            }

            @Override
            public void onActivityResumed(final Activity activity)
            {
                // Is this tracked Activity? If not, return. If so, continue.
                if(!_trackedActivityClass.isInstance(activity))
                {
                    return;
                }

                // The cast relies on the tracked class implementing PausableActivityInterface.
                // registerActivity takes its class from such an instance.
                final long pauseTimeMs = ((PausableActivityInterface<?>)activity).getPauseTimeMs();

                // If the time since the last pause is longer than 15 minutes, renew the Analytics session ID.
                if((pauseTimeMs != Long.MAX_VALUE) &&
                   ((System.currentTimeMillis() - pauseTimeMs) > 900000L))
                {
                    renewSessionId();
                }
            }

            @Override
            public void onActivityPaused(final Activity activity) { }

            @Override
            public void onActivityStopped(final Activity activity) { }

            @Override
            public void onActivityStarted(final Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(final Activity activity,
                                                    final Bundle outState) { }

            @Override
            public void onActivityDestroyed(final Activity activity) { }
        };
        /**
         * Sequence number of the last analytics event.
         */
        private static int _currentAnalyticsEventSequenceNumber = 0;
        /**
         * Session ID of the current Analytics session.
         */
        private static String _sessionId = null;
        /**
         * The time when the sessionId was last regenerated.
         */
        private static long _lastSessionIdRegen = Long.MAX_VALUE;
        /**
         * Class of the Activity whose lifecycle is tracked.
         */
        private static Class<? extends Activity> _trackedActivityClass;
    }

    //==============//
    // CONSTRUCTORS //
    //==============//

    private AnalyticsUtil()
    {
        // NOP
    }

    //=========//
    // PUBLICS //
    //=========//

    public static synchronized int getCurrentAnalyticsEventSequenceNumber()
    {
        // This is a post-increment. The first call after a renewal returns 0, the next returns 1,
        // and so on.
        return(AnalyticsHolder._currentAnalyticsEventSequenceNumber++);
    }

    public static synchronized String getSessionId()
    {
        if(AnalyticsHolder._sessionId == null)
        {
            // Lazily create a session ID if none exists yet.
            renewSessionId();
        }

        return(AnalyticsHolder._sessionId);
    }

    public static void registerActivity(final PausableActivityInterface<? extends Activity> pausableActivity)
    {
        pausableActivity.activity().getApplication();

        // The PausableActivityInterface object must itself be an Activity, not just wrap one.
        AssertUtil.assertInstanceOf(pausableActivity,
                                    Activity.class,
                                    "AnalyticsUtil.registerActivity requires param instanceof Activity.");

        AssertUtil.assertNonNull(pausableActivity.activity(),
                                 "AnalyticsUtil.registerActivity requires non-null Activity.");

        final Application application = pausableActivity.activity().getApplication();

        AssertUtil.assertNonNull(application,
                                 "AnalyticsUtil.registerActivity requires non-null Application.");

        // Only one class is tracked at a time, and the latest registration replaces the previous
        // one.
        AnalyticsHolder._trackedActivityClass = pausableActivity.activity().getClass();

        // CB is a single shared instance. Removing it first means repeated registration never adds
        // it twice.
        application.unregisterActivityLifecycleCallbacks(AnalyticsHolder.CB);

        application.registerActivityLifecycleCallbacks(AnalyticsHolder.CB);
    }

    public static synchronized void renewSessionId()
    {
        final long currentTimeMillis = System.currentTimeMillis();

        // Renewals are throttled to one per 30000 ms (30 s), so a create and a resume close
        // together give one session. _lastSessionIdRegen starts at Long.MAX_VALUE, which makes the
        // difference negative. The first renewal therefore happens only because _sessionId is
        // null.
        if((AnalyticsHolder._sessionId == null) ||
           ((currentTimeMillis -
             AnalyticsHolder._lastSessionIdRegen) > 30000L))
        {
            AnalyticsHolder._lastSessionIdRegen = currentTimeMillis;
            AnalyticsHolder._sessionId = UUID.randomUUID().toString();
            // Sequence numbers restart at 0 for every new session.
            AnalyticsHolder._currentAnalyticsEventSequenceNumber = 0;
        }
    }
}
