/*
 * Builds a push-notification analytics event whose type is chosen by the caller, unlike the other
 * event classes, which fix their own type. It carries a device token and a show-user-info flag
 * beside the loyalty card number and email address, and all are assigned through public setters.
 * SerializeEventDataJson reads the device token through its getter at serialisation time and emits
 * it under deviceToken, followed by the user data, in a data fragment.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventPushNotification extends AnalyticsEventBase 
{
    private static final String DEVICETOKEN_LABEL = "deviceToken";
    private static final long serialVersionUID = 3L;

    /**
     * Has no initialiser; it is null until the constructor or setDeviceToken assigns it.
     */
    private String _deviceToken;
    public String getDeviceToken() { return _deviceToken; }
    public void setDeviceToken( String device_token ) {  _deviceToken = device_token; }
    private boolean _showUserInfo;
    public boolean getShowUserInfo() { return _showUserInfo; }
    public void setShowUserInfo( boolean showUserInfo ) { _showUserInfo = showUserInfo; }

    // Constructor
    public AnalyticsEventPushNotification( 
        AnalyticsEventType eventType, String szLoyaltyCardNumber, String szEmailAddress, String szDeviceToken, boolean showUserInfo
    )
    {
        // Set analytics event
        initEvent();
        // The caller must pass the specific event type, because this class does not choose one
        // itself.
        setEventType( eventType );
        setLoyaltyCardNumber( szLoyaltyCardNumber );
        setEmailAddress( szEmailAddress );

        // Set item details for event
        setDeviceToken( szDeviceToken );
        setShowUserInfo( showUserInfo );
    }

    // Create json string representation for this event.
    @Override
    protected String SerializeEventDataJson() 
    {
        String szJsonData = "";
        String szJsonEventData = "";

        // Only the device token and the user data are passed to ConstructJsonElements; the
        // showUserInfo flag is not among the serialised elements.
        szJsonEventData = ConstructJsonElements(
            DEVICETOKEN_LABEL, getDeviceToken(),
            "", SerializeEventUserDataJson()
        );
        if ( !szJsonEventData.isEmpty() ) szJsonData = "\"data\":{" + szJsonEventData + "}";

        return szJsonData;
    }
}
