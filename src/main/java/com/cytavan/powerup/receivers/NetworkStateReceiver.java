/*
 * Receives connectivity broadcasts and forwards the current internet state to listeners held in a
 * static set that every receiver instance shares. Listeners join and leave through the static
 * synchronized methods. onReceive computes connectivity with NetworkUtils.isInternetConnected and
 * calls each registered listener with the result.
 */
package com.cytavan.powerup.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import android.support.annotation.NonNull;

import com.cytavan.utilities.utils.NetworkUtils;

import java.util.HashSet;
import java.util.Set;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkStateReceiver.class.getSimpleName();
    /**
     * Created lazily on first registration. Because it is a HashSet, registering the same listener
     * twice keeps one entry, so that listener is notified once.
     */
    private static Set<OnNetworkChangeListener> mOnNetworkChangeListenerList;

    public interface OnNetworkChangeListener {
        void onNetworkStatusChanged(boolean isConnected);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        // Only CONNECTIVITY_ACTION intents trigger a check; a null intent is ignored.
        if (intent != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            boolean mIsConnected = NetworkUtils.isInternetConnected(context);
            notifyObservers(mIsConnected);
        }
    }

    private static void notifyObservers(boolean isConnected) {
        // If nobody has ever registered, the set is still null and nothing is notified.
        if (mOnNetworkChangeListenerList != null) {
            for (OnNetworkChangeListener mItem : mOnNetworkChangeListenerList) {
                mItem.onNetworkStatusChanged(isConnected);
            }
        }
    }

    public static synchronized void registerOnNetworkChangeListener(@NonNull OnNetworkChangeListener mListener) {
        if (mOnNetworkChangeListenerList == null) {
            mOnNetworkChangeListenerList = new HashSet<>();
        }
        mOnNetworkChangeListenerList.add(mListener);
    }

    public static synchronized void unregisterOnNetworkChangeListener(@NonNull OnNetworkChangeListener mListener) {
        // Removing a listener before any registration does nothing.
        if (mOnNetworkChangeListenerList != null) {
            mOnNetworkChangeListenerList.remove(mListener);
        }
    }

}
