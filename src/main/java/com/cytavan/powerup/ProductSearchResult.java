/*
 * Read-only model for one product entry in a search response. inflateList picks each element of
 * the entity array out of the outer model, and JsonWrapperModel resolves the path keys. Each
 * getter reads its field once and caches it in a nullable field, where null means not read yet.
 * Missing price and rating fall back to the *_UNKNOWN values.
 */
package com.cytavan.powerup;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProductSearchResult extends JsonWrapperModel {
    private static final String TAG = "ProductSearchResult";
    private static final long serialVersionUID = 3L;
    private static final String[] INFLATION_KEY = new String[]{"SearchResult:::EntityList:::[ARRAY]"};
    private static final String[] NAME_KEY = new String[]{"DisplayName"};
    private static final String[] PLATFORMS_KEY = new String[]{"PlatformShortNames:::[ARRAY]"};
    private static final String[] PRICE_KEY = new String[]{"Price"};
    private static final String[] AVERAGE_RATING_KEY = new String[]{"AverageOverallRating"};
    private static final String[] AVAILABILITY_KEY = new String[]{"Availability"};
    private static final String[] CONDITION_KEY = new String[]{"Condition"};
    private static final String[] PRODUCTID_KEY = new String[]{"BaseCatalogProductId"};
    private static final String[] BOXARTURL_KEY = new String[]{"ImageLargeBox"};

    public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.ProductSearchResult.ser";

    /**
     * Float.MIN_VALUE is the smallest positive float, not a negative number, so callers compare
     * against this constant with ==.
     */
    public static final float PRICE_UNKNOWN =  Float.MIN_VALUE;
    public static final double RATING_UNKNOWN = Double.MIN_VALUE;

    private String _name = null;
    private String _platformStr = null;
    private Float _price = null;
    private Double _averageRating = null;
    private ProductVariant.Condition _condition = null;
    private ProductVariant.Availability _availability = null;
    private String _productId = null;
    private String _boxArtURL = null;

    public static ArrayList<ProductSearchResult> inflateList(JsonWrapperModel outerMdl) {
        // Each element is cast to JSONObject. An element of any other type throws
        // ClassCastException and fails the whole list.
        ArrayList<?> jsonObjs = outerMdl.getObjectsNamed(INFLATION_KEY, false);
        ArrayList<ProductSearchResult> retList = new ArrayList<>();
        for (Object jsonObj : jsonObjs) {
            ProductSearchResult m = new ProductSearchResult((JSONObject) jsonObj);
            retList.add(m);
        }
        return retList;
    }

    private ProductSearchResult(JSONObject jsonObj) {
        super(jsonObj);
        // The getter cache fields start null and are filled from the wrapped JSON through
        // precacheGetters.
        precacheGetters();
    }

    @Getter
    public String getName() {
        // If the conversion returns null, the cache stays empty and the lookup is repeated on the
        // next call.
        return _name != null ? _name : (_name = getHtmlToPlaintextString(NAME_KEY));
    }

    @Getter
    public String getPlatformString() {
        // Platform names are joined with ", " and no trailing separator. For example,
        // ["PS4","XB1"] gives "PS4, XB1" and an empty array gives "". The "" result is cached too.
        if (_platformStr == null) {
            _platformStr = "";
            ArrayList<String> platforms = getStringArray(PLATFORMS_KEY);
            for (int i=0; i<platforms.size(); i++) {
                _platformStr += platforms.get(i);
                if (i != (platforms.size() - 1))
                    _platformStr += ", ";
            }
        }
        return _platformStr;
    }

    @Getter
    public float getPrice() {
        // The boxed cache lets a real price of 0 be cached. It differs from null, which means not
        // read yet.
        return _price != null ? _price : (_price = getFloat(PRICE_KEY, PRICE_UNKNOWN));
    }

    @Getter
    public double getAverageRating() {
        return _averageRating != null ? _averageRating : (_averageRating = getDouble(AVERAGE_RATING_KEY, RATING_UNKNOWN));
    }

    @Getter
    public ProductVariant.Condition getCondition() {
        return _condition != null ? _condition : (_condition = ProductVariant.Condition.parse(getString(CONDITION_KEY)));
    }

    @Getter
    public ProductVariant.Availability getAvailability() {
        return _availability != null ? _availability : (_availability = ProductVariant.Availability.parse(getString(AVAILABILITY_KEY)));
    }

    @Getter
    public String getProductId() {
        // The raw catalog id goes through Product.makeProductId, so this value is in the app's
        // product id form, not the response's.
        return _productId != null ? _productId : (_productId = Product.makeProductId(getString(PRODUCTID_KEY)));
    }

    @Getter
    public String getBoxArtURL() {
        return _boxArtURL != null ? _boxArtURL : (_boxArtURL = getString(BOXARTURL_KEY));
    }
}
