/*
 * Process-wide singleton key/value store. Each put also appends a key-and-time record to
 * timedEntries, so that list stays in order of put time.
 */
package com.ralrerix.subscription.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
Shared key/value repository singleton.  Each value carries a timestamp
so that expired entries can be swept out.
*/
public class CSharedRepositoryImpl implements ISharedRepository {
 
	static int SWEEP_INTERVAL = 10*60*1000;
	static int EXPIRATION_TIME = 20*60*1000;
	static List timedEntries = new ArrayList();
	static Map lookup = new HashMap();
	
	private static ISharedRepository repos = new CSharedRepositoryImpl();
	
	private CSharedRepositoryImpl(){
	}

	static public ISharedRepository instance(){
		return repos;
	}
	
	public void put(String key, Object value){
		TimedValue v = new TimedValue(value);
		lookup.put(key,v);
		timedEntries.add(v.getTimedKey(key));
	}

	public Object get(String key){
		TimedValue v = (TimedValue)lookup.get(key);
		return v == null ? null : v.value;
	}

	public Object remove(String key){
		TimedValue v = (TimedValue)lookup.remove(key);
		return v == null ? null : v.value;
	}
	
	/**
	 * Only the value's timestamp moves; its record in timedEntries keeps the put time, which is
	 * why the sweep rechecks the value before removing it.
	 */
	public void renewTimestamp(String key){
		TimedValue v = (TimedValue)lookup.get(key);
		if( v != null ){
			v.timestamp = System.currentTimeMillis();
		}
	}

	class TimedValue{
		final Object value;
		long timestamp = System.currentTimeMillis();
		TimedValue(Object v){
			value = v;
		}
		
		public TimedKey getTimedKey(String k){
			return new TimedKey(k,timestamp);
		}
	}

	class TimedKey{
		final long timestamp;
		final String key;
		TimedKey(String k, long time){
			timestamp = time;
			key = k;
		}
	}

	class ExpiredEntryCleaner extends Thread{
		public void run(){
		    while(true){
				try{
					sleep(SWEEP_INTERVAL);
					checkExpired();
				}catch(Throwable t){
					break;
				}
			}
		}
		
		void checkExpired(){
			long now = System.currentTimeMillis();
			// Pops records from the front while they are older than EXPIRATION_TIME and stops at
			// the first fresh one, relying on the list's time order. A mapping is removed only if
			// its value is stale too: put at minute 0, renewed at 15 and swept at 25, it stays.
			while(!timedEntries.isEmpty()){
			    TimedKey key = (TimedKey)timedEntries.get(0);
				if( (now - key.timestamp) > EXPIRATION_TIME ){
				    timedEntries.remove(0);
					if( (now - ((TimedValue)lookup.get(key.key)).timestamp) > EXPIRATION_TIME ){
						lookup.remove(key.key);
					}
				}else{
					break;
				}
			}
		}
		
	}
	
}
