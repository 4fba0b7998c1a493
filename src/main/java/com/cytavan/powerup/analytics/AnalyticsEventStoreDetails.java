package com.cytavan.powerup.analytics;

/**
 * Builds a STORE_DETAILS analytics event for one store number, along with the loyalty card number
 * and email address. The constructor fills the shared fields through the base class and keeps the
 * store number privately. SerializeEventDataJson emits it under the same storeNumber key the
 * check-in event uses, followed by the user data, inside a data fragment.
 */
public class AnalyticsEventStoreDetails extends AnalyticsEventBase 
{
    private static final String STORENUMBER_LABEL = "storeNumber";
    private static final long serialVersionUID = 3L;

    /**
     * Set only by the constructor; it has no default, so a null argument stays null.
     */
    private String _storeNumber;
    
    //-----------------------------------------------------------------------------
    // Main analytics function implementations
    //-----------------------------------------------------------------------------
    // Constructor
    public AnalyticsEventStoreDetails( String szLoyaltyCardNumber, String szEmailAddress, String szStoreNumber )
    {
        initEvent();
        setEventType( AnalyticsEventType.STORE_DETAILS );
        setLoyaltyCardNumber( szLoyaltyCardNumber );
        setEmailAddress( szEmailAddress );

        _storeNumber = szStoreNumber;
    }

    // Create json string representation for this event.
    @Override
    protected String SerializeEventDataJson() 
    {
        String szJsonData = "";
        String szJsonEventData = "";
        szJsonEventData = ConstructJsonElements(
            STORENUMBER_LABEL, _storeNumber,
            "", SerializeEventUserDataJson()
        );
        // An empty element string leads to "" rather than an empty data object.
        if ( !szJsonEventData.isEmpty() ) szJsonData = "\"data\":{" + szJsonEventData + "}";
        
        return szJsonData;
    }
}
