/*
 * Wraps one game-library JSON entry and exposes its fields through getters that read the wrapped
 * JSON by key and cache the result in a backing field, reusing it while it is non-null.
 * inflateList turns each element found under the GameLibrary array key of an outer model into an
 * item, and the constructor calls the base model's precacheGetters once the JSON is set. The
 * nested List enum maps the server's list names to constants and display strings. Suggestion holds
 * a suggested list, trigger and date that SUGGESTION_RESOLVER builds from a nested object.
 */
package com.cytavan.powerup;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class GameLibraryItem extends JsonWrapperModel {
	private static final String TAG = GameLibraryItem.class.getSimpleName();
	public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.GameLibraryItem.ser";
	private static final long serialVersionUID = 3;
	
	/**
	 * The three lists a user tracks directly; PREORDER, SUGGESTION, NONE and UNKNOWN are left out.
	 */
	public static final List[] ALL_LISTS = {List.HAVE, List.WANT, List.HAD};
	
	/**
	 * Default passed to getSingleObjectValue for the Suggestion key; because its date is
	 * DATE_UNKNOWN, getTriggerDateFormatted returns "" for it.
	 */
	public static final Suggestion SUGGESTION_UNKNOWN = new Suggestion(List.UNKNOWN, Suggestion.Trigger.UNKNOWN, DATE_UNKNOWN);
	
	/**
	 * Each key is a one-element path handed to the base model's lookup methods.
	 */
	private static final String[] INFLATION_KEY = { "GameLibrary:::[ARRAY]" };
	private static final String[] NAME_KEY = { "Title" };
	private static final String[] PLATFORMS_KEY = { "Platforms:::[ARRAY]" };
	private static final String[] PRODUCTID_KEY = { "ProductKey" };
	private static final String[] BOXARTURL_KEY = { "BoxArt:::LargeUrl" };
	private static final String[] LINKS_URL_KEY = { "Links:::[ARRAY]:::Url" };
	private static final String[] RELEASEDATE_KEY = { "ReleaseDate" };
	private static final String[] LIST_KEY = { "List" };
	private static final String[] SUGGESTION_KEY = { "Suggestion" };
	
	/**
	 * Shared by both formatted-date getters: two-digit month and day, four-digit year, in the app
	 * locale.
	 */
	private static final SimpleDateFormat RELEASE_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", App.LOCALE);
	
	public static ArrayList<GameLibraryItem> inflateList(JsonWrapperModel outerMdl) {
		// Every element found is cast to JSONObject, so a non-object element throws
		// ClassCastException.
		ArrayList<?> jsonObjs = outerMdl.getObjectsNamed(INFLATION_KEY, false);
		ArrayList<GameLibraryItem> retList = new ArrayList<GameLibraryItem>();
		for (Object obj : jsonObjs)
			retList.add(new GameLibraryItem((JSONObject) obj));
		
		return retList;
	}
	
	private String _gameLibraryUpdateId = null, _name = null, _platformStr = null, _productId = null, _boxArtURL = null;
	private List _list = null;
	private Date _releaseDate = null;
	/**
	 * Filled by getSuggestion; being public, a value set from outside is returned as is.
	 */
	public Suggestion _suggestion = null;
	
	private GameLibraryItem(JSONObject jsonObj) {
		super(jsonObj);
		precacheGetters();
	}
	
	@JsonWrapperModel.Getter
	public Suggestion getSuggestion() {
		// Resolves the nested object through SUGGESTION_RESOLVER and caches whatever comes back,
		// SUGGESTION_UNKNOWN included, so later calls skip the lookup.
		return _suggestion != null ? _suggestion :
			(_suggestion = getSingleObjectValue(SUGGESTION_KEY, SUGGESTION_UNKNOWN, SUGGESTION_RESOLVER));
	}
	
	@JsonWrapperModel.Getter
	public String getGameLibraryUpdateId() {
		if (_gameLibraryUpdateId == null) {
			// The id is the remainder of the first link URL that starts with "user/gamelibrary/".
			_gameLibraryUpdateId = "";
			ArrayList<?> links = getObjectsNamed(LINKS_URL_KEY, false);
			for (Object obj : links) {
				String str = obj.toString();
				if (str.toLowerCase(App.LOCALE).startsWith("user/gamelibrary/")) {
					// The (?i) flag matches the lower-cased startsWith check, so
					// "User/GameLibrary/42" yields "42"; replaceAll removes every occurrence, not
					// only the leading one.
					_gameLibraryUpdateId = str.replaceAll("(?i)user/gamelibrary/", "");
					break;
				}
			}
			return _gameLibraryUpdateId;
		} else {
			return _gameLibraryUpdateId;
		}
	}
	
	@JsonWrapperModel.Getter
	public List getList() {
		// A null string parses to UNKNOWN, which is non-null and therefore cached.
		return _list != null ? _list : (_list = List.parse(getString(LIST_KEY)));
	}
	
	@JsonWrapperModel.Getter
	public String getName() {
		return _name != null ? _name : (_name = getHtmlToPlaintextString(NAME_KEY));
	}
	
	@JsonWrapperModel.Getter
	public String getPlatformString() {
		if (_platformStr == null) {
			// Starting from "" caches an empty string when there are no platforms; ["A", "B"]
			// becomes "A, B", with no separator after the last entry.
			_platformStr = "";
			ArrayList<String> platforms = getStringArray(PLATFORMS_KEY);
			for (int i=0; i<platforms.size(); ++i) {
				_platformStr += platforms.get(i);
				if (i != platforms.size()-1)
					_platformStr += ", ";
			}
			return _platformStr;
		} else {
			return _platformStr;
		}
	}
	
	@JsonWrapperModel.Getter
	public String getProductId() {
		return _productId != null ? _productId : (_productId = Product.makeProductId(getString(PRODUCTID_KEY)));
	}
	
	@JsonWrapperModel.Getter
	public String getBoxArtURL() {
		return _boxArtURL != null ? _boxArtURL : (_boxArtURL = getString(BOXARTURL_KEY));
	}
	
	@JsonWrapperModel.Getter
	public Date getReleaseDate() {
		return _releaseDate != null ? _releaseDate : (_releaseDate = getDate(RELEASEDATE_KEY));
	}
	
	@SuppressWarnings("deprecation")
	public String getReleaseDateFormatted() {
		Date d = getReleaseDate();
		// Returns "" both for no date and for the DATE_UNKNOWN sentinel, so callers can display
		// the result directly.
		return d != null && !d.equals(DATE_UNKNOWN) ? RELEASE_DATE_FORMAT.format(d) : "";
	}
	
	public String getTriggerDateFormatted() {
		// Uses the resolved suggestion's date, so SUGGESTION_UNKNOWN yields "".
		Date d = getSuggestion().triggerDate;
		return d != null && !d.equals(DATE_UNKNOWN) ? RELEASE_DATE_FORMAT.format(d) : "";
	}
	
	/**
	 * parse compares against toString values case-insensitively, so "wishtoown" gives WANT.
	 */
	enum List {
		HAVE, WANT, HAD, PREORDER, SUGGESTION, NONE, UNKNOWN;
		
		public static List parse(String str) {
			// The constant names are never compared, so "HAVE" itself gives UNKNOWN, as do null
			// and "".
			return str == null ? UNKNOWN :
				str.equalsIgnoreCase(HAVE.toString()) ? HAVE :
				str.equalsIgnoreCase(WANT.toString()) ? WANT :
					str.equalsIgnoreCase(HAD.toString()) ? HAD :
						str.equalsIgnoreCase(PREORDER.toString()) ? PREORDER :
							str.equalsIgnoreCase(SUGGESTION.toString()) ? SUGGESTION :
								str.equalsIgnoreCase(NONE.toString()) ? NONE :
									UNKNOWN;
		}
		
		@Override
		public String toString() {
			return this == HAVE ? "CurrentlyOwn" :
				this == WANT ? "WishToOwn" :
					this == HAD ? "PreviouslyOwned" :
						this == PREORDER ? "Reservations" :
							this == SUGGESTION ? "Suggestions" :
								this == NONE ? "None" :
									"";
		}
		
		public int getDisplayStringResId() {
			return getDisplayStringResId(true);
		}
		
		/**
		 * upper picks between two string variants only for HAVE, WANT and HAD; SUGGESTION and NONE
		 * share one string, and UNKNOWN falls back to the app name.
		 */
		public int getDisplayStringResId(boolean upper) {
			return this == HAVE ?  (upper ? R.string.i_have_it : R.string.i_have_notupper) :
				this == WANT ? (upper ? R.string.i_want_it : R.string.i_want_notupper) :
					this == HAD ? (upper ? R.string.i_had_it : R.string.i_had_notupper) :
						this == PREORDER ? R.string.preorder :
							this == SUGGESTION ? R.string.alert :
								this == NONE? R.string.alert :
									R.string.app_name;
		}
	}
	
	static final String[] SUGGESTION_SUGGESTEDLIST_KEY = { "SuggestedList" };
	static final String[] SUGGESTION_TRIGGER_KEY = { "Trigger" };
	static final String[] SUGGESTION_TRIGGERDATE_KEY = { "TriggerDate" };
	/**
	 * Throws RuntimeException for a non-object value or when the list or trigger does not parse,
	 * so no Suggestion with an UNKNOWN list or trigger is built here.
	 */
	private static final ValueResolver SUGGESTION_RESOLVER = new ValueResolver() {
		@Override
		public Object resolveValue(Object unresolvedValue) {
			if (!(unresolvedValue instanceof JSONObject))
				throw new RuntimeException();
			JSONObject jsonObj = (JSONObject) unresolvedValue;
			// An anonymous subclass lets the nested object reuse the base model's key lookup and
			// date parsing.
			JsonWrapperModel tmpMdl = new JsonWrapperModel(jsonObj) { };
			List suggestedList = List.parse(tmpMdl.getString(SUGGESTION_SUGGESTEDLIST_KEY));
			Suggestion.Trigger trigger = Suggestion.Trigger.parse(tmpMdl.getString(SUGGESTION_TRIGGER_KEY));
			Date triggerDate = tmpMdl.getDate(SUGGESTION_TRIGGERDATE_KEY);
			if (suggestedList == List.UNKNOWN || trigger == Suggestion.Trigger.UNKNOWN)
				throw new RuntimeException();
			return new Suggestion(suggestedList, trigger, triggerDate);
		}
	};
	
	/**
	 * Value object whose equals compares all three fields and whose hashCode combines them with
	 * the 17/31 scheme, treating nulls as 0.
	 */
	public static class Suggestion implements Serializable {
		private static final long serialVersionUID = 3;
		
		final List suggestedList;
		final Trigger trigger;
		final Date triggerDate;
		
		public Suggestion(List suggestedList, Trigger trigger, Date triggerDate) {
			this.suggestedList = suggestedList;
			this.trigger = trigger;
			this.triggerDate = triggerDate;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Suggestion))
				return false;
			Suggestion other = (Suggestion) obj;
			return other.suggestedList.equals(suggestedList) && other.trigger.equals(trigger) && other.triggerDate.equals(triggerDate);
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 17;
			result = prime * result + ((suggestedList == null) ? 0 : suggestedList.hashCode());
			result = prime * result + ((trigger == null) ? 0 : trigger.hashCode());
			result = prime * result + ((triggerDate == null) ? 0 : triggerDate.hashCode());
			return result;
		}
		
		enum Trigger {
			RETURN, PURCHASE, TRADE, UNKNOWN;
			
			/**
			 * Case-insensitive match on toString values, so "purchase" gives PURCHASE and anything
			 * unmatched gives UNKNOWN.
			 */
			public static Trigger parse(String str) {
				return str.equalsIgnoreCase(RETURN.toString()) ? RETURN :
							str.equalsIgnoreCase(PURCHASE.toString()) ? PURCHASE :
								str.equalsIgnoreCase(TRADE.toString()) ? TRADE :
									UNKNOWN;
			}
			
			@Override
			public String toString() {
				return this == RETURN ? "Return" :
							this == PURCHASE ? "Purchase" :
								this == TRADE ? "Trade" :
									"";
			}
		}
	}
}
