/*
 * Wraps one home-screen banner JSON object and turns a JSON array of banners into a list in source
 * order, dropping any banner that lacks call-to-action text, a valid image URL or a target URI.
 * getBackupBanners builds banners the same way from a bundled asset, flags them as backups and
 * trims the result to at most three. Getters cache values read from the JSON.
 * performActionFromUserInput uses the URI type to open a search, an external browser or a product
 * page. Banners order by their position in the source array and are equal when all four content
 * fields match.
 */
package com.cytavan.powerup;

import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import com.cytavan.utilities.utils.LogUtil.Log;

public class HomeBanner extends JsonWrapperModel implements Comparable<HomeBanner> {
	private static final String TAG = HomeBanner.class.getSimpleName();
	public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.HomeBanner.ser";
	private static final long serialVersionUID = 3;
	
	public static ArrayList<HomeBanner> getBackupBanners(int maxBannersToReturn) {
		// Caps the count at three: a maximum of 5 with 4 valid backups returns the first 3, and a
		// maximum of 2 returns 2.
		int numBannersToReturn = Math.min(maxBannersToReturn, 3);
		ArrayList<HomeBanner> backupBanners = inflateList(getBackupBannersRawJSON(), false, true);
		// Removing from the end keeps the remaining indices valid and keeps the first banners in
		// display order.
		for (int i=backupBanners.size()-1; i>=numBannersToReturn; --i)
			backupBanners.remove(i);
		return backupBanners;
	}
	
	/**
	 * Reads the whole asset in 4 KB chunks and decodes it with the platform default charset; any
	 * failure is logged and gives "", and the stream is closed either way.
	 */
	private static String getBackupBannersRawJSON() {
		InputStream ins = null;
		try {
			ins = App.currentActivity().getAssets().open("homebanners_backup");
			byte[] buffer = new byte[4096];
			int bytesRead;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while ((bytesRead = ins.read(buffer)) != -1) {
				bytes.write(buffer, 0, bytesRead);
			}
			return new String(bytes.toByteArray());
		} catch (Exception ex) {
			Log.e(TAG, "getBackupBannersRawJSON failed: " + ex);
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (Exception ignored) {
				}
			}
		}
		return "";
	}
	
	public static ArrayList<HomeBanner> inflateList(String bannersJson) {
		return inflateList(bannersJson, true, false);
	}
	public static ArrayList<HomeBanner> inflateList(String bannersJson, boolean autoLoadImages, boolean areBackupBanners) {
		JsonWrapperModel bannersJsonModel = new JsonWrapperModel(bannersJson) {};
		ArrayList<?> jsonObjs = bannersJsonModel.getObjectsNamed(INFLATION_KEY, false);
		ArrayList<HomeBanner> retList = new ArrayList<HomeBanner>();
		// Counted before validity filtering, so a dropped banner leaves a gap: with the second of
		// three invalid, the orders are 0 and 2.
		int displayOrder = 0;
		for (Object obj : jsonObjs) {
			HomeBanner homeBanner = new HomeBanner((JSONObject) obj, displayOrder++, autoLoadImages, areBackupBanners);
			if (homeBanner.isValid())
				retList.add(homeBanner);
		}
		// Sorting by compareTo keeps the banners in source-array order.
		Collections.sort(retList);
		return retList;
	}
	
	private static final String[] INFLATION_KEY = { "[ARRAY]" };
	private static final String[] CALLTOACTIONTEXT_KEY = { "callToActionText" };
	private static final String[] IMAGEURL_KEY = { "imageUri" };
	private static final String[] URI_KEY = { "uri" };
	private static final String[] URITYPE_KEY = { "uriType" };
	
	private String _callToActionText = null, _imageURL = null, _URI = null;
	private URIType _URIType = null;
	private final boolean _isBackupBanner;
	private final int _fallbackDisplayOrder;
	
	private HomeBanner(JSONObject jsonObj, int displayOrder, boolean autoLoadImage, boolean isBackupBanner) {
		super(jsonObj);
		precacheGetters();
		_isBackupBanner = isBackupBanner;
		_fallbackDisplayOrder = displayOrder;
	}
	
	public boolean isBackupBanner() {
		return _isBackupBanner;
	}
	
	@JsonWrapperModel.Getter
	public String getCallToActionText() {
		if (_callToActionText != null)
			return _callToActionText;
		// Cached in upper case for the app locale, so equals and hashCode compare the upper-cased
		// text.
		_callToActionText = getString(CALLTOACTIONTEXT_KEY).toUpperCase(App.LOCALE);
		return _callToActionText;
	}
	
	@JsonWrapperModel.Getter
	public String getImageURL() {
		return _imageURL != null ? _imageURL : (_imageURL = getString(IMAGEURL_KEY));
	}
	
	@JsonWrapperModel.Getter
	public String getURI() {
		return _URI != null ? _URI : (_URI = getString(URI_KEY));
	}
	
	@JsonWrapperModel.Getter
	public URIType getURIType() {
		return _URIType != null ? _URIType : (_URIType = URIType.parse(getString(URITYPE_KEY)));
	}
	
	public void performActionFromUserInput() {
		switch (getURIType()) {
			case SEARCH:
				// System.nanoTime gives a different third argument on each navigation.
				App.navigateToFragment(SearchFragment.newInstance(getURI(), null, 0), true, String.valueOf(System.nanoTime()));
				break;
			case WEB_EXTERNAL:
				App.launchBrowserToURL(getURI());
				break;
			case PRODUCT:
				String uri = getURI();
				// Adds the prefix unless it is present in any case: "12345" becomes "COM-12345",
				// while "com-12345" is kept as is.
				if (!uri.toLowerCase(App.LOCALE).startsWith("com-"))
					uri = "COM-" + uri;
				App.navigateToProduct(uri);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Used by inflateList to filter banners; the URI type is not checked, so an UNKNOWN type still
	 * counts as valid.
	 */
	public boolean isValid() {
		String str_callToActionText;
		if ((str_callToActionText = getCallToActionText()) == null || str_callToActionText.length() == 0)
			return false;
		
		String str_imageUri;
		if (!URLUtil.isValidUrl(str_imageUri = getImageURL()))
			return false;
		
		String str_uri;
		if ((str_uri = getURI()) == null || str_uri.length() == 0)
			return false;
		
		return true;
	}
	
	@Override
	public int compareTo(HomeBanner other) {
		// Orders are non-negative array positions, so the difference cannot overflow.
		return _fallbackDisplayOrder - other._fallbackDisplayOrder;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HomeBanner))
			return false;
		HomeBanner other = (HomeBanner) obj;
		// Ignores display order and the backup flag, so the same banner from live and backup JSON
		// compares equal; hashCode uses the same four fields.
		return other.getCallToActionText().equals(getCallToActionText())
				&& other.getImageURL().equals(getImageURL())
				&& other.getURI().equals(getURI())
				&& other.getURIType().equals(getURIType());
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		String str_callToActionText = getCallToActionText(),
					str_imageUrl = getImageURL(),
					str_uri = getURI();
		URIType uriType = getURIType();
		int result = 17;
		result = prime * result + ((str_callToActionText == null) ? 0 : str_callToActionText.hashCode());
		result = prime * result + ((str_imageUrl == null) ? 0 : str_imageUrl.hashCode());
		result = prime * result + ((str_uri == null) ? 0 : str_uri.hashCode());
		result = prime * result + ((uriType == null) ? 0 : uriType.hashCode());
		return result;
	}
	
	/**
	 * parse matches toString values case-insensitively, so "Web-External" gives WEB_EXTERNAL;
	 * unmatched text gives UNKNOWN, for which performActionFromUserInput does nothing.
	 */
	enum URIType {
		UNKNOWN, SEARCH, WEB_EXTERNAL, PRODUCT;
		
		public static URIType parse(String str) {
			return str.equalsIgnoreCase(SEARCH.toString()) ? SEARCH :
						str.equalsIgnoreCase(WEB_EXTERNAL.toString()) ? WEB_EXTERNAL : 
							str.equalsIgnoreCase(PRODUCT.toString()) ? PRODUCT :
								UNKNOWN;
		}
		
		@Override
		public String toString() {
			return this == UNKNOWN ? "unknown" :
				this == SEARCH ? "search" :
					this == WEB_EXTERNAL ? "web-external" :
						this == PRODUCT ? "product" :
						"";
		}
	}
}
