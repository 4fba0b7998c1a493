/*
 * Builds a PRODUCT_VIEW_SCREENSHOTS analytics event tied to one product id, plus the loyalty card
 * number and email address. The constructor sets the shared fields via the base class and keeps
 * the product id privately. SerializeEventDataJson emits that id under the product_id label, the
 * same key the product details event uses, followed by the user data inside a data fragment.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventProductScreenshots extends AnalyticsEventBase 
{
    private static final String PRODUCTID_LABEL = "product_id";
    private static final long serialVersionUID = 3L;

    private String _productId = "";
    
    //-----------------------------------------------------------------------------
    // Main analytics function implementations
    //-----------------------------------------------------------------------------
    // Constructor
    public AnalyticsEventProductScreenshots( String szLoyaltyCardNumber, String szEmailAddress, String szProductId )
    {
        initEvent();
        setEventType( AnalyticsEventType.PRODUCT_VIEW_SCREENSHOTS );
        setLoyaltyCardNumber( szLoyaltyCardNumber );
        setEmailAddress( szEmailAddress );

        // Overwrites the empty default, so a null argument leaves the field null when it is
        // serialised.
        _productId = szProductId;
    }

    // Create json string representation for this event.
    @Override
    protected String SerializeEventDataJson() 
    {
        String szJsonData = "";
        String szJsonEventData = "";
        szJsonEventData = ConstructJsonElements(
            PRODUCTID_LABEL, _productId,
            "", SerializeEventUserDataJson()
        );
        // An empty element string returns "" instead of an empty data object.
        if ( !szJsonEventData.isEmpty() ) szJsonData = "\"data\":{" + szJsonEventData + "}";
        
        return szJsonData;
    }
}
