/*
 * Builds the event for the app going to the background; its only payload is the user block, and
 * the base class supplies the event name and session fields.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventBackground extends AnalyticsEventBase
{
	private static final long serialVersionUID = 3L;
	
	
	//PRIVATE CLASS CONSTANTS
	//none
	
	
	//ACCESSORS AND MUTATORS
	//none


	//PUBLIC METHODS
    public AnalyticsEventBackground(String loyaltyCardNumber, String emailAddress)
    {
    	this.initEvent();
    	this.setEventType(AnalyticsEventType.BACKGROUND);
    	this.setLoyaltyCardNumber(loyaltyCardNumber);
    	this.setEmailAddress(emailAddress);
    }

    
    //PROTECTED METHODS
    @Override
    protected String SerializeEventDataJson()
    {
    	String eventData = AnalyticsEventBase.ConstructJsonElements(new Object[] {
	    		 "",this.SerializeEventUserDataJson() //user data
	    	});
    	// When both loyalty card number and email are empty the user block is empty too, so no
    	// "data" key is written at all.
    	if (eventData.length() != 0){ eventData = "\"" + AnalyticsEventBase.DATA_LABEL + "\":{" + eventData + "}"; }
    	return eventData;
    }
    

}
