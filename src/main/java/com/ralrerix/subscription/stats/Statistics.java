/*
 * Collects timing samples by name in a sorted map and replays them to a visitor in name order.
 */
package com.ralrerix.subscription.stats;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class Statistics {

	//maps string to vectors
	Map table = new TreeMap();
	
	public Statistics() {
	}
	
	public void add(String name, long time) {
		List data;
		if( table.containsKey(name) ) {
			data = (List)table.get(name);
		}
		else {
			data = new Vector();
			table.put(name,data);
		}
		data.add(new Long(time));
	}

	public void clear() {
		table.clear();
	}
	
	/**
	 * Returns the live map, not a copy.
	 */
	public Map getTable(){
		return table;
	}
	
	public void traverse(IStatisticsVisitor visitor){
		Iterator iterator = table.keySet().iterator();
		long total = 0;
		visitor.startTable();
		while( iterator.hasNext() ){
			String key = (String)iterator.next();
			visitor.startEntry(key);
			List list = (List)table.get(key);
			int size = list.size();
			for(int i=0; i<size; i++ ) {
				long n = ((Long)list.get(i)).longValue();
				visitor.value(n);
				total += n; 
			}
			// Integer average: samples 3, 4 and 6 give total 13 and average 4. Lists made by add
			// always hold at least one value, so size is not zero.
			visitor.endEntry(total,total/size);
			total = 0;
		}
		visitor.endTable();
	}
}
