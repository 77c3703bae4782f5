/*
 * Binds a TIMESTAMP parameter on a JDBC PreparedStatement from a java.sql.Timestamp or a string of
 * the form yyyy-mm-dd hh:mm:ss[.f...], with one lazily created handler shared through ISet.
 */
package com.ralrerix.subscription.db.types;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.utils.HierarchicalMap;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public final class DBTimestamp implements ISet {

    private DBTimestamp() {

    }

    private static ISet obj = null;

    public static ISet instance() {
        if (obj == null) {
            obj = new DBTimestamp();
        }
        return obj;
    }

    public void set(PreparedStatement ps, int index, Object value) throws SubscriptionException {
        try {
            // Strings are parsed by Timestamp.valueOf; null binds a SQL NULL timestamp, and any
            // other type is refused with the index, expected type and the value's class.
            if (value instanceof String)
                ps.setTimestamp(index, Timestamp.valueOf((String) value));
            else if (value instanceof Timestamp)
                ps.setTimestamp(index, (Timestamp) value);
            else if (value != null) {
                throw new SubscriptionException("0x330", new String[] {
                  Integer.toString(index), TypeHelper.TYPE_TIMESTAMP,
                  HierarchicalMap.getName(value.getClass().getName()) });
            } else
                ps.setTimestamp(index, null);
        }
        catch (SQLException e) {
            // Driver errors report type, index and value text but no driver message; other
            // failures, parse errors from Timestamp.valueOf among them, report index, value text
            // and message.
            throw new SubscriptionException("0x332", new String[] {
              TypeHelper.TYPE_TIMESTAMP, Integer.toString(index), value.toString() });
        }
        catch (Exception e) {
            throw new SubscriptionException("0x333", new String[] { Integer.toString(index),
                value == null ? "" : value.toString(), e.getLocalizedMessage() });
        }
    }
}
