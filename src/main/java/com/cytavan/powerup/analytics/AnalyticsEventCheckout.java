/*
 * Builds a CHECKOUT analytics event that records an item count and whether checkout started from a
 * product page. Both are serialized with the base user data inside a data member.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventCheckout extends AnalyticsEventBase {

	private static final long serialVersionUID = 3L;
	private static final String NUMITEMS_LABEL                  = "numItems";
	private static final String FROMPRODUCTPAGE_LABEL           = "fromProductPage";
	
	/**
	 * The constructor always replaces these defaults with its arguments.
	 */
	private int _numItems = 1;
	private boolean _fromProductPage = false;
	
	public AnalyticsEventCheckout(String loyaltyCardNumber, String email, int numItems, boolean fromProductPage) {
		super();
		initEvent();
		setEventType(AnalyticsEventType.CHECKOUT);
		setLoyaltyCardNumber(loyaltyCardNumber);
		setEmailAddress(email);
		_numItems = numItems;
		_fromProductPage = fromProductPage;
	}
	
	@Override
	protected String SerializeEventDataJson() {
		// The int and the boolean are passed as they are, next to the string user data fragment.
		String json = ConstructJsonElements(
				NUMITEMS_LABEL, _numItems,
				FROMPRODUCTPAGE_LABEL, _fromProductPage,
				"", SerializeEventUserDataJson()
				);
		
		if (json.length() != 0) {
			json = "\"data\":{" + json + "}";
		}
		return json;
	}
}
