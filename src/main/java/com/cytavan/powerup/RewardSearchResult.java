/*
 * Wraps one reward entry of a search response as a JSON-backed model: inflateList takes every
 * object under the outer model's Rewards array and wraps each one, keeping their order. Each
 * getter reads its field from the JSON on the first call and caches it, so later calls reuse that
 * value. Equality and hashing depend only on the reward id, so two results for the same reward
 * collapse into one entry in hash-based collections.
 */
package com.cytavan.powerup;

import java.util.ArrayList;

import org.json.JSONObject;

public class RewardSearchResult extends JsonWrapperModel {
	private static final long serialVersionUID = 3L;

	public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.RewardSearchResult.ser";
	private static final String TAG = "RewardSearchResult";
	
	private static final String[] INFLATION_KEY = { "Rewards:::[ARRAY]" }; 

    private static final String[] NAME_KEY = new String[] { "Title" }; 
    private static final String[] LARGE_IMAGEURL_KEY = new String[] { "Image:::LargeUrl" }; 
    private static final String[] SMALL_IMAGEURL_KEY = new String[] { "Image:::SmallUrl" }; 
    private static final String[] REWARDID_KEY = new String[] { "RewardKey" }; 
    private static final String[] POINTCOST_KEY = new String[] { "PointCost" }; 
    private static final String[] CATEGORY_KEY = new String[] { "Category" };
    
	
	private Reward.Category _category = null;
    private String _name = null;
    private String _rewardId = null;
    private String _largeImageURL = null;
    private String _smallImageURL = null;
	private Integer _pointCost = null;
	    
    public static ArrayList<RewardSearchResult> inflateList(JsonWrapperModel outerMdl)
    {
        ArrayList<?> jsonObjs = outerMdl.getObjectsNamed(INFLATION_KEY, false);
        ArrayList<RewardSearchResult> retList = new ArrayList<RewardSearchResult>();

        for(Object obj : jsonObjs) {
            // Each element is cast to JSONObject, so a non-object element in the array throws
            // ClassCastException.
            retList.add(new RewardSearchResult((JSONObject)obj));
        }

        return retList;
    }

    private RewardSearchResult(JSONObject jsonObj) {
        super(jsonObj);
    
        precacheGetters();
    }
    
    /**
     * Caching takes hold only for non-null values; a lookup that yields null is repeated on every
     * call.
     */
    @Getter public Reward.Category getCategory() {
		if(_category != null) {
			return _category;
		}
		else {
			_category = Reward.Category.parse(getString(CATEGORY_KEY));
			return _category;
		}    	
    }
    
    @Getter public String getName() {
    	if(_name != null) {
    		return _name;
    	}
    	else {
    		_name = getHtmlToPlaintextString(NAME_KEY);
    		return _name; 		
    	}
    }    
    
    @Getter public String getRewardId() {
    	if(_rewardId != null) {
    		return _rewardId;
    	}
    	else {
    		_rewardId = getString(REWARDID_KEY);
    		return _rewardId;
    	}
    }
    
    @Getter public String getLargeImageURL() {
    	if(_largeImageURL != null) {
    		return _largeImageURL;
    	}
    	else {
    		_largeImageURL = getString(LARGE_IMAGEURL_KEY);
    		return _largeImageURL;
    	}
    }

    @Getter public String getSmallImageURL() {
    	if(_smallImageURL != null) {
    		return _smallImageURL;
    	}
    	else {
    		_smallImageURL = getString(SMALL_IMAGEURL_KEY);
    		return _smallImageURL;
    	}
    }

	@Getter public Integer getPointCost() {
		if(_pointCost != null) {
			return _pointCost;
		}
		else {
			// Integer.MIN_VALUE is the fallback when the cost can't be read, and
			// getPointsFormatted turns that value into "".
			_pointCost = getInteger(POINTCOST_KEY, Integer.MIN_VALUE);
			return _pointCost;
		}
	}
	
	public String getPointsFormatted() {
		int pointCost = getPointCost();
		// A missing cost gives "" rather than a formatted large negative number; any other value
		// goes through the shared points format.
		return (pointCost == Integer.MIN_VALUE ? "" : Reward.POINTS_FORMAT.format(pointCost));
	}
	
	@Override
	public boolean equals(Object other) {
		if(other instanceof RewardSearchResult) {
			RewardSearchResult otherSearchResult = (RewardSearchResult)other;
			// Compares reward ids only, matching hashCode.
			return otherSearchResult.getRewardId().equals(getRewardId());
		}
		else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		String rwdId = getRewardId();
		int hash = 17;
		hash *= 31;
		// The hash is 17 * 31 plus the id's hash, with 0 for a null id, so equal ids give equal
		// hashes.
		hash += (rwdId == null ? 0 : rwdId.hashCode());
		return hash;
	}
}
