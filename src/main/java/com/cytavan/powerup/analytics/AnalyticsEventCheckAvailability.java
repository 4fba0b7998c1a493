/*
 * Builds a CHECK_AVAILABILITY analytics event for one product id. Serialization emits the id under
 * product_id, followed by the base user data, wrapped in a data member.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventCheckAvailability extends AnalyticsEventBase {

	private static final long serialVersionUID = 3L;
	private static final String PRODUCTID_LABEL                  = "product_id";
	
	private String _productId;
	
	public AnalyticsEventCheckAvailability(String loyaltyCardNumber, String email, String productId) {
		super();
		initEvent();
		setEventType(AnalyticsEventType.CHECK_AVAILABILITY);
		setLoyaltyCardNumber(loyaltyCardNumber);
		setEmailAddress(email);
		_productId = productId;
	}
	
	@Override
	protected String SerializeEventDataJson() {
		// The user data fragment is passed with an empty label and comes after the labelled
		// product id.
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
