/*
 * Single shared ISharedRepository whose put, get and remove forward the key and value to the
 * CommunicationServer instance held in a static field, created when the class loads.
 */
package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;

/**
 * Remote implementation of the shared repository, backed by CommunicationServer.
 */
public class TransactorSharedRepositoryRemote
	implements ISharedRepository {
	private static CommunicationServer client =
		CommunicationServer.instance();
	private static ISharedRepository repos = new TransactorSharedRepositoryRemote();

	private TransactorSharedRepositoryRemote() {
	}
	
	/**
	 * Returns the one instance built at class load; no connection work happens here.
	 */
	public static ISharedRepository instance() throws SubscriptionException
	{
		return repos;
	}
	
	public void put(String key, Object value) throws SubscriptionException
	{
		client.repositorySet(key, value);
	}
	
	public Object get(String key) throws SubscriptionException {
		return client.repositoryGet(key);
	}

	public Object remove(String key) throws SubscriptionException {
		return client.repositoryRemove(key);
	}
}
