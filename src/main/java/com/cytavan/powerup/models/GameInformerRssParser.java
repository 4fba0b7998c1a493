/*
 * Turns an RSS document held in a string into a list of GameInformerItem, one per item element
 * found anywhere in it.
 */
package com.cytavan.powerup.models;

import android.util.Xml;

import com.cytavan.powerup.App;
import com.cytavan.powerup.R;
import com.cytavan.utilities.utils.LogUtil;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class GameInformerRssParser {
    private static final String TAG = GameInformerRssParser.class.getSimpleName();

    public static ArrayList<GameInformerItem> parse(String xml) {
        XmlPullParser parser = Xml.newPullParser();
        ArrayList<GameInformerItem> items = null;
        StringReader reader = null;

        try {
            reader = new StringReader(xml);
            parser.setInput(new StringReader(xml));
            // Moves to the root start tag; a failure here or in setInput is logged and makes the
            // method return null rather than a list.
            parser.nextTag();
            items =  readFeed(parser);
        } catch(Exception e) {
            LogUtil.Log.e(TAG, App.context().getString(R.string.error)
                    + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    LogUtil.Log.e(TAG, App.context().getString(R.string.error)
                            + ex.getMessage());
                }
            }
        }

        return items;
    }


    /**
     * Scans every event to the end of the document and hands each item start tag to readEntry. An
     * error partway keeps the items already read, and a feed with no items gives an empty list.
     */
    private static ArrayList<GameInformerItem> readFeed(XmlPullParser parser) {
        ArrayList<GameInformerItem> items = new ArrayList<>();

        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if (parser.getName().equals("item")) {
                    items.add(GameInformerItem.readEntry(parser));
                }
            }
        } catch (Exception ex) {
            LogUtil.Log.e(TAG, App.context().getString(R.string.error)
                    + ex.getMessage());
        }

        return items;
    }

}
