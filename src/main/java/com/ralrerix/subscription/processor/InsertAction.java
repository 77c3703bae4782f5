/*
 * Runs the update named by an action id, using shared-memory values for the action's parameters.
 * If any parameter's value is a List, it builds one row map per list position and runs a batch;
 * otherwise it runs a single update with memory as it stands.
 */
package com.ralrerix.subscription.processor;

import com.ralrerix.subscription.CTransaction;
import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.configsql.ActionEntry;
import com.ralrerix.subscription.configsql.ActionInfo;
import com.ralrerix.subscription.db.IRetrieve;
import com.ralrerix.subscription.db.RetrieveFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class InsertAction
{
	Map sharedMemory;
	IRetrieve retriever;
	ActionInfo info;

	public InsertAction(Map sharedMemory)throws SubscriptionException{
		this.sharedMemory=sharedMemory;
		this.retriever=RetrieveFactory.instance(0);
		this.info=ActionInfo.instance();
	}
	public void execute(String actionid,String site)throws SubscriptionException{
		ActionEntry entry=info.getAction(actionid);
		Map[] batch=null;
		int numberOfRows=0;
		// The row count is the longest list among the parameter values; lists of 3 and 1 entries
		// give 3 rows.
		for(Object key: entry.parameters.keySet()){
			Object slot=sharedMemory.get(key);
			if(slot instanceof List){
				numberOfRows=Math.max(numberOfRows, ((List)slot).size());
			}
		}
		if(numberOfRows>0){
			batch=new Map[numberOfRows];
			int i=0;
			// Each row starts as a copy of all of shared memory, so entries not overwritten below
			// are the same in every row.
			for(i=0;i<numberOfRows;i++) batch[i]=new HashMap(sharedMemory);
			for(Object key: entry.parameters.keySet()){
				Object slot=sharedMemory.get(key);
				if(slot instanceof List){
					List list=(List)slot;
					try{
						for(i=0;i<numberOfRows;i++){
							batch[i].put(key,list.get(i));
						}
					}catch(IndexOutOfBoundsException ioobx){
						// shorter lists repeat their last value for the remaining rows
						Object last=i>0?list.get(i-1):null;
						for(;i<batch.length;i++){
							batch[i].put(key,last);
						}
					}
				}else{
					// Non-list values, including a null for a missing key, repeat unchanged in
					// every row.
					for(int z=0;z<numberOfRows;z++){
						batch[z].put(key,slot);
					}
				}
			}
			retriever.executeBatch(entry, batch,site);
		} else {
			retriever.executeUpdate(entry,sharedMemory,site);
		}
	}
	/**
	 * Manual run of GetAction with the action id and site taken from args, printing the memory
	 * afterwards.
	 */
	public static void test1(String[] args)throws Exception{
		CTransaction.setup();
		HashMap map=new HashMap();
		new GetAction(map).execute(args[0],args[1]);
		System.out.println(map);
	}
	/**
	 * Prints whether null is an instance of List, which Java defines as false.
	 */
	public static void test2(String[] args)throws Exception{
		Object object=null;
		System.out.println(object instanceof List);
	}
	public static void main(String[] args)throws Exception{
		test2(args);
	}
}
