/*
 * Turns an incoming Uri into at most one call on a DeepLinkActionHandler. dispatchDeepLinkAction
 * trims the scheme, host, path and raw query, requires the scheme to match SCHEME, and then picks
 * a destination by host. For some hosts it reads path segments or query parameters using the
 * private string helpers. Sort order and store view type are read with the enums' lenient parse
 * methods, which fall back to a default when the value is missing or unknown. A Uri that is null,
 * has another scheme or has an unrecognised host triggers no callback.
 */
package com.cytavan.powerup;

import android.net.Uri;

import java.util.ArrayList;

public class DeepLinker {

	private static final String SCHEME = "gamestop";

	private static final String HOST_HOME 			 = "home";
	private static final String HOST_GLOBAL_SEARCH 	 = "search";
	private static final String HOST_TRADE_LANDING 	 = "trade";
	private static final String HOST_MESSAGES 		 = "messages";
	private static final String HOST_PREORDERS 		 = "preorders";
	private static final String HOST_OFFERS 		 = "offers";
	private static final String HOST_STORES 		 = "stores";
	private static final String HOST_PRODUCT_DETAILS = "product";
	private static final String HOST_SHOP 			 = "shop";

	// HOST_TRADE_LANDING constants
	private static final String PATH_TRADE_VALUES		  = "values";
	private static final String PATH_TRADE_SEARCH		  = "search";
	private static final String PATH_TRADE_CATEGORY_GAMES			 = "games";
	private static final String PATH_TRADE_CATEGORY_ELECTRONICS 	 = "electronics";
	private static final String PATH_TRADE_CATEGORY_ACCESSORIES 	 = "accessories";
	private static final String PATH_TRADE_CATEGORY_CONSOLES 		 = "consoles";

	// Global Search Constants
	private static final String QUERY_SEARCH_TERM 			 = "q";
	
	// Global Search filtering/sorting constants
	private static final String QUERY_GLOBAL_SEARCH_SORTBY 		= "sortBy";
	private static final String QUERY_GLOBAL_SEARCH_FILTERS		 = "filters";
	
	// Stores constants
	private static final String QUERY_STORES_ZIP	= "zip";
	private static final String QUERY_STORES_TYPE	= "type";
	
	// enums
	public static enum GlobalSearchSortBy {
		BEST_SELLERS,
		RELEASE_DATE,
		PRICE_ASCENDING,
		PRICE_DESCENDING;

		/**
		 * Matches case-insensitively, so "PRICEASCENDING" gives PRICE_ASCENDING; null, blank or
		 * unknown values fall back to BEST_SELLERS.
		 */
		public static GlobalSearchSortBy parse(String type) {
			return (safeEqIgnoreCase(type, "releaseDate")) ? RELEASE_DATE :
					(safeEqIgnoreCase(type, "priceAscending")) ? PRICE_ASCENDING :
					(safeEqIgnoreCase(type, "priceDescending")) ? PRICE_DESCENDING :
					BEST_SELLERS;
		}

	}

	public static enum StoresType {
		LIST, MAP;

		/**
		 * Any value other than "list" (case-insensitive), including null, yields MAP.
		 */
		public static StoresType parse(String type) {
			return (safeEqIgnoreCase(type, "list")) ? LIST : MAP;
		}
	}

	/**
	 * Handlers for each deep link destination.
	 */
	public static interface DeepLinkActionHandler {

		void onDeepLinkHome();

		void onDeepLinkTradeLanding();
		void onDeepLinkTradeValues();
		void onDeepLinkTradeGames(String query, boolean emptyQuery);
		void onDeepLinkTradeElectronics(String query, boolean emptyQuery);
		void onDeepLinkTradeAccessories(String query, boolean emptyQuery);
		void onDeepLinkTradeConsoles(String query, boolean emptyQuery);

		void onDeepLinkMessages();

		void onDeepLinkPreorders();

		void onDeepLinkOffers();

		void onDeepLinkStores(String zipCodeQuery, StoresType type);

		void onDeepLinkProductDetails(String productId);

		void onDeepLinkShop();

		/**
		 * query is null when the term is absent or blank; emptyQuery is true only when the q
		 * parameter was present but blank. filters is null when no usable filters were given.
		 */
		void onDeepLinkSearch(String query, GlobalSearchSortBy sortBy, String filters[], boolean emptyQuery);
	}

	/**
	 * Each host compares case-insensitively. A null uri, a different scheme or an unknown host
	 * fall through without calling the handler.
	 */
	public static void dispatchDeepLinkAction(Uri uri, DeepLinkActionHandler actionHandler) {

		if (uri != null) {
			String scheme = strTrimOrNull(uri.getScheme());
			String host = strTrimOrNull(uri.getHost());
            String path = strTrimOrNull(uri.getPath());
			// The encoded query is kept so strQueryParam can split on '&' and '=' before decoding
			// each piece; decoding first would let an escaped '&' inside a value split it.
			String query = strTrimOrNull(uri.getEncodedQuery());

            // Drops the leading slash so that segment 0 is the first real segment, e.g.
            // "/games/search" becomes "games/search".
            if (path != null && path.startsWith("/") && path.length() != 0) {
                path = path.substring(1);
            }
			
			if (safeEqIgnoreCase(scheme, SCHEME)) {

				if (safeEqIgnoreCase(host, HOST_HOME)) {

					actionHandler.onDeepLinkHome();

				} else if (safeEqIgnoreCase(host, HOST_GLOBAL_SEARCH)) {

					String qs = strQueryParam(query, QUERY_SEARCH_TERM);
					// strQueryParam returns "" for "q=" or "q=%20" and null when q is missing.
					// strTrimOrNull then turns "" into null, so this flag is the only thing that
					// tells the two cases apart.
					boolean emptyQuery = (qs != null && qs.length() == 0);
					qs = strTrimOrNull(qs);
					String sortBy = strTrimOrNull(strQueryParam(query, QUERY_GLOBAL_SEARCH_SORTBY));
					String filters[] = strArrayFromCSV(strQueryParam(query, QUERY_GLOBAL_SEARCH_FILTERS));
					actionHandler.onDeepLinkSearch(qs, GlobalSearchSortBy.parse(sortBy), sanitizeFilters(filters), emptyQuery);
				
				} else if (safeEqIgnoreCase(host, HOST_TRADE_LANDING)) {

					String qs = strQueryParam(query, QUERY_SEARCH_TERM);
					boolean emptyQuery = (qs != null && qs.length() == 0);
					qs = strTrimOrNull(qs);
					// The search term is only kept for ".../search" paths.
					qs = (safeEqIgnoreCase(strPathComponent(path, 1), PATH_TRADE_SEARCH)) ? qs : null;

					// The checks run in order, so "values" wins first; any other or missing first
					// segment lands on onDeepLinkTradeLanding. For example,
					// trade/games/search?q=mario gives onDeepLinkTradeGames("mario", false), while
					// trade/games?q=mario passes a null query.
					if (safeEqIgnoreCase(strPathComponent(path, 0), PATH_TRADE_VALUES)) {
						actionHandler.onDeepLinkTradeValues();
					} else if (safeEqIgnoreCase(strPathComponent(path, 0), PATH_TRADE_CATEGORY_GAMES)) {
						actionHandler.onDeepLinkTradeGames(qs, emptyQuery);
					} else if (safeEqIgnoreCase(strPathComponent(path, 0), PATH_TRADE_CATEGORY_ELECTRONICS)) {
						actionHandler.onDeepLinkTradeElectronics(qs, emptyQuery);
					} else if (safeEqIgnoreCase(strPathComponent(path, 0), PATH_TRADE_CATEGORY_ACCESSORIES)) {
						actionHandler.onDeepLinkTradeAccessories(qs, emptyQuery);
					} else if (safeEqIgnoreCase(strPathComponent(path, 0), PATH_TRADE_CATEGORY_CONSOLES)) {
						actionHandler.onDeepLinkTradeConsoles(qs, emptyQuery);
					} else {
						actionHandler.onDeepLinkTradeLanding();
					}
				
				} else if (safeEqIgnoreCase(host, HOST_MESSAGES)) {

					actionHandler.onDeepLinkMessages();

				} else if (safeEqIgnoreCase(host, HOST_PREORDERS)) {

					actionHandler.onDeepLinkPreorders();

				} else if (safeEqIgnoreCase(host, HOST_OFFERS)) {

					actionHandler.onDeepLinkOffers();

				} else if (safeEqIgnoreCase(host, HOST_STORES)) {

					String zip = strTrimOrNull(strQueryParam(query, QUERY_STORES_ZIP));
					String type = strTrimOrNull(strQueryParam(query, QUERY_STORES_TYPE));
					actionHandler.onDeepLinkStores(zip, StoresType.parse(type));
				
				} else if (safeEqIgnoreCase(host, HOST_PRODUCT_DETAILS)) {

					// The whole remaining path, including any further slashes, is used as the
					// product id; there is no callback when the path is empty.
					String productId = path;
					if (productId != null) {actionHandler.onDeepLinkProductDetails(Product.makeProductId(productId));}
				
				} else if (safeEqIgnoreCase(host, HOST_SHOP)) {

					actionHandler.onDeepLinkShop();
				
				}
			}
		}
	}

	/**
	 * Two nulls count as equal; a single null never matches.
	 */
	private static boolean safeEqIgnoreCase(String str1, String str2) {
		return (str1 == null && str2 == null) ? true :
				(str1 != null && str2 != null) ? str1.equalsIgnoreCase(str2) :
						false;
	}

	@SuppressWarnings("unused")
	private static boolean safeStartsWithIgnoreCase(String str1, String str2) {
		// Returns false when either argument is null; otherwise both strings are lowercased with
		// App.LOCALE before the prefix test.
		return (str1 == null || str2 == null) ?
				false :
				str1.toLowerCase(App.LOCALE).startsWith(str2.toLowerCase(App.LOCALE));
	}

	/**
	 * Whitespace-only input is reported as null, so callers test only for null.
	 */
	private static String strTrimOrNull(String str) {
		String trimstr;

		if (str != null) {
			trimstr = str.trim();

			return (trimstr.length() == 0) ? null : trimstr;
		}

		return null;
	}

	/**
	 * Returns null for a null string, a negative or out-of-range index, or an empty segment; e.g.
	 * "games//search" at index 1 gives null. String.split drops trailing empty segments.
	 */
	private static String strPathComponent(String s, int component) {
		if (s != null) {
			String arr[];

			arr = (component >= 0) ? s.split("/") : null;

			if (arr != null && component < arr.length) {

				return strTrimOrNull(arr[component]);
			}
		}

		return null;
	}

	/**
	 * Returns the trimmed, decoded value of the first key that matches case-insensitively, or null
	 * if no key matches. A key with no '=' yields "". The split limit of 2 keeps later '=' signs
	 * in the value, so "q=a%3Db=c" gives "a=b=c".
	 */
	private static String strQueryParam(String s, String param) {
		if (s != null && param != null) {
			String parameters[] = s.split("&");
			for (int paramNum=0; paramNum<parameters.length; paramNum++) {

				String keys_values[] = parameters[paramNum].split("=", 2);

				if (keys_values.length > 0) {

					String key = Uri.decode(keys_values[0]).trim();
					String value = Uri.decode((keys_values.length==2) ? keys_values[1] : "").trim();

					if (DeepLinker.safeEqIgnoreCase(key, param)) {
						return value;
					}
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Returns null for null or blank input; otherwise tokens are trimmed and blank ones dropped,
	 * so " a, ,b" gives ["a","b"] and ",,," gives an empty array.
	 */
	private static String[] strArrayFromCSV(String csv) {

		if (strTrimOrNull(csv) != null) {

			String raw_tokens[] = csv.split(",");

			ArrayList<String> arr = new ArrayList<String>();
			for (String str : raw_tokens) {

				str = strTrimOrNull(str);

				if (str != null) {

					arr.add(str);
				}
			}

			return arr.toArray(new String[arr.size()]);
		}

		return null;
	}

	/**
	 * Keeps entries whose first ':' is neither the first nor the last character: "brand:x" and
	 * "a:b:" are kept, ":x" and "brand:" are dropped. Null or empty input gives null, and the
	 * result may be empty if every entry is rejected.
	 */
	private static String[] sanitizeFilters(String[] filters) {

		if (filters != null && filters.length != 0) {

			ArrayList<String> arr = new ArrayList<String>();

			for (String str : filters) {
				int idx = str.indexOf(":");

				if (idx > 0 && idx != (str.length()-1)) {

					arr.add(str);
				}
			}

			return arr.toArray(new String[arr.size()]);
		}

		return null;
	}

	// uninstantiable
	private DeepLinker(){}
}
