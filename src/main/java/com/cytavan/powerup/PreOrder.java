/*
 * Wraps one preorder entry from a JSON response and exposes its platforms, product id, title, box
 * art URL and release date through getters. Each getter reads its value from the wrapped JSON
 * through one of the key arrays below on first call and keeps the result in a field. inflateList
 * turns a response string into a list of these entries. test builds the same list from a bundled
 * asset file.
 */
package com.cytavan.powerup;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;
import com.cytavan.utilities.utils.LogUtil.Log;

public class PreOrder extends JsonWrapperModel {

    public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.PreOrder.ser";

    private static final String TAG = "PreOrder";

    /**
     * Key under which inflateList finds the array of preorder objects in the response.
     */
    private static final String[] INFLATION_KEY = new String[] { "GameLibrary:::[ARRAY]" };

    private static final long serialVersionUID = 3;

    private static final String[] PLATFORMS_KEY = new String[] { "Platforms:::[ARRAY]" };

    private static final String[] PRODUCTID_KEY = new String[] { "ProductKey" };

    private static final String[] TITLE_KEY = new String[] { "Title" };

    private static final String[] BOXARTURL_KEY = new String[] { "BoxArt:::LargeUrl" };

    private static final String[] RELEASEDATE_KEY = new String[] { "ReleaseDate" };

    /**
     * Shared formatter for getReleaseDateFormatted: two-digit month and day, then four-digit year,
     * in App.LOCALE.
     */
    private static final SimpleDateFormat RELEASE_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", App.LOCALE);

    /**
     * Reads the bundled asset through the current activity and inflates it. It never returns null:
     * any failure is logged and yields an empty list, and the stream is closed in finally on every
     * path.
     */
    public static ArrayList<PreOrder> test() {
        ArrayList<PreOrder> retList = null;
        InputStream is = null;
        try {
            is = App.currentActivity().getAssets().open("user_gamelibrary_reservations.json.txt");
            String jsonStr = "";
            // Reads up to 4096 bytes at a time and appends each chunk as text until read returns
            // -1 at end of stream.
            byte[] bytes = new byte[4096];
            while (true) {
                int result = is.read(bytes);
                if (result == -1)
                    break;
                jsonStr += new String(bytes, 0, result);
            }
            return inflateList(jsonStr);
        } catch (Exception e) {
            Log.e(TAG, "Failed to create test PreOrders: " + e);
            retList = new ArrayList<PreOrder>();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return retList;
    }

    public static ArrayList<PreOrder> inflateList(String jsonStr) {
        // An empty anonymous subclass is enough here, only to reach getObjectsNamed on the whole
        // response. Each returned element is cast to JSONObject, so an element that is not an
        // object throws ClassCastException.
        ArrayList<?> jsonObjs = new JsonWrapperModel(jsonStr) {
        }.getObjectsNamed(INFLATION_KEY, false);

        ArrayList<PreOrder> retList = new ArrayList<PreOrder>();
        for (Object obj : jsonObjs) {
            retList.add(new PreOrder((JSONObject) obj));
        }
        return retList;
    }

    private String _platformString = null;

    private String _productId = null;

    private String _title = null;

    private String _boxArtURL = null;

    private Date _releaseDate = null;

    /**
     * precacheGetters runs only after super has stored jsonObj, which every getter reads from.
     */
    private PreOrder(JSONObject jsonObj) {
        super(jsonObj);
        precacheGetters();
    }

    @Getter()
    public String getPlatformString() {
        // Joins the platform names with a comma and a space, with no trailing separator: ["A",
        // "B", "C"] gives "A, B, C". An empty array caches "", which is non-null and so is not
        // rebuilt.
        if (_platformString == null) {
            _platformString = "";
            ArrayList<String> plats = getStringArray(PLATFORMS_KEY);
            for (int i = 0; i < plats.size(); i++) {
                _platformString += plats.get(i);
                if (i != plats.size() - 1)
                    _platformString += ", ";
            }
            return _platformString;
        }
        return _platformString;
    }

    @Getter()
    public String getProductId() {
        // The value is cached only once it is non-null, so a null lookup is repeated on the next
        // call. The getters below follow the same pattern.
        if (_productId != null)
            return _productId;

        _productId = Product.makeProductId(getString(PRODUCTID_KEY));
        return _productId;
    }

    @Getter()
    public String getTitle() {
        if (_title != null)
            return _title;

        _title = getString(TITLE_KEY);
        return _title;
    }

    @Getter()
    public String getBoxArtURL() {
        if (_boxArtURL != null)
            return _boxArtURL;

        _boxArtURL = App.makeImageURL(getString(BOXARTURL_KEY));
        return _boxArtURL;
    }

    @Getter()
    public Date getReleaseDate() {
        if (_releaseDate != null)
            return _releaseDate;

        _releaseDate = getDate(RELEASEDATE_KEY);
        return _releaseDate;
    }

    public String getReleaseDateFormatted() {
        return RELEASE_DATE_FORMAT.format(getReleaseDate());
    }
}
