// Stand-in for the push SDK's rich-push message: one inbox entry read from the backend stand-in.
package com.urbanairship.richpush;

import android.util.Log;

import com.urbanairship.UAirship;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;

public class RichPushMessage
{
    private static final String TAG = "RichPushMessage";

    private final String mMessageId;
    private final String mTitle;
    private final Date mSentDate;
    private final Date mExpirationDate;
    private final String mBodyUrl;
    private volatile boolean mRead;

    RichPushMessage(String messageId, String title, Date sentDate, Date expirationDate, boolean read, String bodyUrl)
    {
        mMessageId = messageId;
        mTitle = title;
        mSentDate = sentDate;
        mExpirationDate = expirationDate;
        mRead = read;
        mBodyUrl = bodyUrl;
    }

    /**
     * One entry of the inbox answer: message_id, title, sent (epoch ms), expiry (epoch ms or null),
     * unread, body_url (a relative body_url is resolved against hostURL).
     */
    static RichPushMessage fromJson(JSONObject o) throws JSONException
    {
        final String id = o.getString("message_id");
        final Date expiry = o.isNull("expiry") ? null : new Date(o.getLong("expiry"));
        String bodyUrl = o.isNull("body_url") ? null : o.getString("body_url");
        final String host = UAirship.getHostURL();
        if (bodyUrl != null && host != null) {
            try {
                bodyUrl = new URL(new URL(host), bodyUrl).toString();
            } catch (IOException e) {
                Log.e(TAG, "bad body_url for " + id + ": " + bodyUrl);
            }
        }
        final String title = o.isNull("title") ? "" : o.getString("title");
        return new RichPushMessage(id, title, new Date(o.optLong("sent", 0L)), expiry, !o.optBoolean("unread", true), bodyUrl);
    }

    public String getMessageId()
    {
        return mMessageId;
    }

    public String getMessageBodyUrl()
    {
        return mBodyUrl;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public Date getSentDate()
    {
        return mSentDate;
    }

    /** Null when the message never expires. */
    public Date getExpirationDate()
    {
        return mExpirationDate;
    }

    public boolean isRead()
    {
        return mRead;
    }

    /** Marks the message read here, tells the inbox listeners and posts the id to inbox/read. */
    public void markRead()
    {
        synchronized (this) {
            if (mRead)
                return;
            mRead = true;
        }
        RichPushInbox.shared().notifyListeners();
        UAirship.runInBackground(new Runnable() {
            @Override
            public void run()
            {
                try {
                    final JSONObject body = new JSONObject().put("ids", new JSONArray().put(mMessageId));
                    UAirship.request("POST", "inbox/read", body.toString());
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "markRead " + mMessageId + " failed", e);
                }
            }
        });
    }

    /** Deletes the message from the inbox and from the backend. */
    public void delete()
    {
        RichPushInbox.shared().deleteMessages(Collections.singleton(mMessageId));
    }
}
