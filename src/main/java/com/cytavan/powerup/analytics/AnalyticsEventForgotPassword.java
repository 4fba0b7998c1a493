/*
 * Builds a FORGOT_PASSWORD analytics event that carries a login string. The login is emitted under
 * login before the base user data, inside a data member.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventForgotPassword extends AnalyticsEventBase {

	private static final long serialVersionUID = 3L;
	private static final String LOGIN_LABEL                  = "login";
	
	private String _login;
	
	public AnalyticsEventForgotPassword(String loyaltyCardNumber, String email, String login) {
		super();
		initEvent();
		setEventType(AnalyticsEventType.FORGOT_PASSWORD);
		setLoyaltyCardNumber(loyaltyCardNumber);
		setEmailAddress(email);
		// The login is stored apart from the email passed to the base, so the two may hold
		// different values.
		_login = login;
	}
	
	@Override
	protected String SerializeEventDataJson() {
		String json = ConstructJsonElements(
				LOGIN_LABEL, _login,
				"", SerializeEventUserDataJson()
				);
		
		if (json.length() != 0) {
			json = "\"data\":{" + json + "}";
		}
		return json;
	}
}
