/*
 * Declares the session store contract: put, get and remove SessionInfo values by string key, plus
 * a timeout setter.
 */
package com.ralrerix.subscription.session;

import com.ralrerix.subscription.SubscriptionException;

public interface ISessionManager {
	
	public abstract void setTimeout(long timeout);

	public abstract void put(String key, SessionInfo info) throws SubscriptionException;

	public abstract SessionInfo get(String key) throws SubscriptionException;

	public abstract SessionInfo remove(String key) throws SubscriptionException;

}
