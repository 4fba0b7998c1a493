/*
 * Builds a PRODUCT_SCAN_BARCODE analytics event holding the scanned code together with the loyalty
 * card number and email address. The constructor sets the shared fields through the base class and
 * stores the code in a private field with no accessor. SerializeEventDataJson emits the code under
 * the code label, followed by the user data, wrapped as a data fragment.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventProductScanBarcode extends AnalyticsEventBase 
{
    private static final String CODE_LABEL = "code";
    private static final long serialVersionUID = 3L;

    /**
     * Fixed at construction; no setter exists, and the constructor replaces the empty default with
     * the argument as given.
     */
    private String _code = "";
    
    //-----------------------------------------------------------------------------
    // Main analytics function implementations
    //-----------------------------------------------------------------------------
    // Constructor
    public AnalyticsEventProductScanBarcode( String szLoyaltyCardNumber, String szEmailAddress, String szCode )
    {
        initEvent();
        setEventType( AnalyticsEventType.PRODUCT_SCAN_BARCODE );
        setLoyaltyCardNumber( szLoyaltyCardNumber );
        setEmailAddress( szEmailAddress );

        _code = szCode;
    }

    // Create json string representation for this event.
    @Override
    protected String SerializeEventDataJson() 
    {
        String szJsonData = "";
        String szJsonEventData = "";
        szJsonEventData = ConstructJsonElements(
            CODE_LABEL, _code,
            "", SerializeEventUserDataJson()
        );
        // The data fragment is produced only when ConstructJsonElements returns something;
        // otherwise the method returns "".
        if ( !szJsonEventData.isEmpty() ) szJsonData = "\"data\":{" + szJsonEventData + "}";
        
        return szJsonData;
    }
}
