/*
 * Model for one type-ahead suggestion. inflateList wraps the raw JSON text in an anonymous
 * JsonWrapperModel, takes each element of the top-level array ("[ARRAY]"), and builds one result
 * per element. Only the title is read, and it is cached after the first call.
 */
package com.cytavan.powerup;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProductTypeAheadResult extends JsonWrapperModel {
    private static final String TAG = "ProductTypeAheadResult";
    private static final long serialVersionUID = 3L;
    private static final String[] INFLATION_KEY = new String[]{"[ARRAY]"};
    private static final String[] TITLE_KEY = new String[]{"Title"};

    public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.ProductTypeAheadResult.ser";

    private String _title = null;

    public static ArrayList<ProductTypeAheadResult> inflateList(String jsonStr) {
        // An anonymous subclass instance is created just to use JsonWrapperModel's parsing and
        // path lookup on the string.
        JsonWrapperModel mdl = new JsonWrapperModel(jsonStr) {};
        ArrayList<?> jsonObjs = mdl.getObjectsNamed(INFLATION_KEY, false);
        ArrayList<ProductTypeAheadResult> retList = new ArrayList<>();
        for (Object jsonObj : jsonObjs) {
            // A non-object element throws ClassCastException here.
            ProductTypeAheadResult m = new ProductTypeAheadResult((JSONObject) jsonObj);
            retList.add(m);
        }
        return retList;
    }

    private ProductTypeAheadResult(JSONObject jsonObj) {
        super(jsonObj);
        precacheGetters();
    }

    @Getter
    public String getTitle() {
        return _title != null ? _title : (_title = getString(TITLE_KEY));
    }
}
