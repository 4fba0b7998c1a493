/*
 * Builds a HOPS_PERSONAL_INFO analytics event that carries contact details together with a product
 * id and sku. Serialization lists firstName, lastName, phoneNumber, email, product_id and sku
 * ahead of the base user data, inside a data member.
 */
package com.cytavan.powerup.analytics;

public class AnalyticsEventHopsPersonalInfo extends AnalyticsEventBase {

	private static final long serialVersionUID = 3L;
	private static final String FIRSTNAME_LABEL                  = "firstName";
	private static final String LASTNAME_LABEL                   = "lastName";
	private static final String PHONENUMBER_LABEL                = "phoneNumber";
	private static final String EMAIL_LABEL                      = "email";
	private static final String PRODUCTID_LABEL                  = "product_id";
	private static final String SKU_LABEL                        = "sku";
	
	/**
	 * The constructor always overwrites these empty defaults.
	 */
	private String _firstName = "";
	private String _lastName = "";
	private String _phoneNumber = "";
	private String _email = "";
	private String _productId = "";
	private String _sku = "";
	
	/**
	 * Two email values arrive here. The email argument goes to the base through setEmailAddress,
	 * while emailEvent is the one emitted under the email label in the data member.
	 */
	public AnalyticsEventHopsPersonalInfo(String loyaltyCardNumber, String email, String firstName, String lastName, String phoneNumber, String emailEvent, String productId, String sku) {
		super();
		initEvent();
		setEventType(AnalyticsEventType.HOPS_PERSONAL_INFO);
		setLoyaltyCardNumber(loyaltyCardNumber);
		setEmailAddress(email);
		_firstName = firstName;
		_lastName = lastName;
		_phoneNumber = phoneNumber;
		_email = emailEvent;
		_productId = productId;
		_sku = sku;
	}
	
	@Override
	protected String SerializeEventDataJson() {
		String json = ConstructJsonElements(
				FIRSTNAME_LABEL, _firstName,
				LASTNAME_LABEL, _lastName,
				PHONENUMBER_LABEL, _phoneNumber,
				EMAIL_LABEL, _email,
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
