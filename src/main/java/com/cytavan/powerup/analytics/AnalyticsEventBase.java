/*
 * Base of the analytics events: it holds the fields every event shares, fills them from app-wide
 * state, and builds the JSON payload by hand with string formatting. A subclass constructor calls
 * initEvent, then sets its event type and user fields; toString joins SerializeEventCommonDataJson
 * with the subclass's SerializeEventDataJson override into one object. Both build their text
 * through ConstructJsonElements, which turns a flat key/value array into comma-separated elements
 * and drops the empty ones. buffer and send hand the event to Analytics.sendEvent.
 */
package com.cytavan.powerup.analytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class AnalyticsEventBase implements java.io.Serializable
{
	private static final long serialVersionUID = 3L;

	
	//PROTECTED CLASS CONSTANTS
	protected static final String DATA_LABEL = "data";

	
	//PRIVATE CLASS CONSTANTS
	private static final String EVENT_LABEL = "event";
	private static final String DEPLOYTYPE_LABEL = "deploytype";
	private static final String UNIQUEID_LABEL = "id";
	private static final String DEVICEID_LABEL = "mid";
	private static final String SESSIONID_LABEL = "sid";
	private static final String SEQUENCE_LABEL = "seq";
	private static final String TIMESTAMP_LABEL = "ts";
	private static final String USER_LABEL = "user";
	private static final String LOYALTYCARD_LABEL = "loyaltyCardNumber";
	private static final String EMAIL_LABEL = "email";
	
	
	//PUBLIC ENUMERATIONS
    public enum AnalyticsEventType
    {
		 START
		,LOGIN
	    ,AUTH_FAILURE
	    ,PUSH_NOTIFICATION_REGISTERED
	    ,PUSH_NOTIFICATION_ACTED_ON
	    ,PRODUCT_DETAILS
	    ,TRADECENTER_LANDING
	    ,HOME_SCREEN_LOADED
	    ,PRODUCT_SEARCH_CATALOG
	    ,ADD_TO_CART
	    ,CHECKOUT
	    ,STORE_LOCATOR
	    ,HOPS_BEGIN
	    ,HOPS_PERSONAL_INFO
	    ,HOPS_COMPLETE
	    ,SHOP_LANDING
		,FORGOT_PASSWORD
		,FOREGROUND
		,BACKGROUND
		,CHECK_AVAILABILITY
		,GEOLOCATION
		,GET_DIRECTIONS
		,CALL_STORE
		,BANNER_CLICKED
		,ACTIVATE_POWERUP
		,STORE_CHECKIN_START
		,STORE_CHECKIN_COMPLETE
		,ENROLL
		,END
		,CRASH
	    ,HTTP_NETWORK_ERROR
	    ,HTTP_OFFLINE_ERROR
	    ,STORE_DETAILS
	    ,PRODUCT_VIEW_VIDEO
	    ,PRODUCT_VIEW_SCREENSHOTS
	    ,MESSAGES_LIST
	    ,MESSAGE_DETAILS
	    ,PRODUCT_SCAN_BARCODE
	    ,DIGITALLOCKER_LIST
	    ,DIGITALLOCKER_DETAILS
	    ,ACTIVEOFFERS_LIST
	    ,ACTIVEOFFERS_DETAILS
	    ,MENU_OPENED
	    ,ABOUT_TERMS
	    ,ABOUT_PRIVACYPOLICY
	    ,ABOUT_FEEDBACK
	    ,REWARD_LANDING
	    ,LIBRARY_TAP
	    ,REWARD_BUTTON_TAP
		,UNKNOWN;

	    /**
	     * Event name as it is sent in the analytics payload.
	     */
	    @Override
	    public String toString()
	    {
	    	String retVal;
	    	switch (this)
	    	{
	    		case START: retVal = "ti.start"; break;
	    		case LOGIN: retVal = "Login"; break;
	    		case AUTH_FAILURE: retVal = "httpAuthorizationFailure"; break;
	    		case PUSH_NOTIFICATION_REGISTERED: retVal = "PushNotification_Registered"; break;
	    		case PUSH_NOTIFICATION_ACTED_ON: retVal = "PushNotification_ActedOn"; break;
	    		case PRODUCT_DETAILS: retVal = "Product_Details"; break;
	    		case TRADECENTER_LANDING: retVal = "TC.Landing"; break;
	    		case HOME_SCREEN_LOADED: retVal = "HomeScreenLoaded"; break;
	    		case PRODUCT_SEARCH_CATALOG: retVal = "Product_SearchCatalog"; break;
	    		case ADD_TO_CART: retVal = "Product_AddToCart"; break;
	    		case CHECKOUT: retVal = "Checkout_Tap"; break;
	    		case STORE_LOCATOR: retVal = "Store_Locator"; break;
	    		case HOPS_BEGIN: retVal = "HOPS_Begin"; break;
	    		case HOPS_PERSONAL_INFO: retVal = "HOPS_PersonalInfo"; break;
	    		case HOPS_COMPLETE: retVal = "HOPS_Complete"; break;
	    		case SHOP_LANDING: retVal = "Shop_Landing"; break;
	    		case FORGOT_PASSWORD: retVal = "ForgotPassword_Tap"; break;
	    		case FOREGROUND: retVal = "ti.foreground"; break;
	    		case BACKGROUND: retVal = "ti.background"; break;
	    		case CHECK_AVAILABILITY: retVal = "Product_CheckAvailability"; break;
	    		case GEOLOCATION: retVal = "ti.geo"; break;
	    		case GET_DIRECTIONS: retVal = "GetDirections"; break;
	    		case CALL_STORE: retVal = "CallStore"; break;
	    		case BANNER_CLICKED: retVal = "BannerClicked"; break;
	    		case ACTIVATE_POWERUP: retVal = "Activate_Tap"; break;
	    		case STORE_CHECKIN_START: retVal = "Checkin_Start"; break;
	    		case STORE_CHECKIN_COMPLETE: retVal = "Checkin_Complete"; break;
	    		case ENROLL: retVal = "ti.enroll"; break;
	    		case END: retVal = "ti.end"; break;
	    		case CRASH: retVal = "ti.crash"; break;
	    		case HTTP_NETWORK_ERROR: retVal = "httpNetworkError"; break;
	    		case HTTP_OFFLINE_ERROR: retVal = "isOfflineError"; break;
	    		case STORE_DETAILS: retVal = "Store_Details"; break;
	    		case PRODUCT_VIEW_VIDEO: retVal = "Product_ViewVideo"; break;
	    		case PRODUCT_VIEW_SCREENSHOTS: retVal = "Product_ViewScreenshots"; break;
	    		case MESSAGES_LIST: retVal = "MessageCenter_List"; break;
	    		case MESSAGE_DETAILS: retVal = "MessageCenter_Details"; break;
	    		case PRODUCT_SCAN_BARCODE: retVal = "Product_ScanBarcode"; break;
	    		case DIGITALLOCKER_LIST: retVal = "DigitalLocker_List"; break;
	    		case DIGITALLOCKER_DETAILS: retVal = "DigitalLocker_Details"; break;
	    		case ACTIVEOFFERS_LIST: retVal = "ActiveOffers_List"; break;
	    		case ACTIVEOFFERS_DETAILS: retVal = "ActiveOffers_Details"; break;
	    		case MENU_OPENED: retVal = "Menu_Opened"; break;
	    		case ABOUT_TERMS: retVal = "About_Terms"; break;
	    		case ABOUT_PRIVACYPOLICY: retVal = "About_PrivacyPolicy"; break;
	    		case ABOUT_FEEDBACK: retVal = "About_Feedback"; break;
	    		case REWARD_LANDING: retVal = "Reward_Landing"; break;
	    		case LIBRARY_TAP: retVal = "Library_Tap"; break;
	    		case REWARD_BUTTON_TAP: retVal = "Reward_RewardsButtonTap"; break;
	    		// Reached only by UNKNOWN, and by any constant added later without its own case.
	    		default: retVal = "Unknown_Or_Not_Set"; break;
	    	}
	    	return retVal;
	    }
    }


	//ACCESSORS AND MUTATORS
	public String getEventTag()
	{
		return this._eventTag;
	}
	/**
	 * Like every string setter in this class, null becomes "", so the getters never return null
	 * and an unset field is dropped by ConstructJsonElement.
	 */
	public void setEventTag(String val){ this._eventTag = (val == null ? "" : val); }
	private String _eventTag = "";

	public String getEventId()
	{
		return this._eventId;
	}
    public void setEventId(String val){ this._eventId = (val == null ? "" : val); }
    private String _eventId = "";
    
    public String getSessionId()
    {
    	return this._sessionId;
    }
    public void setSessionId(String val){ this._sessionId = (val == null ? "" : val); }
	private String _sessionId = "";
    
    public void setEventType(AnalyticsEventType val)
    {
    	this._eventType = val;
    }
    public AnalyticsEventType getEventType()
    {
    	return this._eventType;
    }
	/**
	 * Stays null until initEvent or setEventType runs; SerializeEventCommonDataJson calls toString
	 * on it, so it must be set before the event is serialized.
	 */
	private AnalyticsEventType _eventType = null; 
	
	public String getMobileDeviceId()
	{ 
		return this._mobileDeviceId; 
	}
	public void setMobileDeviceId(String val){ this._mobileDeviceId = (val == null ? "" : val); }
	private String _mobileDeviceId = "";
	
	public String getMarketingToken()
	{
		return this._marketingToken;
	}
	public void setMarketingToken(String val){ this._marketingToken = (val == null ? "" : val); }
	private String _marketingToken = ""; 
	
	public String getApplicationId()
	{
		return this._applicationId;
	}
	public void setApplicationId(String val){ this._applicationId = (val == null ? "" : val); }
	private String _applicationId = "";
    
	public String getDeploymentType()
	{
		return this._deploymentType;
	}
	public void setDeploymentType(String val){ this._deploymentType = (val == null ? "" : val); }
	private String _deploymentType = "";
	
	public String getVersion()
	{
		return this._version;
	}
	public void setVersion(String val){ this._version = (val == null ? "" : val); }
	private String _version = "";

	public int getEventSequenceNumber()
	{
		return this._eventSequenceNumber;
	}
    public void setEventSequenceNumber(int val){ this._eventSequenceNumber = val; }
    /**
     * Taken from the app's counter in initEvent; as an int it is always written, even when 0.
     */
    private int _eventSequenceNumber = 0;
    
    public Date getEventTimestamp()
    {
    	return this._eventTimestamp;
    }
    public String getEventTimestampFormatted()
    {
    	// Formats with millisecond precision and a numeric zone offset such as +0100, using
    	// App.LOCALE; a new formatter is made on each call.
    	return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",com.cytavan.powerup.App.LOCALE).format(this._eventTimestamp);
    }
    public void setEventTimestamp(Date val){ this._eventTimestamp = val; }  
    /**
     * Defaults to construction time and is set again by initEvent.
     */
    private Date _eventTimestamp = new Date();

    public String getLoyaltyCardNumber()
    {
    	return this._loyaltyCardNumber;
    }
    public void setLoyaltyCardNumber(String val){ this._loyaltyCardNumber = (val == null ? "" : val); }
    private String _loyaltyCardNumber = "";
	
    public String getEmailAddress()
    {
    	return this._emailAddress;
    }
    public void setEmailAddress(String val){ this._emailAddress = (val == null ? "" : val); }
    private String _emailAddress = "";

    public String getDataTokenKey()
    {
    	return this._dataTokenKey;
    }
    public void setDataTokenKey(String val){ this._dataTokenKey = (val == null ? "" : val); }
    private String _dataTokenKey = "";
    
    public String getDataTokenValue()
    {
    	return this._dataTokenValue;
    }
    public void setDataTokenValue(String val){ this._dataTokenValue = (val == null ? "" : val); }
    private String _dataTokenValue = "";
    
    
    //PUBLIC METHODS
    public void buffer()
    {
    	Analytics.sendEvent(this,false); //don't send rather just buffer the event;
    }
    public void send()
    {
    	Analytics.sendEvent(this,true); //doSend=true
    }
	
    /**
     * Serializes event to a json string.
     */
    @Override
    public String toString()
    {
    	// Common data always holds at least the "event" element, since every type has a non-empty
    	// name, so one of the first two branches below is taken.
    	String eventCommonData = this.SerializeEventCommonDataJson();
    	String eventData = this.SerializeEventDataJson(); //override in inherited class
    	
    	String retVal = "";
    	if(eventCommonData.length() != 0 && eventData.length() != 0)
    	{
    		// For example, common text "event": "ti.end",... and data text "data":{...} become
    		// {"event": "ti.end",...,"data":{...}}.
    		retVal = String.format("{%1$s,%2$s}", eventCommonData, eventData);
    	}
    	else if (eventCommonData.length() != 0)
    	{
    		retVal = String.format("{%1$s}", eventCommonData);
    	}
    	else if (eventData.length() != 0)
    	{
    		retVal = String.format("{%1$s}", eventData);
    	}
    	return retVal;
    }
    
    /**
     * Serializes event common data, only elements for current object are serialized
     */
    protected String SerializeEventCommonDataJson()
    {
    	String retVal;
    	// Element order follows this array, and empty strings such as an unset session id are left
    	// out.
    	retVal = (AnalyticsEventBase.ConstructJsonElements(new Object[]{
    			 AnalyticsEventBase.EVENT_LABEL,this.getEventType().toString()
    			//parameters from a previous call to this.initEvent()
    			,AnalyticsEventBase.DEPLOYTYPE_LABEL,this.getDeploymentType()
    			,AnalyticsEventBase.UNIQUEID_LABEL, this.getEventId()
    			,AnalyticsEventBase.DEVICEID_LABEL, this.getMobileDeviceId()
    			,AnalyticsEventBase.SESSIONID_LABEL, this.getSessionId()
    			,AnalyticsEventBase.SEQUENCE_LABEL, this.getEventSequenceNumber()
    			,AnalyticsEventBase.TIMESTAMP_LABEL,this.getEventTimestampFormatted()
    		}));
    	return retVal;
    }
    
    /**
     * Serializes user data details if populated.
     */
    protected String SerializeEventUserDataJson()
    {
    	// A user object appears only if at least one identifier is non-empty; with a card number
    	// alone the result is "user":{"loyaltyCardNumber": "123"}.
    	String eventUserData = AnalyticsEventBase.ConstructJsonElements(new Object[] {
    			 AnalyticsEventBase.LOYALTYCARD_LABEL, this.getLoyaltyCardNumber()
    			,AnalyticsEventBase.EMAIL_LABEL, this.getEmailAddress()
    		});
    	if (eventUserData.length() != 0){ eventUserData = "\"" + AnalyticsEventBase.USER_LABEL + "\":{" + eventUserData + "}"; }
    	return eventUserData;
    }
    
    /**
     * Serializes event data. Override in inherited class.
     */
    protected String SerializeEventDataJson()
    {
    	// An empty result makes toString emit only the common data.
    	return ""; //override in inherited class
    }
    
    /**
     * Refills every serialized common field from current app state: a fresh random UUID as the
     * event id, the deployment type, the app's device id, session id and current sequence number,
     * and the present time. It sets the type to UNKNOWN, so callers set the real type afterwards.
     */
    protected void initEvent()
    {
    	this.setEventType(AnalyticsEventType.UNKNOWN);
	    this.setDeploymentType(com.cytavan.powerup.App.getDeploymentType());
    	this.setEventId(java.util.UUID.randomUUID().toString());
    	this.setMobileDeviceId(com.cytavan.powerup.App.getDeviceId_2());
    	this.setSessionId(com.cytavan.powerup.App.getSessionId());
    	this.setEventSequenceNumber(com.cytavan.powerup.App.getCurrentAnalyticsEventSequenceNumber());
    	this.setEventTimestamp(new java.util.Date());
    }
    

    /**
	 * Constructs a set of json elements provided the data parameters.
	 * The data parameter is a flat array of key value pairs: a String key followed by the Object value of the element
	 * Syntax for a given element:    "key": value
	 *        - Values will include quotes as needed
	 */
	protected static String ConstructJsonElements(Object... data)
	{
		String retVal = "";
		// An odd-length array returns "" outright, so one missing value drops every element, not
		// just the last.
		if (data != null && (data.length % 2 == 0)) //process only if the data parameter array length is an even number
		{
			boolean needComma = false;
			for (int i = 0; i < data.length; i+=2)
			{
				// Each even slot is cast to String, so a non-String key throws ClassCastException;
				// empty results are skipped without a comma, e.g. {"a",1,"b","","c",true} gives
				// "a": 1,"c": true.
				String json = AnalyticsEventBase.ConstructJsonElement((String)data[i], data[i+1]);
	    		if (json != null && json.length() != 0)
	    		{
	    			retVal += (needComma ? "," : "") + json;
		    		needComma = true;
		    	}
	    	}
		}
    	return retVal;
	}
	
    /**
	 * Constructs a JSON element; an empty key returns the bare value, and a map value is always keyed
	 */
    protected static String ConstructJsonElement(String key, Object val)
	{
		String retVal = "";
		// A null key or value yields "", which callers treat as omitting the element.
		if (val != null && key != null)
		{
			// Trimmed, so a key of only spaces counts as empty and produces a bare value.
			key = key.trim();
			String elementPatternStringValue = "\"%1$s\": %2$s"; //key,quoted val
			String elementPatternNumericOrBoolValue = "\"%1$s\": %2$s"; //key,val
			if (val instanceof Number)
			{
				if (key.length() == 0) //loose number value not keyed to a label
				{
					// A bare value lets a caller splice in an unlabelled number, e.g. key "" and 7
					// give just 7.
					retVal = String.valueOf(val);
				}
				else //keyed element
				{ 
					retVal = String.format(elementPatternNumericOrBoolValue, key, String.valueOf(val));
				}
			}
			else if (val instanceof Boolean) 
			{
				if (key.length() == 0) //loose boolean value not keyed to a label
				{ 
					retVal = String.valueOf(val);
				}
				else
				{ 
					retVal = String.format(elementPatternNumericOrBoolValue, key, String.valueOf(val));
				}
			}
			else
			{ 
				//a map is built as a JSON object, and one that fails is taken as a string below
				if (val instanceof HashMap<?,?>)
				{
					// Returns early with the nested object; because the cast is unchecked,
					// non-String map keys only fail when ConstructJsonObjectString reads them, and
					// that exception lands in the catch.
					try { return AnalyticsEventBase.ConstructJsonObjectString(key,(HashMap<String, Object>)val); }
					catch(Exception ex){ } //if exception occurs 'just fail'
				}
				// Trimmed, so whitespace-only text counts as empty and is dropped.
				retVal = val.toString().trim(); //treat it as simple string
				// With an empty key the text goes in unquoted; this is how subclasses splice the
				// prebuilt "user":{...} fragment into their data unchanged.
				if (retVal.length() != 0 && key.length() != 0) //a keyed element gets a quoted value
				{ 
					// JSONObject.quote adds the surrounding quotes and escapes inner ones, so a
					// login a"b becomes "login": "a\"b".
					retVal = String.format(elementPatternStringValue, key, JSONObject.quote(retVal));
				}
			}//else
		}//if
		return retVal;
	}
    
    /**
     * Builds "key": { ... } from the map's entries, recursing through ConstructJsonElement so
     * nested maps become nested objects; entry order follows HashMap iteration, which is
     * unspecified, and an empty map gives "key": {  }.
     */
    private static String ConstructJsonObjectString(String key, HashMap<String,Object> map)
	{
		String objContent = "";
		for(String mapKey : map.keySet())
		{
    		String json = AnalyticsEventBase.ConstructJsonElement(mapKey, map.get(mapKey));
    		if (json != null && json.length() != 0)
	    	{
    			// A comma goes only between kept elements, as in ConstructJsonElements.
    			objContent += (objContent.length() > 0 ? "," : "") + json;
	    	}
		}
		return String.format("\"%1$s\": { %2$s }", key, objContent);
	}
}
