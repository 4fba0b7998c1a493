// Stand-in for the push SDK's message web view: a WebView that loads a rich-push message's body URL.
package com.urbanairship.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.urbanairship.richpush.RichPushMessage;

public class RichPushMessageWebView extends WebView
{
    public RichPushMessageWebView(Context context)
    {
        super(context);
    }

    public RichPushMessageWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RichPushMessageWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /** Loads the message's body URL; a null message or URL loads nothing. */
    public void loadRichPushMessage(RichPushMessage message)
    {
        if (message == null || message.getMessageBodyUrl() == null)
            return;
        loadUrl(message.getMessageBodyUrl());
    }
}
