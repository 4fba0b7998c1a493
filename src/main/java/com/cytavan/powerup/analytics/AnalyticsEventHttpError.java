/*
 * Builds an HTTP_NETWORK_ERROR analytics event with an error value and the failing URL.
 * Serialization emits value before failingUrl, then the base user data, inside a data member.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventHttpError extends AnalyticsEventBase {

	private static final long serialVersionUID = 3L;

	private static final String FAILINGURL_LABEL = "failingUrl";
	private static final String VALUE_LABEL      = "value";


	private String _value = "";
	private String _failingUrl = "";

	public AnalyticsEventHttpError(String loyaltyCardNumber, String email, String value, String failingUrl) {
		super();
		initEvent();
		setEventType(AnalyticsEventType.HTTP_NETWORK_ERROR);
		setLoyaltyCardNumber(loyaltyCardNumber);
		setEmailAddress(email);
		// The constructor takes value before failingUrl, the same order the serializer uses, even
		// though the labels are declared the other way round.
		_value = value;
		_failingUrl = failingUrl;
	}
	
	@Override
	protected String SerializeEventDataJson() {
		String json = ConstructJsonElements(
				VALUE_LABEL, _value,
				FAILINGURL_LABEL, _failingUrl,
				"", SerializeEventUserDataJson()
				);
		
		if (json.length() != 0) {
			json = "\"data\":{" + json + "}";
		}
		return json;
	}
}
