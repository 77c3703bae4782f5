package com.ralrerix.subscription.db;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.configsql.ActionEntry;

import java.util.Map;

import javax.sql.RowSet;

/**
 * Runs the named SQL actions of the templates for a site.
 */
public interface IRetrieve
{
    public RowSet executeQuery(String action, Map params, String site) throws SubscriptionException;

    public int executeUpdate(String action, Map params, String site) throws SubscriptionException;

    public int executeUpdate(ActionEntry entry, Map params, String site) throws SubscriptionException;

    public int[] executeBatch(String action, Map[] rows, String site) throws SubscriptionException;

    public int[] executeBatch(ActionEntry entry, Map[] rows, String site) throws SubscriptionException;

    // runs the batches in order, in one transaction; the site is the SITE_ID of the first row
    public int[] executeBatch(SubBatch[] batches) throws SubscriptionException;
}
