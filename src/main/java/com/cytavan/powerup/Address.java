/*
 * Holds a postal address that is either backed by JSON or built from explicit strings. For the
 * JSON case each field is read lazily, upper-cased and cached on its first getter call. The string
 * constructor instead fills every field up front, null-safe and trimmed. getSingleLine and
 * getCityStatePostal combine those getters into two display strings, each built once and cached,
 * while equals, hashCode and isValidForRewardOrdering all read fields through the same getters.
 */
package com.cytavan.powerup;

import org.json.JSONObject;

public class Address extends JsonWrapperModel {
    /**
     * Shared placeholder built with no JSON object.
     */
    public static final Address ADDRESS_UNKNOWN = new Address(null);

    public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.Address.ser";
    private static final String TAG = Address.class.getSimpleName();
    private static final long serialVersionUID = 3L;

    public Address(JSONObject json) {
        // precacheGetters() runs only after the JSON has been handed to the parent.
        super(json);
        precacheGetters();
    }

    /**
     * Sets every field up front, so the lazy getters never read JSON for this instance; nulls
     * become empty strings, and values are trimmed but not upper-cased.
     */
    public Address(String country,
                   String city,
                   String postalCode,
                   String stateOrProvince,
                   String line1,
                   String line2,
                   String line3,
                   String line4
    ) {
        _country = country;
        _city = city;
        _postalCode = postalCode;
        _stateOrProvince = stateOrProvince;
        _line1 = line1;
        _line2 = line2;
        _line3 = line3;
        _line4 = line4;

        if( _country == null ) _country = "";
        if( _city == null ) _city = "";
        if( _postalCode == null ) _postalCode = "";
        if( _stateOrProvince == null ) _stateOrProvince = "";
        if( _line1 == null ) _line1 = "";
        if( _line2 == null ) _line2 = "";
        if( _line3 == null ) _line3 = "";
        if( _line4 == null ) _line4 = "";

        _country = _country.trim();
        _city = _city.trim();
        _postalCode = _postalCode.trim();
        _stateOrProvince = _stateOrProvince.trim();
        _line1 = _line1.trim();
        _line2 = _line2.trim();
        _line3 = _line3.trim();
        _line4 = _line4.trim();

    }

    /**
     * A null field means not yet read; the matching getter fills it from JSON on first use.
     */
    private String _country = null;
    private String _city = null;
    private String _postalCode = null;
    private String _stateOrProvince = null;
    private String _line1 = null;
    private String _line2 = null;
    private String _line3 = null;
    private String _line4 = null;

    /**
     * Combined strings, built on the first call to their getters and then reused.
     */
    private String _singleLine = null;
    private String _cityStatePostal = null;

    /**
     * Looks up the Country key, upper-cases it with App.LOCALE and caches the result, so later
     * calls return the cached value; the other field getters below work the same way with their
     * own keys.
     */
    @Getter
    public String getCountry() {
        if( _country == null ) {
            _country = getString(COUNTRY_KEY).toUpperCase(App.LOCALE);
        }
        return _country;
    }

    @Getter
    public String getCity() {
        if( _city == null ) {
            _city = getString(CITY_KEY).toUpperCase(App.LOCALE);
        }
        return _city;
    }

    @Getter
    public String getPostalCode() {
        if( _postalCode == null ) {
            _postalCode = getString(POSTALCODE_KEY).toUpperCase(App.LOCALE);
        }
        return _postalCode;
    }

    @Getter
    public String getStateOrProvince() {
        if( _stateOrProvince == null ) {
            _stateOrProvince = getString(STATEORPROVINCE_KEY).toUpperCase(App.LOCALE);
        }
        return _stateOrProvince;
    }

    @Getter
    public String getLine1() {
        if( _line1 == null ) {
            _line1 = getString(LINE1_KEY).toUpperCase(App.LOCALE);
        }
        return _line1;
    }

    @Getter
    public String getLine2() {
        if( _line2 == null ) {
            _line2 = getString(LINE2_KEY).toUpperCase(App.LOCALE);
        }
        return _line2;
    }

    @Getter
    public String getLine3() {
        if( _line3 == null ) {
            _line3 = getString(LINE3_KEY).toUpperCase(App.LOCALE);
        }
        return _line3;
    }

    @Getter
    public String getLine4() {
        if( _line4 == null ) {
            _line4 = getString(LINE4_KEY).toUpperCase(App.LOCALE);
        }
        return _line4;
    }

    @Getter
    public String getSingleLine() {
        if( _singleLine == null ) {
            _singleLine = "";

            String line1 = getLine1();
            String line2 = getLine2();
            String line3 = getLine3();
            String line4 = getLine4();

            if( line1 != null && line1.length() != 0 ) _singleLine += line1 + " ";
            if( line2 != null && line2.length() != 0 ) _singleLine += line2 + " ";
            if( line3 != null && line3.length() != 0 ) _singleLine += line3 + " ";
            if( line4 != null && line4.length() != 0 ) _singleLine += line4;

            _singleLine = _singleLine.trim().toUpperCase(App.LOCALE);
        }
        return _singleLine;
    }

    @Getter
    public String getCityStatePostal() {
        // Builds "City, ST 12345" and drops separators for missing parts: city "Austin", state
        // "TX" and postal "78701" give "Austin, TX 78701", and with no city the result is "TX
        // 78701".
        if( _cityStatePostal == null ) {
            _cityStatePostal = "";

            String city = getCity();
            String stateOrProvince = getStateOrProvince();
            String postalCode = getPostalCode();

            if( city != null && city.length() != 0 ) _cityStatePostal = city;
            if( stateOrProvince != null && stateOrProvince.length() != 0 ) {
                if( _cityStatePostal.length() != 0 )
                    _cityStatePostal += ", " + stateOrProvince;
                else
                    _cityStatePostal = stateOrProvince;
            }
            if( postalCode != null && postalCode.length() != 0 ) {
                if( _cityStatePostal.length() != 0 )
                    _cityStatePostal += " " + postalCode;
                else
                    _cityStatePostal = postalCode;
            }

        }

        return _cityStatePostal;
    }

    public boolean isValidForRewardOrdering() {
        String city = getCity().trim();
        String line1 = getLine1().trim();
        String postalCode = getPostalCode().trim();
        String stateOrProvince = getStateOrProvince().trim();

        return (city.length() != 0) &&
                (line1.length() != 0) &&
                (postalCode.length() != 0) &&
                (stateOrProvince.length() == 2) && //make sure the state or province is only 2 characters...
                stateOrProvince.matches("[a-zA-Z]+"); //...and only contains alphabetic characters
    }

    /**
     * Compares all eight fields, country included, through the getters, so comparing a JSON-backed
     * address reads and caches its fields.
     */
    @Override
    public boolean equals(Object obj) {
        if( obj instanceof Address ) {
            Address other = (Address)obj;

            boolean result = true;

            result = result && getCountry().equals(other.getCountry());
            result = result && getCity().equals(other.getCity());
            result = result && getPostalCode().equals(other.getPostalCode());
            result = result && getStateOrProvince().equals(other.getStateOrProvince());
            result = result && getLine1().equals(other.getLine1());
            result = result && getLine2().equals(other.getLine2());
            result = result && getLine3().equals(other.getLine3());
            result = result && getLine4().equals(other.getLine4());

            return result;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the 17/31 accumulation over the same eight fields that equals compares, so equal
        // addresses get equal hashes.
        int hash = 17;

        hash = hash * 31 + (getCountry() == null ? 0 : getCountry().hashCode());
        hash = hash * 31 + (getCity() == null ? 0 : getCity().hashCode());
        hash = hash * 31 + (getPostalCode() == null ? 0 : getPostalCode().hashCode());
        hash = hash * 31 + (getStateOrProvince() == null ? 0 : getStateOrProvince().hashCode());
        hash = hash * 31 + (getLine1() == null ? 0 : getLine1().hashCode());
        hash = hash * 31 + (getLine2() == null ? 0 : getLine2().hashCode());
        hash = hash * 31 + (getLine3() == null ? 0 : getLine3().hashCode());
        hash = hash * 31 + (getLine4() == null ? 0 : getLine4().hashCode());

        return hash;
    }

    @Override
    public String toString() {
        // Produces a JSON-like string of seven fields; country is not included.
        return "{" +
                "\"City\":\"" + getCity() + "\"," +
                "\"Line1\":\"" + getLine1() + "\"," +
                "\"Line2\":\"" + getLine2() + "\"," +
                "\"Line3\":\"" + getLine3() + "\"," +
                "\"Line4\":\"" + getLine4() + "\"," +
                "\"PostalCode\":\"" + getPostalCode() + "\"," +
                "\"StateOrProvince\":\"" + getStateOrProvince() + "\"" +
                "}";
    }

    /**
     * One-element key paths passed to getString by the getters.
     */
    private static final String[] COUNTRY_KEY = { "Country" };
    private static final String[] CITY_KEY = { "City" };
    private static final String[] POSTALCODE_KEY = { "PostalCode" };
    private static final String[] STATEORPROVINCE_KEY = { "StateOrProvince" };
    private static final String[] LINE1_KEY = { "Line1" };
    private static final String[] LINE2_KEY = { "Line2" };
    private static final String[] LINE3_KEY = { "Line3" };
    private static final String[] LINE4_KEY = { "Line4" };
}
