/*
 * Hands out the IConnectionManager; the private constructor leaves the static create() as the way
 * to get one, and it returns whatever TransactorWrapper.instance() gives.
 */
package com.ralrerix.subscription.factories;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.db.IConnectionManager;
import com.ralrerix.subscription.db.TransactorWrapper;

/**
 * Create an instance of the IConnectionManager
 *
 */
public class ConnectionManagerFactory {

private ConnectionManagerFactory() {
	
}
public static IConnectionManager create() throws SubscriptionException {
	return TransactorWrapper.instance();
}
}
