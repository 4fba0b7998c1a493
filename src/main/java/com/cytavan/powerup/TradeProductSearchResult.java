/*
 * Wraps one product entry of a search response and exposes typed, memoized fields: name, platform
 * text, SKU, image URL, a below-minimum flag and four prices. Instances are created only by
 * inflateList, which takes an already-parsed outer model and wraps each element of its Results
 * array. Missing prices read as PRICE_UNKNOWN, and the pro prices fall back to, and never drop
 * below, the matching standard price. isValidForTrade combines the getters to decide whether an
 * entry is complete.
 */
package com.cytavan.powerup;

import java.util.ArrayList;

import org.json.JSONObject;

public class TradeProductSearchResult extends JsonWrapperModel {
	private static final long serialVersionUID = 3L;
	private static final String TAG = TradeProductSearchResult.class.getSimpleName();
	public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.TradeProductSearchResult.ser";
	/**
	 * Same sentinel value as in TradeProductDevice, compared by value in the price getters and in
	 * isValidForTrade.
	 */
	public static final float PRICE_UNKNOWN = Float.MIN_VALUE;
	
	//inflation keys
	private static final String[] INFLATION_KEY = new String[]{"Results:::[ARRAY]"};
	private static final String[] NAME_KEY = new String[]{"ProductName"};
	private static final String[] PLATFORMS_KEY = new String[]{"Platforms:::[ARRAY]"};
	private static final String[] PLATFORM_KEY = new String[]{"Platform"};
	private static final String[] CREDITPRICE_KEY = new String[]{"CreditPrice"};
	private static final String[] CASHPRICE_KEY = new String[]{"CashPrice"};
	private static final String[] PROCREDITPRICE_KEY = new String[]{"ProCreditPrice"};
	private static final String[] PROCASHPRICE_KEY = new String[]{"ProCashPrice"};
	private static final String[] BELOWMINIMUMTRADEVALUE_KEY = new String[]{"BelowMinimumTradeValue"};
	private static final String[] SKU_KEY = new String[]{"SKU"};
	private static final String[] IMAGEURL_KEY = new String[]{"ImageURL"};
	
	//getter caches
	private String _name = null;
	private String _platformStr = null;
	/**
	 * Boxed so that null can mean "not read yet", distinct from any float result, including
	 * PRICE_UNKNOWN.
	 */
	private Float _creditAmount = null;
	private Float _cashAmount = null;
	private Float _proCreditAmount = null;
	private Float _proCashAmount = null;
	private Boolean _isBelowMinimumTradeValue = null;
	private String _sku = null;
	private String _imageURL = null;
	
	//inflation list
	/*
	 "Results": [
	    {
	      "SKU": "11186411",
	      "ProductName": "Darksiders",
	      "Platform": "XBOX 360",
	      "ShopProductId": "11186411",
	      "CashPrice": 11,
	      "CreditPrice": 13.2,
	      "ProCreditPrice": 13.99,
	      "ProCashPrice": 11.66,
	      "BelowMinimumTradeValue": false
	    }
	    ...
	  ]
	*/
	//statics
	public static ArrayList<TradeProductSearchResult> inflateList(JsonWrapperModel outerMdl) {
		// Each element is cast to JSONObject below, so a non-object element throws
		// ClassCastException.
		ArrayList<?> jsonObjs = outerMdl.getObjectsNamed(INFLATION_KEY,false);
		ArrayList<TradeProductSearchResult> retList = new ArrayList<TradeProductSearchResult>();
		for(Object obj : jsonObjs) {
			retList.add(new TradeProductSearchResult((JSONObject)obj));
		}
		return retList;
	}
	
	//constructor
	private TradeProductSearchResult(JSONObject jsonObj) {
		super(jsonObj);
		precacheGetters();
	}
	
	//getters
	@Getter public String getName() {
		return (this._name != null) ? 
				this._name : 
				(this._name = this.getString(NAME_KEY));
	}

	/**
	 * Joins the Platforms array with ", ", falling back to the single Platform field when the
	 * array is empty. For example, ["PS4", "XBOX ONE"] gives "PS4, XBOX ONE". No platform at all
	 * gives an empty string, which is cached.
	 */
	@Getter public String getPlatformString() {
		if(this._platformStr == null) {
			ArrayList<String> platforms = this.getStringArray(PLATFORMS_KEY);
			if(platforms.size() == 0) {
				String platform = this.getString(PLATFORM_KEY);
				if(platform != null && platform.length() != 0) platforms.add(platform);
			}
			this._platformStr = "";
			for(int i=0; i<platforms.size(); i++) {
				this._platformStr += platforms.get(i);
				// The separator is skipped after the last element, so the result has no trailing
				// comma.
				if(i != platforms.size()-1) this._platformStr += ", ";
			}
		}
		return this._platformStr;
	}
	
	@Getter public float getCreditAmount() {
		return (this._creditAmount != null) ? 
				this._creditAmount : 
				(this._creditAmount = this.getFloat(CREDITPRICE_KEY,PRICE_UNKNOWN));
	}
	
	@Getter public float getCashAmount() {
		return (this._cashAmount != null) ? 
				this._cashAmount : 
				(this._cashAmount = this.getFloat(CASHPRICE_KEY,PRICE_UNKNOWN));
	}

	/**
	 * Reads ProCreditPrice and raises it to the credit price if it is missing or lower. For
	 * example, ProCreditPrice 12.0 with CreditPrice 13.2 gives 13.2, while 13.99 is kept.
	 */
	@Getter public float getProCreditAmount() {
		if(this._proCreditAmount != null) return this._proCreditAmount;
		this._proCreditAmount = this.getFloat(PROCREDITPRICE_KEY,PRICE_UNKNOWN);
		float credit = this.getCreditAmount();
		if(this._proCreditAmount == PRICE_UNKNOWN || this._proCreditAmount < credit) {
			this._proCreditAmount = credit;
		}
		return this._proCreditAmount;
	}
	
	/**
	 * Same rule for cash: a missing or lower ProCashPrice is replaced by CashPrice. For example,
	 * 11.66 stays because it is above 11, but 10.5 becomes 11.
	 */
	@Getter public float getProCashAmount() {
		if(this._proCashAmount != null) return this._proCashAmount;
		this._proCashAmount = this.getFloat(PROCASHPRICE_KEY,PRICE_UNKNOWN);
		float cash = this.getCashAmount();
		if(this._proCashAmount == PRICE_UNKNOWN || this._proCashAmount < cash) {
			this._proCashAmount = cash;
		}
		return this._proCashAmount;
	}
	
	@Getter public boolean isBelowMinimumTradeValue() {
		return (this._isBelowMinimumTradeValue != null) ? 
				this._isBelowMinimumTradeValue : 
				(this._isBelowMinimumTradeValue = this.getBoolean(BELOWMINIMUMTRADEVALUE_KEY));
	}

	@Getter public String getSku() {
		return (this._sku != null) ? 
				this._sku : 
				(this._sku = this.getString(SKU_KEY));
	}
	
	@Getter public String getImageURL() {
		return (this._imageURL != null) ? 
				this._imageURL : 
				(this._imageURL = this.getString(IMAGEURL_KEY));
	}
	
	//public methods
	public boolean isValidForTrade() {
		// Needs a non-empty SKU and name and both standard prices known. The pro prices are not
		// checked here.
		return this.getSku() != null && 
				this.getSku().length() != 0 && 
				this.getName() != null &&
				this.getName().length() != 0 &&
				this.getCreditAmount() != PRICE_UNKNOWN &&
				this.getCashAmount() != PRICE_UNKNOWN;
	}
}
