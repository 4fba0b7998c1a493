package com.cytavan.powerup.requests;

import android.content.Context;
import android.text.TextUtils;

import com.cytavan.powerup.R;
import com.cytavan.powerup.models.GameInformerItem;
import com.cytavan.powerup.models.GameInformerRssParser;
import com.cytavan.utilities.constants.Flags;
import com.cytavan.utilities.constants.Strings;
import com.cytavan.utilities.requests.RequestBase;
import com.cytavan.utilities.requests.Response;
import com.cytavan.utilities.utils.DeviceUtil;
import com.cytavan.utilities.utils.LogUtil;
import com.cytavan.utilities.utils.SharedPrefUtil;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Fetches one Game Informer RSS feed and inflates it into a list of GameInformerItem.
 */
public class RequestGetRssItems extends GSRequest
{
    private static final String TAG = RequestGetRssItems.class.getSimpleName();
    private static final String RSS_BASE_URL_LEGACY = "http://www.gameinformer.com/b/mainfeed.aspx?Tags=";

    // Nested Listener interface
    public static interface Listener extends RequestBase.RequestListener<RequestGetRssItems, ArrayList<GameInformerItem>>
    {
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<RequestGetRssItems.Listener> getListenerType(){ return RequestGetRssItems.Listener.class; }

    @Override
    protected InflateResult getInflateResult(Response response, boolean fromCache)
    {
        // An empty body means inflation failed
        if (response.bodyIsEmpty()) {
            // An empty body is a failed inflate, not an empty list.
            return InflateResult.INFLATE_FAILED;
        }

        ArrayList<GameInformerItem> rssItems = GameInformerRssParser.parse(response.getResponseBody());
        // If the parser returns null, the result holds null with a count of 0.
        return new InflateResult(rssItems, rssItems == null ? 0 : rssItems.size());
    }


    // Builder implementation
    public static class Builder extends GSRequest.Builder<RequestGetRssItems>
    {
        // Creates the request from this builder
        @Override
        protected RequestGetRssItems makeRequest() { return new RequestGetRssItems(this); }
    }

    private RequestGetRssItems(RequestGetRssItems.Builder builder){ super(builder);}

    /**
     * Creates a new instance of RequestGetRssItems
     *
     * @param  context must not be null
     * @param  feed must not be null
     * @param  ignoreCache value for whether to ignore the cache or not
     * @return null if the params fail validation
     */
    public static RequestGetRssItems newInstance(Context context, String feed, boolean ignoreCache)
    {
        // Callers must handle a null return when the context is null or the feed is blank.
        if (!validateParams(context, feed))
        {
            return null;
        }

        // The legacy path sends no common headers, and the feed is appended to the URL as given.
        if (Flags.DEBUG_USE_LEGACY_GI_RSS()) {
            // NOTE: The legacy request is not using values from strings.xml, or from
            // R.integer.default_httprequest_timeout and R.integer.default_httpcache_lifespan
            return (RequestGetRssItems) new RequestGetRssItems.Builder()
                    .setUri(RSS_BASE_URL_LEGACY + feed)
                    .setTimeoutMs((int) TimeUnit.SECONDS.toMillis(15))
                    .setCacheLifespanMs((int) TimeUnit.HOURS.toMillis(1))
                    .setIgnoreCache(ignoreCache)
                    .build();
        }

        // The base comes from shared preferences, and the feed fills the placeholder in
        // R.string.gi_rss_uri.
        String offerRequestBaseUri = SharedPrefUtil.getBaseURL(context);

        return (RequestGetRssItems) new RequestGetRssItems.Builder()
                .setUriParts(context, offerRequestBaseUri, R.string.gi_rss_uri, feed)
                .addCommonHeaders(Strings.DEVELOPER_KEY(), DeviceUtil.getDeviceId())
                .addUnspecifiedContentHeaders()
                .setTimeoutMs((int) TimeUnit.SECONDS.toMillis(15))
                .setCacheLifespanMs((int) TimeUnit.HOURS.toMillis(1))
                .setIgnoreCache(ignoreCache)
                .build();
    }

    /**
     * Validates the parameters
     * @param context context
     * @param feed feed value
     * @return true if the parameters are valid
     */
    private static boolean validateParams(Context context, String feed)
    {
        if (context == null)
        {
            LogUtil.Log.e(TAG, "validateParams failed with null Context.");
            return false;
        }

        // A whitespace-only feed is rejected the same as null.
        if (feed == null || TextUtils.getTrimmedLength(feed) == 0)
        {
            LogUtil.Log.e(TAG, "validateParams failed with empty feed '" + feed + "'");
            return false;
        }

        return true;
    }

}
