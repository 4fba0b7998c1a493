/*
 * Builds an analytics event for a failed authorization, carrying the HTTP status and login with
 * the user identifiers. The constructor fills the shared fields through initEvent, and the base
 * toString later calls SerializeEventDataJson to add these fields under "data".
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventAuthFailure extends AnalyticsEventBase
{
	private static final long serialVersionUID = 3L;
	
	
	//PRIVATE CLASS CONSTANTS
	private static final String HTTPRESPONSESTATUS_LABEL = "httpResponseStatus";
	private static final String LOGIN_LABEL = "login";

	
	//ACCESSORS AND MUTATORS
	public String getLogin(){ return this._login; }
	public void setLogin(String val){ this._login = val; }
	private String _login;
	public String getHttpResponseStatus(){ return this._httpResponseStatus; }
	public void setHttpResponseStatus(String val){ this._httpResponseStatus = val; }
	private String _httpResponseStatus;
	
	
	//PUBLIC METHODS
    public AnalyticsEventAuthFailure(String loyaltyCardNumber, String emailAddress, String httpResponseStatus, String login)
    {
    	// initEvent resets the type to UNKNOWN, so it must run before setEventType or the real
    	// type would be overwritten.
    	this.initEvent();
    	this.setEventType(AnalyticsEventType.AUTH_FAILURE);
    	this.setLoyaltyCardNumber(loyaltyCardNumber);
    	this.setEmailAddress(emailAddress);
    	// Unlike the base setters, these two keep null, and ConstructJsonElement then leaves that
    	// key out of the JSON instead of writing an empty value.
    	this.setHttpResponseStatus(httpResponseStatus);
    	this.setLogin(login);
    }
    
    
    //PROTECTED METHODS
    @Override
    protected String SerializeEventDataJson()
    {
    	String eventData = AnalyticsEventBase.ConstructJsonElements(new Object[] {
    			 AnalyticsEventAuthFailure.HTTPRESPONSESTATUS_LABEL, this.getHttpResponseStatus()
    			,AnalyticsEventAuthFailure.LOGIN_LABEL, this.getLogin()
    			,"",this.SerializeEventUserDataJson() //user data
    		});
    	if (eventData.length() != 0){ eventData = "\"" + AnalyticsEventBase.DATA_LABEL + "\":{" + eventData + "}"; }
    	return eventData;
    }

}
