package com.ralrerix.subscription.db;

import com.ralrerix.subscription.SubscriptionException;

import java.sql.Connection;
import java.util.Properties;

/**
 * Hands out connections for the DB aliases of DBDriver.properties.
 */
public interface IConnectionManager
{
    public void init() throws SubscriptionException;

    // a new connection with auto-commit off; the caller commits and closes it
    public Connection getConnection(String dsnAlias) throws SubscriptionException;

    // registers an alias in memory only
    public void addDSN(String alias, Properties props) throws SubscriptionException;
}
