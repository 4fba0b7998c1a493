// Stand-in for the push SDK's rich-push inbox: the messages in memory, deletes sent to the backend stand-in.
package com.urbanairship.richpush;

import android.util.Log;

import com.urbanairship.UAirship;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class RichPushInbox
{
    private static final String TAG = "RichPushInbox";

    public interface Listener
    {
        void onUpdateInbox();
    }

    private static final RichPushInbox sInstance = new RichPushInbox();

    private final List<RichPushMessage> mMessages = new ArrayList<RichPushMessage>();
    private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

    public static RichPushInbox shared()
    {
        return sInstance;
    }

    /** A copy of the messages, in the order the backend sent them. */
    public synchronized List<RichPushMessage> getMessages()
    {
        return new ArrayList<RichPushMessage>(mMessages);
    }

    /** The message with this id, or null. */
    public synchronized RichPushMessage getMessage(String messageId)
    {
        if (messageId == null)
            return null;
        for (RichPushMessage m : mMessages) {
            if (messageId.equals(m.getMessageId()))
                return m;
        }
        return null;
    }

    public synchronized int getUnreadCount()
    {
        int count = 0;
        for (RichPushMessage m : mMessages) {
            if (!m.isRead())
                count++;
        }
        return count;
    }

    /** Removes the messages here, tells the listeners and posts the ids to inbox/delete. */
    public void deleteMessages(Set<String> messageIds)
    {
        if (messageIds == null || messageIds.isEmpty())
            return;
        final JSONArray ids = new JSONArray();
        for (String id : messageIds)
            ids.put(id);
        synchronized (this) {
            for (Iterator<RichPushMessage> it = mMessages.iterator(); it.hasNext();) {
                if (messageIds.contains(it.next().getMessageId()))
                    it.remove();
            }
        }
        notifyListeners();
        UAirship.runInBackground(new Runnable() {
            @Override
            public void run()
            {
                try {
                    UAirship.request("POST", "inbox/delete", new JSONObject().put("ids", ids).toString());
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "deleteMessages " + ids + " failed", e);
                }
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

    /** Replaces the messages with those of a refresh. */
    synchronized void setMessages(List<RichPushMessage> messages)
    {
        mMessages.clear();
        mMessages.addAll(messages);
    }

    /** Calls onUpdateInbox of every listener on the main thread. */
    void notifyListeners()
    {
        UAirship.runOnMainThread(new Runnable() {
            @Override
            public void run()
            {
                for (Listener l : mListeners)
                    l.onUpdateInbox();
            }
        });
    }
}
