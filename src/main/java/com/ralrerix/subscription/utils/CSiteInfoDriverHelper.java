package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.db.RetrieveFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *  Helper class for SiteInfoDriver subclasses
 */
public class CSiteInfoDriverHelper {

	/** Fills map2 with the default names and overrides them with the
	 *  locale-specific names where they exist.
	 * 
	 * @param map with keys/values : siteID.
	 * @param langCode
	 * @param map2 this map will NOT be cleared. It will be filled with the names for a
	 * given id.
	 * @throws SubscriptionException
	 * @throws SQLException
	 * @throws Exception
	 */
	public static ResultSet getNamesMapByName(Map map, String langCode, HashMap<String,String> map2) throws SubscriptionException, SQLException, Exception{
		// Fills map2 with the default names, then overwrites the ids already present with
		// locale-specific names. Ids that appear only in the locale query are not added. Returns
		// the default query's result set, rewound.
		ResultSet rs = null; 
		Map namesMapOnlyName = new HashMap();
		
		//first fill the general map with all the names for all the ids
		rs = getNamesMapDefault(map, langCode, map2);
		//now look for the locale-specific names
		namesMapOnlyName = getNamesMapOnlyByName(map, langCode);
		//overload the map with special objects name if the exists
		MapsUnion(map2,namesMapOnlyName);
		
 		return rs;
	}
	
	/** returns the locale-specific names used to overload
	 * the default names.
	 *  
	 * @param map
	 * @param langCode
	 * @throws SubscriptionException
	 * @throws SQLException
	 * @throws Exception
	 */
	private static HashMap<String,String> getNamesMapOnlyByName(Map map, String langCode) throws SubscriptionException, SQLException, Exception{
		ResultSet rs = null;
		HashMap<String,String> map2 = new HashMap<String,String>();
		
		/*retrieve the objects that NEEDS a special name...*/
		rs = RetrieveFactory.instance(0).executeQuery("getAllLocalesByLocaleID", map, langCode);

		// A null result gives an empty map.
		if( rs != null) {
			//put the name in the hashmap
			while(rs.next()){
			    // When an id repeats, the later row's name wins.
			    map2.put(rs.getString("MR_OBJECT_ID"), rs.getString("MR_OBJECT_NAME"));
			}
			//put the pointer back
			rs.beforeFirst();
		}
		return map2;
	}


	/** this method will fill the HashMap with contains all the names for the language code passed in
	 * 
	 * @param dbMap   -the map that contains parameters like the siteID...
	 * @param langID  -the language code
	 * @param namesMap (out param)-this will contain a list with ids/names, Represents the default set of names.
	 * @throws SubscriptionException
	 * @throws SQLException
	 */
	public static ResultSet getNamesMapDefault(Map dbMap, String langID, HashMap<String,String> namesMap) throws SubscriptionException, SQLException  {
		ResultSet rs = null;
		String key, name;
		
		//scrolls through all the names of the requested language
		rs =  RetrieveFactory.instance(0).executeQuery("getAllLocales", dbMap, langID);
		// beforeFirst needs a scrollable result set; a forward-only one throws SQLException.
		if( rs != null) {

			//put the name in the hashmap
			while(rs.next()){
			    key = rs.getString("MR_OBJECT_ID");
				name = rs.getString("MR_OBJECT_NAME");
				namesMap.put(key,name);
			}
			//put the pointer back
			rs.beforeFirst();
		}
		
		// Rewound so that callers can iterate it again; null when the query returned none.
		return rs;
	}
	

	/**
	 * Updates the first map in place, and only for keys it already holds; keys found only in the
	 * second map are ignored. Replacing the value of an existing key during iteration is not a
	 * structural change, so the iterator stays valid.
	 */
	private static  void MapsUnion(Map intersect, Map union){
		Map.Entry entry;
		String key;
		Iterator it = intersect.entrySet().iterator();

		while(it.hasNext()) {
			entry = (Map.Entry)it.next();
			key = (String)entry.getKey();
			if (union.containsKey(key))
				intersect.put(key, union.get(key));
		}
	}
}
