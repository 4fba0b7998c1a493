/*
 * Wraps a rich push message for display and gives each getter a fallback when the wrapped message
 * is null: an empty string, false, or DATE_UNKNOWN. Read marking and deletion are forwarded to the
 * wrapped message, and the received date is formatted with one shared month, day and year pattern
 * in App.LOCALE.
 */
package com.cytavan.powerup;

import com.urbanairship.richpush.RichPushMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Message
{
    /**
     * Epoch time zero, returned for dates when no message is wrapped, so callers can compare
     * against this constant.
     */
    public static final Date DATE_UNKNOWN = new Date(0);
    /**
     * Static and shared by every Message instance.
     */
    private static final SimpleDateFormat MESSAGE_DATE_FORMAT =
            new SimpleDateFormat("MMM d, y", App.LOCALE);

    private RichPushMessage _richMessage;

    public Message(final RichPushMessage richPushMessage)
    {
        _richMessage = richPushMessage;
    }

    public String getMessageId()
    {
        return _richMessage != null ? _richMessage.getMessageId() : "";
    }

    public String getMessageUrl()
    {
        return _richMessage != null ? _richMessage.getMessageBodyUrl() : "";
    }

    public boolean isRead()
    {
        return _richMessage != null ? _richMessage.isRead() : false;
    }

    public void setRead(boolean _read)
    {
        if (_richMessage != null)
            _richMessage.markRead();
    }

    public Date getReceivedDate()
    {
        return _richMessage != null ? _richMessage.getSentDate() : DATE_UNKNOWN;
    }

    public Date getExpirationDate()
    {
        return _richMessage != null ? _richMessage.getExpirationDate() : DATE_UNKNOWN;
    }

    /**
     * With no wrapped message this formats DATE_UNKNOWN instead of failing on null.
     */
    public String getReceivedDateFormattedString()
    {
        return MESSAGE_DATE_FORMAT.format(getReceivedDate());
    }

    public String getTitle()
    {
        return _richMessage != null ? _richMessage.getTitle() : "";
    }

    public void delete()
    {
        if (_richMessage != null)
            _richMessage.delete();
    }
}
