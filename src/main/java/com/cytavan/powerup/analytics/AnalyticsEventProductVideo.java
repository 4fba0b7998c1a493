/*
 * Builds a PRODUCT_VIEW_VIDEO analytics event naming both the video URL and the product it belongs
 * to, along with the loyalty card number and email address. The constructor stores the shared
 * fields through the base class and keeps the two strings privately. SerializeEventDataJson passes
 * videoUrl, then product_id, then the user data to ConstructJsonElements, and wraps whatever comes
 * back in a data fragment.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventProductVideo extends AnalyticsEventBase 
{
    private static final String VIDEOURL_LABEL = "videoUrl";
    private static final String PRODUCTID_LABEL = "product_id";
    private static final long serialVersionUID = 3L;

    private String _videoUrl = "";
    private String _productId = "";
    
    //-----------------------------------------------------------------------------
    // Main analytics function implementations
    //-----------------------------------------------------------------------------
    // Constructor
    public AnalyticsEventProductVideo( String szLoyaltyCardNumber, String szEmailAddress, String szVideoUrl, String szProductId )
    {
        initEvent();
        setEventType( AnalyticsEventType.PRODUCT_VIEW_VIDEO );
        setLoyaltyCardNumber( szLoyaltyCardNumber );
        setEmailAddress( szEmailAddress );

        // Both values are stored exactly as given, replacing the empty defaults; there are no
        // setters to change them later.
        _videoUrl = szVideoUrl;
        _productId = szProductId;
    }

    // Create json string representation for this event.
    @Override
    protected String SerializeEventDataJson() 
    {
        String szJsonData = "";
        String szJsonEventData = "";
        // Order of the pairs here fixes the order of keys handed to ConstructJsonElements: video
        // URL, product id, then user data under an empty label.
        szJsonEventData = ConstructJsonElements(
            VIDEOURL_LABEL, _videoUrl,
            PRODUCTID_LABEL, _productId,
            "", SerializeEventUserDataJson()
            );
        if ( !szJsonEventData.isEmpty() ) szJsonData = "\"data\":{" + szJsonEventData + "}";
        
        return szJsonData;
    }
}
