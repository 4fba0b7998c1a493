/*
 * Wraps one store entry of a JSON response and exposes its fields through getters that compute a
 * value on first call, keep it in a nullable field and return that field afterwards. inflateList
 * takes the store array from an outer model and builds one Store per JSON object; the constructor
 * then calls precacheGetters. The stock getters all scan the variant array from getVariants,
 * picking preowned or new variants and, in some cases, requiring the hops flag. A distance comes
 * either from the stored DistanceInMiles value or from a device Location. Equality and hashing
 * depend only on the store number.
 */
package com.cytavan.powerup;

import android.location.Location;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public class Store extends JsonWrapperModel {

    // SECTION: Static Fields
    private static final long serialVersionUID = 3L;

    public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.Store.ser";
    /**
     * Sentinel passed as the default to getDouble for latitude and longitude;
     * getDistanceInMilesFrom checks for it before measuring.
     */
    public static final double LAT_LON_UNKNOWN = Double.MAX_VALUE;
    /**
     * Always one decimal place and at least one integer digit, so 3.46 becomes "3.5" and 0.04
     * becomes "0.0".
     */
    private static final DecimalFormat DISTANCEINMILES_FORMAT = new DecimalFormat("#####0.0");
    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative number; callers compare
     * against it with ==, so only this exact value counts as unknown.
     */
    public static final double DISTANCE_UNKNOWN = Double.MIN_VALUE;
    public static final float PRICE_UNKNOWN = Float.MIN_VALUE;
    private static final String TAG = Store.class.getSimpleName();

    // SECTION: Json keys
    private static final String[] INFLATION_KEY = new String[]{"Stores:::[ARRAY]"};
    private static final String[] STORENUMBER_KEY = new String[]{"StoreNumber"};
    private static final String[] MALL_KEY = new String[]{"Mall"};
    private static final String[] ADDRESS_KEY = new String[]{"Address"};
    private static final String[] LATITUDE_KEY = new String[]{"Latitude"};
    private static final String[] LONGITUDE_KEY = new String[]{"Longitude"};
    private static final String[] DISTANCEINMILES_KEY = new String[]{"DistanceInMiles"};
    private static final String[] PHONENUMBER_KEY = new String[]{"PhoneNumber"};
    private static final String[] HOURS_KEY = new String[]{"Hours:::[ARRAY]"};
    private static final String[] VARIANT_KEYS = new String[]{"Variants:::[ARRAY]"};
    /**
     * Each entry of the Links array contributes its Url value; getStoreId cuts the id out of these
     * strings.
     */
    private static final String[] URLLINKS_KEYS = new String[]{"Links:::[ARRAY]:::Url"};

    // SECTION: Instance Lifecycle Fields
    private String _storeId = null;
    private String _storeNumber = null;
    private String _mall = null;
    private Address _address = null;
    private Double _latitude = null;
    private Double _longitude = null;
    private Double _distanceInMiles = null;
    private String _distanceInMilesFormatted = null;
    private String _phoneNumber = null;
    private String _phoneNumberFormatted = null;
    private String _hoursSingleStr = null;
    private ProductVariant[] _variants = null;

    /**
     * Boxed Booleans, so null can mean "not computed yet" while false is a cached answer.
     */
    private Boolean _hasPreownedInStock = null;
    private String _preownedSkuIfInStock = null;
    private Boolean _hasNewInStock = null;
    private String _newSkuIfInStock = null;
    private Boolean _hasPreownedInStockWithHopsEnabled = null;
    private String _preownedSkuIfInStockWithHopsEnabled = null;
    private Boolean _hasNewInStockWithHopsEnabled = null;
    private String _newSkuIfInStockWithHopsEnabled = null;


    // SECTION: Initialization
    public static ArrayList<Store> inflateList(JsonWrapperModel outerModel) {
        ArrayList<?> jsonObjs = outerModel.getObjectsNamed(INFLATION_KEY, false);
        ArrayList<Store> retList =  new ArrayList<Store>();

        for (Object obj : jsonObjs) {
            retList.add(new Store((JSONObject) obj));
        }

        return retList;
    }
    /**
     * Private, so instances are built only through inflateList.
     */
    private Store(JSONObject jsonObj) {
        super(jsonObj);
        precacheGetters();
    }

    // SECTION: Custom Functions
    public double getDistanceInMilesFrom(Location loc) {
        final double METER_TO_MILE = 0.000621371;

        if (loc == null) {
            return DISTANCE_UNKNOWN;
        }

        double lat1 = loc.getLatitude();
        double lon1 = loc.getLongitude();
        double lat2 = getLatitude();
        double lon2 = getLongitude();

        if (lat2 == LAT_LON_UNKNOWN || lon2 == LAT_LON_UNKNOWN) {
            return DISTANCE_UNKNOWN;
        }

        float[] results = new float[1];
        // distanceBetween writes the distance in meters into results[0].
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return (double) results[0] * METER_TO_MILE;
    }
    /**
     * Yields an empty string instead of a number when the distance is unknown.
     */
    public String getDistanceInMilesFromFormatted(Location distFromLoc) {
        double distInMiles = getDistanceInMilesFrom(distFromLoc);
        return distInMiles == DISTANCE_UNKNOWN ? "" : DISTANCEINMILES_FORMAT.format(distInMiles);
    }

    // SECTION: Getters
    @Getter public String getStoreId() {
        if (_storeId == null) {
            _storeId = "";

            for (String url : getStringArray(URLLINKS_KEYS)) {
                try {
                    _storeId = url.substring(url.indexOf("/") + 1, url.lastIndexOf("/")).trim();
                    break;
                } catch (Exception e) {}
            }

            return _storeId;
        } else {
            return _storeId;
        }
    }
    @Getter public String getStoreNumber() { return _storeNumber != null ? _storeNumber : (_storeNumber = getString(STORENUMBER_KEY)); }
    /**
     * Upper-cased with the app's locale, so case-mapping rules that depend on the locale stay
     * consistent.
     */
    @Getter public String getMall()        { return _mall         != null ? _mall        : (_mall        = getString(MALL_KEY).toUpperCase(App.LOCALE));  }
    @Getter public Address getAddress()    { return _address      != null ? _address     : (_address     = getAddress(ADDRESS_KEY));                      }
    /**
     * The cached Double is unboxed to the primitive return type.
     */
    @Getter public double getLatitude()    { return _latitude     != null ? _latitude    : (_latitude    = getDouble(LATITUDE_KEY, LAT_LON_UNKNOWN));     }
    @Getter public double getLongitude()   { return _longitude    != null ? _longitude   : (_longitude   = getDouble(LONGITUDE_KEY, LAT_LON_UNKNOWN));    }
    @Getter public double getDistanceInMiles() {
        return _distanceInMiles != null ? _distanceInMiles : (_distanceInMiles = getDouble(DISTANCEINMILES_KEY, DISTANCE_UNKNOWN));
    }
    @Getter public String getDistanceInMilesFormatted() {
        // An unknown distance (Double.MIN_VALUE) formats as "0.0" here, unlike
        // getDistanceInMilesFromFormatted, which yields "".
        return _distanceInMilesFormatted != null ? _distanceInMilesFormatted : (_distanceInMilesFormatted = DISTANCEINMILES_FORMAT.format(getDistanceInMiles()));
    }
    @Getter public String getPhoneNumber() { return _phoneNumber != null ? _phoneNumber : (_phoneNumber = getString(PHONENUMBER_KEY)); }
    @Getter public String getPhoneNumberFormatted() {
        // replaceFirst rewrites the first run of at least seven digits, so "5551234567" becomes
        // "(555) 123-4567". A number with fewer consecutive digits is returned unchanged.
        return _phoneNumberFormatted != null ? _phoneNumberFormatted : (_phoneNumberFormatted = getPhoneNumber().replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1) $2-$3"));
    }
    /**
     * Joins the hours entries with "\n" and adds no trailing newline; an empty array yields "".
     */
    @Getter public String getHoursSingleString() {
        if (_hoursSingleStr == null) {
            ArrayList<String> hours = getStringArray(HOURS_KEY);
            _hoursSingleStr = "";
            for (int i = 0; i < hours.size(); i++) {
                _hoursSingleStr += hours.get(i);
                if (i != hours.size() - 1) {
                    _hoursSingleStr += "\n";
                }
            }
            return _hoursSingleStr;
        } else {
            return _hoursSingleStr;
        }
    }
    @Getter public ProductVariant[] getVariants() {
        // The array is built once and the same instance is returned to every caller, so changing
        // its elements affects later stock checks.
        return _variants != null ? _variants : (_variants = getProductVariantArray(VARIANT_KEYS).toArray(new ProductVariant[0]));
    }
    /**
     * Preowned means USED or REFURBISHED, and the variant must also be in stock; the scan stops at
     * the first match.
     */
    @Getter public boolean hasPreownedInStock() {
        if (_hasPreownedInStock != null) {
            return _hasPreownedInStock;

        } else {
            for (ProductVariant variant : getVariants()) {
                if ((variant.getCondition() == ProductVariant.Condition.USED || variant.getCondition() == ProductVariant.Condition.REFURBISHED) &&
                    variant.isInStock()) {

                    return (_hasPreownedInStock = true);
                }
            }

            return (_hasPreownedInStock = false);
        }
    }
    /**
     * Returns the SKU of the first matching variant in array order. Caching "" when none match
     * keeps the scan from running again.
     */
    @Getter public String getPreownedSkuIfInStock() {
        if (_preownedSkuIfInStock != null) {
            return _preownedSkuIfInStock;

        } else {
            for (ProductVariant variant : getVariants()) {
                if ((variant.getCondition() == ProductVariant.Condition.USED || variant.getCondition() == ProductVariant.Condition.REFURBISHED) &&
                    variant.isInStock()) {

                    return (_preownedSkuIfInStock = variant.getSku());
                }
            }

            return (_preownedSkuIfInStock = "");
        }
    }
    /**
     * Only NEW variants that are in stock count.
     */
    @Getter public boolean hasNewInStock() {
        if (_hasNewInStock != null) {
            return _hasNewInStock;

        } else {
            for (ProductVariant variant : getVariants()) {
                if (variant.getCondition() == ProductVariant.Condition.NEW && variant.isInStock()) {
                    return (_hasNewInStock = true);
                }
            }

            return (_hasNewInStock = false);
        }
    }
    /**
     * First in-stock NEW variant's SKU, or "" when none.
     */
    @Getter public String getNewSkuIfInStock() {
        if (_newSkuIfInStock != null) {
            return _newSkuIfInStock;

        } else {
            for (ProductVariant variant : getVariants()) {
                if (variant.getCondition() == ProductVariant.Condition.NEW && variant.isInStock()) {
                    return (_newSkuIfInStock = variant.getSku());
                }
            }

            return (_newSkuIfInStock = "");
        }
    }
    /**
     * Same test as hasPreownedInStock, but the variant must also report isHopsEnabled.
     */
    @Getter public boolean hasPreownedInStockWithHopsEnabled() {
        if (_hasPreownedInStockWithHopsEnabled != null) {
            return _hasPreownedInStockWithHopsEnabled;

        } else {
            for (ProductVariant variant : getVariants()) {
                if ((variant.getCondition() == ProductVariant.Condition.USED || variant.getCondition() == ProductVariant.Condition.REFURBISHED) &&
                    variant.isInStock() &&
                    variant.isHopsEnabled()) {

                    return (_hasPreownedInStockWithHopsEnabled = true);
                }
            }

            return (_hasPreownedInStockWithHopsEnabled = false);
        }
    }
    /**
     * SKU of the first variant that is preowned, in stock and hops-enabled, or "" when none.
     */
    @Getter public String getPreownedSkuIfInStockWithHopsEnabled() {
        if (_preownedSkuIfInStockWithHopsEnabled != null) {
            return _preownedSkuIfInStockWithHopsEnabled;

        } else {
            for (ProductVariant variant : getVariants()) {
                if ((variant.getCondition() == ProductVariant.Condition.USED || variant.getCondition() == ProductVariant.Condition.REFURBISHED) &&
                    variant.isInStock() &&
                    variant.isHopsEnabled()) {

                    return (_preownedSkuIfInStockWithHopsEnabled = variant.getSku());
                }
            }

            return (_preownedSkuIfInStockWithHopsEnabled = "");
        }
    }
    /**
     * NEW, in stock and hops-enabled must all hold for the same variant.
     */
    @Getter public boolean hasNewInStockWithHopsEnabled() {
        if (_hasNewInStockWithHopsEnabled != null) {
            return _hasNewInStockWithHopsEnabled;

        } else {
            for (ProductVariant variant : getVariants()) {
                if (variant.getCondition() == ProductVariant.Condition.NEW && variant.isInStock() &&
                    variant.isHopsEnabled()) {

                    return (_hasNewInStockWithHopsEnabled = true);
                }
            }

            return (_hasNewInStockWithHopsEnabled = false);
        }
    }
    /**
     * First SKU meeting all three conditions, cached as "" when none.
     */
    @Getter public String getNewSkuIfInStockWithHopsEnabled() {
        if (_newSkuIfInStockWithHopsEnabled != null) {
            return _newSkuIfInStockWithHopsEnabled;

        } else {
            for (ProductVariant variant : getVariants()) {
                if (variant.getCondition() == ProductVariant.Condition.NEW && variant.isInStock() &&
                    variant.isHopsEnabled()) {

                    return (_newSkuIfInStockWithHopsEnabled = variant.getSku());
                }
            }

            return (_newSkuIfInStockWithHopsEnabled = "");
        }
    }

    // SECTION: Java Overrides
    @Override public boolean equals(Object o) {

        // Two stores are equal when their store numbers are equal, whatever their other fields.
        if (o instanceof Store) {
            return ((Store) o).getStoreNumber().equals(getStoreNumber());

        } else {
            return false;
        }
    }
    @Override public int hashCode() {
        // Matches equals by hashing only the store number: 31 * 17 plus its hash, or 527 when the
        // number is null.
        int result = 17;
        return 31 * result + ((getStoreNumber() == null) ? 0 : getStoreNumber().hashCode());
    }
}
