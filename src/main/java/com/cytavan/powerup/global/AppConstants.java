/*
 * Shared constant values: mostly string keys for cart, offer, user, location, token, store and
 * barcode data, plus a few numeric values and a header name. Changing a value here changes the key
 * that every user of that constant reads and writes.
 */
package com.cytavan.powerup.global;

public class AppConstants {
    public static final double WALLET_ID = 3.0727111693859625E18;
    public static final String MEMBER_ID = "Member ID";
    public static final String MEMBER_NAME = "Member Name";
    public static final String NAVIGATION_GAMER_INFORMER = "navigate_gamer_informer";
    public static final String NAVIGATION_GAMER_INFORMER_BASE_URL = "navigate_gamer_informer_base_url";

    /**
     * These are compile-time constants that Java inlines into the classes that use them, so code
     * compiled against an old value keeps that value until it is recompiled.
     */
    public static final String CART_ID = "cart_id";
    public static final String OFFER_KEY = "offer";
    public static final String USER_KEY = "user";
    public static final String LAT = "latitude";
    public static final String LON = "longitude";
    public static final String ACCESS_TOKEN = "authToken";
    public static final String BASE_URL = "base_url";
    public static final int THIRTY_MINUTES = 30;
    public static final String STORE_NO = "storeNumber";
    public static final String BARCODE_VALUE = "barcodeValue";
    public static final String BARCODE_TEXT = "barcodeAlternateText";

    public static final String IS_FROM_REWARD = "is_from_rewards";
    public static final String UA_PROJECT_KEY = "YOUR_UA_PROJECT_KEY";
    public static final String UA_PROJECT_SECRET = "YOUR_UA_PROJECT_SECRET";

    public static final String API_HEADER_CLUSTER_KEY = "Cluster";
}
