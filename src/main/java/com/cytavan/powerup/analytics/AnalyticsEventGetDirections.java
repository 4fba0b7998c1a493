/*
 * Builds a GET_DIRECTIONS analytics event for a store number. It serializes the same way as the
 * call-store event, with storeNumber and then the base user data inside a data member, and differs
 * only in event type.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventGetDirections extends AnalyticsEventBase {

	private static final long serialVersionUID = 3L;
	private static final String STORENUMBER_LABEL                  = "storeNumber";
	private String _storeNumber;
	public AnalyticsEventGetDirections(String loyaltyCardNumber, String email, String storeNumber) {
		super();
		initEvent();
		setEventType(AnalyticsEventType.GET_DIRECTIONS);
		setLoyaltyCardNumber(loyaltyCardNumber);
		setEmailAddress(email);
		_storeNumber = storeNumber;
	}
	
	@Override
	protected String SerializeEventDataJson() {
		String json = ConstructJsonElements(
				STORENUMBER_LABEL, _storeNumber,
				"", SerializeEventUserDataJson()
				);
		
		// No wrapper is added around an empty result.
		if (json.length() != 0) {
			json = "\"data\":{" + json + "}";
		}
		return json;
	}
}
