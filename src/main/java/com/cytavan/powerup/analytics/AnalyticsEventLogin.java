/*
 * Builds a LOGIN analytics event that carries a login string. The login is emitted under login
 * ahead of the base user data, inside a data member.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventLogin extends AnalyticsEventBase {

	private static final long serialVersionUID = 3L;
	private static final String LOGIN_LABEL                  = "login";
	
	private String _login;
	
	public String getLogin() {
		return _login;
	}
	public void setLogin(String login) {
		_login = login;
	}

	public AnalyticsEventLogin(String loyaltyCardNumber, String email, String login) {
		super();
		initEvent();
		setEventType(AnalyticsEventType.LOGIN);
		setLoyaltyCardNumber(loyaltyCardNumber);
		setEmailAddress(email);
		setLogin(login);
	}
	
	@Override
	protected String SerializeEventDataJson() {
		// Because the login is read through getLogin, a setLogin call made after construction
		// changes what is serialized.
		String json = ConstructJsonElements(
				LOGIN_LABEL, getLogin(),
				"", SerializeEventUserDataJson()
				);
		
		if (json.length() != 0) {
			json = "\"data\":{" + json + "}";
		}
		return json;
	}
}
