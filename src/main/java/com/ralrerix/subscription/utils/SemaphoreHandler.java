/*
 * Hands out increasing ids and takes a group of semaphores in ascending id order, so callers lock
 * in one shared order.
 */
package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;

import java.util.Arrays;
import java.util.Comparator;

public class SemaphoreHandler {
	
	static int[] idLock = new int[0];
	static int    idCount = 0;
	
	public static int getId(){
		synchronized (idLock) {
			// Post-increment under the lock, so ids run 0, 1, 2 with no repeats.
			return idCount ++;
		}
	}
	
	
	public static void acquire(final ISemaphore[] semaphores, final long timeout) throws InterruptedException, SubscriptionException{
			
		Arrays.sort(semaphores, new LockComparator());
	
		// Kept outside the loop so the finally block knows how many were taken; on full success it
		// equals the length and nothing is released.
		int i = 0;
		try {
			for(; i < semaphores.length; i++){
				
				semaphores[i].acquire(timeout);
			}
		} finally {
			// one could not be had: the ones taken before it are given back
			while(i < semaphores.length && i > 0)
				semaphores[--i].release();
		}
	}
	
	
	static class LockComparator implements Comparator{
	
		public int compare(Object obj1, Object obj2) {
				
			// With ids 3 and 7 this gives -4, so 3 is taken first.
			return ((ISemaphore)obj1).getId() - ((ISemaphore)obj2).getId();	
		}
			
		public boolean equals(Object anotherObject) {
			
			return (anotherObject instanceof LockComparator);
		}
	}
	

}
