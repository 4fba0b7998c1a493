/*
 * Builds the analytics event for activating a powerup, recording where activation started along
 * with the user's card number and email.
 */
package com.cytavan.powerup.analytics;

/**
 * Event with start location attribute.
 *
 */
public class AnalyticsEventActivatePowerup extends AnalyticsEventBase
{
	private static final long serialVersionUID = 3;
	private String _startLocation;
	private static final String STARTLOCATION_LABEL = "activateStartLocation";
	
	public AnalyticsEventActivatePowerup(String loyaltyCardNumber, String emailAddress, String startLocation)
	{
		super();
	
		initEvent();
		setEventType(AnalyticsEventType.ACTIVATE_POWERUP);
		
		setLoyaltyCardNumber(loyaltyCardNumber); 
		setEmailAddress(emailAddress);
		_startLocation = startLocation;
	}
	
	
	/**
	 * Serialize the event body data to JSON.
	 */
	@Override
	protected String SerializeEventDataJson()
	{
		// The start location goes under activateStartLocation ahead of the user-data block; an
		// empty combined result stays empty instead of becoming an empty "data" object.
		String eventData = ConstructJsonElements(new Object[] {STARTLOCATION_LABEL, _startLocation, "", SerializeEventUserDataJson()});
		if (eventData.length() != 0)
			eventData = "\"data\":{"+eventData+"}";
		
		return(eventData);
	}

}
