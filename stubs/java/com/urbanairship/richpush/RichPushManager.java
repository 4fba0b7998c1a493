// Stand-in for the push SDK's rich-push manager: refreshes the inbox from the backend stand-in.
package com.urbanairship.richpush;

import android.util.Log;

import com.urbanairship.UAirship;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RichPushManager
{
    private static final String TAG = "RichPushManager";

    public interface Listener
    {
        void onUpdateMessages(boolean success);

        /**
         * This stub never calls onUpdateUser, because it keeps no rich push user, whereas the SDK
         * calls it after updating that user.
         */
        void onUpdateUser(boolean success);
    }

    public interface RefreshMessagesCallback
    {
        void onRefreshMessages(boolean success);
    }

    private static final RichPushManager sInstance = new RichPushManager();

    private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

    public static RichPushManager shared()
    {
        return sInstance;
    }

    public void refreshMessages()
    {
        refreshMessages(null);
    }

    /**
     * GETs inbox on a background thread. On the main thread it then fills the inbox (on success),
     * calls the inbox listeners, the callback and the listeners' onUpdateMessages.
     */
    public void refreshMessages(final RefreshMessagesCallback callback)
    {
        UAirship.runInBackground(new Runnable() {
            @Override
            public void run()
            {
                List<RichPushMessage> messages = null;
                try {
                    final JSONArray arr = new JSONObject(UAirship.request("GET", "inbox", null)).getJSONArray("messages");
                    final List<RichPushMessage> list = new ArrayList<RichPushMessage>();
                    for (int i = 0; i < arr.length(); i++)
                        list.add(RichPushMessage.fromJson(arr.getJSONObject(i)));
                    messages = list;
                } catch (Exception e) {
                    Log.e(TAG, "refreshMessages failed", e);
                }
                final List<RichPushMessage> result = messages;
                UAirship.runOnMainThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        final boolean success = result != null;
                        if (success) {
                            RichPushInbox.shared().setMessages(result);
                            RichPushInbox.shared().notifyListeners();
                        }
                        if (callback != null)
                            callback.onRefreshMessages(success);
                        for (Listener l : mListeners)
                            l.onUpdateMessages(success);
                    }
                });
            }
        });
    }

    public void addListener(Listener listener)
    {
        if (listener != null && !mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeListener(Listener listener)
    {
        mListeners.remove(listener);
    }
}
