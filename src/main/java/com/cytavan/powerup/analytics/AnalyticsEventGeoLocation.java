/*
 * Builds a GEOLOCATION analytics event with a latitude, longitude and accuracy, serialized with
 * the base user data inside a data member.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventGeoLocation extends AnalyticsEventBase {

	private static final long serialVersionUID = 3L;
	private static final String LATITUDE_LABEL                  = "latitude";
	private static final String LONGITUDE_LABEL                 = "longitude";
	private static final String ACCURACY_LABEL                 = "accuracy";
	
	private double _latitude;
	private double _longitude;
	private float _accuracy;
	
	public AnalyticsEventGeoLocation(String loyaltyCardNumber, String email, double latitude, double longitude, float accuracy) {
		super();
		initEvent();
		setEventType(AnalyticsEventType.GEOLOCATION);
		setLoyaltyCardNumber(loyaltyCardNumber);
		setEmailAddress(email);
		_latitude = latitude;
		_longitude = longitude;
		_accuracy = accuracy;
	}
	
	@Override
	protected String SerializeEventDataJson() {
		// Latitude and longitude are always sent, even when zero. An accuracy of exactly 0 is
		// replaced by an empty string, so 12.5f goes through as a boxed Float while 0f does not.
		String json = ConstructJsonElements(
				LATITUDE_LABEL, _latitude,
				LONGITUDE_LABEL, _longitude,
				ACCURACY_LABEL, _accuracy == 0 ? "" : _accuracy,
				"", SerializeEventUserDataJson()
				);
		
		if (json.length() != 0) {
			json = "\"data\":{" + json + "}";
		}
		return json;
	}
}
