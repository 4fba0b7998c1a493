/*
 * Wraps a device's JSON description and turns it into typed values: a name, a device family, a
 * chosen image URL, and an array of variants. Each variant holds product options and trade
 * conditions, and each condition holds questions. Every getter parses its value on first use and
 * memoizes it in an underscore field. Nested arrays are mapped through the static resolvers, which
 * build the immutable inner classes and throw a RuntimeException when a required field is absent.
 * The resolvers chain: VARIANT_RESOLVER uses CONDITION_RESOLVER for each condition, and that uses
 * QUESTION_RESOLVER for each question, sorting each list before it is stored.
 */
package com.cytavan.powerup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class TradeProductDevice extends JsonWrapperModel {
	private static final long serialVersionUID = 3L;
	private static final String TAG = TradeProductDevice.class.getSimpleName();
	public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.TradeProductDevice.ser";
	/**
	 * Sentinel for a missing price. It is passed as the fallback to getFloat and compared against
	 * afterwards. Being Float.MIN_VALUE, the smallest positive float, it never equals a zero
	 * price.
	 */
	public static final float PRICE_UNKNOWN = Float.MIN_VALUE;
	
	//inflation keys
	private static final String[] NAME_KEY = new String[]{"ProductName"};
	private static final String[] DEVICEFAMILY_KEY = new String[]{"DeviceFamily"};
	private static final String[] IMAGEURLS_KEY = new String[]{"ImageURLs:::[ARRAY]"};
	private static final String[] VARIANTS_KEY = new String[]{"DeviceVariants:::[ARRAY]"};
	/**
	 * Builds one Variant from a JSON object. Options come from Trade.PRODUCTOPTION_RESOLVER, and
	 * conditions are resolved and then sorted.
	 */
	private static final ValueResolver VARIANT_RESOLVER = new ValueResolver() {
		@Override public Object resolveValue(Object unresolvedValue) {
			if(!(unresolvedValue instanceof JSONObject)) throw new RuntimeException();
			JSONObject jsonObj = (JSONObject)unresolvedValue;
			JsonWrapperModel tmpMdl = new JsonWrapperModel(jsonObj){};
			String title = tmpMdl.getString(new String[]{"ProductTitle"});
			ArrayList<Trade.ProductOption> options = (ArrayList<Trade.ProductOption>) tmpMdl.getObjectsNamed(new String[]{"ProductOptions:::[ARRAY]"}, false, Trade.PRODUCTOPTION_RESOLVER);
			ArrayList<Condition> conditions = (ArrayList<Condition>) tmpMdl.getObjectsNamed(new String[]{"Conditions:::[ARRAY]"},
					false,
					CONDITION_RESOLVER);
			// Condition.compareTo orders by descending id, so ids 1, 3, 2 become 3, 2, 1.
			Collections.sort(conditions);
			// The title is checked only after the nested options and conditions are resolved, so a
			// failure inside those surfaces first.
			if(title == null || title.length() == 0) throw new RuntimeException();
			return new Variant(title,options,conditions);
		}
	};
	/**
	 * Requires a description, name, SKU, both base prices and an Id, and throws if any is absent.
	 * Integer.MIN_VALUE serves as the missing-Id sentinel, the way PRICE_UNKNOWN does for prices.
	 */
	static final ValueResolver CONDITION_RESOLVER = new ValueResolver() {
		@Override public Object resolveValue(Object unresolvedValue) {
			if(!(unresolvedValue instanceof JSONObject)) throw new RuntimeException();
			JSONObject jsonObj = (JSONObject)unresolvedValue;
			JsonWrapperModel tmpMdl = new JsonWrapperModel(jsonObj){};
			float cashAmount = tmpMdl.getFloat(new String[]{"BaseCashPrice"},PRICE_UNKNOWN);
			float creditAmount = tmpMdl.getFloat(new String[]{"BaseCreditPrice"},PRICE_UNKNOWN);
			String description = tmpMdl.getString(new String[]{"Description"});
			String name = tmpMdl.getString(new String[]{"Name"});
			String sku = tmpMdl.getString(new String[]{"SKU"});
			int id = tmpMdl.getInteger(new String[]{"Id"},Integer.MIN_VALUE);
			ArrayList<Question> questions = (ArrayList<Question>) tmpMdl.getObjectsNamed(new String[]{"Questions:::[ARRAY]"}, 
					false, 
					QUESTION_RESOLVER);
			// Question.compareTo orders numerically by id when both ids parse as integers,
			// otherwise by string order.
			Collections.sort(questions);
			if(description == null || description.length() == 0 || 
					name == null || name.length() == 0 || 
					sku == null || sku.length() == 0 || 
					cashAmount == PRICE_UNKNOWN || 
					creditAmount == PRICE_UNKNOWN || 
					id == Integer.MIN_VALUE) throw new RuntimeException();
			return new Condition(cashAmount,creditAmount,description,name,sku,id,questions);
		}
	};
	/**
	 * Requires non-empty question text, a non-empty id and a PriceAdjustment. Include is read
	 * without any presence check.
	 */
	final static ValueResolver QUESTION_RESOLVER = new ValueResolver() {
		@Override public Object resolveValue(Object unresolvedValue) {
			if(!(unresolvedValue instanceof JSONObject)) throw new RuntimeException();
			JSONObject jsonObj = (JSONObject)unresolvedValue;
			JsonWrapperModel tmpMdl = new JsonWrapperModel(jsonObj){};
			String questionString = tmpMdl.getString(new String[]{"QuestionString"});
			String id = tmpMdl.getString(new String[]{"Id"});
			boolean include = tmpMdl.getBoolean(new String[]{"Include"});
			float priceAdjustment = tmpMdl.getFloat(new String[]{"PriceAdjustment"}, PRICE_UNKNOWN);
			if(questionString == null || 
					questionString.length() == 0 || 
					id == null || 
					id.length() == 0 || 
					priceAdjustment == PRICE_UNKNOWN) throw new RuntimeException();
			return new Question(questionString,id,include,priceAdjustment);
		}
	};
	/**
	 * The URL must be non-empty, while IsPrimary is read without any presence check.
	 */
	private static final ValueResolver IMAGEURL_RESOLVER = new ValueResolver() {
		@Override public Object resolveValue(Object unresolvedValue) {
			if(!(unresolvedValue instanceof JSONObject)) throw new RuntimeException();
			JSONObject jsonObj = (JSONObject)unresolvedValue;
			JsonWrapperModel tmpMdl = new JsonWrapperModel(jsonObj){};
			String url = tmpMdl.getString(new String[]{"URL"});
			boolean isPrimary = tmpMdl.getBoolean(new String[]{"IsPrimary"});
			if(url == null || url.length() == 0) throw new RuntimeException();
			return new ImageURL(url,isPrimary);
		}
	};
	
	//getter caches
	private String _name = null;
	/**
	 * Each cache stays null until its getter first fills it. If a lookup returns null, the cache
	 * stays null and the lookup repeats on the next call.
	 */
	private String _deviceFamily = null;
	private String _imageURL = null;
	private Variant[] _variants = null;
		
	//constructor
	public TradeProductDevice(String jsonStr) {
		super(jsonStr);
		precacheGetters();
	}
	
	//getters
	@Getter public String getName() {
		return (this._name != null) ? 
				this._name : 
				(this._name = this.getString(NAME_KEY));
	}
	
	@Getter public String getDeviceFamily() {
		return (this._deviceFamily != null) ? 
				this._deviceFamily : 
				(this._deviceFamily = this.getString(DEVICEFAMILY_KEY));
	}
	
	/**
	 * Picks the first entry flagged primary, else the first entry, else the empty string. For
	 * example, [a (not primary), b (primary)] yields b. The empty string is cached too, so a
	 * device with no images is parsed only once.
	 */
	@Getter public String getImageURL() {
		if(this._imageURL == null) {
			ArrayList<ImageURL> urls = (ArrayList<ImageURL>) this.getObjectsNamed(
					IMAGEURLS_KEY, 
					false, 
					IMAGEURL_RESOLVER);
			for(ImageURL url : urls) {
				if(url.isPrimary) return (this._imageURL = url.url);
			}
			return (this._imageURL = 
					(urls.size() > 0) ? 
						urls.get(0).url :
						"");
		}
		return this._imageURL;
	}
	
	/**
	 * The resolved list is copied into an array and cached, so every call returns the same array
	 * instance.
	 */
	@Getter public Variant[] getVariants() {
		return (this._variants != null) ? 
				this._variants : 
				(this._variants = 
					this.getObjectsNamed(
							VARIANTS_KEY, 
							false, 
							VARIANT_RESOLVER).toArray(new Variant[0]));
	}
	
	//inner classes

	public static class ImageURL implements Serializable {
		private static final long serialVersionUID = 3L;
		public final String url;
		public final boolean isPrimary;
		public ImageURL(String url, boolean isPrimary) {
			this.url = url;
			this.isPrimary = isPrimary;
		}
	}
	
	public static class Variant implements Serializable {
		private static final long serialVersionUID = 3L;
		public final String title;
		public final ArrayList<Trade.ProductOption> options;
		public final ArrayList<Condition> conditions;
		
		public Variant(String title, ArrayList<Trade.ProductOption> options, ArrayList<Condition> conditions) {
			this.title = title;
			this.options = options;
			this.conditions = conditions;
		}
	}

	/**
	 * Equality goes through compareTo, so two conditions with the same id are equal whatever their
	 * prices. hashCode uses only the id to stay consistent with that.
	 */
	public static class Condition implements Serializable, Comparable<Condition> {
		private static final long serialVersionUID = 3L;
		public final float cashAmount;
		public final float creditAmount;
		public final String description;
		public final String name;
		public final String sku;
		public final int id;
		public final ArrayList<Question> questions;
		
		public Condition(float cashAmount,
				float creditAmount,
				String description,
				String name,
				String sku,
				int id,
				ArrayList<Question> questions) {
			this.cashAmount = cashAmount;
			this.creditAmount = creditAmount;
			this.description = description;
			this.name = name;
			this.sku = sku;
			this.id = id;
			this.questions = questions;
		}
		
		/**
		 * Repeats the resolver's checks on SKU, name and both prices; description and id are not
		 * checked here.
		 */
		public boolean isValidForTrade() {
			return this.sku != null &&
					this.sku.length() != 0 &&
					this.name != null &&
					this.name.length() != 0 &&
					this.creditAmount != PRICE_UNKNOWN &&
					this.cashAmount != PRICE_UNKNOWN;
		}
		
		public boolean equals(Object other) {
			return (other instanceof Condition) ? this.compareTo((Condition) other) == 0 : false;
		}
		
		public int hashCode() {
			return 527 + id;
		}
		
		@Override public int compareTo(Condition another) {
			// The operands are reversed so larger ids sort first: comparing id 2 against 5 returns
			// a positive value, placing 5 before 2.
			return ((Integer)another.id).compareTo(id);
		}
	}
	
	public static class Question implements Serializable, Comparable<Question> {
		private static final long serialVersionUID = 3L;
		public final String questionString;
		public final String id;
		public final boolean include;
		public final float priceAdjustment;
		
		public Question(String questionString, String id, boolean include, float priceAdjustment) {
			this.questionString = questionString;
			this.id = id;
			this.include = include;
			this.priceAdjustment = priceAdjustment;
		}

		public boolean equals(Object other) {
			return (other instanceof Question) ? this.compareTo((Question) other) == 0 : false;
		}
		
		public int hashCode() {
			// Hashes only the id, matching equals, and treats a null id as 0.
			return 527 + ((id == null) ? 0 : id.hashCode());
		}
		
		@Override public int compareTo(Question another) {
			try {
				// Compares ids as integers when both parse, so "9" sorts before "10". If either
				// fails to parse, it falls back to string order, in which "10" would precede "9".
				return ((Integer)Integer.valueOf(this.id)).compareTo(Integer.valueOf(another.id));
			} catch(Exception e) {
				return id.compareTo(another.id);
			}
		}
	}
}
