/*
 * Non-blocking guard with a cool-down. busy() returns false and claims the flag only when it is
 * free and at least busyInterval ms have passed since the last free(); otherwise it returns true.
 */
package com.ralrerix.subscription.utils;

public class Busy {

	private boolean isBusy = false;
	private long lastUpdated = 0;
	private long busyInterval = 0;

	public Busy(){
	}

	public Busy(long interval){
		busyInterval = interval;
	}

	synchronized public boolean isBusy(){
		return isBusy;
	}

	synchronized public boolean busy(){
	    if( !isBusy && (System.currentTimeMillis() - lastUpdated >= busyInterval) ){
			isBusy = true;
			return false;
		}else{
		    return true;
		}
	}


	synchronized public void free(){
		lastUpdated = System.currentTimeMillis();
	    isBusy = false;
	}


}
