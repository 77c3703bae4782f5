package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.drivers.CSiteInfoDriver;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Reads chunked object definitions from a result set.
 */
public class DBUtils
{
    public DBUtils()
    {
    }

    public static HashMap getObjectDefinitionMap(ResultSet rs)
        throws SubscriptionException, SQLException
    {
        return getObjectDefinitionMap(rs, "MR_OBJECT_ID", "MR_DEFINITION");
    }

    // id -> definition, joining the consecutive rows of each id
    public static HashMap getObjectDefinitionMap(ResultSet rs, String idColumn, String definitionColumn)
        throws SubscriptionException, SQLException
    {
        return CSiteInfoDriver.getObjectDefinitionMap(rs, idColumn, definitionColumn);
    }
}
