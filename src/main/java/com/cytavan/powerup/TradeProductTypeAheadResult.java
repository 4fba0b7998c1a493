package com.cytavan.powerup;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Keeps only the product name of each type-ahead hit; NumberOfOffers and TotalRecordsFound are not
 * read.
 */
public class TradeProductTypeAheadResult implements Serializable {
	private static final long serialVersionUID = 3L;
	private static final String TAG = TradeProductTypeAheadResult.class.getSimpleName();
	public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.TradeProductTypeAheadResult.ser";

	//inflation keys
	private static final String[] INFLATION_KEY = new String[]{"Results:::[ARRAY]"};
	private static final String[] NAME_KEY = new String[]{"ProductName"};
	
	//getter caches
	private final String _name;

	
	//inflation list
	/*
		{"response":
			{"Results":[
					{"ProductName":"Call of Duty: Ghosts",
					 "NumberOfOffers":93},
					{"ProductName":"Call of Duty: Ghosts",
					 "NumberOfOffers":23},
					{"ProductName":"Call of Duty: Advanced Warfare PS4",
					 "NumberOfOffers":32},
					{"ProductName":"Call of Duty: Advanced Warfare",
					 "NumberOfOffers":39},
					{"ProductName":"Call of Duty: Modern Warfare 3",
					 "NumberOfOffers":1504},
					{"ProductName":"Call of Duty: World at War",
					 "NumberOfOffers":245},
					{"ProductName":"Call of Duty: Black Ops II-M",
					 "NumberOfOffers":1316},
					{"ProductName":"Call of Duty: Modern Warfare 3",
					 "NumberOfOffers":256},
					{"ProductName":"Call of Duty: Black Ops",
					 "NumberOfOffers":1110},
					{"ProductName":"Call of Duty: World at War-M",
					 "NumberOfOffers":30},
					{"ProductName":"Call of Duty: Ghosts - Gold Edition",
					 "NumberOfOffers":163},
					{"ProductName":"Call of Duty: Black Ops II Hardened Edition",
					 "NumberOfOffers":30},
					{"ProductName":"Call of Duty: Black Ops II",
					 "NumberOfOffers":571}],
				"TotalRecordsFound":14},
			"status":{"success":true,"message":null}}
	*/
	//statics
	public static ArrayList<TradeProductTypeAheadResult> inflateList(String jsonStr) {
		JsonWrapperModel outerMdl = new JsonWrapperModel(jsonStr){};
		// Order and duplicates of Results are kept; the sample's repeated names yield repeated
		// entries.
		ArrayList<?> jsonObjs = outerMdl.getObjectsNamed(INFLATION_KEY,false);
		ArrayList<TradeProductTypeAheadResult> retList = new ArrayList<TradeProductTypeAheadResult>();
		for(Object obj : jsonObjs) {
			JsonWrapperModel tmpModel = new JsonWrapperModel((JSONObject)obj){};
			// The name is stored as getString returns it, with no check for null or empty.
			retList.add(new TradeProductTypeAheadResult(tmpModel.getString(NAME_KEY)));
		}
		return retList;
	}
	
	//constructor
	private TradeProductTypeAheadResult(String name) {
		// Set once; an instance cannot change after inflation.
		this._name = name;
	}
	
	//getters
	public String getName() {
		return this._name;
	}
}
