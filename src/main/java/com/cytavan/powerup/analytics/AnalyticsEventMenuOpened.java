/*
 * Builds a MENU_OPENED analytics event from the loyalty card number and email. Its serialized data
 * member holds only the base user data fragment, and nothing is returned when the helper gives an
 * empty string.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventMenuOpened extends AnalyticsEventBase {

	private static final long serialVersionUID = 3L;
	public AnalyticsEventMenuOpened(String loyaltyCardNumber, String email) {
		super();
		initEvent();
		setEventType(AnalyticsEventType.MENU_OPENED);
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
