/*
 * Hands out the ISessionManager by returning CSessionManagerImpl.instance(); the private
 * constructor leaves the static create() as the way to obtain it.
 */
package com.ralrerix.subscription.factories;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.session.CSessionManagerImpl;
import com.ralrerix.subscription.session.ISessionManager;

public class SessionManagerFactory {
	
private SessionManagerFactory() {
	
}
public static ISessionManager create() throws SubscriptionException {
	return CSessionManagerImpl.instance();
}
}
