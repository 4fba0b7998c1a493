/*
 * Builds an analytics event of type MESSAGES_LIST that carries only the loyalty card number and
 * email address. The constructor fills the shared event fields through the base class.
 * SerializeEventDataJson then builds the event's data block from the user data alone, because this
 * event has no fields of its own.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventMessagesList extends AnalyticsEventBase 
{
    private static final long serialVersionUID = 3L;

    //-----------------------------------------------------------------------------
    // Main analytics function implementations
    //-----------------------------------------------------------------------------
    // Constructor
    public AnalyticsEventMessagesList( String szLoyaltyCardNumber, String szEmailAddress )
    {
        // initEvent runs ahead of the setters, so whatever it initialises is in place before the
        // type, card number and email are stored.
        initEvent();
        setEventType( AnalyticsEventType.MESSAGES_LIST );
        setLoyaltyCardNumber( szLoyaltyCardNumber );
        setEmailAddress( szEmailAddress );
    }

    // Create json string representation for this event.
    @Override
    protected String SerializeEventDataJson() 
    {
        String szJsonData = "";
        String szJsonEventData = "";
        szJsonEventData = ConstructJsonElements(
            "", SerializeEventUserDataJson()
        );
        // The result is a bare "data":{...} fragment with no outer braces. An empty element string
        // gives back "", so no empty data key is produced.
        if ( !szJsonEventData.isEmpty() ) szJsonData = "\"data\":{" + szJsonEventData + "}";
        
        return szJsonData;
    }
}
