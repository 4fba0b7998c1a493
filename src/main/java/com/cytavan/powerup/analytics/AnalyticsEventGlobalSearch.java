/*
 * Builds an analytics event for a catalog search term, recorded with type PRODUCT_SEARCH_CATALOG.
 * The term is emitted under term before the base user data, inside a data member.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventGlobalSearch extends AnalyticsEventBase {

	private static final long serialVersionUID = 3L;
	private static final String TERM_LABEL                  = "term";
	
	/**
	 * The constructor argument replaces this default.
	 */
	private String _term = "";
	public AnalyticsEventGlobalSearch(String loyaltyCardNumber, String email, String term) {
		super();
		initEvent();
		setEventType(AnalyticsEventType.PRODUCT_SEARCH_CATALOG);
		setLoyaltyCardNumber(loyaltyCardNumber);
		setEmailAddress(email);
		_term = term;
	}
	
	@Override
	protected String SerializeEventDataJson() {
		String json = ConstructJsonElements(
				TERM_LABEL, _term,
				"", SerializeEventUserDataJson()
				);
		
		if (json.length() != 0) {
			json = "\"data\":{" + json + "}";
		}
		return json;
	}
}
