/*
 * Wraps a product record held as JSON and exposes its catalog fields, each read once through an
 * inherited lookup helper and then kept in a private cache field. Instances come from inflate,
 * which wraps either a nested Product object or the whole model, and both constructors then call
 * precacheGetters. Most purchase-option queries scan the cached variant array in its stored order
 * and act on the first variant whose condition and availability match. When nothing matches they
 * fall back to an empty string or Float.MIN_VALUE. Equality and hashing both rest on product ID,
 * title and platform string.
 */
package com.cytavan.powerup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

import com.cytavan.powerup.ProductVariant.Availability;
import com.cytavan.powerup.ProductVariant.Condition;

public class Product extends JsonWrapperModel
{
	private static final long serialVersionUID = 3L;
	@SuppressWarnings("unused")
	private static final String TAG = "Product";
	public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.Product.ser";
	/**
	 * Double.MIN_VALUE is the smallest positive double, not a negative number, so an unknown
	 * rating can only be detected by comparing with this constant exactly.
	 */
	public static final double RATING_UNKNOWN = Double.MIN_VALUE;
	/**
	 * Float.MIN_VALUE is positive, so callers must compare with this constant exactly; the variant
	 * price getters below return the same value when no variant matches.
	 */
	public static final float PRICE_UNKNOWN = Float.MIN_VALUE;
	
	/**
	 * Empty string that getBoxArtURL substitutes for a placeholder or rejected box art address.
	 */
	public static final String BOXARTURL_NONE = "";
	/**
	 * Suffix that marks the placeholder image; any box art address ending with it is treated as
	 * having no art.
	 */
	public static final String NO_BOXART_URLPART = "no_image_b.jpg";
	public static final String NO_BOXART_URLFULL = "http://www.cytavan.com/common/images/lbox/" + NO_BOXART_URLPART;
	/**
	 * Addresses rejected by getBoxArtURL; matching is by full string equality, not by prefix.
	 */
	public static final String [] INVALID_BOXART_URLS = new String [] { 
		"http://www.cytavan.com/",
	};
	
	/**
	 * The prefix test ignores case but the input keeps its own case: "loy-12" comes back
	 * unchanged, while "ABCD" becomes "COM-ABCD". A null argument throws NullPointerException at
	 * toLowerCase.
	 */
	public static String makeProductId(String notNecessarilyComProductId)
	{
		String lowercaseId = notNecessarilyComProductId.toLowerCase(App.LOCALE);
		if (lowercaseId.startsWith("com-") || lowercaseId.startsWith("loy-"))
			// already prefixed with either "COM-" or "LOY-"
			return notNecessarilyComProductId;
		else
			// a plain product ID like "ABCD", need to prepend with "COM-"
			return "COM-" + notNecessarilyComProductId;
	}
	
	
	
	/**
	 * Shared by every instance; renders a two-digit month, two-digit day and four-digit year
	 * separated by slashes.
	 */
	private static final SimpleDateFormat RELEASE_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", App.LOCALE);
	
	
	// Cached values, lazily inflated from JSON

	private GameLibraryItem.List _gameLibList = null;
	/**
	 * Unlike the other caches, this one is set to an empty string when no matching link exists, so
	 * the link scan runs at most once.
	 */
	private String _gameLibUpdateId = null;
	private String _title = null;
	private String _productId = null;
	private ProductVariant [] _variants = null;
	private String _platformString = null;
	/**
	 * Boxed so that null can mean not yet read, distinct from any stored rating.
	 */
	private Double _averageRating = null;
	private Date _releaseDate = null;
	private String _boxArtURL = null;
	private String _publisher = null;
	private String _developer = null;
	private String _description = null;
	private Video [] _videos = null;
	private String [] _imageURLs = null;
	private ESRBRating _ESRBRating = null;
	private String _ESRBDescriptorsString = null;
	
	
	// These are the JSON key paths required to populate each of the above cached values from JSON
	
	private static final String [] INFLATION_KEY = new String [] { "Product" };
	/**
	 * Each key constant holds a single path string handed to the inherited lookup helpers, with
	 * segments joined by ":::" as in the image path below.
	 */
	private static final String [] PRODUCTID_KEY = new String [] { "ProductKey" };
	private static final String [] PLATFORMS_KEY = new String [] { "Platforms:::[ARRAY]" };
	private static final String [] AVERAGE_RATING_KEY = new String [] { "AverageRating" };
	private static final String [] RELEASE_DATE_KEY = new String [] { "ReleaseDate" };
	private static final String [] TITLE_KEY = new String [] { "Title" };
	private static final String [] VARIANT_KEYS = new String [] { "Variants:::[ARRAY]" };
	private static final String [] BOXARTURL_KEY = new String [] { "BoxArt:::LargeUrl" };
	private static final String [] DESCRIPTION_KEY = new String [] { "Description" };
	private static final String [] VIDEOS_KEY = new String [] { "Videos:::[ARRAY]" };
	private static final String [] IMAGEURLS_KEY = new String [] { "Images:::[ARRAY]:::LargeUrl" };
	private static final String [] ESRBRATING_KEY = new String [] { "EsrbRating" };
	private static final String [] ESRBDESCRIPTORS_KEY = new String [] { "EsrbDescriptors:::[ARRAY]" };
	private static final String [] PUBLISHER_KEY = new String [] { "Publisher" };
	private static final String [] DEVELOPER_KEY = new String [] { "Developer" };
	private static final String [] LINKS_URL_KEY = new String [] { "Links:::[ARRAY]:::Url" };
	
	private static final String [] GAMELIBRARYLIST_KEY = new String [] { "GameLibraryList" };	
	
	



	/**
	 * RECOMMENDED FACTORY METHOD OF INFLATION.
	 * @param outerMdl - The JSON object that may contain a Product
	 * @return a Product, inflated by the desired key if present, otherwise from outerMdl itself
	 */
	public static Product inflate(JsonWrapperModel outerMdl)
	{
        // When at least one object sits under the "Product" key only the first is wrapped and any
        // others are ignored; with none, the outer model itself is treated as the product.
        ArrayList<?> jsonObjs = outerMdl.getObjectsNamed(INFLATION_KEY, true);
        if (jsonObjs.size() == 0)
        {
            return new Product(outerMdl);
        }
        else
        {
            return new Product((JSONObject) jsonObjs.get(0));
        }
	}
	
	
	private Product(JSONObject jsonObj)
	{
		super(jsonObj);
		precacheGetters();
	}
	

	private Product(JsonWrapperModel mdl)
	{
		super(mdl);
		precacheGetters();
	}
	
	/**
	 * Looks through all of the product's variants for the one with the given SKU.
	 * @param sku - The SKU to hunt down.
	 * @return the ProductVariant that matches 'sku', or null on failure to find.
	 */
	public ProductVariant findVariantWithSku(String sku)
	{
		// Linear scan in variant order, so duplicate SKUs resolve to the earlier variant. A null
		// sku never equals a variant SKU, so it yields null.
		for (ProductVariant variant : getVariants())
		{
			if (variant.getSku().equals(sku))
				return variant;
		}
		return null;
	}
	
	
	@Getter
	public GameLibraryItem.List getGameLibraryList()
	{
		if (_gameLibList != null)
			return _gameLibList;
		
		// Inflation occurs here
		_gameLibList = GameLibraryItem.List.parse(getString(GAMELIBRARYLIST_KEY));
		return _gameLibList;
	}
	
	
	@Getter
	public String getGameLibraryUpdateId()
	{
		if (_gameLibUpdateId != null)
			return _gameLibUpdateId;
		
		// Collects the Url of every entry in the Links array; each entry is turned into a string
		// with toString before testing.
		ArrayList<?> links = getObjectsNamed(LINKS_URL_KEY, false);
		
		Iterator <?> iter = links.iterator();
		while (iter.hasNext())
		{
			Object obj = iter.next();
			String url = obj.toString();
			String lowercaseUrl = url.toLowerCase(App.LOCALE);
			// The prefix check ignores case, and replaceAll with the (?i) flag strips it in any
			// case: "User/GameLibrary/42" yields "42". replaceAll removes every occurrence of the
			// prefix, not just the leading one.
			if (lowercaseUrl.startsWith("user/gamelibrary/"))
			{
				String result = url.replaceAll("(?i)" + "user/gamelibrary/", "");
				_gameLibUpdateId = result;
				return _gameLibUpdateId;
			}
		}
		// Else, for failure...
		_gameLibUpdateId = "";
		return "";
	}

	
	@Getter
	public String getTitle()
	{
		if (_title != null)
			return _title;
		
		_title = this.getHtmlToPlaintextString(TITLE_KEY);
		return _title;
	}
	
	
	@Getter
	public String getProductId()
	{
		if (_productId != null)
			return _productId;
		
		String prodKeyRaw = getString(PRODUCTID_KEY);
		// Normalized through makeProductId, so a raw key "ABCD" is cached as "COM-ABCD".
		_productId = makeProductId(prodKeyRaw);
		return _productId;
	}
	
	
	@Getter
	private ProductVariant [] getVariants()
	{
		if (_variants != null)
			return _variants;
		
		// Read once and frozen into an array; every variant query below iterates this same cached
		// array in its stored order.
		ArrayList<ProductVariant> variantList = getProductVariantArray(VARIANT_KEYS);
		_variants = variantList.toArray(new ProductVariant [0]);
		return _variants;
	}
	
	
	@Getter
	public String getPlatformString()
	{
		if (_platformString != null)
			return _platformString;
		
		// Starting from an empty string makes the cache non-null even with no platforms, so the
		// join runs only once.
		_platformString = "";
		ArrayList<String> plat = getStringArray(PLATFORMS_KEY);
		for (int i = 0; i < plat.size(); i++)
		{
			_platformString += plat.get(i);
			// The separator is skipped after the last entry: ["A", "B"] gives "A, B", and a single
			// platform gets no comma.
			if (i != plat.size()-1)
				_platformString += ", ";
		}
		return _platformString;
	}
	
	
	@Getter
	public double getAverageRating()
	{
		if (_averageRating != null)
			return _averageRating;
			
		// RATING_UNKNOWN is passed as the default for a missing rating, and that default is cached
		// like any real value.
		_averageRating = getDouble(AVERAGE_RATING_KEY, RATING_UNKNOWN);
		return _averageRating;
	}
	

	@Getter
	public Date getReleaseDate()
	{
		if (_releaseDate != null)
			return _releaseDate;
		
		_releaseDate = getDate(RELEASE_DATE_KEY);
		return _releaseDate;
	}
	
	
	public String getReleaseDateFormatted()
	{
		Date date = getReleaseDate();
		// Needs a non-null release date; the result uses the shared month/day/year format.
		return RELEASE_DATE_FORMAT.format(date);			
	}
	
	
	public float getLowestPrice()
	{
		// Starting at Float.MAX_VALUE lets any real price replace it; variant prices 59.99 and
		// 39.99 leave 39.99.
		float lowest = Float.MAX_VALUE;
		
		ProductVariant [] pvs = getVariants();
		for (ProductVariant pv : pvs)
		{
			if (pv.getPrice() < lowest)
				lowest = pv.getPrice();
		}
		
		// Still at the start value means there were no variants, or only ones priced at
		// Float.MAX_VALUE, and that is reported as PRICE_UNKNOWN.
		if (lowest == Float.MAX_VALUE)
			// no variants with any price found, so return a value indicating this
			lowest = PRICE_UNKNOWN;
		
		return lowest;
	}


	public boolean isPrerelease()
	{
		// True as soon as any variant, in any condition, is a pre-release.
		for (ProductVariant pv : getVariants())
		{
			if (pv.getAvailability() == Availability.PRERELEASE)
			{
				return true;
			}
		}
		return false;
	}
	
	
	public boolean isDownloadOnly()
	{
		for (ProductVariant pv : getVariants())
		{
			// Any variant that is neither DOWNLOAD nor DIGITAL makes the product not
			// download-only; a product with no variants counts as download-only.
			if (pv.getCondition() != Condition.DOWNLOAD && pv.getCondition() != Condition.DIGITAL)
			{
				return false;
			}
		}
		return true;
	}
	
	
	public boolean hasPrereleaseNew()
	{
		for (ProductVariant pv : getVariants())
		{
			if (pv.getAvailability() == Availability.PRERELEASE)
			{
				if (pv.getCondition() == Condition.NEW)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Returns the SKU of the same variant hasPrereleaseNew finds, or an empty string when there is
	 * none.
	 */
	public String getPrereleaseNewSku()
	{
		for (ProductVariant pv : getVariants())
		{
			if (pv.getAvailability() == Availability.PRERELEASE)
			{
				if (pv.getCondition() == Condition.NEW)
				{
					return pv.getSku();
				}
			}
		}
		return "";
	}
	
	
	public boolean hasPrereleaseDownload()
	{
		for (ProductVariant pv : getVariants())
		{
			if (pv.getAvailability() == Availability.PRERELEASE)
			{
				if (pv.getCondition() == Condition.DIGITAL || pv.getCondition() == Condition.DOWNLOAD)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	
	public String getPrereleaseDownloadSku()
	{
		for (ProductVariant pv : getVariants())
		{
			if (pv.getAvailability() == Availability.PRERELEASE)
			{
				if (pv.getCondition() == Condition.DIGITAL || pv.getCondition() == Condition.DOWNLOAD)
				{
					return pv.getSku();
				}
			}
		}
		return "";
	}
	
	
	/**
	 * Float.MIN_VALUE on no match is the same value as PRICE_UNKNOWN.
	 */
	public float getPrereleaseNewPrice()
	{
		for (ProductVariant pv : getVariants())
		{
			if (pv.getAvailability() == Availability.PRERELEASE)
			{
				if (pv.getCondition() == Condition.NEW)
				{
					return pv.getPrice();
				}
			}
		}
		return Float.MIN_VALUE;
	}

	
	public float getPrereleaseDownloadPrice()
	{
		for (ProductVariant pv : getVariants())
		{
			if (pv.getAvailability() == Availability.PRERELEASE)
			{
				if (pv.getCondition() == Condition.DIGITAL || pv.getCondition() == Condition.DOWNLOAD)
				{
					return pv.getPrice();
				}
			}
		}
		return Float.MIN_VALUE;
	}
	
	
	/**
	 * Requires both a download or digital condition and AVAILABLE availability on the same
	 * variant.
	 */
	public boolean hasDownloadAvailable()
	{
		for (ProductVariant pv : getVariants())
		{
			if (pv.getCondition() == Condition.DOWNLOAD || pv.getCondition() == Condition.DIGITAL)
			{
				if (pv.getAvailability() == Availability.AVAILABLE)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Unlike hasDownloadAvailable, availability is not checked, so this can return the SKU of a
	 * pre-release or unavailable download variant; it pairs with hasDownloadAnyAvailability.
	 */
	public String getDownloadSku()
	{
		for (ProductVariant pv : getVariants())
		{
			if (pv.getCondition() == Condition.DOWNLOAD || pv.getCondition() == Condition.DIGITAL)
			{
				return pv.getSku();
			}
		}
		return "";
	}
	
	
	public boolean hasDownloadAnyAvailability()
	{
		for (ProductVariant pv : getVariants())
		{
			if (pv.getCondition() == Condition.DOWNLOAD || pv.getCondition() == Condition.DIGITAL)
			{
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Price of the first download or digital variant regardless of availability, or
	 * Float.MIN_VALUE when none exists.
	 */
	public float getDownloadPrice()
	{
		for (ProductVariant pv : getVariants())
		{
			if (pv.getCondition() == Condition.DOWNLOAD || pv.getCondition() == Condition.DIGITAL)
			{
				return pv.getPrice();
			}
		}
		return Float.MIN_VALUE;
	}
	
	
	public boolean hasPreownedAvailable()
	{
		for (ProductVariant pv : getVariants())
		{
			// USED and REFURBISHED are both treated as preowned throughout these methods.
			if (pv.getCondition() == Condition.USED || pv.getCondition() == Condition.REFURBISHED)
			{
				if (pv.getAvailability() == Availability.AVAILABLE)
				{
					return true;
				}
			}
		}
		return false;		
	}

	/**
	 * 
	 * @return whether the found preowned variant is also a 'refurbished' variant
	 */
	public boolean hasPreownedAvailableAndIsRefurbished()
	{
		boolean refurbished = false;
		for (ProductVariant pv : getVariants())
		{
			if (pv.getCondition() == Condition.USED || pv.getCondition() == Condition.REFURBISHED)
			{
				if (pv.getAvailability() == Availability.AVAILABLE)
				{
					if ( pv.getCondition() == Condition.REFURBISHED )
						refurbished =  true;
					// Only the first available preowned variant decides: for [USED available,
					// REFURBISHED available] the loop stops on USED and the result is false.
					break;
				}
			}
		}
		return refurbished;		
	}
	
	
	/**
	 * Ignores availability, so the SKU may belong to a variant that hasPreownedAvailable would
	 * skip.
	 */
	public String getPreownedSku()
	{
		for (ProductVariant pv : getVariants())
		{
			if (pv.getCondition() == Condition.USED || pv.getCondition() == Condition.REFURBISHED)
			{
				return pv.getSku();
			}
		}
		return "";		
	}

	public boolean hasPreownedAnyAvailability()
	{
		for (ProductVariant pv : getVariants())
		{
			if (pv.getCondition() == Condition.USED || pv.getCondition() == Condition.REFURBISHED)
			{
				return true;
			}
		}
		return false;		
	}
	

	public float getPreownedPrice()
	{
		for (ProductVariant pv : getVariants())
		{
			if (pv.getCondition() == Condition.USED || pv.getCondition() == Condition.REFURBISHED)
			{
				return pv.getPrice();
			}
		}
		return Float.MIN_VALUE;		
	}



	public float getPreownedPurPrice()
	{
		for (ProductVariant pv : getVariants())
		{
			if (pv.getCondition() == Condition.USED || pv.getCondition() == Condition.REFURBISHED)
			{
				// Same first-preowned-variant choice as getPreownedPrice, but reads getProPrice
				// instead of getPrice.
				return pv.getProPrice();
			}
		}
		return Float.MIN_VALUE;		
	}



	public boolean hasNewAvailable()
	{
		for (ProductVariant pv : getVariants())
		{
			if (pv.getCondition() == Condition.NEW)
			{
				if (pv.getAvailability() == Availability.AVAILABLE)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * First NEW variant regardless of availability, matching hasNewAnyAvailability rather than
	 * hasNewAvailable.
	 */
	public String getNewSku()
	{
		for (ProductVariant pv : getVariants())
		{
			if (pv.getCondition() == Condition.NEW)
			{
				return pv.getSku();
			}
		}
		return "";
	}
	
	
	public boolean hasNewAnyAvailability()
	{
		for (ProductVariant pv : getVariants())
		{
			if (pv.getCondition() == Condition.NEW)
			{
				return true;
			}
		}
		return false;
	}
	
	
	public float getNewPrice()
	{
		for (ProductVariant pv : getVariants())
		{
			if (pv.getCondition() == Condition.NEW)
			{
				return pv.getPrice();
			}
		}
		return Float.MIN_VALUE;
	}
	
	
	
	/**
	 * True if any single variant allows store pickup.
	 */
	public boolean isAvailableForInStorePickup()
	{
		for (ProductVariant pv : getVariants())
		{
			if (pv.isAvailableForStorePickup())
				return true;
		}
		return false;
	}
	
	
	public boolean isHopsEnabled()
	{
		for (ProductVariant pv : getVariants())
		{
			if (pv.isHopsEnabled())
				return true;
		}
		return false;
	}
	
	
	/**
	 * Every variant must be online-only; with no variants the result is true.
	 */
	public boolean isOnlineOnly()
	{
		for (ProductVariant pv : getVariants())
		{
			if (!pv.isOnlineOnly())
				return false;
		}
		return true;
	}
	

	@Getter
	public String getBoxArtURL()
	{
		if (_boxArtURL != null)
			return _boxArtURL;
		
		_boxArtURL = getString(BOXARTURL_KEY);
		boolean invalidUrl = false;
		// Placeholder detection is by suffix: any address ending in the no-image file name is
		// rejected.
		if (_boxArtURL.endsWith(NO_BOXART_URLPART))
			// Special case where URL${anything}no_image_b.jpg
			invalidUrl = true;
		else
		{
			// General case where some kind of strange URL is found
			for (String str : INVALID_BOXART_URLS)
			{
				// Otherwise the address is compared for exact equality with each rejected entry.
				if (_boxArtURL.equals(str))
					invalidUrl = true;
			}
		}
		// Rejected addresses are cached as BOXARTURL_NONE, which is non-null, so the checks run
		// only on the first call.
		if (invalidUrl != false)
			_boxArtURL = BOXARTURL_NONE;
		return _boxArtURL;
	}

	
	@Getter
	public String getPublisher()
	{
		if (_publisher != null)
			return _publisher;
		
		_publisher = getString(PUBLISHER_KEY);
		return _publisher;
	}

	
	@Getter
	public String getDeveloper()
	{
		if (_developer != null)
			return _developer;
		
		_developer = getString(DEVELOPER_KEY);
		return _developer;
	}


	@Getter
	public String getDescription()
	{
		if (_description != null)
			return _description;
		
		_description = getHtmlToPlaintextString(DESCRIPTION_KEY);
		return _description;
	}
	
	
	@Getter
	public Video [] getVideos()
	{
		if (_videos != null)
			return _videos;
		
		ArrayList<Video> listy = getVideoArray(VIDEOS_KEY);
		_videos = listy.toArray(new Video [0]);
		return _videos;
	}


	@Getter
	public String [] getImageURLs()
	{
		if (_imageURLs != null)
			return _imageURLs;
		
		ArrayList<String> list = getStringArray(IMAGEURLS_KEY);
		// Limiting to only the first 9 URLs
		for (int i = (list.size() - 1); i >= 9; i--)
		{
			// Removing from the end keeps lower indices stable; 12 URLs lose indices 11, 10 and 9,
			// leaving 0 to 8.
			list.remove(i);
		}
	
		// Walks backward so removing a .bmp entry does not shift entries still to be visited.
		for (int i = (list.size() - 1); i >= 0; i--)
		{
			String newUrl = App.makeImageURL(list.get(i));
			// The extension test is made on the address returned by App.makeImageURL rather than
			// the raw value, and ignores case; the final array can hold fewer than nine entries.
			if (newUrl.toLowerCase(App.LOCALE).endsWith(".bmp"))
			{
				// Filter out, that is, delete URLs that end with bitmap images.
				list.remove(i);
			}
			else
			{
				list.set(i, newUrl);
			}
		}
		
		_imageURLs = list.toArray(new String [0]);
		return _imageURLs;
	}


	@Getter
	public ESRBRating getESRBRating()
	{
		if (_ESRBRating != null)
			return _ESRBRating;
		
		String str = getString(ESRBRATING_KEY);
		// parse returns a constant on every path, mapping null and unrecognised text to NONE, so
		// this cache is non-null after the first call.
		_ESRBRating = ESRBRating.parse(str);
		return _ESRBRating;
	}
	
	
	@Getter
	public String getESRBDescriptorsString()
	{
		if (_ESRBDescriptorsString != null)
			return _ESRBDescriptorsString;
		
		_ESRBDescriptorsString = "";
		ArrayList<String> part = getStringArray(ESRBDESCRIPTORS_KEY);
		for (int i = 0; i < part.size(); i++)
		{
			_ESRBDescriptorsString += part.get(i);
			if (i != part.size()-1)
				_ESRBDescriptorsString += ", ";
		}
		// A single blank descriptor trims to nothing and gets the placeholder below, but two empty
		// descriptors leave "," behind.
		_ESRBDescriptorsString = _ESRBDescriptorsString.trim();
		
		// The placeholder means callers never receive an empty string from this getter.
		if (_ESRBDescriptorsString.length() == 0)
			_ESRBDescriptorsString = "No Descriptors";
		return _ESRBDescriptorsString;
	}
	
	
	/**
	 * @return true IFF these two products have the same Product ID & Title & Platform String
	 */
	@Override
	public boolean equals(Object other)
	{
		// Anything that is not a Product is unequal; otherwise all three fields must match.
		boolean result = false;
		
		if (other instanceof Product)
		{
			Product that = (Product) other;
			
			boolean eqn1 = this.getProductId().equals(that.getProductId());
			boolean eqn2 = this.getTitle().equals(that.getTitle());
			boolean eqn3 = this.getPlatformString().equals(that.getPlatformString());
			result = (eqn1 && eqn2 && eqn3);
		}
		
		return result;
	}

	
	@Override
	public int hashCode() {
		// Combines the same three fields as equals with the usual 17 and 31 scheme, so equal
		// products hash alike; a null field contributes 0.
		int result = 17;
		
		String prodId = this.getProductId();
		String title = this.getTitle();
		String plats = this.getPlatformString();
		
		result = 31 * result + (prodId == null ? 0 : prodId.hashCode());
		result = 31 * result + (title == null ? 0 : title.hashCode());
		result = 31 * result + (plats == null ? 0 : plats.hashCode());
		
		return result;
	}

	
	public void testLog()
	{
	}
	
	
	
	// Embedded Enums:
	/********************************************************************************************/
	
	public static enum ESRBRating
	{
		NONE,
		EARLY_CHILDHOOD,
		EVERYONE,
		EVERYONE_10PLUS,
		TEEN,
		MATURE,
		ADULTS_ONLY,
		RATING_PENDING;
		
		
		/**
		 * Tests run in order and the first match wins. Lower-casing uses App.LOCALE, and text that
		 * matches no rule, such as "unrated", maps to NONE.
		 */
		public static ESRBRating parse(String str)
		{
			if (str == null)
				// null strings map to no rating
				return NONE;
			
			String lowerCaseStr = str.toLowerCase(App.LOCALE);
			// "Early childhood" is caught by its "early" test before the exact "everyone" test;
			// "Everyone 10+" fails that exact test and lands in EVERYONE_10PLUS through
			// contains("10").
			if (lowerCaseStr.equals("none") || lowerCaseStr.equals("n"))
				return NONE;
			else if (lowerCaseStr.contains("early") || lowerCaseStr.equals("ec"))
				return EARLY_CHILDHOOD;
			else if (lowerCaseStr.equals("everyone") || lowerCaseStr.equals("e"))
				return EVERYONE;
			else if (lowerCaseStr.equals("e10+") || lowerCaseStr.startsWith("e10") || 
					lowerCaseStr.contains("10") || lowerCaseStr.contains("ten"))
				return EVERYONE_10PLUS;
			else if (lowerCaseStr.equals("teen") || lowerCaseStr.equals("t"))
				return TEEN;
			else if (lowerCaseStr.equals("mature") || lowerCaseStr.equals("m"))
				return MATURE;
			else if (lowerCaseStr.contains("adults") || lowerCaseStr.equals("ao"))
				return ADULTS_ONLY;
			else if (lowerCaseStr.contains("pending") || lowerCaseStr.equals("rp"))
				return RATING_PENDING;
			else
				return NONE;
		}
		
		
		public int getImageResId()
		{
			// Every rating except NONE has its own image; NONE shares the fallback image of the
			// default branch.
			switch (this)
			{
				case EARLY_CHILDHOOD:
					return R.drawable.esrb_ec;
					
				case EVERYONE:
					return R.drawable.esrb_e;
					
				case EVERYONE_10PLUS:
					return R.drawable.esrb_etenplus;
					
				case TEEN:
					return R.drawable.esrb_t;
					
				case MATURE:
					return R.drawable.esrb_m;
					
				case ADULTS_ONLY:
					return R.drawable.esrb_ao;
					
				case RATING_PENDING:
					return R.drawable.esrb_rp;
					
				case NONE:
				default:
					return R.drawable.ic_launcher;
			}
		}
		
		
		public int getDisplayStringResId()
		{
			// Same mapping as getImageResId but for display text; NONE and the default branch
			// share one entry.
			switch (this)
			{
				case EARLY_CHILDHOOD:
					return R.string.esrb_ec;
					
				case EVERYONE:
					return R.string.esrb_e;
					
				case EVERYONE_10PLUS:
					return R.string.esrb_etenplus;
					
				case TEEN:
					return R.string.esrb_t;
					
				case MATURE:
					return R.string.esrb_m;
					
				case ADULTS_ONLY:
					return R.string.esrb_ao;
					
				case RATING_PENDING:
					return R.string.esrb_rp;
					
				case NONE:
				default:
					return R.string.esrb_none;
			}
		}
	}
	
}
