/*
 * Builds a CRASH analytics event with no fields of its own. Its data member holds only the base
 * user data fragment, and nothing is wrapped when the helper returns an empty string.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventCrash extends AnalyticsEventBase {

	private static final long serialVersionUID = 3L;
	public AnalyticsEventCrash(String loyaltyCardNumber, String email) {
		super();
		initEvent();
		setEventType(AnalyticsEventType.CRASH);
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
