/*
 * Builds the analytics event for viewing an active offer's details, carrying the coupon id plus
 * the user's card number and email.
 */
package com.cytavan.powerup.analytics;

/**
 * Event for active offer details, with coupon id attribute.
 *
 */
public class AnalyticsEventActiveOffersDetails extends AnalyticsEventBase
{		
	private static final long serialVersionUID = 3;
	private String _couponId = ""; 
	private static final String COUPONID_LABEL = "activeoffer_coupon_id";
	
	
	public AnalyticsEventActiveOffersDetails(String loyaltyCardNumber, String emailAddress, String couponId)
	{
		super();
	
		initEvent();
		setEventType(AnalyticsEventType.ACTIVEOFFERS_DETAILS);
		
		setLoyaltyCardNumber(loyaltyCardNumber); 
		setEmailAddress(emailAddress);
		// This replaces the "" default, so a null couponId argument leaves the field null.
		_couponId = couponId; 
	}
	
	
	/**
	 * Serialize the event body data to JSON.
	 */
	@Override
	protected String SerializeEventDataJson()
	{
		// The coupon id comes first under activeoffer_coupon_id, followed by the user-data block.
		String eventData = ConstructJsonElements(new Object[] {COUPONID_LABEL, _couponId, "", SerializeEventUserDataJson()});
		if (eventData.length() != 0)
			eventData = "\"data\":{"+eventData+"}";
		
		return(eventData);
	}

}
