package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to emulate a local version of the distributed repository.
 */
public class LocalRepository implements ISharedRepository {

    /**
     * This is a plain HashMap, with no synchronization and no sharing beyond this instance. Null
     * keys and values are accepted.
     */
    Map repos;

    /**
     * LocalRepository constructor
     */
    public LocalRepository() {
    	repos = new HashMap();
    }

    /**
     * Method to insert an object
     * 
     * @param strKey The key
     * @param value The value
     * @throws SubscriptionException
     */
    public void put(String strKey, Object value) throws SubscriptionException {
    	// A second put on the same key replaces the earlier value.
    	repos.put(strKey, value);
    }

    /**
     * Method to gets an object
     * 
     * @param key The key to retrieve from
     * @throws SubscriptionException
     */
    public Object get(String key) throws SubscriptionException {
        // The result is null both for a missing key and for a stored null.
        return repos.get(key);
    }

    /**
     * Method to remove an object from the repository
     * 
     * @param key The key
     * @return Object The value
     * @throws SubscriptionException
     */
    public Object remove(String key) throws SubscriptionException {
        return repos.remove(key);
    }
}
