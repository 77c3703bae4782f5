package com.ralrerix.subscription.db;

import com.ralrerix.subscription.SubscriptionException;

/**
 * Creates the retriever of a kind; kind 0 runs the actions over JDBC.
 */
public class RetrieveFactory
{
    private static IRetrieve jdbc = new JDBCRetrieve();

    private RetrieveFactory()
    {
    }

    public static IRetrieve instance(int kind) throws SubscriptionException
    {
        return jdbc;
    }
}
