/*
 * Adds request plumbing on top of RequestBase: reading a paged result count from response headers,
 * an inflate result that carries an access token taken from the headers, and a fluent builder that
 * subclasses extend with makeRequest. The builder fills shared headers (bearer token, developer
 * key, device, sensor data, cluster, app version, user agent) and a paging header. It also sets
 * the cache lifespan and timeout from integer resources, which are loaded once and held in static
 * fields shared by every builder, and builds URIs from the base URI plus a formatted path
 * resource. Covariant overrides of the base setters keep chains typed as this builder.
 */
package com.cytavan.powerup.requests;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cytavan.powerup.R;
import com.cytavan.utilities.constants.Flags;
import com.cytavan.utilities.constants.Localize;
import com.cytavan.utilities.constants.Strings;
import com.cytavan.utilities.requests.RequestBase;
import com.cytavan.utilities.utils.SharedPrefUtil;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class GSRequest  extends RequestBase
{
    /**
     * Used as the prefix of the IllegalArgumentException messages thrown by the builder.
     */
    private static final String TAG = GSRequest.class.getSimpleName();

    private static final String[] AVAILABLEPOINTS_KEY = { "Points:::Available" };
    private static final String[] LIFETIMEPOINTS_KEY = { "Points:::Lifetime" };
    private static final long PTS_UNKNOWN = Long.MIN_VALUE;

    // Constructor
    protected GSRequest(Builder<? extends GSRequest> builder)
    {
        super(builder);
    }

    /**
     * Gets the Content-Range Count from header keys and values
     * @param keys header names
     * @param values header values, matching keys by index
     * @return The count if found, zero otherwise
     */
    public static int getContentRangeCountFromHeaders(ArrayList<String> keys, ArrayList<String> values)
    {
        // A null list or lists of different sizes give 0 without scanning. Names match ignoring
        // case, and the first matching key decides the result even if its value holds no count.
        if(keys != null && values != null && keys.size() == values.size())
        {
            for(int i = 0 ; i < keys.size() ; i++)
            {
                String key = keys.get(i);
                if(key.equalsIgnoreCase("x-content-range"))
                {
                    String value = values.get(i);
                    return getCountFromContentRangeHeaderStr(value);
                }
            }
        }

        return 0;
    }

    /**
     * Parses a Content-Range string and grabs the Count value from it
     * @param contentRangeHeader The Content-Range String
     * @return The number if we could parse it, zero otherwise
     */
    private static int getCountFromContentRangeHeaderStr(String contentRangeHeader)
    {
        // Example: "items 0-9, count 42" splits into "items 0-9" and " count 42". Only the second
        // contains "count", and removing it and trimming leaves "42". A segment like "count=5"
        // leaves "=5", which fails to parse; the exception is swallowed and later segments are
        // still tried, so the result is 0 if none parse.
        String[] values = contentRangeHeader.split(",");
        for(String val : values)
        {
            // Lowercasing first lets "Count" or "COUNT" match as well.
            String lower = val.toLowerCase(Localize.LOCALE());
            if(lower.contains("count"))
            {
                try
                {
                    // Every occurrence of "count" in the segment is removed, not just the first.
                    String num = lower.replace("count", "").trim();
                    return Integer.parseInt(num);
                }
                catch(Exception e){}
            }
        }

        return 0;
    }

    @Override
    protected void doAfterInflateSuccess(InflateResult inflateResult)
    {
        super.doAfterInflateSuccess(inflateResult);
    }

    protected GSRequest(String uriStr, RequestMethod method, String body, ArrayList<String> headerKeys, ArrayList<String> headerValues,
                        String pageDesc, int cacheLifespanMs, int timeoutMs, boolean ignoreCache)
    {
        super(uriStr, method, body, headerKeys, headerValues, pageDesc, cacheLifespanMs, timeoutMs, ignoreCache);
    }

    protected GSRequest(String uriStr, RequestMethod method, String body, HashMap<String, String> headers,
                        String pageDesc, int cacheLifespanMs, int timeoutMs, boolean ignoreCache)
    {
        super(uriStr, method, body, headers, pageDesc, cacheLifespanMs, timeoutMs, ignoreCache);
    }

    /**
     * Inflate result for a request that returns an access token in its headers
     */
    protected static class InflateResultAuthToken extends InflateResult
    {
        /**
         * Read once at construction from the x-access-token header, with keys and values matched
         * by index as in getContentRangeCountFromHeaders.
         */
        public final String authToken;

        protected InflateResultAuthToken(Object object, int itemCount, ArrayList<String> keys, ArrayList<String> values)
        {
            super(object, itemCount);
            authToken = RequestBase.getHeaderValue("x-access-token", keys, values);
        }
    }

    /**
     * Common GSRequest builder stuff
     * @param <T> the request type being built
     */
    public static abstract class Builder<T extends GSRequest> extends RequestBase.Builder<T>
    {
        // Cache our defaults
        private static int _defCacheLifespanMs = -1;
        /**
         * Both defaults use -1 to mean "not loaded yet". Because they are static, the first
         * successful resource read is reused by every builder of every request type for the rest
         * of the process.
         */
        private static int _defTimeoutMs = -1;

        // Constructors
        public Builder() { }
        public Builder(String uriStr) {super(uriStr);}
        public Builder(RequestBase.RequestMethod method) { super(method); }
        public Builder(String uriStr, RequestBase.RequestMethod method) { super(uriStr, method); }

        /**
         * Get the displayed application Name
         * @return The displayed application Name.
         */
        private String getAppName()
        {
            String appName = "";

            android.content.pm.ApplicationInfo appInfo;
            Context c = RequestBase.getAppContext();
            if(c != null)
            {
                PackageManager pm = RequestBase.getAppContext().getPackageManager();
                try
                {
                    appInfo = pm.getApplicationInfo(RequestBase.getAppContext().getPackageName(), 0);
                    appName = (String)pm.getApplicationLabel(appInfo);
                }
                catch(PackageManager.NameNotFoundException e){}
            }

            return appName;
        }

        // Some auto-magic convenience functions for setting common header values
        public Builder<T> addCommonHeaders(String devKey, String deviceToken){
            // These overloads pass a null access token and/or null sensor data and false for
            // ismCommerce to the full method.
            return addCommonHeaders(null, devKey, deviceToken, false, null);
        }
        public Builder<T> addCommonHeaders(String accessToken, String devKey, String deviceToken){
            return addCommonHeaders(accessToken, devKey, deviceToken, false, null);
        }
        public Builder<T> addCommonHeaders(String accessToken, String devKey, String deviceToken, boolean ismCommerce){
            return addCommonHeaders(accessToken, devKey, deviceToken, ismCommerce, null);
        }

        public Builder<T> addCommonHeaders(String accessToken, String devKey, String deviceToken, boolean ismCommerce, String sensorData)
        {
            // A null or empty token adds no Authorization header; otherwise "abc" becomes "Bearer
            // abc".
            String authStr = accessToken != null && accessToken.length() != 0 ? "Bearer " + accessToken : null;

            // Empty strings are turned into null so they are skipped below just like missing
            // values. sensorData is not normalized, so an empty string still adds its header.
            devKey = devKey != null && devKey.length() == 0 ? null : devKey;
            deviceToken = deviceToken != null && deviceToken.length() == 0 ? null : deviceToken;

            // Throw in some common headers
            if (authStr != null) { _headers.put("Authorization", authStr); }
            if (devKey != null) { _headers.put("x-developer-key", devKey); }
            if (deviceToken != null) { _headers.put("x-device", deviceToken); }
            if (sensorData != null) { _headers.put("X-acf-sensor-data", sensorData);}

            // The stored cluster is sent only when it is non-empty.
            String cluster = SharedPrefUtil.getHeaderCluster();
            if (cluster != null && !cluster.isEmpty()) {
                _headers.put("Cluster", cluster);
            }

            // App version
            _headers.put("x-app-version", String.valueOf(14357));

            // User agent
            String androidUserAgent = "GameStop_Android/" + 14357
                    + " (Android " + Build.VERSION.RELEASE + ";"
                    + "Build/" + Build.ID + ")";

            // The user agent joins the fixed build number with the OS release and build ID, e.g.
            // "GameStop_Android/14357 (Android 13;Build/ABC)", with no space after the semicolon.
            _headers.put("User-Agent", androidUserAgent);

            // App version flag
            _headers.put("x-gs-native-app", "android-v4.4.0");
            // Everything after the optional headers is written on every call, so calling this
            // method twice rewrites the same values.
            return this;
        }

        /**
         * Each override casts the base result back to Builder<T>, so a chain can call base setters
         * and then still reach addCommonHeaders, addPagingHeaders or setUriPath.
         */
        @Override
        public Builder<T> addHeader(String key, String value)
        {
            return (Builder<T>) super.addHeader(key, value);
        }

        @Override
        public Builder<T> addJSONHeaders()
        {
            return (Builder<T>) super.addJSONHeaders();
        }

        @Override
        public Builder<T> addUnspecifiedContentHeaders()
        {
            return (Builder<T>) super.addUnspecifiedContentHeaders();
        }

        @Override
        public Builder<T> appendToUri(String... parts)
        {
            return (Builder<T>) super.appendToUri(parts);
        }

        @Override
        public Builder<T> setCacheLifespanMs(int cacheLifespanMs)
        {
            return (Builder<T>) super.setCacheLifespanMs(cacheLifespanMs);
        }

        @Override
        public Builder<T> setIgnoreCache(boolean ignoreCache)
        {
            return (Builder<T>) super.setIgnoreCache(ignoreCache);
        }

        @Override
        public Builder<T> setRequestBody(String body)
        {
            return (Builder<T>) super.setRequestBody(body);
        }

        @Override
        public Builder<T> setTimeoutMs(int timeoutMs)
        {
            return (Builder<T>) super.setTimeoutMs(timeoutMs);
        }

        @Override
        public Builder<T> setUri(String uriStr)
        {
            return (Builder<T>) super.setUri(uriStr);
        }

        @Override
        public Builder<T> setUri(Context context, int resId)
        {
            return (Builder<T>) super.setUri(context, resId);
        }

        @Override
        public Builder<T> setUriParts(Context context, int baseResId, int pathResId, String... params)
        {
            return (Builder<T>) super.setUriParts(context, baseResId, pathResId, params);
        }

        @Override
        public Builder<T> setUriParts(Context context, String base, int pathResId, String... params)
        {
            return (Builder<T>) super.setUriParts(context, base, pathResId, params);
        }

        @Override
        public Builder<T> setUriParts(Context context, String base, String path, String... params)
        {
            return (Builder<T>) super.setUriParts(context, base, path, params);
        }
        
        // Some building convenience functions
        public Builder<T> addPagingHeaders(int index, int pagesize)
        {
            // A page size of zero or less would divide by zero below, so it falls back to page 1,
            // size 1.
            if(pagesize <= 0)
            {
                _headers.put("x-range", String.format("page=%1$d,size=%2$d",1,1));
            }
            else
            {
                // index is an item offset turned into a 1-based page. For index 45 and pagesize
                // 20: 45/20 = 2, plus 1 gives "page=3,size=20". Integer division rounds an offset
                // that is not on a page boundary down to the page that contains it.
                int startPos = index/pagesize + 1;
                _headers.put("x-range", String.format("page=%1$d,size=%2$d",startPos,pagesize));
            }

            return this;
        }

        public Builder<T> setDefaultCacheLifespanMs(Context context)
        {
            // Lazily grab it on the first request
            if (_defCacheLifespanMs == -1)
            {
                try
                {
                    // Only the first call reads the resource, so context matters only then. A null
                    // context or missing resource fails here and is rethrown as
                    // IllegalArgumentException.
                    _defCacheLifespanMs = context.getResources().getInteger(R.integer.default_httpcache_lifespan);
                }
                catch (Exception e)
                {
                    throw new IllegalArgumentException(TAG + ".Builder.setDefaultCacheLifespanMs got bad args: " + e);
                }
            }

            // The builder's own value is set on every call, whether the default was just loaded or
            // already cached.
            _cacheLifespanMs = _defCacheLifespanMs;
            return this;
        }

        /**
         * The resource is read and cached first even in QA or DEV builds, so a bad context still
         * throws there. In those builds the applied timeout is then 40000 ms, whatever the
         * resource holds.
         */
        public Builder<T> setDefaultTimeoutMs(Context context)
        {
            // Lazily grab it on the first request
            if (_defTimeoutMs == -1)
            {
                try
                {
                    _defTimeoutMs = context.getResources().getInteger(R.integer.default_httprequest_timeout);
                }
                catch (Exception e)
                {
                    throw new IllegalArgumentException(TAG + ".Builder.setDefaultTimeoutMs got bad args: " + e);
                }
            }

            // Make the timeout crazy long if we're QA/DEV
            _timeoutMs = Flags.QA() || Flags.DEV() ? 40000 : _defTimeoutMs;
            return this;
        }

        /**
         * Sets Uri Path on new Uri
         *
         * @param context   ...
         * @param resId       the path
         * @param params      format arguments for the path
         * @return this Builder
         */
        public Builder<T> setUriPath(Context context, int resId, String... params)
        {
            try
            {
                // Replaces any earlier URI. For example, a path resource "/feeds/%1$s" with param
                // "news" gives the base URI plus "/feeds/news". A missing resource or a failed
                // format is rethrown as IllegalArgumentException.
                _uri = Strings.BASE_URI() + String.format(context.getString(resId),params);
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(TAG + ".Builder.setUriPath got bad args: " + e);
            }
            return this;
        }
    }
}
