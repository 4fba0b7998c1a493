/*
 * Builds an HTTP_OFFLINE_ERROR analytics event carrying the loyalty card number, email address and
 * the URL that failed. The constructor stores the shared fields through the base class and keeps
 * the URL in a private field. SerializeEventDataJson later pairs that URL with the failingUrl
 * label, adds the user data, and wraps the combined elements in a data block.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventOfflineError extends AnalyticsEventBase 
{
    private static final String FAILINGURL_LABEL = "failingUrl";
    private static final long serialVersionUID = 3L;

    /**
     * Starts as an empty string, but the constructor always overwrites it with the argument, so
     * null can end up here.
     */
    private String _failingUrl = "";
    
    //-----------------------------------------------------------------------------
    // Main analytics function implementations
    //-----------------------------------------------------------------------------
    // Constructor
    public AnalyticsEventOfflineError( String szLoyaltyCardNumber, String szEmailAddress, String szFailingUrl )
    {
        initEvent();
        setEventType( AnalyticsEventType.HTTP_OFFLINE_ERROR );
        setLoyaltyCardNumber( szLoyaltyCardNumber );
        setEmailAddress( szEmailAddress );

        _failingUrl = szFailingUrl;
    }

    // Create json string representation for this event.
    @Override
    protected String SerializeEventDataJson() 
    {
        String szJsonData = "";
        String szJsonEventData = "";
        // Arguments go as label/value pairs, URL first. The user data comes last under an empty
        // label, the same pattern every event class here uses.
        szJsonEventData = ConstructJsonElements(
            FAILINGURL_LABEL, _failingUrl,
            "", SerializeEventUserDataJson()
        );
        if ( !szJsonEventData.isEmpty() ) szJsonData = "\"data\":{" + szJsonEventData + "}";
        
        return szJsonData;
    }
}
