/*
 * Wraps one offer's JSON (title, description, coupon code, redemption instructions, start and end
 * dates) and reads each value lazily, caching it in a field on first use. Lists are built from a
 * payload's offers array: inflateList wraps the raw string, pulls out the array's objects and
 * builds one Offer per object through the private JSONObject constructor. The two formatted
 * getters render the cached dates with one shared month/day/year pattern.
 */
package com.cytavan.powerup.models;

import com.cytavan.utilities.constants.Localize;
import com.cytavan.utilities.constants.Longs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class Offer extends JsonWrapperModel {

    private static final String TAG = "Offer";

//    ********************************************* Public Constants ***********************************

    public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.Offer.ser";

//    ********************************************* Constants Section **********************************

    private static final long serialVersionUID = Longs.SERIALIZATION_MODEL_VERSION_NUMBER();

//    ********************************************* Static Section: Keys *******************************

    private static final String[] INFLATION_KEY = new String[]{"Offers:::[ARRAY]"};

    private static final String[] TITLE_KEY = new String[]{"title"};
    private static final String[] DESCRIPTION_KEY = new String[]{"description"};
    private static final String[] OFFERID_KEY = new String[] {"coupon"};
    private static final String[] REDEMPTIONINSTRUCTIONS_KEY = new String[] {"RedemptionInstructions"};
    private static final String[] STARTDATE_KEY = new String[] {"startdate"};
    private static final String[] ENDDATE_KEY = new String[] {"enddate"};

    /**
     * Shared by every Offer; the pattern gives a two-digit month and day and a four-digit year,
     * separated by slashes.
     */
    private static final SimpleDateFormat RELEASE_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", Localize.LOCALE());

    //    ********************************************* Field *****************************************

    private String _title = null;
    private String _description = null;
    private String _offerId = null;
    private String _redemptionInstructions = null;
    private Date _startDate = null;
    private Date _endDate = null;

//    ********************************************* Static Section: Factory ****************************

    /**
     * Inflates the list of offers from a JSON string.
     */
    public static ArrayList<Offer> inflateList(final String jsonString) {
        // The empty anonymous subclass wraps the raw string so that the overload below can extract
        // the offers array from it.
        return inflateList(new JsonWrapperModel(jsonString) {
        });
    }

    //    ********************************************* Constructor Stuff ********************************
    public Offer(String jsonString) {
        super(jsonString);
        // Runs after the field initializers, so values cached here are not reset to null
        // afterwards.
        precacheGetters();
    }

    //    ********************************************* Getters Section **********************************
    @JsonWrapperModel.Getter public String getTitle(){
        // If getString yields null, nothing is cached and the lookup repeats on each call; the
        // other getters follow the same pattern.
        if(_title != null){
            return _title;
        }
        return _title = getString(TITLE_KEY);
    }

    @JsonWrapperModel.Getter public String getDescription(){
        if(_description != null){
            return _description;
        }
        return _description = getString(DESCRIPTION_KEY);
    }

    @JsonWrapperModel.Getter public String getOfferId(){
        if(_offerId != null){
            return _offerId;
        }
        return _offerId = getString(OFFERID_KEY);
    }

    @JsonWrapperModel.Getter public String getRedemptionInstructions(){
        if(_redemptionInstructions != null){
            return _redemptionInstructions;
        }
        return _redemptionInstructions = getString(REDEMPTIONINSTRUCTIONS_KEY);
    }

    @JsonWrapperModel.Getter public Date getStartDate(){
        if(_startDate != null){
            return _startDate;
        }
        return _startDate = getDate(STARTDATE_KEY);
    }

    @JsonWrapperModel.Getter public Date getEndDate(){
        if(_endDate !=null){
            return _endDate;
        }
        return _endDate = getDate(ENDDATE_KEY);
    }

    public String getStartDateFormatted(){
        // A null start date makes format throw, so callers need the date to be present; the same
        // holds for the end date below.
        return RELEASE_DATE_FORMAT.format(getStartDate());
    }

    public String getEndDateFormatted(){
        return RELEASE_DATE_FORMAT.format(getEndDate());
    }
//    ********************************************* Internal Methods/Classes *************************
// Parameterized static inflation method for top level inflate
    public static ArrayList<Offer> inflateList(JsonWrapperModel wrapper) {
        // Each element is cast to JSONObject below, so a non-object element throws
        // ClassCastException and aborts the whole list.
        ArrayList<?> inflatedList = wrapper.getObjectsNamed(INFLATION_KEY, false);
        // Holds one Offer per array element in array order, and is empty when the lookup returns
        // no elements.
        ArrayList<Offer> largers = new ArrayList<Offer>();
        for(Object o: inflatedList) {
            Offer release = new Offer((JSONObject)o);
            largers.add(release);
        }

        return largers;
    }

    /**
     * Used only by inflateList; like the public constructor, it caches the getters once the
     * superclass holds the object.
     */
    private Offer(JSONObject object){
        super(object);
        precacheGetters();
    }
}
