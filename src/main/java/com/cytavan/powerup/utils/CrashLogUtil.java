/*
 * Keeps three in-memory rolling lists of recent strings, for navigation, actions and log lines,
 * each capped at 20 entries. trackEvent appends a trimmed entry and drops the oldest ones once the
 * cap is reached, and getTrackString joins a list with commas. Each list is synchronized on
 * itself. A type code other than NAV, ACTION or LOG makes either method throw RuntimeException.
 */
package com.cytavan.powerup.utils;

import java.util.ArrayList;

public class CrashLogUtil {
	public static final int NAV = 0;
	public static final int ACTION = 1;
	public static final int LOG = 2;
	@SuppressWarnings("unused")
	private static final String TAG = "CrashLogUtil";
	private static final int ACTION_TRACKER_SIZE 	= 20;
	private static final int LOG_TRACKER_SIZE 		= 20;
	private static final int NAV_TRACKER_SIZE 		= 20;
	/**
	 * Holder class: the list is created only when getNavTracker first touches it, and JVM class
	 * initialization makes that creation thread-safe; the other two holders work the same way.
	 */
	private static final class NavTrackerHolder {
		private static final ArrayList<String> track = new ArrayList<String>(NAV_TRACKER_SIZE);
	}
	private static ArrayList<String> getNavTracker() { return NavTrackerHolder.track;	}
	private static final class ActionTrackerHolder {
		private static final ArrayList<String> track = new ArrayList<String>(ACTION_TRACKER_SIZE);
	}
	private static ArrayList<String> getActionTracker() { return ActionTrackerHolder.track; }
	private static final class LogTrackerHolder {
		private static final ArrayList<String> track = new ArrayList<String>(LOG_TRACKER_SIZE);
	}
	private static ArrayList<String> getLogTracker() { return LogTrackerHolder.track; }
	public static final void trackEvent(String eventStr, int eventType) {
		// Null, empty and whitespace-only strings are ignored before the type code is checked.
		if(eventStr == null || eventStr.trim().length() == 0) return;
		ArrayList<String> tracker = getTrackList(eventType);
		synchronized(tracker) { 
			final int trackMaxSize = getTrackMaxSize(eventType);
			// With 20 entries stored, index 0 is removed to leave 19 before the new one is added,
			// so the list stays at 20 with the oldest entry gone.
			while(tracker.size() >= trackMaxSize) {
				tracker.remove(0);
			}
			tracker.add(eventStr.trim());
		}
	}
	/**
	 * Entries ["a","b","c"] yield "a,b,c", and an empty list yields "".
	 */
	public static final String getTrackString(int trackType) {
		String retVal = "";
		ArrayList<String> navTrack = getTrackList(trackType);
		synchronized(navTrack) {
			for(int i = 0; i < navTrack.size(); i++) {
				retVal += navTrack.get(i);
				if(i != navTrack.size()-1) retVal += ",";
			}
		}
		return retVal;
	}
	public static void logTrack(int trackType) {
	}
	private CrashLogUtil() {}
	/**
	 * Maps the public type codes to their lists; getTrackMaxSize uses the same mapping for the
	 * caps.
	 */
	private static ArrayList<String> getTrackList(int eventType) {
		switch(eventType) {
		case(NAV):    return getNavTracker(); 
		case(ACTION): return getActionTracker();
		case(LOG): 	  return getLogTracker();
		default: throw new RuntimeException("CrashLogUtil.getTrackList failed: unknown eventType");
		}
	}
	private static int getTrackMaxSize(int eventType) {
		switch(eventType) {
		case(NAV):    return NAV_TRACKER_SIZE;
		case(ACTION): return ACTION_TRACKER_SIZE;
		case(LOG):    return LOG_TRACKER_SIZE;
		default: throw new RuntimeException("CrashLogUtil.getTrackMaxSize failed: unknown eventType");
		}
	}

}
