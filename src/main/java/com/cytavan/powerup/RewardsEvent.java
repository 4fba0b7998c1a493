/*
 * Wraps one redemption order's JSON and reads its title, reward ID, points and order date on
 * demand, caching each value after the first read. inflateList is the entry point. It pulls every
 * entry of the orders array out of a response string and wraps each one. It then walks the list
 * once to mark section headers for runs of events that share the same formatted date. The header
 * flag and section count are plain state set by that pass and read back by whatever renders the
 * list.
 */
package com.cytavan.powerup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

// A reward redemption order, inflated from the entries of an "Orders" array.
public class RewardsEvent extends JsonWrapperModel {

    private static final long serialVersionUID = 3L;
    public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.RewardsEvent.ser";

    private static final String TAG = "RewardsEvent";
    private static final String[] INFLATION_KEY = { "Orders:::[ARRAY]" };
    private static final String[] TITLE_KEY = { "OrderItems:::[ARRAY]:::Title" };
    private static final String[] REWARDID_KEY = { "OrderItems:::[ARRAY]:::RewardID" };
    private static final String[] TOTALPOINTS_KEY = { "TotalPoints" };
    private static final String[] ORDERDATE_KEY = { "OrderDate" };

    private static final SimpleDateFormat ORDER_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", App.LOCALE);
    
    /**
     * Defaults to true with a count of 0, which is what an event keeps if it never goes through
     * the grouping pass in inflateList.
     */
    private boolean mShowRewardHistorySectionHeader = true;
    private int mRewardHistorySectionCount = 0;
    

    private String _title = null;
    private String _rewardId = null;
    private Integer _totalPoints = null;
    private Date _orderDate = null;


///////////// Static methods ///////////////
    private RewardsEvent(JSONObject jsonObj) {
        super(jsonObj);
        precacheGetters();
    }
    
    public static ArrayList<RewardsEvent> inflateList(String rewardEvent) {
        // The empty anonymous subclass only parses the whole response so the orders array can be
        // pulled out of it; it is never returned.
        JsonWrapperModel temp = new JsonWrapperModel(rewardEvent) {
        };

        ArrayList<?> arr = temp.getObjectsNamed(INFLATION_KEY, false);
        ArrayList<RewardsEvent> retList = new ArrayList<RewardsEvent>();

        // An empty orders array yields an empty list, and the grouping pass below then does
        // nothing.
        for (Object rawObj : arr)
            retList.add(new RewardsEvent((JSONObject) rawObj));
        
        // group events by formatted order date: the first event of each date shows the section
        // header and carries the number of events in its section
        String currentDate = "";
        RewardsEvent currSectionEvent = null;
        int currSectionEventCount = 0;
        // Groups are adjacent runs only, so the list's existing order decides them. Formatted
        // dates A, A, B give the first A event a header with count 2, the second A no header, and
        // B a header with count 1. A, B, A would make two separate A sections. Each count includes
        // the header event itself, because the counter is reset to 0 and then incremented for that
        // event.
        for (RewardsEvent event : retList) {
        	String eventDate = event.getOrderDateFormatted();
        	
        	if (currentDate.equals(eventDate)) {
        		event.setShowRewardHistorySectionHeader(false);
        		currSectionEventCount++;
        	}
        	else {
        		if (currSectionEvent != null) {
        			currSectionEvent.setRewardHistorySectionCount(currSectionEventCount);
        			currSectionEventCount = 0;   			
        		}
        		
        		event.setShowRewardHistorySectionHeader(true);
        		currentDate = eventDate;
        		currSectionEvent = event;
        		currSectionEventCount++;
        	}
        }
        
        // set the section count on last event
		if (currSectionEvent != null) {
			// The loop stores a count only when a new date starts, so the final run's count is
			// written here.
			currSectionEvent.setRewardHistorySectionCount(currSectionEventCount);  			
		}

        return retList;

    }


    
///////////// Getters ///////////////

    @Getter
    public String getTitle() {
        
        // Null marks a value not read yet; the field is filled from the JSON on the first call and
        // returned directly after that.
        if (_title != null) {
            return _title;
        }
        else {
        	_title = getString(TITLE_KEY);
            return _title;
        }
        

    }
    
    @Getter
    public String getRewardId() {
        
        if (_rewardId!= null) {
            return _rewardId;
        }
        else {
        	_rewardId = getString(REWARDID_KEY);
            return _rewardId;
        }
        

    }
    
    @Getter
    public int getTotalPoints() {
        // The cached value is already negated, so the sign flip happens once: a stored value of
        // -250 is returned as 250 on every call.
        if (_totalPoints != null) {
            return _totalPoints;
        }
        else {
        	// the points value is negated:
        	_totalPoints  = getInteger(TOTALPOINTS_KEY) * -1;
            return _totalPoints;      }

    }
    
    public String getTotalPointsFormatted() {
        return User.POINTS_FORMAT.format(getTotalPoints());
    }
    
    @Getter
    public Date getOrderDate() {
        if (_orderDate != null) {
            
            return _orderDate;
        }
        else {
        	_orderDate = getDate(ORDERDATE_KEY);
            return _orderDate;
        }
    }
    
    /**
     * Uses the shared pattern of two-digit month, two-digit day and four-digit year, so events on
     * the same calendar day give equal strings in inflateList.
     */
    public String getOrderDateFormatted() {
        return ORDER_DATE_FORMAT.format(getOrderDate());
    }



	public void setShowRewardHistorySectionHeader(boolean showSectionHeader) {
		mShowRewardHistorySectionHeader = showSectionHeader;	
	}
    
	public boolean getShowRewardHistorySectionHeader() {
		return mShowRewardHistorySectionHeader;	
	}
    
	public void setRewardHistorySectionCount(int sectionCount) {
		mRewardHistorySectionCount = sectionCount;		
	}

	public int getRewardHistorySectionCount() {
		return mRewardHistorySectionCount;	
	}

}
