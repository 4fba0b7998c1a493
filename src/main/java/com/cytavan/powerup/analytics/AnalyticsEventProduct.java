/*
 * Builds a PRODUCT_DETAILS analytics event for one product id, along with the loyalty card number
 * and email address. The product id has a public getter and setter, and serialisation reads it
 * through the getter. A change made after construction therefore appears in the JSON.
 * SerializeEventDataJson emits the id under product_id, followed by the user data, inside a data
 * block.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventProduct extends AnalyticsEventBase 
{
    private static final String PRODUCT_LABEL = "product_id";
    private static final long serialVersionUID = 3L;

    /**
     * Has no initialiser, so it is null until the constructor or setProductId assigns it.
     */
    private String _productId;
    public String getProductId() { return _productId; }
    public void setProductId( String productId) { _productId = productId; }
    
    //-----------------------------------------------------------------------------
    // Main analytics function implementations
    //-----------------------------------------------------------------------------
    // Constructor
    public AnalyticsEventProduct( String szLoyaltyCardNumber, String szEmailAddress, String szProductId )
    {
        initEvent();
        setEventType( AnalyticsEventType.PRODUCT_DETAILS );
        setLoyaltyCardNumber( szLoyaltyCardNumber );
        setEmailAddress( szEmailAddress );
        // Goes through the public setter rather than a direct field write, unlike most sibling
        // event classes.
        setProductId( szProductId );
    }

    // Create json string representation for this event.
    @Override
    protected String SerializeEventDataJson() 
    {
        String szJsonData = "";
        String szJsonEventData = "";
        szJsonEventData = ConstructJsonElements(
            PRODUCT_LABEL, getProductId(),
            "", SerializeEventUserDataJson()
        );
        // If the elements come back as X, the method returns "data":{X}. If they come back empty,
        // it returns "".
        if ( !szJsonEventData.isEmpty() ) szJsonData = "\"data\":{" + szJsonEventData + "}";
        
        return szJsonData;
    }
}
