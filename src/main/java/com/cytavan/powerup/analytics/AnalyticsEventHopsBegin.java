/*
 * Builds a HOPS_BEGIN analytics event for a store number, product id and sku. The three values are
 * emitted in that order ahead of the base user data, inside a data member, using the same labels
 * and layout as the HOPS_COMPLETE event.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventHopsBegin extends AnalyticsEventBase {

	private static final long serialVersionUID = 3L;
	private static final String STORENUMBER_LABEL                  = "storeNumber";
	private static final String PRODUCTID_LABEL                    = "product_id";
	private static final String SKU_LABEL                          = "sku";
	
	/**
	 * The constructor always replaces these empty defaults, with null as well if null is passed.
	 */
	private String _storeNumber = "";
	private String _productId = "";
	private String _sku = "";
	public AnalyticsEventHopsBegin(String loyaltyCardNumber, String email, String storeNumber, String productId, String sku) {
		super();
		initEvent();
		setEventType(AnalyticsEventType.HOPS_BEGIN);
		setLoyaltyCardNumber(loyaltyCardNumber);
		setEmailAddress(email);
		_storeNumber = storeNumber;
		_productId = productId;
		_sku = sku;
	}
	
	@Override
	protected String SerializeEventDataJson() {
		String json = ConstructJsonElements(
				STORENUMBER_LABEL, _storeNumber,
				PRODUCTID_LABEL, _productId,
				SKU_LABEL, _sku,
				"", SerializeEventUserDataJson()
				);
		
		if (json.length() != 0) {
			json = "\"data\":{" + json + "}";
		}
		return json;
	}
}
