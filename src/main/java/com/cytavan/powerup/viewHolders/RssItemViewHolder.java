/*
 * Binds one RSS news item to a recycled row and opens its article in a web view when tapped. The
 * holder is built once, then bind() is called for each item the row shows; it fills the title, the
 * publish time and the image, and stores the link, description and title on the row view for the
 * click listener. PlaceholderBgIV is a background image view that takes its placeholder drawable
 * from its tag and scales it to its own width whenever the tag or its size changes.
 */
package com.cytavan.powerup.viewHolders;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.cytavan.powerup.MainActivity;
import com.cytavan.powerup.R;
import com.cytavan.powerup.fragments.WebViewFragment;
import com.cytavan.powerup.global.GlideImageLoader;
import com.cytavan.powerup.global.UIUtilities;
import com.cytavan.powerup.models.FragUtil;
import com.cytavan.powerup.models.GameInformerItem;
import com.cytavan.utilities.analytics.AnalyticsEventBase;
import com.cytavan.utilities.events.AnalyticsBundleEvent;
import com.cytavan.utilities.utils.StringFormatter;
import com.cytavan.utilities.utils.ViewUtil;
import com.cytavan.utilities.utils.WindowUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class RssItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Six placeholder backgrounds, picked by list position modulo the array length, so position 7
     * gets index 1.
     */
    private static final int[] PLACEHOLDERS = new int[] {
            R.drawable.rss_placeholder_01,
            R.drawable.rss_placeholder_02,
            R.drawable.rss_placeholder_03,
            R.drawable.rss_placeholder_04,
            R.drawable.rss_placeholder_05,
            R.drawable.rss_placeholder_06,
    };

    private static final String CUSTOM_FONT_FAMILY = "Solido";
    private static final String CUSTOM_FONT_PATH = "fonts/Solido-Book.otf";
    private static final String CUSTOM_FONT_FORMAT = "opentype";

    private final TextView title;
    private final TextView time;
    private final ImageView imageBackground;
    private final ImageView imageView;

    private final int rssScreenWidth;

    private RssItemViewHolder(View view, Activity activity) {
        super(view);

        title = (TextView) view.findViewById(R.id.rss_item_title);
        time = (TextView) view.findViewById(R.id.rss_item_time);

        imageBackground = (ImageView) view.findViewById(R.id.rss_item_background);
        // A random start-up placeholder in the range 0 to 5; bind() replaces it with a
        // position-based one.
        imageBackground.setTag(PLACEHOLDERS[new Random().nextInt(6) % PLACEHOLDERS.length]);
        imageView = (ImageView) view.findViewById(R.id.rss_item_image);

        // Read once per holder and reused by every bind() as the target width for image loading.
        rssScreenWidth = WindowUtil.getScreenWidth(activity);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Relies on bind() having stored a MyTag on the row; the context cast below
                // requires the row to live in a MainActivity.
                MyTag tag = (MyTag) view.getTag();
                String url = tag.url;
                String html = StringFormatter.convertGameInformerRSSDescriptionIntoStyledHTML(tag.description, tag.title, url, CUSTOM_FONT_FAMILY, CUSTOM_FONT_PATH, CUSTOM_FONT_FORMAT);

                FragUtil.navigateToFragment((MainActivity) view.getContext(),
                        WebViewFragment.newInstance(url, html, R.string.news, true), true);

                new AnalyticsBundleEvent(AnalyticsEventBase.AnalyticsEventType.GI_DETAILS)
                        .put("articleUrl", url)
                        .dispatch();
            }
        });
    }

    public static RssItemViewHolder newInstance(ViewGroup parent, Activity activity) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_gameinformer, parent, false);
        return new RssItemViewHolder(v, activity);
    }


    public void bind(GameInformerItem gameInformer, int position) {
        // Built on each bind with the device locale; the time uses a 12-hour clock with an AM/PM
        // marker.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());

        imageBackground.setTag(PLACEHOLDERS[position % PLACEHOLDERS.length]);
        title.setText(gameInformer.getTitle());

        if (gameInformer.getPublishDate() != null) {
            Date publishDate = gameInformer.getPublishDate();
            time.setText(dateFormat.format(publishDate));
            time.append(" | " + timeFormat.format(publishDate));
        } else {
            // Clears the time left over from the item this recycled row showed before.
            time.setText(null);
        }

        // Carries what the click listener needs, so it reads the current item and not one captured
        // at construction.
        itemView.setTag(new MyTag(gameInformer.getLink(), gameInformer.getDescription(), gameInformer.getTitle()));
        String imageUrl = gameInformer.getImageUrl();
        // Without clearing, a recycled row would keep the previous item's image.
        if (TextUtils.isEmpty(imageUrl))
            imageView.setImageDrawable(null);
        else {
            GlideImageLoader.loadGlideImage(imageUrl, imageView, rssScreenWidth, ViewUtil.dpToPx(UIUtilities.getInteger(R.integer.img_two_hundred)),
                    UIUtilities.getInteger(R.integer.img_one_hundred));
        }
    }

    /**
     * Immutable holder for the values the row click needs.
     */
    private static final class MyTag {
        final String url;
        final String description;
        final String title;

        MyTag(final String url, final String description, final String title) {
            this.url = url;
            this.description = description;
            this.title = title;
        }
    }

    /**
     * Draws its tag's drawable resource scaled to the view width at the fixed 285 by 202
     * proportion, pinned to the top edge.
     */
    public static class PlaceholderBgIV extends ImageView {

        private int width;

        public PlaceholderBgIV(Context context) {
            super(context);
        }

        /**
         * For w = 570: s = 2, scaledW = 570, scaledH = 404, so the target rect is (0, 0, 570,
         * 404). Because scaledW always equals w, the image spans the full width and its height
         * follows the ratio.
         */
        private void commitBackground(float w) {
            float rw = 285;
            float rh = 202;

            float s = w / rw;

            float scaledW = s * rw;
            float scaledH = s * rh;

            float w2 = w / 2f;
            float sw2 = scaledW / 2f;

            RectF r1 = new RectF(w2 - sw2,
                    0f,
                    w2 + sw2,
                    scaledH);
            setScaleType(ScaleType.MATRIX);
            Matrix m = new Matrix();
            // Maps the 285 by 202 source area onto the target rect, so the matrix and scale type
            // set above decide the drawn size.
            m.setRectToRect(new RectF(0f, 0f, rw, rh), r1, Matrix.ScaleToFit.CENTER);
            setImageMatrix(m);
            Object d = getTag();
            // Only Integer tags are treated as drawable resources; any other tag keeps the current
            // image.
            if (d instanceof Integer) {
                setImageResource((Integer) d);
            }
            requestLayout();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Saved before the width check so setTag() can redraw later; a zero width means no
            // layout yet, and drawing is skipped.
            width = w;
            super.onSizeChanged(w, h, oldw, oldh);

            // get updated background image
            if (width != 0) {
                commitBackground(width);
            }
        }

        @Override
        public void setTag(Object tag) {
            // Applies a new placeholder at once once the width is known; before that,
            // onSizeChanged() applies it after the first layout.
            super.setTag(tag);

            if (width != 0) {
                commitBackground(width);
            }
        }

        public PlaceholderBgIV(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public PlaceholderBgIV(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @TargetApi(21)
        public PlaceholderBgIV(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }
    }
}
