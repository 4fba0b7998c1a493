/*
 * Builds one feed entry from an XmlPullParser that sits on an item's start tag. readEntry reads
 * child elements until the item closes, filling title, link, publish date and description. It then
 * takes the image address from the description's HTML. readText and skip each leave the parser on
 * a child's end tag, so the loop's next call moves on. Any exception ends reading and returns the
 * fields filled so far, with the rest left null.
 */
package com.cytavan.powerup.models;

import com.cytavan.utilities.utils.LogUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GameInformerItem {

    private static final String TAG = GameInformerItem.class.getSimpleName();
    private static final String GAMEINFORMER_DATE_FORMAT =
            "EEE, d MMM yyyy HH:mm:ss zzz";

    public static final String DATE_FORMAT = "EEE, d MMM yyyy";
    public static final String TIME_FORMAT = "hh:mm a";

    private String title;
    private String link;
    private Date publishDate;
    private String imageUrl;
    private String description;

    public static GameInformerItem readEntry(XmlPullParser parser) {
        GameInformerItem item = new GameInformerItem();
        try {
            // Child end tags are reached inside readText or skip, so the first END_TAG this loop
            // sees is the item's own.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                // RSS dates use English day and month names
                SimpleDateFormat sFormat = new SimpleDateFormat(GAMEINFORMER_DATE_FORMAT,
                        Locale.US);
                // Starts by looking for the elements tag
                switch (name) {
                    case "title":
                        item.title = readText(parser);
                        break;
                    case "link":
                        item.link = readText(parser);
                        break;
                    case "pubDate":
                        // A date that does not match the pattern throws ParseException, which ends
                        // reading of the whole item.
                        item.publishDate = sFormat.parse(readText(parser));
                        break;
                    case "description":
                        item.description = readText(parser);
                        // Relies on description being set just above; no img gives an empty
                        // string, and a first image containing aggbug gives null.
                        item.imageUrl = readImageUrl(item.description);
                        break;
                    default:
                        skip(parser);
                }
            }
        } catch (Exception e) {
            LogUtil.Log.e(TAG, "ERROR:" + e.getMessage());
        }
        return item;
    }

    private static String readImageUrl(String description) {

        // Parse the description HTML and take the first image
        ArrayList elements = Jsoup.parse(description).select("img");
        String url = "";
        // With no img element, url stays empty, so the result is "" rather than null.
        if (elements != null && elements.size() > 0) {
            url = ((Element) elements.get(0)).attr("src");
        }

        // "aggbug" images are not article images
        return url.contains("aggbug") ? null : url;
    }

    // For the tags title and summary, extracts their text values.
    private static String readText(XmlPullParser parser) {
        String result = "";
        try {
            // For an element with no text event, such as an empty element, the parser stays on its
            // end tag and "" is returned.
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.Log.e(TAG, "ERROR:" + e.getMessage());
        }
        return result;
    }

    private static void skip(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // Precondition: the parser must sit on the start tag of the element being skipped.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts open tags; for <a><b/></a> starting at <a>, <b> makes 2, </b> 1 and </a> 0,
        // leaving the parser on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public Date getPublishDate() {
        return publishDate;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
