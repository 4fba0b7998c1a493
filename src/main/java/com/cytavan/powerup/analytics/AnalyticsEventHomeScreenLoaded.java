/*
 * Builds a HOME_SCREEN_LOADED analytics event from the loyalty card number and email only.
 * Serialization wraps the base user data in a data member, or returns an empty string when the
 * helper yields nothing.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventHomeScreenLoaded extends AnalyticsEventBase {

	private static final long serialVersionUID = 3L;

	public AnalyticsEventHomeScreenLoaded(String loyaltyCardNumber, String email) {
		super();
		initEvent();
		setEventType(AnalyticsEventType.HOME_SCREEN_LOADED);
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
