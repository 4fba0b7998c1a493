/*
 * Builds a LIBRARY_TAP analytics event from the loyalty card number and email alone. Its data
 * member contains only the base user data, and an empty helper result is passed back unwrapped.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventLibrary extends AnalyticsEventBase {

	private static final long serialVersionUID = 3L;

	public AnalyticsEventLibrary(String loyaltyCardNumber, String email) {
		super();
		initEvent();
		setEventType(AnalyticsEventType.LIBRARY_TAP);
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
