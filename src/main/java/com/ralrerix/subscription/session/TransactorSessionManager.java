package com.ralrerix.subscription.session;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.log.ILogger;
import com.ralrerix.subscription.log.Logger;
import com.ralrerix.subscription.utils.CommunicationServer;

/************************************************************************
 * The SessionManager class manages a lookup table for SessionInfo objects.
 * This table is accessed using the sessionID string.
 ************************************************************************/
public class TransactorSessionManager implements ISessionManager {
    // the singleton object
    private static ISessionManager proxy = new TransactorSessionManager();
	
    private static ILogger logger = Logger.instance();

	/**
	 * Private, so the eagerly created static proxy is the only instance.
	 */
	private TransactorSessionManager() {
	}

	/**
	 * The instance is created at class load, so no lazy check or locking is needed here.
	 */
	static public ISessionManager instance(){
		return proxy;
	}
	
	/**
	 * Has no effect in this implementation.
	 */
	public void setTimeout(long timeout) {
	}
	
	/************************************************************
	 * put adds a sessionInfo object to the lookup table
	 ************************************************************/
	public void put(String key, SessionInfo info) throws SubscriptionException {
		// Storage is delegated to CommunicationServer's repository. The key is used as given, with
		// none of the Base64 or site handling in CSessionManagerImpl.
		CommunicationServer.instance().repositorySet(key, info);
	}

	/************************************************************
	 * get retrieves a sessionInfo object from the lookup table
	 ************************************************************/
	public SessionInfo get(String key) throws SubscriptionException{
		// Anything other than a SessionInfo stored under the key throws ClassCastException here.
		return (SessionInfo)CommunicationServer.instance().repositoryGet(key);
	}

	/************************************************************
	 * remove removes a sessionInfo object from the lookup table
	 ************************************************************/
	public SessionInfo remove(String key) throws SubscriptionException{
		return (SessionInfo)CommunicationServer.instance().repositoryRemove(key);
	}

}
