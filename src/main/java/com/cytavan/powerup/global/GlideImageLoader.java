/*
 * Rewrites image URLs and loads them into views with Glide. checkImageUrl is the shared
 * normaliser: it swaps some URLs for a default image and upgrades http to https.
 * getFinalUrlForImage builds on it by stripping a grid query, URL-decoding, and appending a sized
 * endpoint filled with height, width and quality. loadGlideImage feeds that result to Glide, and
 * preloadProductImages warms the cache with normalised URLs. Every pattern string is read from
 * resources through App.context(), so the context must be ready before any call.
 */
package com.cytavan.powerup.global;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.cytavan.powerup.App;
import com.cytavan.powerup.R;
import com.cytavan.utilities.utils.LogUtil;

import java.net.URLDecoder;
import java.util.ArrayList;

public class GlideImageLoader {
    private final static String TAG = GlideImageLoader.class.getSimpleName();
    /**
     * Any URL containing this substring counts as having no image and is replaced by
     * BOXARTURL_DEFAULT.
     */
    public final static String NO_BOXART_URLPART = "no_image_b.jpg";
    public final static String BOXARTURL_DEFAULT = "https://media.shop.example/i/shop/missing_image";

    /**
     * The first matching branch wins, so a URL matching both the domain or no-image check and the
     * http check becomes the default image and is not upgraded. replace swaps every occurrence of
     * the http string, not just the prefix. A null url throws NullPointerException at contains.
     */
    public static String checkImageUrl(String url) {
        if (url.contains(App.context().getString(R.string.gamestop_domain_url)) || url.contains(NO_BOXART_URLPART)) {
            url = BOXARTURL_DEFAULT;
        } else if (url.contains(App.context().getString(R.string.http_url))) {
            url = url.replace(App.context().getString(R.string.http_url), App.context().getString(R.string.https_url));
        }
        return url;
    }

    /**
     * Builds a new list in the same order; the input list is left as it was.
     */
    private static ArrayList<String> checkImageUrlList(ArrayList<String> urlList) {
        ArrayList<String> imageUrl = new ArrayList<>();
        for (String url : urlList) {
            imageUrl.add(checkImageUrl(url));
        }
        return imageUrl;
    }

    /**
     * Glide's clearMemory must run on the main thread, so it is posted with runOnUiThread. A null
     * activity does nothing.
     */
    public static void clearGlideCache(final Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Glide.get(activity).clearMemory();
                }
            });
        }

    }

    /**
     * Steps: strip the grid query string if present, normalise with checkImageUrl, URL-decode,
     * then append one of two endpoint suffixes. The whole string is then used as a format pattern
     * filled with h, w and quality in that order. Because the decoded URL is part of the pattern,
     * any '%' left in it is read by String.format as a format specifier.
     */
    public static String getFinalUrlForImage(String url, int h, int w, int quality, boolean isClampNeeded) {
        String imageUrl = "";
        if (url.contains(App.context().getString(R.string.grid_query_from_url))) {
            imageUrl = checkImageUrl(url.replace(App.context().getString(R.string.grid_query_from_url), ""));
        } else {
            imageUrl = checkImageUrl(url);
        }

        String decodedUrl = "";
        // If decoding throws, the error is only logged and decodedUrl stays empty, so the result
        // is the formatted endpoint suffix alone.
        try {
            decodedUrl = URLDecoder.decode(imageUrl, "UTF-8");
        } catch (Exception e) {
            LogUtil.Log.e(TAG, "ERROR:" + e.getMessage());
        }

        StringBuilder sb = new StringBuilder(decodedUrl);
        // isClampNeeded only chooses which resource suffix is appended; both suffixes are filled
        // with the same three arguments.
        if (isClampNeeded) {
            sb.append(App.context().getString(R.string.glide_endpoint_h_w_with_clamp));
        } else {
            sb.append(App.context().getString(R.string.glide_endpoint_h_w));
        }
        return String.format(sb.toString(), h, w, quality);
    }

    /**
     * A null view returns at once, so no request is started.
     */
    public static void loadGlideImage(String url, ImageView imageView, int height, int width, int quality) {
        if (imageView == null) {
            return;
        }

        if (url != null) {

            // This path always requests the clamped variant, and checkImageUrl runs again on the
            // finished URL. While the sized image loads, Glide shows the placeholder and a
            // thumbnail of the default image, then cross-fades over 1000 ms.
            String finalUrl = getFinalUrlForImage(url, height, width, quality, true);
            Glide.with(imageView.getContext())
                    .load(checkImageUrl(finalUrl))
                    .transition(DrawableTransitionOptions.withCrossFade(1000))
                    .apply(new RequestOptions().override(height, width).placeholder(R.drawable.ic_placeholder))
                    .thumbnail(Glide.with(imageView.getContext()).load(BOXARTURL_DEFAULT))
                    .into(imageView);
        } else {

            // A null URL loads the default image directly, with no placeholder, sizing or
            // transition.
            Glide.with(imageView.getContext()).load(BOXARTURL_DEFAULT).into(imageView);
        }
    }

    public static void loadPreOrderWidgetGlideImage(Context context, String imageUrl, RemoteViews views) {
    }

    /**
     * Each URL is normalised but gets no size endpoint, unlike loadGlideImage. Glide fetches it
     * into its cache without showing it in a view.
     */
    public static void preloadProductImages(Context ctx, ArrayList<String> productImages) {
        for (String imageUrl : checkImageUrlList(productImages)) {
            Glide
                    .with(ctx)
                    .load(imageUrl)
                    .preload();
        }
    }

}
