/*
 * Builds a FOREGROUND analytics event from the loyalty card number and email. The serialized data
 * member holds only the base user data, and an empty helper result is returned as an empty string.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventForeground extends AnalyticsEventBase {

	private static final long serialVersionUID = 3L;

	public AnalyticsEventForeground(String loyaltyCardNumber, String email) {
		super();
		initEvent();
		setEventType(AnalyticsEventType.FOREGROUND);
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
