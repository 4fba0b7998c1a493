package com.cytavan.powerup.analytics;

/**
 * Builds a STORE_LOCATOR analytics event carrying only the loyalty card number and email address.
 * The constructor sets the shared fields via the base class. SerializeEventDataJson wraps the user
 * data alone in a data fragment, because this event has no fields of its own.
 */
public class AnalyticsEventStoreLocator extends AnalyticsEventBase 
{
    private static final long serialVersionUID = 3L;

    //-----------------------------------------------------------------------------
    // Main analytics function implementations
    //-----------------------------------------------------------------------------
    // Constructor
    public AnalyticsEventStoreLocator( String szLoyaltyCardNumber, String szEmailAddress )
    {
        initEvent();
        setEventType( AnalyticsEventType.STORE_LOCATOR );
        setLoyaltyCardNumber( szLoyaltyCardNumber );
        setEmailAddress( szEmailAddress );
    }

    // Create json string representation for this event.
    @Override
    protected String SerializeEventDataJson() 
    {
        String szJsonData = "";
        String szJsonEventData = "";
        // The user data is the only element, passed under an empty label.
        szJsonEventData = ConstructJsonElements(
            "", SerializeEventUserDataJson()
        );
        // When nothing comes back, the method returns "" and no data key is produced.
        if ( !szJsonEventData.isEmpty() ) szJsonData = "\"data\":{" + szJsonEventData + "}";
        
        return szJsonData;
    }
}
