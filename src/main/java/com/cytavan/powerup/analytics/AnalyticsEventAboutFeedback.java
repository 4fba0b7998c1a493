/*
 * Builds the analytics event for the about feedback item, holding the user's loyalty card number
 * and email.
 */
package com.cytavan.powerup.analytics;

/**
 * Event for the about feedback item.
 *
 */
public class AnalyticsEventAboutFeedback extends AnalyticsEventBase
{		
	/**
	 * Events are buffered with Java serialization, so changing this makes stored buffers
	 * unreadable, and Analytics then starts again from an empty list.
	 */
	private static final long serialVersionUID = 3;
	
	public AnalyticsEventAboutFeedback(String loyaltyCardNumber, String emailAddress)
	{
		super();
	
		initEvent();
		setEventType(AnalyticsEventType.ABOUT_FEEDBACK);
		
		setLoyaltyCardNumber(loyaltyCardNumber); 
		setEmailAddress(emailAddress);
	}
	
	
	/**
	 * Serialize the event body data to JSON.
	 */
	@Override
	protected String SerializeEventDataJson()
	{
		String eventData = ConstructJsonElements(new Object[] {"", SerializeEventUserDataJson()});
		if (eventData.length() != 0)
			eventData = "\"data\":{"+eventData+"}";
		
		return(eventData);
	}

}
