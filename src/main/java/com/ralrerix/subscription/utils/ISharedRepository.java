package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;

/**
 * Interface for the distributed repository.
 * 
 */
public interface ISharedRepository {

    /**
     * Insert an object
     * 
     * @param key The key
     * @param value The value
     * @throws SubscriptionException
     */
    public void put(String key, Object value) throws SubscriptionException;

    /**
     * Gets an object
     * 
     * @param key The key to retrieve from
     * @throws SubscriptionException
     */
    public Object get(String key) throws SubscriptionException;

    /**
     * Removes an object from repository
     * 
     * @param key
     * @throws SubscriptionException
     */
    public Object remove(String key) throws SubscriptionException;
}
