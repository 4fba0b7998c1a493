/*
 * Builds the analytics event for adding a product to the cart, with the product id and the user's
 * card number and email.
 */
package com.cytavan.powerup.analytics;

/**
 * Event for adding a product to the cart.
 *
 */
public class AnalyticsEventAddToCart extends AnalyticsEventBase
{		
	private static final long serialVersionUID = 3;
	private String _productId = "";
	private static final String PRODUCTID_LABEL = "product_id";

	
	public AnalyticsEventAddToCart(String loyaltyCardNumber, String emailAddress, String productId)
	{
		super();
	
		initEvent();
		setEventType(AnalyticsEventType.ADD_TO_CART);
		
		setLoyaltyCardNumber(loyaltyCardNumber); 
		setEmailAddress(emailAddress);
		_productId = productId;	
	}
	
	
	/**
	 * Serialize the event body data to JSON.
	 */
	@Override
	protected String SerializeEventDataJson()
	{
		// Emits product_id ahead of the user-data block and wraps the result as "data":{...};
		// nothing is wrapped when the combined elements are empty.
		String eventData = ConstructJsonElements(new Object[] {PRODUCTID_LABEL, _productId, "", SerializeEventUserDataJson()});
		if (eventData.length() != 0)
			eventData = "\"data\":{"+eventData+"}";
		
		return(eventData);
	}

}
