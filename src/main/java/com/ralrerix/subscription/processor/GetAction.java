/*
 * Runs the query named by an action id for a site, with shared memory as its inputs, and copies
 * the result back into that same memory. The idmap maps column-number strings to memory keys and
 * takes single values from the first row. The vmap maps column numbers to keys whose lists gain
 * one value per row. An empty result leaves memory untouched.
 */
package com.ralrerix.subscription.processor;

import com.ralrerix.subscription.CTransaction;
import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.db.IRetrieve;
import com.ralrerix.subscription.db.RetrieveFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.RowSet;

public class GetAction
{
	/**
	 * Names of shared-memory entries that hold the column mappings.
	 */
	public static final	String KEY_RESULT_MAP="resultmap",
		KEY_ID_MAP="idmap",
		KEY_VALUE_MAP="vmap";

	Map sharedMemory,idmap,vmap;
	IRetrieve retriever;

	public GetAction(Map sharedMemory)throws SubscriptionException{
		this.sharedMemory=sharedMemory;
		this.retriever=RetrieveFactory.instance(0);
		// Both maps must already be in shared memory when the object is built, because execute
		// iterates both.
		this.idmap=(Map)sharedMemory.get(KEY_ID_MAP);
		this.vmap=(Map)sharedMemory.get(KEY_VALUE_MAP);
	}
	public void execute(String actionid,String site)throws SubscriptionException{
		RowSet results=retriever.executeQuery(actionid,sharedMemory,site);
		try{
			if(results.next()){
				for(Iterator it=idmap.keySet().iterator();it.hasNext();){
					String key=(String)it.next();
					// Keys are decimal 1-based JDBC column numbers. For example, idmap
					// {"2":"name"} puts column 2 of the first row under "name".
					sharedMemory.put(idmap.get(key),results.getString(Integer.parseInt(key)));
				}
				// Parallel arrays: slot k in each belongs to the k-th vmap key. The later loop
				// repeats the same key order because vmap is not changed in between.
				List[] valueLists=new List[vmap.size()];
				int[] valueColumns=new int[valueLists.length];
				int cnt=0;
				for(Iterator it=vmap.keySet().iterator();it.hasNext();++cnt){
					String key=(String)it.next();
					List values=new ArrayList();
					valueColumns[cnt]=Integer.parseInt(key);
					values.add(results.getString(valueColumns[cnt]));
					sharedMemory.put(vmap.get(key),values);
					valueLists[cnt]=values;
				}
				// Later rows append to the list objects already placed in memory, so three rows
				// give each list three values.
				while(results.next()){
					cnt=0;
					for(Iterator it=vmap.keySet().iterator();it.hasNext();++cnt){
						String key=(String)it.next();
						valueLists[cnt].add(results.getString(valueColumns[cnt]));
					}
				}
			}
		}catch(SQLException sqlx){
			String error=(sqlx.getLocalizedMessage()!=null? sqlx.getLocalizedMessage():"");
			// SQL failures become error 0x006, carrying the method name and the driver's message,
			// or an empty string when there is none.
			throw new SubscriptionException("0x006",new String[]{"GetAction.execute",error});
		}
	}
	/**
	 * Manual run with args action id and site; column 1 of every row is collected under "column1"
	 * and the memory is printed.
	 */
	public static void main(String[] args) throws Exception {
		CTransaction.setup();
		HashMap map=new HashMap();
		map.put(KEY_ID_MAP,new HashMap());
		map.put(KEY_VALUE_MAP,new HashMap(java.util.Collections.singletonMap("1","column1")));
		new GetAction(map).execute(args[0],args[1]);
		System.out.println(map);
	}
}
