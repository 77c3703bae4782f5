package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;

/**
 * This is an implementation of a Mutex that is also a reentrant lock
 *
 */
public class Mutex implements ISemaphore {
	
	private final int id;

	//thread that owns the lock or null
	private Thread owner = null;
	
	//lock position
	private int lockCount = 0;
	
	public Mutex() {
		super();
		this.id = SemaphoreHandler.getId();
	}
	
	/**
	 * returns the semaphore id
	 *
	 * @return id
	 */
	public int getId() {
		return id;
	}
	

	/* (non-Javadoc)
	 * @see ISemaphore#acquire(long)
	 */
	public synchronized void acquire(long milliSeconds) throws InterruptedException, SubscriptionException {
		// A timeout of zero tries once and throws 0x7D0 if another thread holds the lock.
		if (milliSeconds == 0) {
			if (!acquireWithoutBlocking()) throw new SubscriptionException("0x7D0", new String[] {"Mutex"});
		} else if (milliSeconds != Long.MAX_VALUE && milliSeconds >= 0) {
			if (!acquireWithoutBlocking()) {
				long start = System.currentTimeMillis();
				long remaining = milliSeconds;
				do {
					wait(remaining);
					if (acquireWithoutBlocking()) return;
					remaining = milliSeconds - (System.currentTimeMillis() - start);
				} while (remaining > 0);
				throw new SubscriptionException("0x7D0", new String[] {"Mutex"});
			}
		} else {
			// negative timeouts wait without limit
			while (!acquireWithoutBlocking()) {
				// Long.MAX_VALUE and negative timeouts both wait until acquired. A negative value
				// becomes wait(0), which has no time limit.
				wait(milliSeconds < 0 ? 0 : milliSeconds);
			}
		}
	}

	/* (non-Javadoc)
	 * @see ISemaphore#acquireWithoutBlocking()
	 */
	public synchronized boolean acquireWithoutBlocking() {
		if (owner == null) {
			owner = Thread.currentThread();
			lockCount = 1;
			return true;
		}
		else if (owner == Thread.currentThread()) {
			lockCount++;
			return true;
		}
		else {
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see ISemaphore#release()
	 */
	public synchronized void release() throws IllegalMonitorStateException {
		if (owner != Thread.currentThread()) {
			throw new IllegalMonitorStateException("Thread cannot release a mutex it does not own");
		}
		// Ownership is dropped and waiters are woken only when the count returns to zero.
		if (--lockCount <= 0) {
			owner = null;
			notifyAll();
		}
	}
	
	

}
