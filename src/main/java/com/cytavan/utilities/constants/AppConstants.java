/*
 * Header names and value formats for HTTP requests and responses: paging ranges, content counts,
 * tokens, device and app data, auth schemes and user agent.
 */
package com.cytavan.utilities.constants;

public class AppConstants {
    public static final String X_RANGE = "x-range";
    /**
     * Positional format for String.format, page first and size second, so
     * String.format(X_RANGE_PAGING_FORMAT, 2, 20) yields "page=2,size=20".
     */
    public static final String X_RANGE_PAGING_FORMAT = "page=%1$d,size=%2$d";
    public static final String X_CONTENT_RANGE = "x-content-range";
    public static final String X_CONTENT_RANGE_COUNT = "count";
    public static final String X_SENSOR_DATA = "X-acf-sensor-data";
    public static final String X_ACCESS_TOKEN = "x-access-token";
    public static final String X_GS_NATIVE_APP_DATA = "x-gs-native-app";
    public static final String X_DEVICE = "x-device";
    public static final String X_APP_VERSION = "x-app-version";
    public static final String BEARER = "Bearer";
    public static final String BASIC = "Basic";
    public static final String AUTHORIZATION = "Authorization";
    public static final String GS = "GS";
    public static final String GS_AUTHORIZATION = "X-Token";
    public static final String X_DEVELOPER_KEY = "x-developer-key";
    public static final String X_USER_AGENT = "User-Agent";

}
