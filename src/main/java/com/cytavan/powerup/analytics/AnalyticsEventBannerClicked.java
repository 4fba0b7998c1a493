/*
 * Builds a banner-click analytics event from the banner's image, link, link type, call-to-action
 * text and display position. The constructor stores these directly, and SerializeEventDataJson
 * emits them with the user block inside a "data" object when the base toString runs.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventBannerClicked extends AnalyticsEventBase
{
	private static final long serialVersionUID = 3L;
	
	
	//PRIVATE CLASS CONSTANTS
	private static final String IMAGEURI_LABEL = "imageUri";
	private static final String URI_LABEL = "uri";
	private static final String URITYPE_LABEL = "uriType";
	private static final String CALLTOACTIONTEXT_LABEL = "callToActionText";
	private static final String DISPLAYORDER_LABEL = "displayOrder";
	
	
	//PRIVATE MEMBERS
    private String _imageUri;
    private String _uri;
    private String _uriType;
    private String _callToActionText;
    /**
     * Boxed to an Integer during serialization, so it takes the Number branch, is written unquoted
     * and, never being null, always appears, even as "displayOrder": 0.
     */
    private int _displayOrder;


	//PUBLIC METHODS
    public AnalyticsEventBannerClicked(String loyaltyCardNumber, String emailAddress, String imageUri, String uri, String uriType, String callToActionText, int displayOrder)
    {
    	this.initEvent();
    	this.setEventType(AnalyticsEventType.BANNER_CLICKED);
    	this.setLoyaltyCardNumber(loyaltyCardNumber);
    	this.setEmailAddress(emailAddress);
    	// Assigned directly rather than through a setter, so a null argument stays null and its
    	// key is left out of the JSON.
    	this._imageUri = imageUri;
    	this._uri = uri;
    	this._uriType = uriType;
    	this._callToActionText = callToActionText;
    	this._displayOrder = displayOrder;
    }

    
    //PROTECTED METHODS
    @Override
    protected String SerializeEventDataJson()
    {
    	String eventData = AnalyticsEventBase.ConstructJsonElements(new Object[] {
	    		 AnalyticsEventBannerClicked.IMAGEURI_LABEL, this._imageUri
	    		,AnalyticsEventBannerClicked.URI_LABEL, this._uri
	    		,AnalyticsEventBannerClicked.URITYPE_LABEL, this._uriType
	    		,AnalyticsEventBannerClicked.CALLTOACTIONTEXT_LABEL, this._callToActionText
	    		,AnalyticsEventBannerClicked.DISPLAYORDER_LABEL, this._displayOrder
	    		,"",this.SerializeEventUserDataJson() //user data
	    	});
    	if (eventData.length() != 0){ eventData = "\"" + AnalyticsEventBase.DATA_LABEL + "\":{" + eventData + "}"; }
    	return eventData;
    }
    

}
