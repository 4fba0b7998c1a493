/*
 * Keeps three bounded in-memory histories of short event names, chosen by the NAV, ACTION and LOG
 * codes. trackEvent trims a name and appends it, and drops the oldest entries first so each list
 * holds at most 20. getTrackString joins one history with commas, and logTrack writes that string
 * to the verbose log. Each list is locked on itself while it is read or changed, so threads that
 * append and read never interleave on one list.
 */
package com.cytavan.utilities.utils;

import java.util.ArrayList;

/**
 * CrashLogUtil keeps bounded histories of navigation, action and log events.
 *
 */
public class CrashLogUtil
{
    //===========//
    // CONSTANTS //
    //===========//

    private static final int ACTION_TRACKER_SIZE = 20;
    /**
     * These codes are the valid eventType values; any other value makes getTrackList and
     * getTrackMaxSize throw RuntimeException.
     */
    public static final  int ACTION              = 1;
    private static final int LOG_TRACKER_SIZE    = 20;
    public static final  int LOG                 = 2;
    private static final int NAV_TRACKER_SIZE    = 20;
    public static final  int NAV                 = 0;
    private static final String TAG              = "CrashLogUtil";

    /**
     * Each history sits in its own holder class, so its list is created only when that event type
     * is first used.
     */
    private static class ActionTrackerHolder
    {
        private static final ArrayList<String> track = new ArrayList<>(ACTION_TRACKER_SIZE);
    }

    private static class LogTrackerHolder
    {
        private static final ArrayList<String> track = new ArrayList<>(LOG_TRACKER_SIZE);
    }

    private static class NavTrackerHolder
    {
        private static final ArrayList<String> track = new ArrayList<>(NAV_TRACKER_SIZE);
    }

    //==============//
    // CONSTRUCTORS //
    //==============//

    private CrashLogUtil()
    {
        // NOP
    }

    //=========//
    // PUBLICS //
    //=========//

    private static ArrayList<String> getActionTracker()
    {
        return(ActionTrackerHolder.track);
    }

    private static ArrayList<String> getLogTracker()
    {
        return(LogTrackerHolder.track);
    }

    private static ArrayList<String> getNavTracker()
    {
        return(NavTrackerHolder.track);
    }

    /**
     * Maps an event code to its shared list. That list object also serves as the lock for its own
     * contents.
     */
    private static ArrayList<String> getTrackList(final int eventType)
    {
        switch(eventType)
        {
            case NAV:
            {
                return(getNavTracker());
            }

            case ACTION:
            {
                return(getActionTracker());
            }

            case LOG:
            {
                return(getLogTracker());
            }

            default:
            {
                throw(new RuntimeException("CrashLogUtil.getTrackList failed: unknown eventType"));
            }
        }
    }

    /**
     * Must accept the same codes as getTrackList, because trackEvent calls both for one event.
     */
    private static int getTrackMaxSize(final int eventType)
    {
        switch(eventType)
        {
            case NAV:
            {
                return(NAV_TRACKER_SIZE);
            }

            case ACTION:
            {
                return(ACTION_TRACKER_SIZE);
            }

            case LOG:
            {
                return(LOG_TRACKER_SIZE);
            }

            default:
            {
                throw(new RuntimeException("CrashLogUtil.getTrackMaxSize failed: unknown eventType"));
            }
        }
    }

    public static final String getTrackString(final int eventType)
    {
        final ArrayList<String> list = getTrackList(eventType);

        // Holding the list's lock keeps trackEvent from changing it mid-loop. For example, entries
        // a, b, c yield "a,b,c", and an empty list yields "".
        synchronized(list)
        {
            String trackString = "";

            for(int i = 0; i < list.size(); ++i)
            {
                trackString += list.get(i);

                // No separator follows the last entry.
                if(i != (list.size() - 1))
                {
                    trackString += ",";
                }
            }

            return(trackString);
        }
    }

    public static void logTrack(final int     eventType,
                                final boolean enable)
    {
        // The history string is built only when enabled, so a false flag costs nothing.
        if(enable)
        {
            LogUtil.Log.v(TAG,
                          getTrackString(eventType));
        }
    }

    public static final void trackEvent(final String eventName,
                                        final int    eventType)
    {
        // Null, empty and whitespace-only names are ignored, and no history changes.
        if((eventName == null) ||
           (eventName.trim().length() == 0))
        {
            return;
        }

        final String trackString = eventName.trim();
        // An unknown eventType throws here, before any list is touched.
        final ArrayList<String> list = getTrackList(eventType);

        synchronized(list)
        {
            final int maxSize = getTrackMaxSize(eventType);

            // Drop the oldest entries to stay within the bound.
            while(list.size() >= maxSize)
            {
                // Trimming to below maxSize leaves room for the new entry. With 20 stored, one is
                // removed and the add brings the list back to 20, oldest first.
                list.remove(0);
            }

            list.add(trackString);
        }
    }
}
