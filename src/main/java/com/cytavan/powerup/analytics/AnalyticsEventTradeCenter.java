package com.cytavan.powerup.analytics;

/**
 * Builds a TRADECENTER_LANDING analytics event that records how many offers are saved, along with
 * the loyalty card number and email address. The count is an int with a public getter and setter.
 * Serialisation reads it through the getter, so an update made after construction is reflected.
 * SerializeEventDataJson emits it under numSavedOffers, followed by the user data, in a data
 * fragment.
 */
public class AnalyticsEventTradeCenter extends AnalyticsEventBase 
{
    private static final String SAVED_OFFER_COUNT_LABEL = "numSavedOffers";
    private static final long serialVersionUID = 3L;

    /**
     * Primitive int, so it defaults to 0 and can never be null. No range is enforced, and negative
     * values are stored as given.
     */
    private int _savedOfferCount;
    public int getSavedOfferCount() { return _savedOfferCount; }
    public void setSavedOfferCount( int numSavedOffers) { _savedOfferCount = numSavedOffers; }
    
    //-----------------------------------------------------------------------------
    // Main analytics function implementations
    //-----------------------------------------------------------------------------
    // Constructor
    public AnalyticsEventTradeCenter( String szLoyaltyCardNumber, String szEmailAddress, int numSavedOffers )
    {
        initEvent();
        setEventType( AnalyticsEventType.TRADECENTER_LANDING );
        setLoyaltyCardNumber( szLoyaltyCardNumber );
        setEmailAddress( szEmailAddress );
        // Assigned through the public setter, the same path later callers use to change it.
        setSavedOfferCount( numSavedOffers );
    }

    // Create json string representation for this event.
    @Override
    protected String SerializeEventDataJson() 
    {
        String szJsonData = "";
        String szJsonEventData = "";
        szJsonEventData = ConstructJsonElements(
            SAVED_OFFER_COUNT_LABEL, getSavedOfferCount(),
            "", SerializeEventUserDataJson()
        );
        // If the elements come back as X, the method returns "data":{X}; if they come back empty,
        // it returns "".
        if ( !szJsonEventData.isEmpty() ) szJsonData = "\"data\":{" + szJsonEventData + "}";
        
        return szJsonData;
    }
}
