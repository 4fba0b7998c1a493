/*
 * Wraps one JSON product-variant record and exposes its fields as typed, lazily cached getters.
 * Each getter reads through the inherited getBoolean, getFloat, getString or getStringArray with a
 * one-element key array. It stores the result in a boxed field whose null means not yet read, and
 * returns that cached value on later calls. Condition and Availability turn free-form JSON strings
 * into fixed enum values and map those to display string resources. getSku falls back to the link
 * URLs when the record has no SKU.
 */
package com.cytavan.powerup;

import org.json.JSONObject;

public class ProductVariant extends JsonWrapperModel {
	private static final String TAG = "ProductVariant";
	
	
	/**
	 * Passed as the fallback to getFloat for both prices; Float.MIN_VALUE is the smallest positive
	 * float, not a negative number, so callers must compare against this constant rather than test
	 * for a value below zero.
	 */
	public static final float PRICE_UNKNOWN = Float.MIN_VALUE;
	
	private static final String[] AVAILABILITY_KEY = new String[] {"Availability"};
	private static final String[] CONDITION_KEY = new String[] {"Condition"};
	private static final String[] AVAILABLE_FOR_STORE_PICKUP_KEY = new String[] {"IsAvailableForInStorePickup"};
	private static final String[] IS_HOPS_ENABLED_KEY = new String[] {"IsHopsEnabled"};
	private static final String[] IS_ONLINE_PRICE_KEY = new String[] {"IsOnlinePrice"};
	private static final String[] IS_ONLINE_ONLY_KEY = new String[] {"IsOnlineOnly"};
	private static final String[] PRICE_KEY = new String[] {"Price"};
	private static final String[] PROPRICE_KEY = new String[] {"PurPrice"};
	private static final String[] SKU_KEY = new String[] {"Sku"};
	private static final String[] STATUS_KEY = new String[] {"Status"};
	private static final String[] ISINSTOCK_KEY = new String[] {"IsInStock"};
	/**
	 * A single path string handed to getStringArray; only getSku's fallback reads it.
	 */
	private static final String[] URLLINKS_KEYS = new String[] {"Links:::[ARRAY]:::Url"};
	
    private static final long serialVersionUID = 3L;
    public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.ProductVariant.ser";
	
	
	/**
	 * Boxed caches: null means the JSON has not been read yet, so a false result is still cached
	 * after the first call.
	 */
	private Boolean _isAvailableForStorePickup = null;
	private Boolean _isHopsEnabled = null;
	private Boolean _isOnlinePrice = null;
	private Boolean _isOnlineOnly = null;
	private Float _price = null;
	private Float _proPrice = null;
	private String _sku = null;

	private Condition _condition = null;
	private Availability _availability = null;
	private String _status = null;
	private Boolean _isInStock = null;
	
    public ProductVariant(JSONObject jsonObj) {
		super(jsonObj);

    	// Field initializers such as the = null caches run after super() returns, so
    	// precacheGetters must stay in this body; anything cached during the superclass
    	// constructor would be reset to null.
    	precacheGetters();
		
	}
    
    @Getter
	public boolean isAvailableForStorePickup() {
		boolean retVal;
		if (_isAvailableForStorePickup != null) {
			retVal = _isAvailableForStorePickup.booleanValue();
		}
		else {
			retVal = getBoolean(AVAILABLE_FOR_STORE_PICKUP_KEY);
			_isAvailableForStorePickup = Boolean.valueOf(retVal);
		}
		return retVal;
	}

    @Getter
	public boolean isHopsEnabled() {
		boolean retVal;
		if (_isHopsEnabled != null) {
			retVal = _isHopsEnabled.booleanValue();
		}
		else {
			retVal = getBoolean(IS_HOPS_ENABLED_KEY);
			_isHopsEnabled = Boolean.valueOf(retVal);
		}
		return retVal;
	}

    @Getter
	public boolean isOnlinePrice() {
		boolean retVal;
		if (_isOnlinePrice != null) {
			retVal = _isOnlinePrice.booleanValue();
		}
		else {
			retVal = getBoolean(IS_ONLINE_PRICE_KEY);
			_isOnlinePrice = Boolean.valueOf(retVal);
		}
		return retVal;
	}

    @Getter
	public boolean isOnlineOnly() {
		boolean retVal;
		if (_isOnlineOnly != null) {
			retVal = _isOnlineOnly.booleanValue();
		}
		else {
			retVal = getBoolean(IS_ONLINE_ONLY_KEY);
			_isOnlineOnly = Boolean.valueOf(retVal);
		}
		return retVal;
	}

    @Getter
	public float getPrice() {
		float retVal;
		if (_price != null) {
			retVal = _price.floatValue();
		}
		else {
			// Whatever getFloat returns, including the PRICE_UNKNOWN fallback, is cached, so the
			// key is read at most once.
			retVal = getFloat(PRICE_KEY, PRICE_UNKNOWN);
			_price = Float.valueOf(retVal);
		}
		return retVal;
	}

    @Getter
	public float getProPrice() {
		float retVal;
		if (_proPrice != null) {
			retVal = _proPrice.floatValue();
		}
		else {
			retVal = getFloat(PROPRICE_KEY, PRICE_UNKNOWN);
			_proPrice = Float.valueOf(retVal);
		}
		return retVal;
	}

    @Getter
	public String getSku() {
		String retVal;
		if (_sku != null) {
			retVal = _sku;
		}
		else {
			// After this block _sku is never null (at worst empty), so the lookup and URL scan run
			// only on the first call.
			_sku = getString(SKU_KEY);
			
			// no SKU given: fall back to the last path segment of the first link URL
			if (_sku == null || _sku.length() == 0) {
				_sku = "";
				java.util.ArrayList<String> urlStrs = getStringArray(URLLINKS_KEYS);
				for (String url : urlStrs) {
					try {
						// Takes the text after the last slash: a/b/12345 gives 12345, and a string
						// with no slash gives itself because lastIndexOf returns -1. A null entry
						// throws, is swallowed, and the loop moves on; the first entry that
						// succeeds wins.
						_sku = url.substring(url.lastIndexOf("/") + 1).trim();
						break;
					}
					catch (Exception e) {
					}
				}
			}
			
			retVal = _sku;
		}
		return retVal;
	}

    enum Condition {
    	UNKNOWN,
    	NEW,
    	USED,
    	REFURBISHED,
    	DIGITAL,
    	DOWNLOAD
    	;
    	
    	/**
    	 * Case-insensitive match on the exact word; anything else, such as open box, becomes
    	 * UNKNOWN, so the result is never null.
    	 */
    	public static Condition parse(String condStr) {
    		Condition retCond = UNKNOWN;
        	if (condStr.equalsIgnoreCase("NEW")) {
        		retCond = NEW;
        	}
        	else if (condStr.equalsIgnoreCase("DIGITAL")) {
        		retCond = DIGITAL;
        	}
        	else if (condStr.equalsIgnoreCase("DOWNLOAD")) {
        		retCond = DOWNLOAD;
        	}
        	else if (condStr.equalsIgnoreCase("REFURBISHED")) {
        		retCond = REFURBISHED;
        	}
        	else if (condStr.equalsIgnoreCase("USED")) {
        		retCond = USED;
        	}
        	return retCond;
    	}
    	
    	/**
    	 * UNKNOWN maps to the empty-string resource, so an unknown condition shows no label.
    	 */
    	public int getDisplayStringResId() {
    		int resId;
    		switch (this) {
	    		case NEW:
    				resId = R.string.new_notupper;
    				break;
    			case USED:
    				resId = R.string.used_notupper;
    				break;
    			case REFURBISHED:
    				resId = R.string.refurbished_notupper;
    				break;
    			case DIGITAL:
    				resId = R.string.digital_notupper;
    				break;
    			case DOWNLOAD:
    				resId = R.string.download_notupper;
    				break;
    			case UNKNOWN:
    			default:
    				resId = R.string.empty_string;
    				break;
    			}
    		return resId;
    	}
    }
    
    @Getter
    public Condition getCondition() {
    	Condition retVal;
    	if (_condition != null) {
    		retVal = _condition;
    	}
    	else {
    		// parse never returns null, so the first result stays cached.
    		_condition = Condition.parse(getString(CONDITION_KEY));
    		retVal = _condition;
    	}
    	return retVal;
    }

    enum Availability {
		NOTFORSALE,
    	AVAILABLE,
    	PRERELEASE,
    	BACKORDER
    	;

    	/**
    	 * Accepts the full word or its short code in any case, e.g. bo and BackOrdered both give
    	 * BACKORDER; an unmatched string falls back to NOTFORSALE, the same as an explicit NFS.
    	 */
    	public static Availability parse(String avStr) {
    		Availability retAv = NOTFORSALE;
    		if (avStr.equalsIgnoreCase("Available") || avStr.equalsIgnoreCase("A")) {
    			retAv = AVAILABLE;
        	}
        	else if (avStr.equalsIgnoreCase("Prerelease") || avStr.equalsIgnoreCase("PR")) {
        		retAv = PRERELEASE;
        	}
        	else if (avStr.equalsIgnoreCase("NotForSale") || avStr.equalsIgnoreCase("NFS")) {
        		retAv = NOTFORSALE;
        	}
        	else if (avStr.equalsIgnoreCase("BackOrder") || avStr.equalsIgnoreCase("BackOrdered") || avStr.equalsIgnoreCase("BO")) {
        		retAv = BACKORDER;
			}
        	return retAv;
    	}

    	public int getDisplayStringResId() {
    		int resId;
    		switch (this) {
    			case AVAILABLE:
    				resId = R.string.available_notupper;
    				break;
    			case PRERELEASE:
    				resId = R.string.prerelease_notupper;
    				break;
    			case BACKORDER:
    				resId = R.string.backorder_notupper;
    				break;
    			case NOTFORSALE:
    			default:
    				resId = R.string.notforsale_notupper;
    				break;
    		}
    		return resId;
    	}
	}
    
    @Getter
    public Availability getAvailability() {
    	Availability retVal;
    	if (_availability != null) {
    		retVal = _availability;
    	}
    	else {
    		_availability = Availability.parse(getString(AVAILABILITY_KEY));
    		retVal = _availability;
    	}
    	return retVal;
    }
    
    @Getter
    public String getStatus() {
    	String retVal;
    	if (_status != null) {
    		retVal = _status;
    	}
    	else {
    		// The result is cached only when non-null; if getString gives null, the next call
    		// reads the JSON again.
    		_status = getString(STATUS_KEY);
    		retVal = _status;
    	}
    	return retVal;
    }
    
    @Getter
    public boolean isInStock() {
    	boolean retVal;
		if (_isInStock != null) {
    		retVal = _isInStock.booleanValue();
		}
		else {
    		retVal = getBoolean(ISINSTOCK_KEY);
			_isInStock = Boolean.valueOf(retVal);
		}
    	return retVal;
    }

}
