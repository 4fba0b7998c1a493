/*
 * Builds an END analytics event from the loyalty card number and email alone. Its serialized data
 * member contains only the base user data fragment.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventEnd extends AnalyticsEventBase {

	private static final long serialVersionUID = 3L;

	public AnalyticsEventEnd(String loyaltyCardNumber, String email) {
		super();
		initEvent();
		setEventType(AnalyticsEventType.END);
		setLoyaltyCardNumber(loyaltyCardNumber);
		setEmailAddress(email);
	}

	@Override
	protected String SerializeEventDataJson() {
		String json = ConstructJsonElements(
				"", SerializeEventUserDataJson()
				);
		
		if (json.length() != 0) {
			json = "\"data\":{" + json + "}";
		}
		return json;
	}
}
