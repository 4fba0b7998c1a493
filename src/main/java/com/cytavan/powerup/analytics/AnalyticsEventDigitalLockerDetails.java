/*
 * Builds a DIGITALLOCKER_DETAILS analytics event for one digital product. The id is emitted under
 * digital_product_id, not under product_id as in the other product events, and is followed by the
 * base user data in a data member.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventDigitalLockerDetails extends AnalyticsEventBase {
    
    private static final long serialVersionUID = 3L;
    private static final String PRODUCTID_LABEL = "digital_product_id";

    /**
     * The constructor always overwrites this empty default.
     */
    private String _productId = "";

    public AnalyticsEventDigitalLockerDetails(String loyaltyCardNumber, String email, String productId) {
        super();
        initEvent();
        setEventType(AnalyticsEventType.DIGITALLOCKER_DETAILS);
        setLoyaltyCardNumber(loyaltyCardNumber);
        setEmailAddress(email);
        _productId = productId;
    }
    
    @Override
    protected String SerializeEventDataJson() {
        String json = ConstructJsonElements(
                PRODUCTID_LABEL, _productId,
                "", SerializeEventUserDataJson()
                );
        
        if (json.length() != 0) {
            json = "\"data\":{" + json + "}";
        }
        return json;
    }
}
