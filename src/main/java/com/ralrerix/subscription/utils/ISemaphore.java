/*
 * Contract for a binary semaphore that has an id, a time-limited acquire and a release.
 */
package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;

/**
 * Interface for binary semaphores
 * 
 * 
 */
public interface ISemaphore {

    public int getId();

    public void acquire(long millis) throws InterruptedException, SubscriptionException;

    public void release();
}
