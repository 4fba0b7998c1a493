/*
 * Checks whether the network can actually reach a test host, sharing one result across callers.
 * checkReachability registers the callback and reuses a definite result younger than 15 seconds.
 * Otherwise it claims the CHECKING state so only one probe runs at a time, and the probe opens a
 * TCP connection on a pool thread. Every outcome goes through _dispatchCallbacksAndSetState, which
 * moves to the UI thread, stores the new state and notifies and clears all pending callbacks in
 * one pass.
 */
package com.cytavan.powerup;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class Reachability {
    private static final String TAG = "Reachability";
    
    public static final int REACHABILITY_STATE_UNKNOWN = -1;
    public static final int REACHABILITY_STATE_CONNECTION_UNAVAILABLE = 0;
    public static final int REACHABILITY_STATE_CONNECTION_AVAILABLE = 1;
    public static final int REACHABILITY_STATE_CHECKING = -2;
    
    private static final String REACHABILITY_TEST_HOST = "reachability.example";
    private static final int CONNECTION_ATTEMPT_TIMEOUT_MS = 4000;
    
    // who knows what thread we might jump on???
    private static final AtomicInteger sLastReachabilityCheckState = new AtomicInteger(REACHABILITY_STATE_UNKNOWN);
    private static final HashSet<ReachabilityCheckCallback> sCallbacks = new HashSet<>();
    /**
     * Time of the last AVAILABLE or UNAVAILABLE result; UNKNOWN results leave it untouched.
     */
    private static final AtomicLong sLastReachabilityDeterminationTimeMs = new AtomicLong(0);
    
    // prevent instantiation
    private Reachability() {}
    
    public static int getLastKnownReachabilityState() {
    	return sLastReachabilityCheckState.get();
    }
    
    public static void checkReachability(final ReachabilityCheckCallback cb) {
    	if (cb != null) {
			synchronized (sCallbacks) {
				sCallbacks.add(cb);
			}
    	}
    	
    	int state = sLastReachabilityCheckState.get();
    	// UNKNOWN and CHECKING always take this branch. For example, AVAILABLE decided 10000 ms
    	// ago is reused, but at 15000 ms or more a new probe starts.
    	if ((state != REACHABILITY_STATE_CONNECTION_UNAVAILABLE && state != REACHABILITY_STATE_CONNECTION_AVAILABLE) ||
    			(System.currentTimeMillis() - sLastReachabilityDeterminationTimeMs.get() >= 15000L)) {
    		// not determined within the last 15s -> effort to get a current reachability status...
	    	if (sLastReachabilityCheckState.getAndSet(REACHABILITY_STATE_CHECKING) == REACHABILITY_STATE_CHECKING) {
	    		// someone else is already executing a reachability check request...
	    		return;
	    	}
	    	
			// Each early result here still goes through dispatch, which moves the state off
			// CHECKING; returning without it would make every later call stop at the getAndSet
			// check.
			Context ctx = App.context();
			if (ctx == null) {
	    		_dispatchCallbacksAndSetState(REACHABILITY_STATE_UNKNOWN);
	    		return;
			}
	    	
			if (!_isOnline(ctx)) {
				_dispatchCallbacksAndSetState(REACHABILITY_STATE_CONNECTION_UNAVAILABLE);
	    		return;
			}
	    	
	    	Runnable r = new Runnable() {
	    		public void run() {
	    			Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
	    			
	    			boolean isReachable = false;
	    			
	    			Socket sock = null;
	    			try {
				        // Success means a TCP connect to port 80 completed within 4000 ms; no data
				        // is exchanged, and any failure, including an unresolved host, counts as
				        // unreachable.
				        SocketAddress sockaddr = new InetSocketAddress(REACHABILITY_TEST_HOST, 80);
				        sock = new Socket();
				        sock.connect(sockaddr, CONNECTION_ATTEMPT_TIMEOUT_MS);
				        isReachable = true;
	    			}
	    			catch (Exception e) {
	    				isReachable = false;
	    			}
					finally {
			    		if (sock != null) {
			    			try {
			    				sock.close();
			    			}
			    			catch (Exception e) {}
			    		}
			    	}
					
		    		final boolean isReachableFinal = isReachable;
	    			_dispatchCallbacksAndSetState(isReachableFinal ? REACHABILITY_STATE_CONNECTION_AVAILABLE : REACHABILITY_STATE_CONNECTION_UNAVAILABLE);
	    			
	    			// Restores the earlier priority so the lowered background priority does not
	    			// carry over to later tasks on this pool thread.
	    			if (oPriority != null) {
	    				App.setThreadPriority(oPriority.intValue());
	    			}
	    		}
	    	};
	    	
    		try {
    			App.THREAD_POOL_EXECUTOR.execute(r);
			}
			catch (Exception e) {
				// RejectedExecutionException: we'll just assume we're connected anyway
	    		_dispatchCallbacksAndSetState(REACHABILITY_STATE_CONNECTION_AVAILABLE);
			}
    	}
    	else {
    		// A fresh definite state goes to the callback without a new probe.
    		_dispatchCallbacksAndSetState(state);
    	}
    }
    
    public static interface ReachabilityCheckCallback {
    	public void onReachabilityChecked(int state);
    }
    
    
    // PRIVATES
    
    private static void _dispatchCallbacksAndSetState(final int state) {
    	// Callbacks always run on the UI thread; calls from other threads re-post themselves to
    	// the main looper and do nothing else here.
    	if (!App.currentThreadIsUIThread()) {
    		Handler h = new Handler(Looper.getMainLooper());
    		h.post(new Runnable() { public void run() {_dispatchCallbacksAndSetState(state); }});
    		return;
    	}

		final HashSet<ReachabilityCheckCallback> callbacks;
		synchronized (sCallbacks) {
			// The snapshot lets callbacks run outside the lock, and a callback that calls
			// checkReachability again adds to the cleared set rather than the one being iterated.
			callbacks = new HashSet<>(sCallbacks);
			sCallbacks.clear();
			
			if (state == REACHABILITY_STATE_CONNECTION_UNAVAILABLE || state == REACHABILITY_STATE_CONNECTION_AVAILABLE) {
				sLastReachabilityDeterminationTimeMs.set(System.currentTimeMillis());
			}
			
			// The state leaves CHECKING together with taking the pending callbacks, which releases
			// the claim taken in checkReachability.
			sLastReachabilityCheckState.set(state);
		}
		
		Iterator<ReachabilityCheckCallback> itr = callbacks.iterator();
		ReachabilityCheckCallback cb;
		while (itr.hasNext()) {
			cb = itr.next();
			cb.onReachabilityChecked(state);
		}
    }
    
    private static boolean _isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network, or one neither connected nor connecting, counts as offline without a
        // socket probe.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
