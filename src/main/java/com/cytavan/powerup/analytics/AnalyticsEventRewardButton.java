/*
 * Builds a REWARD_BUTTON_TAP analytics event that names which button was tapped, along with the
 * loyalty card number and email address. The constructor sets the shared fields via the base class
 * and stores the button string privately, with no accessor. SerializeEventDataJson emits it under
 * the button label, followed by the user data, inside a data fragment.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventRewardButton extends AnalyticsEventBase 
{
    private static final String BUTTON_LABEL = "button";
    private static final long serialVersionUID = 3L;

    private String _button = "";
    
    //-----------------------------------------------------------------------------
    // Main analytics function implementations
    //-----------------------------------------------------------------------------
    // Constructor
    public AnalyticsEventRewardButton( String szLoyaltyCardNumber, String szEmailAddress, String szButton )
    {
        initEvent();
        setEventType( AnalyticsEventType.REWARD_BUTTON_TAP );
        setLoyaltyCardNumber( szLoyaltyCardNumber );
        setEmailAddress( szEmailAddress );

        // Replaces the empty default with the argument unchanged, null included.
        _button = szButton;
    }

    // Create json string representation for this event.
    @Override
    protected String SerializeEventDataJson() 
    {
        String szJsonData = "";
        String szJsonEventData = "";
        szJsonEventData = ConstructJsonElements(
            BUTTON_LABEL, _button,
            "", SerializeEventUserDataJson()
        );
        // If the elements come back as X, the output is "data":{X}; empty elements give "".
        if ( !szJsonEventData.isEmpty() ) szJsonData = "\"data\":{" + szJsonEventData + "}";
        
        return szJsonData;
    }
}
