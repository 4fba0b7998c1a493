/*
 * Turns a JSON response into a list of card activity events and groups consecutive events that
 * share a formatted day into sections. inflateList wraps each matched JSON object, then walks the
 * list once. It marks the first event of each run as a section header that holds the run's size.
 * Field getters read from the underlying JSON once and reuse the cached value after that.
 */
package com.cytavan.powerup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class CardActivityEvent extends JsonWrapperModel
{
    private static final String TAG = CardActivityEvent.class.getSimpleName();

    public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.CardActivityEvent.ser";

    private static final long serialVersionUID = 3L;

    private static final String[] INFLATION_KEY = {"Entries:::[ARRAY]"};
    private static final String[] TITLE_KEY = {"Title"};
    private static final String[] DESCRIPTION_KEY = {"Description"};
    private static final String[] BASEPOINTS_KEY = {"BasePoints"};
    private static final String[] BONUSPOINTS_KEY = {"BonusPoints"};
    private static final String[] EVENTDATE_KEY = {"EventDate"};

    /**
     * The format is day-level, so events on the same calendar day fall into one section whatever
     * their time.
     */
    private static final SimpleDateFormat EVENT_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", App.LOCALE);

    private boolean mShowCardActivitySectionHeader = true;
    /**
     * Only meaningful on events whose header flag is true; the other events keep 0.
     */
    private int mCardActivitySectionCount = 0;
    
    // Prevent public instantiation.
    private CardActivityEvent(JSONObject jsonObj)
    {
        super(jsonObj);
        precacheGetters();
    }

    private String _title = null;
    private String _description = null;
    private Integer _basePoints = null;
    private Integer _bonusPoints = null;
    private Date _eventDate = null;

    public static ArrayList<CardActivityEvent> inflateList(String jsonStr)
    {
        JsonWrapperModel tmpModel = new JsonWrapperModel(jsonStr) { };
        // Each element returned is cast to JSONObject below, so any other element type throws
        // ClassCastException.
        ArrayList<?> jsonObjs = tmpModel.getObjectsNamed(INFLATION_KEY, false);
        ArrayList<CardActivityEvent> retList = new ArrayList<CardActivityEvent>();

        // Inflate and fill with valid models.
        for (Object obj : jsonObjs)
            retList.add(new CardActivityEvent((JSONObject)obj));

        // Separate based on dates
        String currentDate = "";
        CardActivityEvent currSectionEvent = null;
        int currSectionEventCount = 0;
        // Only adjacent events are compared, so for days A, A, B, A the list gets three sections
        // with counts 2, 1 and 1, and headers on the first, third and fourth events.
        for (CardActivityEvent currEvent : retList) {
            String formattedDate = currEvent.getEventDateFormatted();
            
            if (currentDate.equals(formattedDate)) {
                currEvent.setShowCardActivitySectionHeader(false);
                ++currSectionEventCount;
            } else {
                if (currSectionEvent != null) {
                    // A run's count is written to its first event when the next run starts; the
                    // last run is handled after the loop.
                    currSectionEvent.setCardActivitySectionCount(currSectionEventCount);
                    currSectionEventCount = 0;
                }
                currEvent.setShowCardActivitySectionHeader(true);
                currentDate = formattedDate;
                currSectionEvent = currEvent;
                ++currSectionEventCount;
            }
        }
        
        // Set last one.
        if (currSectionEvent != null)
            currSectionEvent.setCardActivitySectionCount(currSectionEventCount);

        return retList;
    }

    @Getter
    public String getTitle()
    {
        // A null result is not cached, so a missing value is looked up again on every call.
        return _title != null ? _title : (_title = getString(TITLE_KEY));
    }

    @Getter
    public String getDescription()
    {
        return _description != null ? _description : (_description = getString(DESCRIPTION_KEY));
    }

    @Getter
    public int getBasePoints()
    {
        return _basePoints != null ? _basePoints : (_basePoints = getInteger(BASEPOINTS_KEY));
    }

    @Getter
    public int getBonusPoints()
    {
        return _bonusPoints != null ? _bonusPoints : (_bonusPoints = getInteger(BONUSPOINTS_KEY));
    }

    @Getter
    public Date getEventDate()
    {
        return _eventDate != null ? _eventDate : (_eventDate = getDate(EVENTDATE_KEY));
    }    
    
    // Format functions.
    
    public String getBonusPointsFormatted() 
    {
        return User.POINTS_FORMAT.format(getBonusPoints());
    }

    public String getBasePointsFormatted()
    {
        return User.POINTS_FORMAT.format(getBasePoints());
    }
    
    public String getEventDateFormatted()
    {
        return EVENT_DATE_FORMAT.format(getEventDate());
    }

    public void setShowCardActivitySectionHeader(boolean showSectionHeader)
    {
        mShowCardActivitySectionHeader = showSectionHeader;
    }

    public boolean getShowCardActivitySectionHeader()
    {
        return mShowCardActivitySectionHeader;
    }

    public void setCardActivitySectionCount(int sectionCount)
    {
        mCardActivitySectionCount = sectionCount;
    }

    public int getCardActivitySectionCount()
    {
        return mCardActivitySectionCount;
    }
}
