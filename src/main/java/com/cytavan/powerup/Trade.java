/*
 * Models one trade-in quote parsed from JSON; inflateList pulls each ProductTradeQuote object out
 * of a response string and wraps it in a Trade. Fields are looked up through JsonWrapperModel by
 * ':::'-separated key paths and cached in nullable fields on first access. The pro amounts fall
 * back to the base amounts, and resolvers turn product options and question answers into small
 * serializable value objects. Equality and hashing use title, SKU and quote id.
 */
package com.cytavan.powerup;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class Trade extends JsonWrapperModel {
	private static final long serialVersionUID = 3L;
	
	@SuppressWarnings("unused")
	private static final String TAG = "Trade";
	public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.Trade.ser";
	
	/**
	 * Each key is an array of one or more paths into the JSON, with nesting levels separated by
	 * ':::'; the two-path keys pair a path ending in [ARRAY] with the plain name.
	 */
	private static final String[] 
			INFLATION_KEY = new String[] {"ProductTradeQuote:::[ARRAY]", "ProductTradeQuote"},
			TITLE_KEY = new String[] {"TradeProduct:::Title"},
			SKU_KEY = new String[] {"TradeProduct:::SKU"},
			CONDITION_KEY = new String[] {"TradeProduct:::Condition"},
			MODELNAME_KEY = new String[] {"TradeProduct:::ModelName"},
			PLATFORM_KEY = new String[] {"TradeProduct:::Platform"},
			IMAGEURL_KEY = new String[] {"TradeProduct:::ImageURL"},
			TRADEQUOTEID_KEY = new String[] {"TradeQuote:::TradeQuoteId"},
			CREDITAMOUNT_KEY = new String[] {"TradeQuote:::CreditAmount"},
			CASHAMOUNT_KEY = new String[] {"TradeQuote:::CashAmount"},
			PURCREDITAMOUNT_KEY = new String[] {"TradeQuote:::PurCreditAmount"},
			PURCASHAMOUNT_KEY = new String[] {"TradeQuote:::PurCashAmount"},
			EXPIRATIONDATEUTC_KEY = new String[] {"TradeQuote:::ExpirationDateUTC"},
			PRODUCTOPTIONS_KEY = new String[] {"TradeProduct:::ProductOptions:::[ARRAY]", "TradeProduct:::ProductOptions"},
			QUESTIONANSWERS_KEY = new String[] {"TradeProduct:::QuestionAnswers:::[ARRAY]", "TradeProduct:::QuestionAnswers"};
	
	/**
	 * Float.MIN_VALUE is the smallest positive float, not the most negative one, so this marker is
	 * slightly greater than zero and is compared by exact equality.
	 */
	public static final float PRICE_UNKNOWN = Float.MIN_VALUE;
	
	private static final SimpleDateFormat 
			EXPIRATION_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", App.LOCALE),
			EXPIRATION_DATE_MONTH_DAY_FORMAT = new SimpleDateFormat("MMMM dd", App.LOCALE);
	
	static final ValueResolver
			PRODUCTOPTION_RESOLVER = new ValueResolver() {
				@Override
				public Object resolveValue(Object unresolvedValue) {
					// Rejects non-objects and a missing or null Name with an unchecked exception;
					// a null Value becomes an empty string, and both are trimmed.
					if(!(unresolvedValue instanceof JSONObject)) {
						throw new RuntimeException();
					}
					JSONObject jsonObj = (JSONObject)unresolvedValue;
					if(jsonObj.isNull("Name")) {
						throw new RuntimeException();
					}
					String name = jsonObj.opt("Name").toString().trim();
					String s;
					if(jsonObj.isNull("Value")) {
						s = "";
					} else {
						s = jsonObj.opt("Value").toString().trim();
					}
					return new ProductOption(name, s);
				}
			},
			QUESTIONANSWER_RESOLVER = new QuestionAnswerResolver();
	
	public static ArrayList<Trade> inflateList(String s) {
		JsonWrapperModel jwm = new JsonWrapperModel(s) {};
		ArrayList<?> objs = jwm.getObjectsNamed(INFLATION_KEY, false);
		ArrayList<Trade> list = new ArrayList<Trade>();
		for(Object obj : objs) {
			// Entries that are not JSON objects are skipped without error.
			if(obj instanceof JSONObject) {
				list.add(new Trade((JSONObject)obj));
			}
		}
		return list;
	}
	
	/**
	 * A null field means the value has not been read yet; a lookup that yields null is repeated on
	 * every call.
	 */
	private String 
			_title = null, _sku = null, _condition = null, _modelName = null, _platform = null,
			_imageURL = null, _tradeQuoteId = null;
	/**
	 * Boxed so that null can mean "not read yet"; a missing amount is cached as PRICE_UNKNOWN.
	 */
	private Float _creditAmount = null, _cashAmount = null, _proCreditAmount = null, _proCashAmount = null;
	private Date _expirationDate = null;
	private ProductOption[] _productOptions = null;
	private QuestionAnswer[] _questionAnswers = null;
	
	/**
	 * Private, so inflateList is the only way to build a Trade.
	 */
	private Trade(JSONObject jsonObj) {
		super(jsonObj);
		precacheGetters();
	}
	
	@Getter
	public String getTitle() {
		return _title!=null ? _title : (_title = getString(TITLE_KEY));
	}
	
	@Getter
	public String getSku() {
		return _sku!=null ? _sku : (_sku = getString(SKU_KEY));
	}
	
	@Getter
	public String getCondition() {
		return _condition!=null ? _condition : (_condition = getString(CONDITION_KEY));
	}
	
	@Getter
	public String getModelName() {
		return _modelName!=null ? _modelName : (_modelName = getString(MODELNAME_KEY));
	}
	
	@Getter
	public String getPlatform() {
		return _platform!=null ? _platform : (_platform = getString(PLATFORM_KEY));
	}
	
	@Getter
	public String getImageURL() {
		return _imageURL!=null ? _imageURL : (_imageURL = getString(IMAGEURL_KEY));
	}
	
	@Getter
	public String getTradeQuoteId() {
		return _tradeQuoteId!=null ? _tradeQuoteId : (_tradeQuoteId = getString(TRADEQUOTEID_KEY));
	}
	
	@Getter
	public float getCreditAmount() {
		return _creditAmount!=null ? _creditAmount : (_creditAmount = getFloat(CREDITAMOUNT_KEY, PRICE_UNKNOWN));
	}
	
	@Getter
	public float getCashAmount() {
		return _cashAmount!=null ? _cashAmount : (_cashAmount = getFloat(CASHAMOUNT_KEY, PRICE_UNKNOWN));
	}
	
	@Getter
	public float getProCreditAmount() {
		if(_proCreditAmount != null) {
			return _proCreditAmount;
		}
		// The pro credit is the purchase credit but never less than the base credit: with a base
		// of 10, a purchase value of 8 or a missing value gives 10, while 12 gives 12.
		_proCreditAmount = getFloat(PURCREDITAMOUNT_KEY, PRICE_UNKNOWN);
		float proCreditAmount = getCreditAmount();
		if(_proCreditAmount == PRICE_UNKNOWN || _proCreditAmount < proCreditAmount) {
			_proCreditAmount = proCreditAmount;
		}
		return _proCreditAmount;
	}
	
	@Getter
	public float getProCashAmount() {
		if(_proCashAmount != null) {
			return _proCashAmount;
		}
		// Same rule as the pro credit: the purchase cash amount is raised to the base cash amount
		// when it is missing or lower.
		_proCashAmount = getFloat(PURCASHAMOUNT_KEY, PRICE_UNKNOWN);
		float proCashAmount = getCashAmount();
		if(_proCashAmount == PRICE_UNKNOWN || _proCashAmount < proCashAmount) {
			_proCashAmount = proCashAmount;
		}
		return _proCashAmount;
	}
	
	@Getter
	public Date getExpirationDate() {
		return _expirationDate!=null ? _expirationDate : (_expirationDate = getDate(EXPIRATIONDATEUTC_KEY));
	}
	
	@Getter
	public ProductOption[] getProductOptions() {
		// Each matching entry passes through PRODUCTOPTION_RESOLVER, and the result is cached as
		// an array.
		return _productOptions!=null ? _productOptions : (_productOptions = 
				getObjectsNamed(PRODUCTOPTIONS_KEY, false, PRODUCTOPTION_RESOLVER).toArray(new ProductOption[0]));
	}
	
	@Getter
	public QuestionAnswer[] getQuestionAnswers() {
		return _questionAnswers!=null ? _questionAnswers : (_questionAnswers = 
				getObjectsNamed(QUESTIONANSWERS_KEY, false, QUESTIONANSWER_RESOLVER).toArray(new QuestionAnswer[0]));
	}
	
	public String getExpirationDateFormatted() {
		// If getExpirationDate returns null, format throws a NullPointerException.
		return EXPIRATION_DATE_FORMAT.format(getExpirationDate());
	}
	
	public String getExpirationDateMonthDayFormatted() {
		return EXPIRATION_DATE_MONTH_DAY_FORMAT.format(getExpirationDate());
	}
	
	/**
	 * Don't call this too often as it does string concatenation
	 */
	public String getPlatformAndOptionsString() {
		ArrayList<String> plats = new ArrayList<String>();
		String plat1 = getPlatform();
		plats.add(plat1);
		ProductOption[] productOptions = getProductOptions();
		// Joins the model name, platform and each option value with ", ", skipping blank parts;
		// for example, "Slim", "PS4" and the options "500GB" and "" give "Slim, PS4, 500GB".
		String retVal = "";
		String modelName = getModelName();
		if(modelName != null && modelName.length() != 0) {
			retVal += modelName + ", ";
		}
		for(int i=0; i < plats.size(); i++) {
			String plat = plats.get(i);
			if(plat != null && plat.length() != 0) {
				retVal += plat + ", ";
			}
		}
		for(int i=0; i < productOptions.length; i++) {
			ProductOption po = productOptions[i];
			String val = po.value;
			if(val != null && val.length() != 0) {
				retVal += val + ", ";
			}
		}
		// Drops the trailing separator; the result is an empty string when every part is blank.
		if(retVal.endsWith(", ")) {
			retVal = retVal.substring(0, retVal.length() - 2); //chopping off that last comma
		}
		return retVal;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if(o instanceof Trade) {
			Trade other = (Trade)o;
			// Amounts, dates and options are ignored; only title, SKU and quote id decide
			// equality.
			equals = getTitle().equals(other.getTitle()) && getSku().equals(other.getSku()) &&
					getTradeQuoteId().equals(other.getTradeQuoteId());
		}
		return equals;
	}
	
	@Override
	public int hashCode() {
		int hc = 17;
		String title = getTitle();
		String sku = getSku();
		String tradeQuoteId = getTradeQuoteId();
		// Folds the same three fields as equals, counting null as 0, so equal trades hash alike.
		hc = 31 * hc + (title==null ? 0 : title.hashCode());
		hc = 31 * hc + (sku==null ? 0 : sku.hashCode());
		hc = 31 * hc + (tradeQuoteId==null ? 0 : tradeQuoteId.hashCode());
		return hc;
	}
	
	public static class ProductOption implements Serializable {
		private static final long serialVersionUID = 3L;
		public final String name, value;
		
		public ProductOption(String name, String value) {
			this.name = name;
			this.value = value;
		}
		
		@Override
		public String toString() {
			// Produces the same Name/Value shape that PRODUCTOPTION_RESOLVER reads.
			return "{\"Name\":\"" + name + "\",\"Value\":\"" + value + "\"}";
		}
		
	}
	
	public static class QuestionAnswer implements Serializable {
		private static final long serialVersionUID = 3L;
		public final String questionId;
		public final boolean answer;
		
		public QuestionAnswer(String questionId, boolean answer) {
			this.questionId = questionId;
			this.answer = answer;
		}
		
		@Override
		public String toString() {
			return "{\"QuestionId\":" + questionId + ",\"Answer\":" + (answer?"true":"false") + "}";
		}
		
	}
	
}
