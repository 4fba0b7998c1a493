/*
 * Models one digital-locker entry read from JSON through JsonWrapperModel. inflateList pulls the
 * DigitalProducts array out of a response string and wraps each element in a DigitalProduct. The
 * constructor calls precacheGetters, and each getter reads its key once and keeps the value in a
 * field. Instances are passed as Serializable fragment arguments by DigitalLockerDetailFragment.
 */
package com.cytavan.powerup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class DigitalProduct extends JsonWrapperModel
{
    private static final long serialVersionUID = 3L;

    public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.DigitalProduct.ser";
    private static final String TAG = "DigitalProduct";

    /**
     * Shared by all instances; prints a two-digit month and day and a four-digit year, separated
     * by slashes.
     */
    private static final SimpleDateFormat ACQUISITION_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", App.LOCALE);

    private static final String[] INFLATION_KEY = new String[]{"DigitalProducts:::[ARRAY]"};

    public static ArrayList<DigitalProduct> inflateList(String jsonStr)
    {
        // The whole response is wrapped only to reach getObjectsNamed; each array element is cast
        // to JSONObject, so an element of another type throws ClassCastException.
        JsonWrapperModel temp = new JsonWrapperModel(jsonStr) { };
        ArrayList<?> jsonObjs = temp.getObjectsNamed(INFLATION_KEY, false);
        ArrayList<DigitalProduct> retList = new ArrayList<DigitalProduct>();
        for (Object obj : jsonObjs)
            retList.add(new DigitalProduct((JSONObject) obj));
        return retList;
    }

    private static final String[] TITLE_KEY             = new String[]{"Title"};
    private static final String[] ACQUISITIONDATE_KEY   = new String[]{"AcquisitionDate"};
    private static final String[] CONTENTUID_KEY        = new String[]{"ContentUID"};
    private static final String[] CONTENTCODE_KEY       = new String[]{"ContentCode"};
    private static final String[] REDEMPTIONINSTRUCTIONS_KEY = new String[]{"RedemptionInstructions"};
    private static final String[] PRODUCTID_KEY   = new String[]{"ProductKey"};

    private String _title = null;
    private Date _acquisitionDate = null;
    private String _contentUID = null;
    private String _contentCode = null;
    private String _redemptionInstructions = null;
    private String _productId = null;

    private DigitalProduct(JSONObject jsonObj)
    {
        super(jsonObj);

        precacheGetters();
    }

    /**
     * Public Getters. These access the underlying JSON object for certain
     * properties and cache the results.
     */

    /**
     * @return the title
     */
    @Getter public String getTitle()
    {
        // A null lookup is not cached, so a missing title is looked up again on every call; the
        // other getters follow the same pattern.
        return _title != null ? _title : (_title = getString(TITLE_KEY));
    }

    /**
     * @return the acquisition date
     */
    @Getter public Date getAcquisitionDate()
    {
        return _acquisitionDate != null ? _acquisitionDate : (_acquisitionDate = getDate(ACQUISITIONDATE_KEY));
    }

    /**
     * @return the contentUID
     */
    @Getter public String getContentUID()
    {
        return _contentUID != null ? _contentUID : (_contentUID = getString(CONTENTUID_KEY));
    }

    /**
     * @return the content code
     */
    @Getter public String getContentCode()
    {
        return _contentCode != null ? _contentCode : (_contentCode = getString(CONTENTCODE_KEY));
    }

    /**
     * @return the redemption instructions
     */
    @Getter public String getRedemptionInstructions()
    {
        return _redemptionInstructions != null ? _redemptionInstructions : (_redemptionInstructions = getString(REDEMPTIONINSTRUCTIONS_KEY));
    }

    /**
     * @return the product ID for this digital product
     */
    @Getter public String getProductId()
    {
       // The raw "ProductKey" value goes through Product.makeProductId before it is cached, so
       // callers get the converted id, not the JSON value.
       return _productId != null ? _productId : (_productId = Product.makeProductId(getString(PRODUCTID_KEY)));
    }

    /**
     * @return acquisition date formatted nicely
     */
    public String getAcquisitionDateFormatted()
    {
        // Uses getAcquisitionDate, so the date is parsed and cached on first use.
        return ACQUISITION_DATE_FORMAT.format(getAcquisitionDate());
    }
}
