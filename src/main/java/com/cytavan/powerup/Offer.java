/*
 * Wraps one offer JSON object and exposes its title, description, ID, redemption instructions and
 * start and end dates, each read through JsonWrapperModel on first use and then cached in a field.
 * inflateList turns a response string into offers from its Offers array, and the formatted-date
 * methods render the dates as month/day/year text.
 */
package com.cytavan.powerup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class Offer extends JsonWrapperModel
{
  public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.Offer.ser";
  /** The Constant TAG. */
  private static final String TAG = "Offer";
  /**
   * Offers travel between fragments as Serializable bundle arguments, and this ID ties their
   * serialized form to this set of fields.
   */
  private static final long serialVersionUID = 3L;
  public static ArrayList<Offer> inflateList(String str)
  {
    // The anonymous subclass only serves to parse the raw string; each array element is cast to
    // JSONObject, so a non-object element throws ClassCastException.
    ArrayList<?> jsonObjs = new JsonWrapperModel(str){}.getObjectsNamed(INFLATION_KEY, false);
    ArrayList<Offer> retList = new ArrayList<Offer>();
    for (Object obj : jsonObjs)
    {
      retList.add(new Offer((JSONObject) obj));
    }
    return retList;
  }
  private static final String[] INFLATION_KEY = new String[] { "Offers:::[ARRAY]" };
  private static final String[] TITLE_KEY = new String[] { "Title" };
  private static final String[] DESCRIPTION_KEY = new String[] { "Description" };
  private static final String[] OFFERID_KEY = new String[] { "OfferID" };
  private static final String[] REDEMPTIONINSTRUCTIONS_KEY = new String[] { "RedemptionInstructions" };
  private static final String[] STARTDATE_KEY = new String[] { "StartDate" };
  private static final String[] ENDDATE_KEY = new String[] { "EndDate" };
  private static final SimpleDateFormat RELEASE_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", App.LOCALE);
  private String _title = null;
  private String _description = null;
  private String _offerId = null;
  private String _redemptionInstructions = null;
  private Date _startDate = null;
  private Date _endDate = null;
  private Offer(JSONObject jsonObj)
  {
    super(jsonObj);
    precacheGetters();
  }
  @Getter
  public String getTitle()
  {
    // A null result is not cached, so a missing key is looked up again on every call; the other
    // getters behave the same.
    return (_title != null) ? _title : (_title = getString(TITLE_KEY));
  }
  @Getter
  public String getDescription()
  {
    return (_description != null) ? _description : (_description = getString(DESCRIPTION_KEY));
  }
  @Getter
  public String getOfferId()
  {
    return (_offerId != null) ? _offerId : (_offerId = getString(OFFERID_KEY));
  }
  @Getter
  public String getRedemptionInstructions()
  {
    return (_redemptionInstructions != null) ? _redemptionInstructions : (_redemptionInstructions = getString(REDEMPTIONINSTRUCTIONS_KEY));
  }
  @Getter
  public Date getStartDate()
  {
    return (_startDate != null) ? _startDate : (_startDate = getDate(STARTDATE_KEY));
  }
  @Getter
  public Date getEndDate()
  {
    return (_endDate != null) ? _endDate : (_endDate = getDate(ENDDATE_KEY));
  }
  public String getStartDateFormatted()
  {
    // Expects a non-null date; the pattern yields a two-digit month and day and a four-digit year
    // joined by slashes.
    return RELEASE_DATE_FORMAT.format(getStartDate());
  }
  public String getEndDateFormatted()
  {
    return RELEASE_DATE_FORMAT.format(getEndDate());
  }
}
