package com.cytavan.powerup.analytics;

/**
 * Builds a store check-in analytics event for one store number, along with the loyalty card number
 * and email address. A boolean picks whether the event marks the start or the completion of the
 * check-in. SerializeEventDataJson emits the store number under storeNumber, followed by the user
 * data, in a data fragment.
 */
public class AnalyticsEventStoreCheckIn extends AnalyticsEventBase 
{
    private static final String STORENUMBER_LABEL = "storeNumber";
    private static final long serialVersionUID = 3L;

    /**
     * Has no initialiser, so it holds whatever the constructor was given, possibly null.
     */
    private String _storeNumber;
    
    //-----------------------------------------------------------------------------
    // Main analytics function implementations
    //-----------------------------------------------------------------------------
    // Constructor
    public AnalyticsEventStoreCheckIn( String szLoyaltyCardNumber, String szEmailAddress, String szStoreNumber, boolean bComplete )
    {
        initEvent();
        // bComplete true selects STORE_CHECKIN_COMPLETE, and false selects STORE_CHECKIN_START.
        // Both phases serialise the same fields.
        setEventType( bComplete ? AnalyticsEventType.STORE_CHECKIN_COMPLETE : AnalyticsEventType.STORE_CHECKIN_START );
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
        // Yields "data":{...} only for a non-empty element string; otherwise "".
        if ( !szJsonEventData.isEmpty() ) szJsonData = "\"data\":{" + szJsonEventData + "}";
        
        return szJsonData;
    }
}
